// Stand-in for the card-reader SDK's core library controller (outside SDK, not in the repo): only
// the enums the converter maps.
package com.bbpos.core;

public class CoreController {
    public enum LibBatteryLevel {
        CRITICALLY_LOW,
        LOW
    }

    public enum LibCardEvent {
        CARD_DETECTED,
        CARD_NOT_SUPPORTED,
        CARD_REMOVED,
        MULTIPLE_CARD_DETECTED,
        TIMEOUT,
        WAITING_CARD_REMOVAL,
        WAITING_FOR_CARD
    }

    public enum LibCardStatus {
        BAD_SWIPE,
        INSERTED_CARD,
        MAG_HEAD_FAIL,
        MANUAL_PAN_ENTRY,
        MCR,
        NONE,
        NOT_ICC,
        TAP_CARD_DETECTED,
        TRACK2_ONLY,
        USE_ICC_CARD
    }

    public enum LibCryptoAlgorithm {
        AES_CBC,
        AES_ECB,
        MAC_ANSI_X9_19,
        MAC_ANSI_X9_9,
        MAC_METHOD_1,
        MAC_METHOD_2,
        TDES_CBC,
        TDES_ECB
    }

    public enum LibDisplayMessage {
        APPLICATION_EXPIRED,
        APPROVED,
        APPROVED_PLEASE_SIGN,
        AUTHORISING,
        CALL_YOUR_BANK,
        CARD_INSERTED,
        CARD_REMOVED,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        FINAL_CONFIRM,
        INCORRECT_PIN,
        INSERT_CARD,
        INSERT_OR_SWIPE_CARD,
        INSERT_OR_TAP_CARD,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        LAST_PIN_TRY,
        MULTIPLE_CARDS_DETECTED,
        NOT_ACCEPTED,
        NOT_ICC_CARD,
        NO_EMV_APPS,
        PIN_OK,
        PIN_TRY_LIMIT_EXCEEDED,
        PLEASE_WAIT,
        PROCESSING,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        REMOVE_CARD,
        SELECT_ACCOUNT,
        SHOW_THANK_YOU,
        TAP_CARD_AGAIN,
        TIMEOUT,
        TRANSACTION_TERMINATED,
        TRY_AGAIN,
        USE_MAG_STRIPE
    }

    public enum LibError {
        CASHBACK_NOT_SUPPORTED,
        CMD_NOT_AVAILABLE,
        COMM_ERROR,
        COMM_LINK_UNINITIALIZED,
        CRC_ERROR,
        DEVICE_BUSY,
        FAIL_TO_START_AUDIO,
        INPUT_INVALID,
        INPUT_INVALID_FORMAT,
        INPUT_OUT_OF_RANGE,
        INPUT_ZERO_VALUES,
        INVALID_FUNCTION_IN_CURRENT_MODE,
        TIMEOUT,
        UNKNOWN,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED,
        VOLUME_WARNING_NOT_ACCEPTED
    }

    public enum LibErrorCode {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    public enum LibInputMode {
        INSERT,
        INSERT_OR_TAP,
        MANUAL_PAN_ENTRY,
        SWIPE,
        SWIPE_OR_INSERT,
        SWIPE_OR_INSERT_OR_TAP,
        SWIPE_OR_TAP,
        TAP
    }

    public enum LibKeyType {
        TAK,
        TEK,
        TPK
    }

    public enum LibKeyUsage {
        BOTH,
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY
    }

    public enum LibPadding {
        PKCS7,
        ZERO_PADDING
    }

    public enum LibStartMode {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum LibTagResult {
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

    public enum LibTransactionResult {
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
        TERMINATED,
        TIMEOUT
    }

    public enum LibTransactionType {
        CASHBACK,
        GOODS,
        INQUIRY,
        PAYMENT,
        REFUND,
        SERVICES,
        TRANSFER
    }

    public enum LibVasResult {
        INCORRECT_COMMAND_DATA,
        NON_VAS_CARD_DETECTED,
        SUCCESS,
        UNSUPPORTED_APP_VERSION,
        USER_INTERVENTION_REQUIRED,
        VAS_DATA_NOT_ACTIVATED,
        VAS_DATA_NOT_FOUND
    }
}
