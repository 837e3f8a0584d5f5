/*
 * Translates values between the public API enums nested in DeviceController and the core library
 * enums nested in CoreController, one static method per enum and direction, plus helpers that copy
 * session info and convert parameter maps. No state is kept, so the methods can be called in any
 * order. Each enum converter starts from null and assigns only inside a switch that has no
 * default. A null argument, or a constant with no case, therefore comes back as null. Most cases
 * keep the same constant name, but some core values are merged into one API value or renamed, as
 * noted where they occur.
 */
package com.bbpos.convert;

import java.util.Arrays;
import java.util.Hashtable;

import com.bbpos.convert.DeviceController.ApiBatteryLevel;
import com.bbpos.convert.DeviceController.ApiCardEvent;
import com.bbpos.convert.DeviceController.ApiCardStatus;
import com.bbpos.convert.DeviceController.ApiCryptoAlgorithm;
import com.bbpos.convert.DeviceController.ApiDisplayMessage;
import com.bbpos.convert.DeviceController.ApiError;
import com.bbpos.convert.DeviceController.ApiErrorCode;
import com.bbpos.convert.DeviceController.ApiInputMode;
import com.bbpos.convert.DeviceController.ApiKeyType;
import com.bbpos.convert.DeviceController.ApiKeyUsage;
import com.bbpos.convert.DeviceController.ApiPadding;
import com.bbpos.convert.DeviceController.ApiStartMode;
import com.bbpos.convert.DeviceController.ApiTagResult;
import com.bbpos.convert.DeviceController.ApiTransactionResult;
import com.bbpos.convert.DeviceController.ApiTransactionType;
import com.bbpos.convert.DeviceController.ApiVasResult;

/**
 * Holds only static, package-private helpers; nothing here is instantiated or keeps data between
 * calls.
 */
class SdkConverter {
	/**
	 * Maps an API input mode to the core mode of the same name; toApiInputMode performs the
	 * reverse. With the eight cases as written, INSERT goes to the core library as INSERT and
	 * comes back as INSERT.
	 */
	protected static com.bbpos.core.CoreController.LibInputMode toLibInputMode(ApiInputMode inputMode) {
		com.bbpos.core.CoreController.LibInputMode libInputMode = null;
		if (inputMode == null)
			libInputMode = null;

		else {
			// Without a default branch, a constant that has no case leaves libInputMode at null,
			// which is the same result as a null argument.
			switch (inputMode) {
				case INSERT:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.INSERT;
					break;
				case SWIPE:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.SWIPE;
					break;
				case SWIPE_OR_INSERT:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.SWIPE_OR_INSERT;
					break;
				case TAP:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.TAP;
					break;
				case SWIPE_OR_TAP:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.SWIPE_OR_TAP;
					break;
				case INSERT_OR_TAP:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.INSERT_OR_TAP;
					break;
				case SWIPE_OR_INSERT_OR_TAP:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.SWIPE_OR_INSERT_OR_TAP;
					break;
				case MANUAL_PAN_ENTRY:
					libInputMode = com.bbpos.core.CoreController.LibInputMode.MANUAL_PAN_ENTRY;
					break;
			}
		}

		return libInputMode;
	}

	
	/**
	 * Only START and START_WITH_FORCE_ONLINE have cases. Any other start mode, like a null
	 * argument, yields null.
	 */
	protected static com.bbpos.core.CoreController.LibStartMode toLibStartMode(ApiStartMode startMode) {
		com.bbpos.core.CoreController.LibStartMode libStartMode = null;
		if (startMode == null)
			libStartMode = null;
		
		else {
			switch (startMode) {
				case START:
					libStartMode = com.bbpos.core.CoreController.LibStartMode.START;
					break;
				case START_WITH_FORCE_ONLINE:
					libStartMode = com.bbpos.core.CoreController.LibStartMode.START_WITH_FORCE_ONLINE;
					break;
			}
		}
		
		return libStartMode;
	}
	
	/**
	 * Passes the key-usage choice through unchanged by name across all six cases, so the byte
	 * sizes in the names (8 or 16) reach the core library unchanged.
	 */
	protected static com.bbpos.core.CoreController.LibKeyUsage toLibKeyUsage(ApiKeyUsage keyUsage) {
		com.bbpos.core.CoreController.LibKeyUsage libKeyUsage = null;
		if (keyUsage == null)
			libKeyUsage = null;
		
		else {
			switch (keyUsage) {
				case BOTH:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.BOTH;
					break;
				case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
					break;
				case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
					break;
				case BY_SERVER_16_BYTES_WORKING_KEY:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.BY_SERVER_16_BYTES_WORKING_KEY;
					break;
				case BY_SERVER_8_BYTES_WORKING_KEY:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.BY_SERVER_8_BYTES_WORKING_KEY;
					break;
				case STORED_IN_DEVICE_16_BYTES_KEY:
					libKeyUsage = com.bbpos.core.CoreController.LibKeyUsage.STORED_IN_DEVICE_16_BYTES_KEY;
					break;
			}
		}
		
		return libKeyUsage;
	}
	
	/**
	 * Maps the three key types TAK, TEK and TPK one-to-one. A null argument or a constant without
	 * a case returns null.
	 */
	protected static com.bbpos.core.CoreController.LibKeyType toLibKeyType(ApiKeyType keyType) {
		com.bbpos.core.CoreController.LibKeyType libKeyType = null;
		if (keyType == null)
			libKeyType = null;
		
		else {
			switch (keyType) {
				case TAK:
					libKeyType = com.bbpos.core.CoreController.LibKeyType.TAK;
					break;
				case TEK:
					libKeyType = com.bbpos.core.CoreController.LibKeyType.TEK;
					break;
				case TPK:
					libKeyType = com.bbpos.core.CoreController.LibKeyType.TPK;
					break;
			}
		}
		
		return libKeyType;
	}

	/**
	 * Maps each of the eight cipher and MAC constants to the core constant of the same name.
	 * Callers pair the result with toLibPadding's result when both are needed.
	 */
	protected static com.bbpos.core.CoreController.LibCryptoAlgorithm toLibCryptoAlgorithm(ApiCryptoAlgorithm cryptoAlgorithm) {
		com.bbpos.core.CoreController.LibCryptoAlgorithm libCryptoAlgorithm = null;
		if (cryptoAlgorithm == null) {
			libCryptoAlgorithm = null;
		} else {
			switch (cryptoAlgorithm) {
				case AES_CBC:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.AES_CBC;
					break;
				case AES_ECB:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.AES_ECB;
					break;
				case MAC_ANSI_X9_19:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.MAC_ANSI_X9_19;
					break;
				case MAC_ANSI_X9_9:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.MAC_ANSI_X9_9;
					break;
				case MAC_METHOD_1:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.MAC_METHOD_1;
					break;
				case MAC_METHOD_2:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.MAC_METHOD_2;
					break;
				case TDES_CBC:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.TDES_CBC;
					break;
				case TDES_ECB:
					libCryptoAlgorithm = com.bbpos.core.CoreController.LibCryptoAlgorithm.TDES_ECB;
					break;
			}
		}
		return libCryptoAlgorithm;
	}
	/**
	 * Only PKCS7 and ZERO_PADDING are mapped. Every other input, null included, gives null.
	 */
	protected static com.bbpos.core.CoreController.LibPadding toLibPadding(ApiPadding padding) {
		com.bbpos.core.CoreController.LibPadding libPadding = null;
		if (padding == null) {
			libPadding = null;
		} else {
			switch (padding) {
				case PKCS7:
					libPadding = com.bbpos.core.CoreController.LibPadding.PKCS7;
					break;
				case ZERO_PADDING:
					libPadding = com.bbpos.core.CoreController.LibPadding.ZERO_PADDING;
					break;
			}
		}
		return libPadding;
	}
	
	/**
	 * Maps each of the seven transaction types to the core type of the same name.
	 */
	protected static com.bbpos.core.CoreController.LibTransactionType toLibTransactionType(ApiTransactionType transactionType) {
		com.bbpos.core.CoreController.LibTransactionType libTransactionType = null;
		if (transactionType == null)
			libTransactionType = null;
		
		else {
			switch (transactionType) {
			case CASHBACK:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.CASHBACK;
				break;
			case GOODS:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.GOODS;
				break;
			case INQUIRY:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.INQUIRY;
				break;
			case PAYMENT:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.PAYMENT;
				break;
			case REFUND:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.REFUND;
				break;
			case SERVICES:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.SERVICES;
				break;
			case TRANSFER:
				libTransactionType = com.bbpos.core.CoreController.LibTransactionType.TRANSFER;
				break;
			}
		}
		
		return libTransactionType;
	}
	
	/**
	 * Converts the four session-related core error codes. Any other core code also returns null,
	 * so a null result does not prove the argument was null.
	 */
	protected static ApiErrorCode toApiErrorCode(com.bbpos.core.CoreController.LibErrorCode libErrorCode) {
		ApiErrorCode errorCode = null;
		if (libErrorCode == null)
			errorCode = null;

		else {
			switch (libErrorCode) {
			case FIRMWARE_NOT_SUPPORTED:
				errorCode = ApiErrorCode.FIRMWARE_NOT_SUPPORTED;
				break;
			case INVALID_SESSION:
				errorCode = ApiErrorCode.INVALID_SESSION;
				break;
			case INVALID_VENDOR_TOKEN:
				errorCode = ApiErrorCode.INVALID_VENDOR_TOKEN;
				break;
			case SESSION_NOT_INITIALIZED:
				errorCode = ApiErrorCode.SESSION_NOT_INITIALIZED;
				break;
			}
		}

		return errorCode;
	}
	
	/**
	 * Converts one tag read or write outcome by name. Both convertParamMap and convertParamMap2
	 * call it for each map entry, so a case added here changes what those maps contain.
	 */
	protected static ApiTagResult toApiTagResult(com.bbpos.core.CoreController.LibTagResult libTagResult) {
		ApiTagResult result = null;
		if (libTagResult == null) {
			result = null;
		} else {
			switch (libTagResult) {
				case LENGTH_INCORRECT:
					result = ApiTagResult.LENGTH_INCORRECT;
					break;
				case SUCCESS:
					result = ApiTagResult.SUCCESS;
					break;
				case TAG_NOT_FOUND:
					result = ApiTagResult.TAG_NOT_FOUND;
					break;
				case TLV_INCORRECT:
					result = ApiTagResult.TLV_INCORRECT;
					break;
				case BOOTLOADER_NOT_SUPPORT:
					result = ApiTagResult.BOOTLOADER_NOT_SUPPORT;
					break;
				case TAG_NOT_ALLOWED_TO_ACCESS:
					result = ApiTagResult.TAG_NOT_ALLOWED_TO_ACCESS;
					break;
				case USER_DEFINED_DATA_NOT_ENALBLED:
					result = ApiTagResult.USER_DEFINED_DATA_NOT_ENALBLED;
					break;
				case TAG_NOT_WRITTEN_CORRECTLY:
					result = ApiTagResult.TAG_NOT_WRITTEN_CORRECTLY;
					break;
				case INVALID_VALUE:
					result = ApiTagResult.INVALID_VALUE;
					break;
			}
		}
		return result;
	}
	
	/**
	 * All cases keep their names except DEVICE_ERROR. The combined CANCELED_OR_TIMEOUT is kept
	 * apart from the separate CANCELED and TIMEOUT results.
	 */
	protected static ApiTransactionResult toApiTransactionResult(com.bbpos.core.CoreController.LibTransactionResult _transactionResult) {
		ApiTransactionResult transactionResult = null;
		if (_transactionResult == null)
			transactionResult = null;
		
		else {
			switch (_transactionResult) {
			case APPLICATION_BLOCKED:
				transactionResult = ApiTransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				transactionResult = ApiTransactionResult.APPROVED;
				break;
			case CANCELED_OR_TIMEOUT:
				transactionResult = ApiTransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				transactionResult = ApiTransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				transactionResult = ApiTransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				transactionResult = ApiTransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				transactionResult = ApiTransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				transactionResult = ApiTransactionResult.DECLINED;
				break;
			// A core DEVICE_ERROR is reported as DECLINED, so API callers see it the same way as
			// an ordinary decline.
			case DEVICE_ERROR:
				transactionResult = ApiTransactionResult.DECLINED;
				break;
			case ICC_CARD_REMOVED:
				transactionResult = ApiTransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				transactionResult = ApiTransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				transactionResult = ApiTransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				transactionResult = ApiTransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				transactionResult = ApiTransactionResult.NO_EMV_APPS;
				break;
			case TERMINATED:
				transactionResult = ApiTransactionResult.TERMINATED;
				break;
			case CANCELED:
				transactionResult = ApiTransactionResult.CANCELED;
				break;
			case TIMEOUT:
				transactionResult = ApiTransactionResult.TIMEOUT;
				break;
			}
		}
		
		return transactionResult;
	}
	
	/**
	 * Maps the seven VAS outcomes by name. A null argument or an unmatched constant gives null.
	 */
	protected static ApiVasResult toApiVasResult(com.bbpos.core.CoreController.LibVasResult vasResult) {
		ApiVasResult result = null;
		if (vasResult == null)
			result = null;

		else {
			switch (vasResult) {
			case SUCCESS:
				result = ApiVasResult.SUCCESS;
				break;
			case VAS_DATA_NOT_FOUND:
				result = ApiVasResult.VAS_DATA_NOT_FOUND;
				break;
			case VAS_DATA_NOT_ACTIVATED:
				result = ApiVasResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case USER_INTERVENTION_REQUIRED:
				result = ApiVasResult.USER_INTERVENTION_REQUIRED;
				break;
			case INCORRECT_COMMAND_DATA:
				result = ApiVasResult.INCORRECT_COMMAND_DATA;
				break;
			case UNSUPPORTED_APP_VERSION:
				result = ApiVasResult.UNSUPPORTED_APP_VERSION;
				break;
			case NON_VAS_CARD_DETECTED:
				result = ApiVasResult.NON_VAS_CARD_DETECTED;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Only CRITICALLY_LOW and LOW are converted. Any other battery level returns null, the same as
	 * a null argument.
	 */
	protected static ApiBatteryLevel toApiBatteryLevel(com.bbpos.core.CoreController.LibBatteryLevel batteryLevel) {
		ApiBatteryLevel result = null;

		if (batteryLevel == null)
			result = null;

		else {
			switch (batteryLevel) {
			case CRITICALLY_LOW:
				result = ApiBatteryLevel.CRITICALLY_LOW;
				break;
			case LOW:
				result = ApiBatteryLevel.LOW;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Reverse of toLibInputMode over the same eight constants, so converting one way and then back
	 * returns the starting value for each of them.
	 */
	protected static ApiInputMode toApiInputMode(com.bbpos.core.CoreController.LibInputMode libInputMode) {
		ApiInputMode inputMode = null;
		
		if (libInputMode == null)
			inputMode = null;
		
		else {
			switch (libInputMode) {
			case INSERT:
				inputMode = ApiInputMode.INSERT;
				break;
			case SWIPE:
				inputMode = ApiInputMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				inputMode = ApiInputMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				inputMode = ApiInputMode.TAP;
				break;
			case SWIPE_OR_TAP:
				inputMode = ApiInputMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				inputMode = ApiInputMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				inputMode = ApiInputMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				inputMode = ApiInputMode.MANUAL_PAN_ENTRY;
				break;
			}
		}
		
		return inputMode;
	}


	/**
	 * Most card statuses keep their names. Two core statuses share one API value, and NONE is
	 * renamed.
	 */
	protected static ApiCardStatus toApiCardStatus(com.bbpos.core.CoreController.LibCardStatus libCardStatus) {
		ApiCardStatus cardStatus = null;
		if (libCardStatus == null)
			cardStatus = null;

		else {
			switch(libCardStatus) {
				case BAD_SWIPE:
					cardStatus = ApiCardStatus.BAD_SWIPE;
					break;
				case INSERTED_CARD:
					cardStatus = ApiCardStatus.INSERTED_CARD;
					break;
				case MAG_HEAD_FAIL:
					cardStatus = ApiCardStatus.MAG_HEAD_FAIL;
					break;
				// A core MCR status is reported as the API's MSR.
				case MCR:
					cardStatus = ApiCardStatus.MSR;
					break;
				// The core's NONE becomes the API's NO_CARD.
				case NONE:
					cardStatus = ApiCardStatus.NO_CARD;
					break;
				case NOT_ICC:
					cardStatus = ApiCardStatus.NOT_ICC;
					break;
				case TAP_CARD_DETECTED:
					cardStatus = ApiCardStatus.TAP_CARD_DETECTED;
					break;
				// TRACK2_ONLY is also reported as MSR, so callers cannot tell it apart from MCR
				// after conversion.
				case TRACK2_ONLY:
					cardStatus = ApiCardStatus.MSR;
					break;
				case USE_ICC_CARD:
					cardStatus = ApiCardStatus.USE_ICC_CARD;
					break;
				case MANUAL_PAN_ENTRY:
					cardStatus = ApiCardStatus.MANUAL_PAN_ENTRY;
					break;
			}
		}

		return cardStatus;
	}

	/**
	 * Most prompts map to the API constant of the same name. The exceptions are INSERT_OR_TAP_CARD
	 * and TAP_CARD_AGAIN, which are renamed below.
	 */
	protected static ApiDisplayMessage toApiDisplayMessage(com.bbpos.core.CoreController.LibDisplayMessage libDisplayMessage) {
		ApiDisplayMessage displayMessage = null;
		if (libDisplayMessage == null)
			displayMessage = null;

		else {
			switch (libDisplayMessage) {
			case APPROVED:
				displayMessage = ApiDisplayMessage.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				displayMessage = ApiDisplayMessage.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				displayMessage = ApiDisplayMessage.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				displayMessage = ApiDisplayMessage.CALL_YOUR_BANK;
				break;
			case DECLINED:
				displayMessage = ApiDisplayMessage.DECLINED;
				break;
			case ENTER_AMOUNT:
				displayMessage = ApiDisplayMessage.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				displayMessage = ApiDisplayMessage.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				displayMessage = ApiDisplayMessage.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				displayMessage = ApiDisplayMessage.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				displayMessage = ApiDisplayMessage.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				displayMessage = ApiDisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			// The combined insert-or-tap prompt is reported as PRESENT_CARD.
			case INSERT_OR_TAP_CARD:
				displayMessage = ApiDisplayMessage.PRESENT_CARD;
				break;
			case LAST_PIN_TRY:
				displayMessage = ApiDisplayMessage.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				displayMessage = ApiDisplayMessage.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				displayMessage = ApiDisplayMessage.NOT_ACCEPTED;
				break;
			case PIN_OK:
				displayMessage = ApiDisplayMessage.PIN_OK;
				break;
			case PLEASE_WAIT:
				displayMessage = ApiDisplayMessage.PLEASE_WAIT;
				break;
			case PROCESSING:
				displayMessage = ApiDisplayMessage.PROCESSING;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				displayMessage = ApiDisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				displayMessage = ApiDisplayMessage.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				displayMessage = ApiDisplayMessage.SELECT_ACCOUNT;
				break;
			// TAP_CARD_AGAIN is reported as PRESENT_CARD_AGAIN.
			case TAP_CARD_AGAIN:
				displayMessage = ApiDisplayMessage.PRESENT_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				displayMessage = ApiDisplayMessage.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				displayMessage = ApiDisplayMessage.TRY_AGAIN;
				break;
			case USE_MAG_STRIPE:
				displayMessage = ApiDisplayMessage.USE_MAG_STRIPE;
				break;
			case NOT_ICC_CARD:
				displayMessage = ApiDisplayMessage.NOT_ICC_CARD;
				break;
			case CARD_INSERTED:
				displayMessage = ApiDisplayMessage.CARD_INSERTED;
				break;
			case CARD_REMOVED:
				displayMessage = ApiDisplayMessage.CARD_REMOVED;
				break;
			case NO_EMV_APPS:
				displayMessage = ApiDisplayMessage.NO_EMV_APPS;
				break;
			case TIMEOUT:
				displayMessage = ApiDisplayMessage.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				displayMessage = ApiDisplayMessage.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				displayMessage = ApiDisplayMessage.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				displayMessage = ApiDisplayMessage.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				displayMessage = ApiDisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
				break;
			}
		}

		return displayMessage;
	}
	
	/**
	 * Converts core errors by name, except that several input errors are merged into one value and
	 * one mode error is renamed.
	 */
	protected static ApiError toApiError(com.bbpos.core.CoreController.LibError libError) {
		ApiError error = null;
		if (libError == null)
			error = null;

		else {
			switch (libError) {
			case CASHBACK_NOT_SUPPORTED:
				error = ApiError.CASHBACK_NOT_SUPPORTED;
				break;
			case CMD_NOT_AVAILABLE:
				error = ApiError.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				error = ApiError.COMM_ERROR;
				break;
			case CRC_ERROR:
				error = ApiError.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				error = ApiError.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				error = ApiError.FAIL_TO_START_AUDIO;
				break;
			case INPUT_INVALID:
				error = ApiError.INPUT_INVALID;
				break;
			// INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES all become
			// INPUT_INVALID, so the API caller only learns that the input was rejected.
			case INPUT_INVALID_FORMAT:
				error = ApiError.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				error = ApiError.INPUT_INVALID;
				break;
			case INPUT_ZERO_VALUES:
				error = ApiError.INPUT_INVALID;
				break;
			case TIMEOUT:
				error = ApiError.TIMEOUT;
				break;
			case UNKNOWN:
				error = ApiError.UNKNOWN;
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				error = ApiError.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case COMM_LINK_UNINITIALIZED:
				error = ApiError.COMM_LINK_UNINITIALIZED;
				break;
			// The core's INVALID_FUNCTION_IN_CURRENT_MODE becomes
			// INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				error = ApiError.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
				break;
			case USB_DEVICE_NOT_FOUND:
				error = ApiError.USB_DEVICE_NOT_FOUND;
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				error = ApiError.USB_DEVICE_PERMISSION_DENIED;
				break;
			case USB_NOT_SUPPORTED:
				error = ApiError.USB_NOT_SUPPORTED;
				break;
			}
		}
		
		return error;
	}
	
	/**
	 * Maps the seven card-event constants one-to-one by name. A null argument or an unmatched
	 * constant gives null.
	 */
	protected static ApiCardEvent toApiCardEvent(com.bbpos.core.CoreController.LibCardEvent libCardEvent) {
		ApiCardEvent result = null;

		if (libCardEvent == null)
			result = null;

		else {
			switch (libCardEvent) {
			case WAITING_FOR_CARD:
				result = ApiCardEvent.WAITING_FOR_CARD;
				break;
			case CARD_DETECTED:
				result = ApiCardEvent.CARD_DETECTED;
				break;
			case WAITING_CARD_REMOVAL:
				result = ApiCardEvent.WAITING_CARD_REMOVAL;
				break;
			case CARD_REMOVED:
				result = ApiCardEvent.CARD_REMOVED;
				break;
			case TIMEOUT:
				result = ApiCardEvent.TIMEOUT;
				break;
			case CARD_NOT_SUPPORTED:
				result = ApiCardEvent.CARD_NOT_SUPPORTED;
				break;
			case MULTIPLE_CARD_DETECTED:
				result = ApiCardEvent.MULTIPLE_CARD_DETECTED;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Builds a SessionInfoCopy holding the same seven fields as the core SessionInfo, so API code
	 * does not depend on the core type. A null argument yields null rather than an empty copy.
	 */
	protected static SessionInfoCopy copySessionInfo(com.bbpos.core.SessionInfo sessionInfo) {
		SessionInfoCopy result = null;
		if (sessionInfo == null)
			result = null;
		
		else {
			result = new SessionInfoCopy();
			// Fields are assigned directly. If any of them holds an array or other mutable object,
			// the copy and the original refer to the same instance.
			result.key = sessionInfo.key;
			result.version = sessionInfo.version;
			result.type = sessionInfo.type;
			result.id = sessionInfo.id;
			result.data = sessionInfo.data;
			result.name = sessionInfo.name;
			result.checksum = sessionInfo.checksum;
		}
	
		return result;
	}
	
	
	/**
	 * Builds a new table with the same keys and each core tag result converted. A null paramMap
	 * throws NullPointerException at keySet.
	 */
	protected static Hashtable<String, ApiTagResult> convertParamMap(Hashtable<String, com.bbpos.core.CoreController.LibTagResult> paramMap) {
		Hashtable<String, ApiTagResult> result = new Hashtable<String, ApiTagResult>();
		// Arrays.sort on an Object array uses natural ordering, which works because every key here
		// is a String.
		Object[] keys = paramMap.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			// Hashtable rejects null values. A tag result that toApiTagResult has no case for
			// would make put throw NullPointerException.
			result.put((String)key, toApiTagResult(paramMap.get(key)));
		}
		
		return result;
	}
	
	// Keeps String values as they are and converts tag results; other values are left out
	protected static Hashtable<String, Object> convertParamMap2(Hashtable<String, Object> paramMap) {
		// For example, {"a"="x", "b"=LibTagResult.SUCCESS, "c"=5} becomes {"a"="x",
		// "b"=ApiTagResult.SUCCESS}, and the Integer entry is dropped.
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		Object[] keys = paramMap.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			// Each entry is read again with get for every check and put. Hashtable never stores
			// null, so the instanceof tests only fail for other value types.
			if (paramMap.get(key) instanceof String) {
				result.put((String)key, (String)paramMap.get(key));
			} else if (paramMap.get(key) instanceof com.bbpos.core.CoreController.LibTagResult) {
				result.put((String)key, toApiTagResult((com.bbpos.core.CoreController.LibTagResult)paramMap.get(key)));
			}
		}
		
		return result;
	}
}
