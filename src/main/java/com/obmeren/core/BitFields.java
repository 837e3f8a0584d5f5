/*
 * Static bit helpers that pack small fields into an int and pull nibbles, bytes, single bits and
 * the sign back out.
 */
package com.obmeren.core;

public final class BitFields {
    public static class BitOps {
        // packs four 2-bit values into one byte
        public static final int pack4(int b0, int b1, int b2, int b3) {
            // Inputs are not masked, so each must be 0..3 or it spills into the neighbouring
            // field.
            return (b0 << 6) | (b1 << 4) | (b2 << 2) | b3;
        }

        public static final int byteToHigh8(int msb) {
            return (255 & msb) << 8;
        }

        public static final int byteToHigh16(int msb) {
            return (255 & msb) << 16;
        }

        /**
         * Masking to 8 bits comes before the shift, so byteToHigh24(0x80) sets bit 31 and the
         * result is negative.
         */
        public static final int byteToHigh24(int msb) {
            return (255 & msb) << 24;
        }

        public static int getNibble8(int data) {
            // Shift binds tighter than &, so this reads (data >> 8) & 15; getNibble8(0x0A00) is
            // 10.
            return 15 & data >> 8;
        }

        public static int getNibble16(int data) {
            return 15 & data >> 16;
        }

        public static int getNibble20(int data) {
            return 15 & data >> 20;
        }

        public static int getLowestByte(int data) {
            return 255 & data >> 0;
        }

        public static final boolean isBit3Set(int data) {
            return (data & 8) == 8;
        }

        public static final int getBit0(int shortPacket) {
            return 1 & shortPacket;
        }

        public static final int getBit1(int shortPacket) {
            // Parsed as (shortPacket << 1) & 2, as are the getBit2 to getBit4 forms with their own
            // shift and mask, so input bit 0 is moved up; getBit2(1) is 4 and getBit2(4) is 0.
            return 2 & shortPacket << 1;
        }

        public static final int getBit2(int shortPacket) {
            return 4 & shortPacket << 2;
        }

        public static final int getBit3(int shortPacket) {
            return 8 & shortPacket << 3;
        }

        public static final int getBit4(int packet) {
            return 16 & packet << 4;
        }

        public static final int getByte(int packet) {
            return 255 & packet;
        }

        public static final int getSign(int data) {
            // Arithmetic shift gives -1 for any negative input and 0 otherwise.
            return data >> 31;
        }
    }
}
