// Stand-in for the card-reader SDK's public enum DataEntryResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum DataEntryResult {
    BYPASS,
    CANCEL,
    ENTERED,
    TIMEOUT,
    WRONG_LENGTH
}
