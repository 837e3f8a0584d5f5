// Stand-in for the card-reader device library's enum holder (outside SDK, not in the repo): only
// the enums EnumConverter maps.
package com.bbpos.bbdevice001;

public class ImageEncoder {
    public enum PrintableCharacter {
        A,
        B,
        C,
        D,
        DIRHAM,
        DOLLAR,
        DOT,
        E,
        EURO,
        F,
        G,
        H,
        I,
        J,
        K,
        L,
        M,
        N,
        NEW_SHEKEL,
        P,
        POUND,
        Q,
        R,
        RIYAL,
        RIYAL_2,
        RUPEE,
        S,
        SLASH_AND_DOT,
        SPACE,
        T,
        U,
        V,
        W,
        WON,
        X,
        Y,
        YEN,
        YUAN,
        Z,
        o
    }

    public enum BatteryLevel {
        CRITICALLY_LOW,
        LOW
    }

    public enum CardDetectionResult {
        BAD_SWIPE,
        INSERTED_CARD,
        MAG_HEAD_FAIL,
        MANUAL_PAN_ENTRY,
        MCR,
        NOT_ICC,
        NO_CARD,
        TAP_CARD_DETECTED,
        USE_ICC_CARD
    }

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

    public enum DataEntryResult {
        BYPASS,
        CANCEL,
        ENTERED,
        TIMEOUT,
        WRONG_LENGTH
    }

    public enum DisplayMessage {
        APPLICATION_EXPIRED,
        APPROVED,
        APPROVED_PLEASE_SIGN,
        AUTHORISING,
        CALL_YOUR_BANK,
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

    public enum ErrorCode {
        BTV4_NOT_SUPPORTED,
        CMD_NOT_AVAILABLE,
        COMM_ERROR,
        COMM_LINK_UNINITIALIZED,
        CRC_ERROR,
        DEVICE_BUSY,
        FAIL_TO_START_AUDIO,
        FAIL_TO_START_BTV2,
        FAIL_TO_START_SERIAL,
        INPUT_INVALID,
        INVALID_FUNCTION_IN_CURRENT_MODE,
        TIMEOUT,
        UNKNOWN
    }

    public enum InputDevice {
        KEYPAD,
        PHONE
    }

    public enum PinEntryResult {
        BYPASS,
        CANCEL,
        ENTERED,
        INCORRECT_PIN,
        TIMEOUT,
        WRONG_PIN_LENGTH
    }

    public enum PrinterResult {
        NO_PAPER_OR_COVER_OPENED,
        OVERHEAT,
        PRINTER_ERROR,
        SUCCESS,
        WRONG_PRINTER_COMMAND
    }

    public enum StartMode {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum TlvResult {
        BOOTLOADER_NOT_SUPPORTED,
        INVALID_LENGTH,
        INVALID_TLV_FORMAT,
        INVALID_VALUE,
        SUCCESS,
        TAG_NOT_ALLOWED_TO_ACCESS,
        TAG_NOT_FOUND,
        TAG_NOT_WRITTEN_CORRECTLY,
        USER_DEFINED_DATA_NOT_ENALBLED
    }

    public enum TransactionType {
        CASHBACK,
        GOODS,
        INQUIRY,
        PAYMENT,
        REFUND,
        REVERSAL,
        SERVICES,
        TRANSFER,
        VOID
    }
}
