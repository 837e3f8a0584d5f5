// Stand-in for the card-reader SDK's public enum TlvResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum TlvResult {
    BOOTLOADER_NOT_SUPPORT,
    INVALID_VALUE,
    LENGTH_INCORRECT,
    SUCCESS,
    TAG_NOT_ALLOWED_TO_ACCESS,
    TAG_NOT_FOUND,
    TAG_NOT_WRITTEN_CORRECTLY,
    TLV_INCORRECT,
    USER_DEFINED_DATA_NOT_ENALBLED
}
