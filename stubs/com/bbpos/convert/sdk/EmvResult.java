// Stand-in for the card-reader SDK's public enum EmvResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum EmvResult {
    APPLICATION_BLOCKED,
    APPROVED,
    CANCELED,
    CANCELED_OR_TIMEOUT,
    CAPK_FAIL,
    CARD_BLOCKED,
    CARD_NOT_SUPPORTED,
    CONDITION_NOT_SATISFIED,
    DECLINED,
    DEVICE_ERROR,
    ICC_CARD_REMOVED,
    INVALID_ICC_DATA,
    MISSING_MANDATORY_DATA,
    NOT_ICC,
    NO_EMV_APPS,
    SELECT_APP_FAIL,
    TERMINATED,
    TIMEOUT
}
