/*
 * UPC-E L patterns keyed by ASCII digit code, identical to the UPC-A left table. Any other key
 * looks up null.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class UpcELCodes extends SparseArray<String> {

	UpcELCodes() {
		super();

		append('0', "0001101");
		append('1', "0011001");
		append('2', "0010011");
		append('3', "0111101");
		append('4', "0100011");
		append('5', "0110001");
		append('6', "0101111");
		append('7', "0111011");
		append('8', "0110111");
		append('9', "0001011");
	}
}
