package com.cyrilin.sdk.lib.api.core.util;

/**
 * Utility functions for working with digit characters.
 */
public final class DigitUtils {

    public static boolean isDigits(String input) {
        return input.matches("[0-9]+");
    }

}
