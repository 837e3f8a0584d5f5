/*
 * Translates enum values between the nested enums of ImageEncoder and the enums of the imported
 * SDK package, with one static method per enum type and no shared state. The toSdk methods and
 * toPrintableCharacters convert from ImageEncoder into the SDK; every other method converts SDK
 * values back into ImageEncoder values. Each method starts from null and fills the result through
 * a switch that names every supported constant, so a null input or an unlisted constant comes back
 * as null rather than as an exception. The methods are independent and can be called in any order.
 * Most constants map by the same name, but some are renamed or merged on the way, so callers
 * should not assume the original value can always be recovered.
 */
package com.bbpos.bbdevice001;

import com.bbpos.convert.sdk.BatteryLevel;
import com.bbpos.convert.sdk.CardDetectionResult;
import com.bbpos.convert.sdk.CardEntryMode;
import com.bbpos.convert.sdk.DataEntryResult;
import com.bbpos.convert.sdk.DisplayMessage;
import com.bbpos.convert.sdk.EmvResult;
import com.bbpos.convert.sdk.ErrorCode;
import com.bbpos.convert.sdk.InputDevice;
import com.bbpos.convert.sdk.PinEntryResult;
import com.bbpos.convert.sdk.PrintableCharacter;
import com.bbpos.convert.sdk.PrinterResult;
import com.bbpos.convert.sdk.StartMode;
import com.bbpos.convert.sdk.TlvResult;
import com.bbpos.convert.sdk.TransactionType;

/**
 * EnumConverter is used for converting the enums between ImageEncoder and com.bbpos.convert.sdk.
 *
 */
class EnumConverter {
    /**
     * convert the ImageEncoder.TransactionType to com.bbpos.convert.sdk.TransactionType.
     * @param sdkTransactionType transaction type used in ImageEncoder
     * @return transaction type used in the sdk
     */
    protected static TransactionType toSdkTransactionType(ImageEncoder.TransactionType sdkTransactionType){
        // The result stays null unless a case below assigns it, which gives callers one null
        // signal for both a null argument and a constant this method does not know; callers must
        // check for null before passing the value on.
        TransactionType result = null;
        // The null guard is required because a Java switch on a null enum reference throws
        // NullPointerException; without it, a missing transaction type would crash instead of
        // returning null.
        if(sdkTransactionType != null){
            switch (sdkTransactionType){
                // Each case copies the constant with the same name, for example ImageEncoder
                // PAYMENT becomes TransactionType.PAYMENT and REFUND becomes
                // TransactionType.REFUND; nothing is merged in this direction.
                case CASHBACK:
                    result = TransactionType.CASHBACK;
                    break;
                case GOODS:
                    result = TransactionType.GOODS;
                    break;
                case INQUIRY:
                    result = TransactionType.INQUIRY;
                    break;
                case PAYMENT:
                    result = TransactionType.PAYMENT;
                    break;
                case REFUND:
                    result = TransactionType.REFUND;
                    break;
                case REVERSAL:
                    result = TransactionType.REVERSAL;
                    break;
                case SERVICES:
                    result = TransactionType.SERVICES;
                    break;
                case TRANSFER:
                    result = TransactionType.TRANSFER;
                    break;
                case VOID:
                    result = TransactionType.VOID;
                    break;
                // Any ImageEncoder constant not named above reaches this branch and leaves result
                // null, so a constant added to the source enum without a matching case here is
                // silently reported as null.
                default:
                    break;
            }
        }
        // The single return point keeps the null fallback and the mapped value on the same path.
        return result;
    }

    /**
     * convert the ImageEncoder.CardEntryMode to com.bbpos.convert.sdk.CardEntryMode.
     * @param sdkCardEntryMode card entry mode used in ImageEncoder
     * @return card entry mode used in the sdk
     */
    protected static CardEntryMode toSdkCardEntryMode(ImageEncoder.CardEntryMode sdkCardEntryMode){
        // Lists the same eight constants as toCardEntryMode further down, with matching names in
        // both directions, so a mode such as SWIPE_OR_TAP converted to the SDK and back arrives as
        // SWIPE_OR_TAP again.
        CardEntryMode result = null;
        // The null check comes before the switch so that a null mode yields null instead of a
        // NullPointerException.
        if(sdkCardEntryMode != null){
            switch (sdkCardEntryMode){
                case INSERT:
                    result = CardEntryMode.INSERT;
                    break;
                case SWIPE:
                    result = CardEntryMode.SWIPE;
                    break;
                case SWIPE_OR_INSERT:
                    result = CardEntryMode.SWIPE_OR_INSERT;
                    break;
                case TAP:
                    result = CardEntryMode.TAP;
                    break;
                case SWIPE_OR_TAP:
                    result = CardEntryMode.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    result = CardEntryMode.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    result = CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
                // MANUAL_PAN_ENTRY is passed through like the physical card modes; it is one of
                // the eight listed constants and so is not dropped to null.
                case MANUAL_PAN_ENTRY:
                    result = CardEntryMode.MANUAL_PAN_ENTRY;
                    break;
                // Unlisted modes leave result null, which callers see the same way as a null
                // argument.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the ImageEncoder.StartMode to com.bbpos.convert.sdk.StartMode.
     * @param sdkStartMode start mode used in ImageEncoder
     * @return start mode used in the sdk
     */
    protected static StartMode toSdkStartMode(ImageEncoder.StartMode sdkStartMode){
        // Only START and START_WITH_FORCE_ONLINE are mapped; the switch has no default, so any
        // other constant falls out of it with result still null.
        StartMode result = null;
        // Guarding null keeps the switch from throwing when no start mode is given.
        if(sdkStartMode != null){
            switch (sdkStartMode){
                case START:
                    result = StartMode.START;
                    break;
                case START_WITH_FORCE_ONLINE:
                    result = StartMode.START_WITH_FORCE_ONLINE;
                    break;
            }
        }
        // Returns null for a null argument or for a start mode outside the two listed cases.
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.ErrorCode to ImageEncoder.ErrorCode.
     * @param errorCode error used in the sdk
     * @return error used in ImageEncoder
     */
    protected static ImageEncoder.ErrorCode toErrorCode(ErrorCode errorCode) {
        // Converts SDK error codes into ImageEncoder error codes, and the mapping is many-to-one:
        // four SDK codes collapse into INPUT_INVALID and two are renamed, so the ImageEncoder
        // value alone cannot tell which SDK code produced it.
        ImageEncoder.ErrorCode result = null;
        if(errorCode != null){
            switch (errorCode){
                case BTV4_NOT_SUPPORTED:
                    result = ImageEncoder.ErrorCode.BTV4_NOT_SUPPORTED;
                    break;
                // CASHBACK_NOT_SUPPORTED has no separate entry on the ImageEncoder side and is
                // reported as INPUT_INVALID; a caller that must tell it apart has to look at the
                // SDK value before converting.
                case CASHBACK_NOT_SUPPORTED:
                    result = ImageEncoder.ErrorCode.INPUT_INVALID;
                    break;
                case CMD_NOT_AVAILABLE:
                    result = ImageEncoder.ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case COMM_ERROR:
                    result = ImageEncoder.ErrorCode.COMM_ERROR;
                    break;
                case CRC_ERROR:
                    result = ImageEncoder.ErrorCode.CRC_ERROR;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    result = ImageEncoder.ErrorCode.COMM_LINK_UNINITIALIZED;
                    break;
                case DEVICE_BUSY:
                    result = ImageEncoder.ErrorCode.DEVICE_BUSY;
                    break;
                case FAIL_TO_START_AUDIO:
                    result = ImageEncoder.ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                // The SDK's FAIL_TO_START_BT is renamed to FAIL_TO_START_BTV2 here, so code that
                // matches on the ImageEncoder name must use the BTV2 form.
                case FAIL_TO_START_BT:
                    result = ImageEncoder.ErrorCode.FAIL_TO_START_BTV2;
                    break;
                case FAIL_TO_START_SERIAL:
                    result = ImageEncoder.ErrorCode.FAIL_TO_START_SERIAL;
                    break;
                case INPUT_INVALID:
                    result = ImageEncoder.ErrorCode.INPUT_INVALID;
                    break;
                // INPUT_INVALID_FORMAT and, below, INPUT_OUT_OF_RANGE both join INPUT_INVALID; for
                // example, an out-of-range amount and a malformed one produce the same
                // ImageEncoder error.
                case INPUT_INVALID_FORMAT:
                    result = ImageEncoder.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_OUT_OF_RANGE:
                    result = ImageEncoder.ErrorCode.INPUT_INVALID;
                    break;
                // The SDK name mentions the connection mode while the ImageEncoder name ends in
                // CURRENT_MODE; only the name changes, not the meaning of the case.
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    result = ImageEncoder.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
                    break;
                case TIMEOUT:
                    result = ImageEncoder.ErrorCode.TIMEOUT;
                    break;
                case UNKNOWN:
                    result = ImageEncoder.ErrorCode.UNKNOWN;
                    break;
                // Error codes not named above leave result null, so a caller that receives null
                // from a non-null SDK code is looking at an unmapped code, not a missing one.
                default:
                    break;
            }
        }
        // Null is returned both for a null input and for any unmapped SDK error code.
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.DataEntryResult to ImageEncoder.DataEntryResult.
     * @param dataEntryResult data entry result used in the sdk
     * @return data entry result used in ImageEncoder
     */
    protected static ImageEncoder.DataEntryResult toDataEntryResult (DataEntryResult dataEntryResult){
        // All five listed data entry outcomes keep their names, so ENTERED maps to ENTERED and
        // WRONG_LENGTH maps to WRONG_LENGTH.
        ImageEncoder.DataEntryResult result = null;
        // The guard turns a null SDK result into null instead of letting the switch throw.
        if(dataEntryResult != null){
            switch (dataEntryResult){
                case BYPASS:
                    result = ImageEncoder.DataEntryResult.BYPASS;
                    break;
                case CANCEL:
                    result = ImageEncoder.DataEntryResult.CANCEL;
                    break;
                case ENTERED:
                    result = ImageEncoder.DataEntryResult.ENTERED;
                    break;
                case TIMEOUT:
                    result = ImageEncoder.DataEntryResult.TIMEOUT;
                    break;
                case WRONG_LENGTH:
                    result = ImageEncoder.DataEntryResult.WRONG_LENGTH;
                    break;
                // Outcomes outside the five listed cases give null.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.PinEntryResult to ImageEncoder.PinEntryResult.
     * @param pinEntryResult PIN entry result used in the sdk
     * @return PIN entry result used in ImageEncoder
     */
    protected static ImageEncoder.PinEntryResult toPinEntryResult (PinEntryResult pinEntryResult){
        // Maps six PIN entry outcomes by name; INCORRECT_PIN and WRONG_PIN_LENGTH stay separate,
        // so callers can still tell a wrong PIN from one of the wrong length.
        ImageEncoder.PinEntryResult result = null;
        // A null SDK outcome is returned as null without entering the switch.
        if(pinEntryResult != null){
            switch (pinEntryResult){
                case BYPASS:
                    result = ImageEncoder.PinEntryResult.BYPASS;
                    break;
                case CANCEL:
                    result = ImageEncoder.PinEntryResult.CANCEL;
                    break;
                case ENTERED:
                    result = ImageEncoder.PinEntryResult.ENTERED;
                    break;
                case INCORRECT_PIN:
                    result = ImageEncoder.PinEntryResult.INCORRECT_PIN;
                    break;
                case TIMEOUT:
                    result = ImageEncoder.PinEntryResult.TIMEOUT;
                    break;
                case WRONG_PIN_LENGTH:
                    result = ImageEncoder.PinEntryResult.WRONG_PIN_LENGTH;
                    break;
                // Unlisted PIN outcomes leave result null.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.InputDevice to ImageEncoder.InputDevice.
     * @param inputDevice input device used in the sdk
     * @return input device used in ImageEncoder
     */
    protected static ImageEncoder.InputDevice toInputDevice (InputDevice inputDevice){
        // Only KEYPAD and PHONE are translated; any other SDK input device comes back as null, the
        // same as a null argument.
        ImageEncoder.InputDevice result = null;
        // Checking for null first keeps the switch from throwing NullPointerException.
        if(inputDevice != null){
            switch (inputDevice){
                case KEYPAD:
                    result = ImageEncoder.InputDevice.KEYPAD;
                    break;
                case PHONE:
                    result = ImageEncoder.InputDevice.PHONE;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.PrinterResult to ImageEncoder.PrinterResult.
     * @param printerResult printer result used in the sdk
     * @return printer result used in ImageEncoder
     */
    protected static ImageEncoder.PrinterResult toPrinterResult (PrinterResult printerResult){
        // Printer outcomes map by name, so NO_PAPER_OR_COVER_OPENED remains one combined value and
        // does not say whether paper or the cover caused it.
        ImageEncoder.PrinterResult result = null;
        // The null guard keeps a missing printer result from reaching the switch.
        if(printerResult != null){
            switch (printerResult){
                case NO_PAPER_OR_COVER_OPENED:
                    result = ImageEncoder.PrinterResult.NO_PAPER_OR_COVER_OPENED;
                    break;
                case OVERHEAT:
                    result = ImageEncoder.PrinterResult.OVERHEAT;
                    break;
                case PRINTER_ERROR:
                    result = ImageEncoder.PrinterResult.PRINTER_ERROR;
                    break;
                case SUCCESS:
                    result = ImageEncoder.PrinterResult.SUCCESS;
                    break;
                case WRONG_PRINTER_COMMAND:
                    result = ImageEncoder.PrinterResult.WRONG_PRINTER_COMMAND;
                    break;
                // Unlisted printer outcomes return null.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     *  convert the com.bbpos.convert.sdk.TlvResult to ImageEncoder.TlvResult.
     * @param tlvResult tlv result used in the sdk
     * @return tlv result used in ImageEncoder
     */
    protected static ImageEncoder.TlvResult toTlvResult(TlvResult tlvResult){
        // Three SDK names change here: LENGTH_INCORRECT becomes INVALID_LENGTH, TLV_INCORRECT
        // becomes INVALID_TLV_FORMAT and BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED;
        // the remaining cases keep their spelling exactly.
        ImageEncoder.TlvResult result = null;
        // A null TLV result skips the switch and stays null.
        if(tlvResult != null){
            switch (tlvResult){
                case LENGTH_INCORRECT:
                    result = ImageEncoder.TlvResult.INVALID_LENGTH;
                    break;
                case SUCCESS:
                    result = ImageEncoder.TlvResult.SUCCESS;
                    break;
                case TAG_NOT_FOUND:
                    result = ImageEncoder.TlvResult.TAG_NOT_FOUND;
                    break;
                case TLV_INCORRECT:
                    result = ImageEncoder.TlvResult.INVALID_TLV_FORMAT;
                    break;
                case BOOTLOADER_NOT_SUPPORT:
                    result = ImageEncoder.TlvResult.BOOTLOADER_NOT_SUPPORTED;
                    break;
                case TAG_NOT_ALLOWED_TO_ACCESS:
                    result = ImageEncoder.TlvResult.TAG_NOT_ALLOWED_TO_ACCESS;
                    break;
                // The constant is used exactly as both enums spell it, so renaming it on either
                // side means changing this case too.
                case USER_DEFINED_DATA_NOT_ENALBLED:
                    result = ImageEncoder.TlvResult.USER_DEFINED_DATA_NOT_ENALBLED;
                    break;
                case TAG_NOT_WRITTEN_CORRECTLY:
                    result = ImageEncoder.TlvResult.TAG_NOT_WRITTEN_CORRECTLY;
                    break;
                case INVALID_VALUE:
                    result = ImageEncoder.TlvResult.INVALID_VALUE;
                    break;
            }
        }
        // The switch above has no default, so any SDK TLV result not listed reaches this return
        // with result still null.
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.EmvResult to ImageEncoder.EmvResult.
     * @param emvResult emv result from the sdk
     * @return emv result used in ImageEncoder
     */
    protected static ImageEncoder.EmvResult toEmvResult(EmvResult emvResult) {
        // Every listed EMV result keeps its name; CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT are
        // three separate SDK values and stay three separate ImageEncoder values.
        ImageEncoder.EmvResult result = null;
        // Guarding null avoids a NullPointerException from the enum switch.
        if(emvResult != null){
            switch (emvResult){
                case APPLICATION_BLOCKED:
                    result = ImageEncoder.EmvResult.APPLICATION_BLOCKED;
                    break;
                case APPROVED:
                    result = ImageEncoder.EmvResult.APPROVED;
                    break;
                case CANCELED_OR_TIMEOUT:
                    result = ImageEncoder.EmvResult.CANCELED_OR_TIMEOUT;
                    break;
                case CAPK_FAIL:
                    result = ImageEncoder.EmvResult.CAPK_FAIL;
                    break;
                case CARD_BLOCKED:
                    result = ImageEncoder.EmvResult.CARD_BLOCKED;
                    break;
                case CARD_NOT_SUPPORTED:
                    result = ImageEncoder.EmvResult.CARD_NOT_SUPPORTED;
                    break;
                case CONDITION_NOT_SATISFIED:
                    result = ImageEncoder.EmvResult.CONDITION_NOT_SATISFIED;
                    break;
                case DECLINED:
                    result = ImageEncoder.EmvResult.DECLINED;
                    break;
                case DEVICE_ERROR:
                    result = ImageEncoder.EmvResult.DEVICE_ERROR;
                    break;
                case ICC_CARD_REMOVED:
                    result = ImageEncoder.EmvResult.ICC_CARD_REMOVED;
                    break;
                case INVALID_ICC_DATA:
                    result = ImageEncoder.EmvResult.INVALID_ICC_DATA;
                    break;
                case MISSING_MANDATORY_DATA:
                    result = ImageEncoder.EmvResult.MISSING_MANDATORY_DATA;
                    break;
                case NOT_ICC:
                    result = ImageEncoder.EmvResult.NOT_ICC;
                    break;
                case NO_EMV_APPS:
                    result = ImageEncoder.EmvResult.NO_EMV_APPS;
                    break;
                case SELECT_APP_FAIL:
                    result = ImageEncoder.EmvResult.SELECT_APP_FAIL;
                    break;
                case TERMINATED:
                    result = ImageEncoder.EmvResult.TERMINATED;
                    break;
                // CANCELED and TIMEOUT are mapped one to one and are not folded into
                // CANCELED_OR_TIMEOUT above.
                case CANCELED:
                    result = ImageEncoder.EmvResult.CANCELED;
                    break;
                case TIMEOUT:
                    result = ImageEncoder.EmvResult.TIMEOUT;
                    break;
            }
        }
        // With no default case, an EMV result missing from the list comes back as null.
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.BatteryLevel to ImageEncoder.BatteryLevel.
     * @param batteryLevel battery level used in the sdk
     * @return battery level used in ImageEncoder
     */
    protected static ImageEncoder.BatteryLevel toBatteryLevel(BatteryLevel batteryLevel) {
        // Only CRITICALLY_LOW and LOW are mapped, so null means either no level was given or the
        // SDK reported a level this switch does not list.
        ImageEncoder.BatteryLevel result = null;
        // The check keeps a null level from reaching the switch.
        if (batteryLevel != null) {
            switch (batteryLevel) {
                case CRITICALLY_LOW:
                    result = ImageEncoder.BatteryLevel.CRITICALLY_LOW;
                    break;
                case LOW:
                    result = ImageEncoder.BatteryLevel.LOW;
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.CardEntryMode to ImageEncoder.CardEntryMode.
     * @param cardEntryMode card entry mode used in the sdk
     * @return card entry mode used in ImageEncoder
     */
    protected static ImageEncoder.CardEntryMode toCardEntryMode(CardEntryMode cardEntryMode) {
        // Reverse of toSdkCardEntryMode, listing the same eight constants under the same names,
        // which keeps conversions of those modes reversible in both directions.
        ImageEncoder.CardEntryMode result = null;
        // A null SDK mode is returned as null without entering the switch.
        if(cardEntryMode != null){
            switch (cardEntryMode){
                case INSERT:
                    result = ImageEncoder.CardEntryMode.INSERT;
                    break;
                case SWIPE:
                    result = ImageEncoder.CardEntryMode.SWIPE;
                    break;
                case SWIPE_OR_INSERT:
                    result = ImageEncoder.CardEntryMode.SWIPE_OR_INSERT;
                    break;
                case TAP:
                    result = ImageEncoder.CardEntryMode.TAP;
                    break;
                case SWIPE_OR_TAP:
                    result = ImageEncoder.CardEntryMode.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    result = ImageEncoder.CardEntryMode.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    result = ImageEncoder.CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
                case MANUAL_PAN_ENTRY:
                    result = ImageEncoder.CardEntryMode.MANUAL_PAN_ENTRY;
                    break;
                // Unlisted SDK modes leave result null.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.CardDetectionResult to ImageEncoder.CardDetectionResult.
     * @param cardDetectionError card detection result used in the sdk
     * @return card detection result used in ImageEncoder
     */
    protected static ImageEncoder.CardDetectionResult toCardDetectionError(CardDetectionResult cardDetectionError) {
        // Despite the parameter name, the argument is an ordinary detection result; outcomes such
        // as INSERTED_CARD and TAP_CARD_DETECTED report success and are converted the same way as
        // failures.
        ImageEncoder.CardDetectionResult result = null;
        // The null guard prevents the switch from throwing on a missing detection result.
        if(cardDetectionError != null){
            switch (cardDetectionError){
                case BAD_SWIPE:
                    result = ImageEncoder.CardDetectionResult.BAD_SWIPE;
                    break;
                case INSERTED_CARD:
                    result = ImageEncoder.CardDetectionResult.INSERTED_CARD;
                    break;
                case MAG_HEAD_FAIL:
                    result = ImageEncoder.CardDetectionResult.MAG_HEAD_FAIL;
                    break;
                // The SDK's MSR case maps to ImageEncoder's MCR, so code matching on the
                // ImageEncoder side must use MCR for a magnetic-stripe detection.
                case MSR:
                    result = ImageEncoder.CardDetectionResult.MCR;
                    break;
                case NO_CARD:
                    result = ImageEncoder.CardDetectionResult.NO_CARD;
                    break;
                case NOT_ICC:
                    result = ImageEncoder.CardDetectionResult.NOT_ICC;
                    break;
                case TAP_CARD_DETECTED:
                    result = ImageEncoder.CardDetectionResult.TAP_CARD_DETECTED;
                    break;
                case USE_ICC_CARD:
                    result = ImageEncoder.CardDetectionResult.USE_ICC_CARD;
                    break;
                case MANUAL_PAN_ENTRY:
                    result = ImageEncoder.CardDetectionResult.MANUAL_PAN_ENTRY;
                    break;
                // Detection results outside the listed cases give null.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * convert the com.bbpos.convert.sdk.DisplayMessage to ImageEncoder.DisplayMessage.
     * @param displayMessage display message used in the sdk
     * @return display message used in ImageEncoder
     */
    protected static ImageEncoder.DisplayMessage toDisplayMessage(DisplayMessage displayMessage) {
        // Most display messages keep their names, but two card prompts are renamed: PRESENT_CARD
        // becomes INSERT_OR_TAP_CARD and PRESENT_CARD_AGAIN becomes TAP_CARD_AGAIN.
        ImageEncoder.DisplayMessage result = null;
        // A null message bypasses the switch and returns null.
        if(displayMessage != null){
            switch (displayMessage){
                case APPROVED:
                    result = ImageEncoder.DisplayMessage.APPROVED;
                    break;
                case APPROVED_PLEASE_SIGN:
                    result = ImageEncoder.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case AUTHORISING:
                    result = ImageEncoder.DisplayMessage.AUTHORISING;
                    break;
                case CALL_YOUR_BANK:
                    result = ImageEncoder.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case DECLINED:
                    result = ImageEncoder.DisplayMessage.DECLINED;
                    break;
                case ENTER_AMOUNT:
                    result = ImageEncoder.DisplayMessage.ENTER_AMOUNT;
                    break;
                case ENTER_PIN:
                    result = ImageEncoder.DisplayMessage.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    result = ImageEncoder.DisplayMessage.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    result = ImageEncoder.DisplayMessage.INSERT_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    result = ImageEncoder.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                    result = ImageEncoder.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                // The SDK's general present-card prompt is shown on the ImageEncoder side as
                // INSERT_OR_TAP_CARD.
                case PRESENT_CARD:
                    result = ImageEncoder.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case LAST_PIN_TRY:
                    result = ImageEncoder.DisplayMessage.LAST_PIN_TRY;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    result = ImageEncoder.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case NOT_ACCEPTED:
                    result = ImageEncoder.DisplayMessage.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    result = ImageEncoder.DisplayMessage.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    result = ImageEncoder.DisplayMessage.PLEASE_WAIT;
                    break;
                case PROCESSING:
                    result = ImageEncoder.DisplayMessage.PROCESSING;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    result = ImageEncoder.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case REMOVE_CARD:
                    result = ImageEncoder.DisplayMessage.REMOVE_CARD;
                    break;
                case SELECT_ACCOUNT:
                    result = ImageEncoder.DisplayMessage.SELECT_ACCOUNT;
                    break;
                // The SDK's present-again prompt appears on the ImageEncoder side as
                // TAP_CARD_AGAIN.
                case PRESENT_CARD_AGAIN:
                    result = ImageEncoder.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case TRANSACTION_TERMINATED:
                    result = ImageEncoder.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case TRY_AGAIN:
                    result = ImageEncoder.DisplayMessage.TRY_AGAIN;
                    break;
                case USE_MAG_STRIPE:
                    result = ImageEncoder.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case TIMEOUT:
                    result = ImageEncoder.DisplayMessage.TIMEOUT;
                    break;
                case APPLICATION_EXPIRED:
                    result = ImageEncoder.DisplayMessage.APPLICATION_EXPIRED;
                    break;
                case FINAL_CONFIRM:
                    result = ImageEncoder.DisplayMessage.FINAL_CONFIRM;
                    break;
                case SHOW_THANK_YOU:
                    result = ImageEncoder.DisplayMessage.SHOW_THANK_YOU;
                    break;
                case PIN_TRY_LIMIT_EXCEEDED:
                    result = ImageEncoder.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                    break;
            }
        }
        // The switch has no default, so a message not listed above leaves result null; callers
        // that display the converted message need a fallback for null.
        return result;
    }

    /**
     * convert the ImageEncoder.PrintableCharacter[] to com.bbpos.convert.sdk.PrintableCharacter[].
     * @param printableCharacters printable characters used in ImageEncoder
     * @return printable characters used in the sdk, or null if any character has no counterpart
     */
    protected static PrintableCharacter[] toPrintableCharacters(ImageEncoder.PrintableCharacter[] printableCharacters){
        // Converts an array element by element, keeping each converted character at the same index
        // as its source, and gives up on the whole array as soon as one element has no mapping.
        PrintableCharacter[] results;
        // A null array is passed straight through as null; this is the only null check in the
        // method and it covers the array, not its elements.
        if(printableCharacters == null){
            results = null;
        }else{
            // The output has the same length as the input, so an empty array yields an empty
            // array, not null.
            results = new PrintableCharacter[printableCharacters.length];
            for (int i = 0; i < printableCharacters.length; i++) {
                // Each element is switched on directly, so a null element inside a non-null array
                // makes the switch throw NullPointerException rather than return null.
                switch (printableCharacters[i]){
                    case A:
                        results[i] = PrintableCharacter.A;
                        break;
                    case B:
                        results[i] = PrintableCharacter.B;
                        break;
                    case C:
                        results[i] = PrintableCharacter.C;
                        break;
                    case D:
                        results[i] = PrintableCharacter.D;
                        break;
                    case DIRHAM:
                        results[i] = PrintableCharacter.DIRHAM;
                        break;
                    case DOLLAR:
                        results[i] = PrintableCharacter.DOLLAR;
                        break;
                    case DOT:
                        results[i] = PrintableCharacter.DOT;
                        break;
                    case E:
                        results[i] = PrintableCharacter.E;
                        break;
                    case EURO:
                        results[i] = PrintableCharacter.EURO;
                        break;
                    case F:
                        results[i] = PrintableCharacter.F;
                        break;
                    case G:
                        results[i] = PrintableCharacter.G;
                        break;
                    case H:
                        results[i] = PrintableCharacter.H;
                        break;
                    case I:
                        results[i] = PrintableCharacter.I;
                        break;
                    case J:
                        results[i] = PrintableCharacter.J;
                        break;
                    case K:
                        results[i] = PrintableCharacter.K;
                        break;
                    case L:
                        results[i] = PrintableCharacter.L;
                        break;
                    case M:
                        results[i] = PrintableCharacter.M;
                        break;
                    case N:
                        results[i] = PrintableCharacter.N;
                        break;
                    // This constant is lowercase in both enums and is matched by that exact name.
                    case o:
                        results[i] = PrintableCharacter.o;
                        break;
                    case P:
                        results[i] = PrintableCharacter.P;
                        break;
                    case POUND:
                        results[i] = PrintableCharacter.POUND;
                        break;
                    case Q:
                        results[i] = PrintableCharacter.Q;
                        break;
                    case R:
                        results[i] = PrintableCharacter.R;
                        break;
                    case RIYAL:
                        results[i] = PrintableCharacter.RIYAL;
                        break;
                    case RIYAL_2:
                        results[i] = PrintableCharacter.RIYAL_2;
                        break;
                    case RUPEE:
                        results[i] = PrintableCharacter.RUPEE;
                        break;
                    case S:
                        results[i] = PrintableCharacter.S;
                        break;
                    case SLASH_AND_DOT:
                        results[i] = PrintableCharacter.SLASH_AND_DOT;
                        break;
                    case SPACE:
                        results[i] = PrintableCharacter.SPACE;
                        break;
                    case T:
                        results[i] = PrintableCharacter.T;
                        break;
                    case U:
                        results[i] = PrintableCharacter.U;
                        break;
                    case V:
                        results[i] = PrintableCharacter.V;
                        break;
                    case W:
                        results[i] = PrintableCharacter.W;
                        break;
                    case WON:
                        results[i] = PrintableCharacter.WON;
                        break;
                    case X:
                        results[i] = PrintableCharacter.X;
                        break;
                    case Y:
                        results[i] = PrintableCharacter.Y;
                        break;
                    case YEN:
                        results[i] = PrintableCharacter.YEN;
                        break;
                    case YUAN:
                        results[i] = PrintableCharacter.YUAN;
                        break;
                    case Z:
                        results[i] = PrintableCharacter.Z;
                        break;
                    // NEW_SHEKEL is the last listed case; any character not named above goes to
                    // the default branch.
                    case NEW_SHEKEL:
                        results[i] = PrintableCharacter.NEW_SHEKEL;
                        break;
                    // Returning here throws away the partly filled array; for example, with an
                    // input of A, DOT, X every element maps and the same three come back, but if
                    // the middle element had no case the result would be null even though A was
                    // already converted.
                    default:
                        return null;
                }
            }
        }
        // On success every slot of results has been filled, because any element that could not be
        // mapped returned null earlier.
        return results;
    }
}
