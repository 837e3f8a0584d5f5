// Stand-in for the card-reader SDK's public enum CardDetectionResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum CardDetectionResult {
    BAD_SWIPE,
    INSERTED_CARD,
    MAG_HEAD_FAIL,
    MANUAL_PAN_ENTRY,
    MSR,
    NOT_ICC,
    NO_CARD,
    TAP_CARD_DETECTED,
    USE_ICC_CARD
}
