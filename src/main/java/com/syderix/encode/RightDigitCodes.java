/*
 * Right-half UPC-A patterns keyed by ASCII digit code. Each is the bitwise complement of its left
 * pattern: '0' turns 0001101 into 1110010.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class RightDigitCodes extends SparseArray<String> {

	RightDigitCodes() {
		super();

		append('0', "1110010");
		append('1', "1100110");
		append('2', "1101100");
		append('3', "1000010");
		append('4', "1011100");
		append('5', "1001110");
		append('6', "1010000");
		append('7', "1000100");
		append('8', "1001000");
		append('9', "1110100");
	}
}
