/*
 * Turns an 11- or 12-digit UPC-A number into a UPC-E symbol. expandUpcE zero-suppresses it to six
 * digits plus a recomputed check digit. encodeUpcEBits then picks L or G patterns from the check
 * digit's parity mask. paint passes the module string and the six data digits to the inherited
 * helpers, and draws nothing when no suppression form fits.
 */
package com.syderix.encode;

import android.util.SparseArray;
import android.util.SparseIntArray;

class UpcEBarcodeParser extends LinearBarcode {

	UpcEBarcodeParser(final int maxDots) {
		super(maxDots);
	}

	private static byte[] expandUpcE(final byte[] digits) {
		byte[] newDigits = null;

		// Any length other than 11 or 12, or a number that fits none of the four forms, returns
		// null. Digits are ASCII, so comparisons use character codes.
		if (digits.length == 11 || digits.length == 12) {
			final byte checkDigit = CheckDigitCalculator.computeCheckDigit(digits, 11);
			final boolean b0;
			final boolean b1;
			newDigits = new byte[7];

			// Check which zero-suppression form the number allows
			b0 = (digits[0] == '0' && digits[4] == '0' && digits[5] == '0' && digits[6] == '0' && digits[7] == '0');

			b1 = (digits[0] == '0' && digits[6] == '0' && digits[7] == '0' && digits[8] == '0' && digits[9] == '0');

			// Example: 04210000526 has zeros at indices 4 to 7 and '1' at index 3, which gives
			// 4,2,5,2,6,1 and then the check digit.
			if (b0) {
				if ('0' <= digits[3] && digits[3] <= '2') {
					newDigits[0] = digits[1];
					newDigits[1] = digits[2];
					newDigits[2] = digits[8];
					newDigits[3] = digits[9];
					newDigits[4] = digits[10];
					newDigits[5] = digits[3];
					newDigits[6] = checkDigit;

					return newDigits;
				}

				// The form ending in '3' keeps three leading digits when index 3 is outside '0' to
				// '2' and index 8 is zero.
				if (digits[8] == '0') {
					newDigits[0] = digits[1];
					newDigits[1] = digits[2];
					newDigits[2] = digits[3];
					newDigits[3] = digits[9];
					newDigits[4] = digits[10];
					newDigits[5] = '3';
					newDigits[6] = checkDigit;

					return newDigits;
				}
			}

			if (b1) {
				// The form ending in '4' keeps four leading digits when index 5 is also zero. The
				// next form keeps five and reuses a final digit from '5' to '9' as the sixth.
				if (digits[5] == '0') {
					newDigits[0] = digits[1];
					newDigits[1] = digits[2];
					newDigits[2] = digits[3];
					newDigits[3] = digits[4];
					newDigits[4] = digits[10];
					newDigits[5] = '4';
					newDigits[6] = checkDigit;

					return newDigits;
				}

				if ('5' <= digits[10] && digits[10] <= '9') {
					newDigits[0] = digits[1];
					newDigits[1] = digits[2];
					newDigits[2] = digits[3];
					newDigits[3] = digits[4];
					newDigits[4] = digits[5];
					newDigits[5] = digits[10];
					newDigits[6] = checkDigit;

					return newDigits;
				}
			}

			newDigits = null;
		}

		return newDigits;
	}

	private static String encodeUpcEBits(final byte[] digits) {
		final SparseIntArray parityTable = new UpcEParityTable();
		final SparseArray<String> lCodes = new UpcELCodes();
		final SparseArray<String> gCodes = new UpcEGCodes();
		int parity;
		String digitBits;
		final StringBuilder builder = new StringBuilder();

		builder.append("101");

		// digits[6] is the check digit
		parity = parityTable.get(digits[6]);

		// Bit 5 of the mask chooses G for the current digit, and each left shift brings the next
		// bit into place. With check '0' (0x38, binary 111000), the first three digits use G and
		// the last three use L.
		for (int i = 0; i < 6; i++) {
			final boolean isG = (parity & 0x20) != 0;

			if (!isG) {
				digitBits = lCodes.get(digits[i]);
			}
			else {
				digitBits = gCodes.get(digits[i]);
			}

			if (digitBits == null) {
				return null;
			}

			builder.append(digitBits);

			parity <<= 1;
		}

		// UPC-E has no centre guard and ends with this six-module guard, giving 3 + 42 + 6 = 51
		// modules.
		builder.append("010101");

		return builder.toString();
	}

	@Override
	public void paint(final byte[] digits,
					  final Printer.BarcodeSize size) {
		if (digits == null) {
			return;
		}

		final byte[] newDigits;

		newDigits = expandUpcE(digits);
		if (newDigits == null) {
			return;
		}

		String bits;

		bits = encodeUpcEBits(newDigits);
		if (bits == null) {
			return;
		}

		final int modeCode;

		modeCode = new UpcEModeCodeMap(this).get(size);

		appendPattern(bits, modeCode);

		int[] array = new int[6];

		for (int i = 0; i < array.length; i++) {
			array[i] = newDigits[i];
		}

		fillRowBits(array);
	}
}
