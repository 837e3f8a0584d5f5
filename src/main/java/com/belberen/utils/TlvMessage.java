/*
 * Encodes a typed message as a byte array. A type TLV comes first, followed either by
 * caller-supplied raw bytes copied verbatim or by up to four optional TLVs, each built with its
 * own fixed tag through PosUtils.appendTlv.
 */
package com.belberen.utils;

public class TlvMessage {
		private byte dataType = 0;
		/**
		 * When non-null, encode appends these bytes after the type TLV and ignores the four data
		 * fields. Only the two-argument constructor sets it.
		 */
		private byte[] rawData;
		private byte[] dataOne = null;
		private byte[] dataTwo = null;
		private byte[] dataThree = null;
		private byte[] dataFour = null;
		
		public TlvMessage() {
		}
		
		public TlvMessage(byte dType, byte[] data) {
			dataType = dType;
			dataOne = null;
			dataTwo = null;
			dataThree = null;
			dataFour = null;
			rawData = data;
		}
		
		public TlvMessage(byte dType, byte[] d1, byte[] d2, byte[] d3, byte[] d4) {
			dataType = dType;
			dataOne = d1;
			dataTwo = d2;
			dataThree = d3;
			dataFour = d4;
		}
		
		/**
		 * Works in two passes: first build each piece and total its length, then copy the pieces
		 * into one array of exactly that size in the same order.
		 */
		public byte[] encode() {
			byte[] one = null;
			byte[] two = null;
			byte[] three = null;
			byte[] four = null;
			
			byte[] retVal = PosUtils.appendTlv(new byte[] { (byte) 0xC0 }, 1, new byte[] { dataType });
			
			int length = retVal.length;
			if (rawData == null) {
				// A null or empty part is skipped entirely. For example, with dataTwo null, the
				// output is type, one, three, four with no gap.
				if ((dataOne != null) && (dataOne.length > 0)) {
					// The value length is narrowed to a byte before being passed to appendTlv.
					one = PosUtils.appendTlv(new byte[] { (byte) 0x8A }, (byte) dataOne.length, dataOne);
					length += one.length;
				}
				if ((dataTwo != null) && (dataTwo.length > 0)) {
					two = PosUtils.appendTlv(new byte[] { (byte) 0x71 }, (byte) dataTwo.length, dataTwo);
					length += two.length;
				}
				if ((dataThree != null) && (dataThree.length > 0)) {
					three = PosUtils.appendTlv(new byte[] { (byte) 0x72 }, (byte) dataThree.length, dataThree);
					length += three.length;
				}
				if ((dataFour != null) && (dataFour.length > 0)) {
					four = PosUtils.appendTlv(new byte[] { (byte) 0x91 }, (byte) dataFour.length, dataFour);
					length += four.length;
				}
			} else {
				length += rawData.length;
			}
			
			// The length must match the sum of the pieces copied below; adding a piece means
			// updating both passes.
			byte[] stream = new byte[length];
			int index = 0;
			System.arraycopy(retVal, 0, stream, index, retVal.length);
			index += retVal.length;
			if (rawData == null) {
				if (one != null) {
					System.arraycopy(one, 0, stream, index, one.length);
					index += one.length;
				}
				if (two != null) {
					System.arraycopy(two, 0, stream, index, two.length);
					index += two.length;
				}
				if (three != null) {
					System.arraycopy(three, 0, stream, index, three.length);
					index += three.length;
				}
				if (four != null) {
					System.arraycopy(four, 0, stream, index, four.length);
					index += four.length;
				}
			} else {
				System.arraycopy(rawData, 0, stream, index, rawData.length);
				index += rawData.length;
			}
			return stream;
		}
	}
