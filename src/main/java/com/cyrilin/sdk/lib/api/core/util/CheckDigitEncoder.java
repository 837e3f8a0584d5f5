/*
 * Builds the result by zero-padding the first five digits into a manufacturer part and a product
 * part, with the sixth digit choosing the split. It then prefixes a 0 and appends a check digit
 * computed by checksumDigit from those eleven digits.
 */
package com.cyrilin.sdk.lib.api.core.util;

public class CheckDigitEncoder {

    // Expands a six-digit UPC-E code into a twelve-digit UPC-A code including its check digit.
    public static String buildCode(String input) {

        // A seven-character input keeps its first six characters, and an eight-character input
        // keeps its second through seventh; any other length returns an empty string.
        switch (input.length()) {
            case 6:     break;
            case 7:     input = input.substring(0,6);   break;
            case 8:     input = input.substring(1,7);   break;
            default:    return "";
        }

        String X1 = input.substring(0, 1);
        String X2 = input.substring(1, 2);
        String X3 = input.substring(2, 3);
        String X4 = input.substring(3, 4);
        String X5 = input.substring(4, 5);
        String X6 = input.substring(5, 6);

        String manufacturer, product;

        // Integer.valueOf throws NumberFormatException if the sixth character is not a digit; for
        // "123456" the 6 takes the default branch, giving manufacturer "12345" and product
        // "00006".
        switch (Integer.valueOf(X6)) {
            case 0:
            case 1:
            case 2: manufacturer = X1 + X2 + X6 + "00";
                    product      = "00" + X3 + X4 + X5;
                    break;
            case 3: manufacturer = X1 + X2 + X3 + "00";
                    product      = "000" + X4 + X5;
                    break;
            case 4: manufacturer = X1 + X2 + X3 + X4 + "0";
                    product      = "0000" + X5;
                    break;
            default:manufacturer = X1 + X2 + X3 + X4 + X5;
                    product = "0000" + X6;
                    break;
        }

        String digit1to11 = "0" + manufacturer + product;
        String checkDigit = checksumDigit(digit1to11);
        return digit1to11 + checkDigit;
    }

    private static String checksumDigit(String digit1to11) {
        int sum = 0;
        for (int i = 1; i <= 11; i++) {
            String digit = digit1to11.substring(i - 1, i);
            if ((i % 2) != 0) {
                sum += Integer.valueOf(digit) * 7;
            } else {
                sum += Integer.valueOf(digit) * 9;
            }
        }
        // Weights 7 and 9 are congruent to -3 and -1 mod 10, so this equals (10 - (3·odd + even)
        // mod 10) mod 10; "01234500006" gives 7·12 + 9·9 = 165, digit 5.
        int checkDigit = sum % 10;
        // convert the digit value to its ASCII character
        checkDigit += 48;
        return new String(Character.toChars(checkDigit));
    }

}
