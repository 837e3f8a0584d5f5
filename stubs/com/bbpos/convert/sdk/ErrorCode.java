// Stand-in for the card-reader SDK's public enum ErrorCode (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum ErrorCode {
    BTV4_NOT_SUPPORTED,
    CASHBACK_NOT_SUPPORTED,
    CMD_NOT_AVAILABLE,
    COMM_ERROR,
    COMM_LINK_UNINITIALIZED,
    CRC_ERROR,
    DEVICE_BUSY,
    FAIL_TO_START_AUDIO,
    FAIL_TO_START_BT,
    FAIL_TO_START_SERIAL,
    INPUT_INVALID,
    INPUT_INVALID_FORMAT,
    INPUT_OUT_OF_RANGE,
    INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
    TIMEOUT,
    UNKNOWN
}
