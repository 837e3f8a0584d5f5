/*
 * Maps the check digit's ASCII code to a six-bit mask. Its set bits, read from bit 5 downward,
 * mark which of the six digits use G patterns.
 */
package com.syderix.encode;

import android.util.SparseIntArray;

final class UpcEParityTable extends SparseIntArray {

	UpcEParityTable() {
		super();

		append('0', 0x38);
		append('1', 0x34);
		append('2', 0x32);
		append('3', 0x31);
		append('4', 0x2c);
		append('5', 0x26);
		append('6', 0x23);
		append('7', 0x2a);
		append('8', 0x29);
		append('9', 0x25);
	}
}
