package com.syderix.encode;

class CheckDigitCalculator {
    CheckDigitCalculator() {
    }

    /** Mod-10 check digit over ASCII digits, weighting 3 and 1 alternately from the last digit; returns it as an ASCII digit. */
    static byte computeCheckDigit(byte[] data, int length) {
        // Bytes are not checked to be digits, and a length of 0 yields '0'.
        if (data.length < length) {
            throw new IllegalStateException();
        } else {
            int sum = 0;
            int last = length - 1;
            for (int i = last; i >= 0; i--) {
                // Weight 3 lands on the last digit. For "123": 3·3 + 2 + 1·3 = 14, so 10 − 4 = 6,
                // returned as '6'.
                if ((last % 2 + i) % 2 == 0) {
                    sum += 3 * (data[i] - 48);
                } else {
                    sum += data[i] - 48;
                }
            }

            if ((sum = sum % 10) != 0) {
                sum = 10 - sum;
            }

            sum += 48;
            return (byte) sum;
        }
    }
}
