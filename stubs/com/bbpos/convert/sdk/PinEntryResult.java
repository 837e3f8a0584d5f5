// Stand-in for the card-reader SDK's public enum PinEntryResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum PinEntryResult {
    BYPASS,
    CANCEL,
    ENTERED,
    INCORRECT_PIN,
    TIMEOUT,
    WRONG_PIN_LENGTH
}
