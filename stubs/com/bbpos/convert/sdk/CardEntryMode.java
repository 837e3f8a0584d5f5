// Stand-in for the card-reader SDK's public enum CardEntryMode (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum CardEntryMode {
    INSERT,
    INSERT_OR_TAP,
    MANUAL_PAN_ENTRY,
    SWIPE,
    SWIPE_OR_INSERT,
    SWIPE_OR_INSERT_OR_TAP,
    SWIPE_OR_TAP,
    TAP
}
