/*
 * Turns 11 or 12 ASCII digits into a UPC-A pattern. It recomputes the check digit over the first
 * 11 and builds the module string from guards and the two digit tables. That string, a size code
 * and the 11 data digits then go to the inherited drawing helpers.
 */
package com.syderix.encode;

import android.util.SparseArray;

class UpcABarcodeParser extends LinearBarcode {

	UpcABarcodeParser(final int maxDots) {
		super(maxDots);
	}

	private static String buildUpcABits(final byte[] digits) {
		final SparseArray<String> leftDigitCodes = new LeftDigitCodes();
		final SparseArray<String> rightDigitCodes = new RightDigitCodes();
		String bits;
		final StringBuilder builder = new StringBuilder();

		// Layout: 3 guard, 6×7 left, 5 centre, 6×7 right and 3 guard, for 95 modules. A byte
		// missing from a table returns null.
		builder.append("101");

		for (int i = 0; i < 6; i++) {
			bits = leftDigitCodes.get(digits[i]);
			if (bits == null) {
				return null;
			}
			builder.append(bits);
		}

		builder.append("01010");

		for (int i = 6; i < 12; i++) {
			bits = rightDigitCodes.get(digits[i]);
			if (bits == null) {
				return null;
			}
			builder.append(bits);
		}

		builder.append("101");

		return builder.toString();
	}

	@Override
	public void paint(final byte[] digits,
					  final Printer.BarcodeSize size) {
		if (digits == null || (digits.length != 11 && digits.length != 12)) {
			return;
		}

		final byte[] paddedDigits = new byte[12];

		// Only 11 digits are copied, so a supplied twelfth digit is replaced by the recomputed
		// check digit.
		System.arraycopy(digits, 0, paddedDigits, 0, 11);

		final byte checkDigit = CheckDigitCalculator.computeCheckDigit(digits, 11);
		paddedDigits[11] = (byte) checkDigit;

		final String bits;

		bits = buildUpcABits(paddedDigits);
		if (bits == null) {
			return;
		}

		final int modeCode;

		// size must be one of the nine mapped modes; otherwise the null lookup fails when unboxed.
		modeCode = new ModeCodeMap(this).get(size);

		appendPattern(bits, modeCode);

		int[] array = new int[11];

		for (int i = 0; i < array.length; i++) {
			array[i] = paddedDigits[i];
		}

		fillRowBits(array);
	}
}
