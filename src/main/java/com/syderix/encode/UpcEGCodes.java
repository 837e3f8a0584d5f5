/*
 * UPC-E G patterns keyed by ASCII digit code. Each is the right pattern read backwards, so '0'
 * 1110010 becomes 0100111.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class UpcEGCodes extends SparseArray<String> {

	UpcEGCodes() {
		super();

		append('0', "0100111");
		append('1', "0110011");
		append('2', "0011011");
		append('3', "0100001");
		append('4', "0011101");
		append('5', "0111001");
		append('6', "0000101");
		append('7', "0010001");
		append('8', "0001001");
		append('9', "0010111");
	}
}
