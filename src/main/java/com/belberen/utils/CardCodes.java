/*
 * Static lookups that turn integer codes into strings, returning an empty string for any code not
 * listed. isSupportedCardType instead checks the processor number from AppConfig against a fixed
 * set of values.
 */
package com.belberen.utils;

import android.content.Context;

public class CardCodes
{

    public CardCodes()
    {
    }

    /**
     * Only codes 5 and 1 are mapped here. The two-digit getShortPeriodCode and four-digit
     * getFullPeriodCode cover the same two codes with different strings.
     */
    public static String getPeriodCode(int code)
    {
        String returnMe = "";
        switch(code)
        {
        case 5:
            returnMe = "8";
            break;

        case 1:
            returnMe = "24";
            break;
        }
        return returnMe;
    }

    public static boolean isSupportedCardType(Context context)
    {
        // Any processor number outside the listed cases, including 0 or a negative value, yields
        // false.
        boolean supported;
        switch(AppConfig.getProcessor(context))
        {
        case 1:
        case 6:
        case 7:
        case 10:
        case 11:
        case 15:
        case 16:
        case 19:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            supported = true;
            break;

        default:
            supported = false;
            break;
        }
        return supported;
    }

    /**
     * The result is the first two digits of getFullPeriodCode for the same code: 5 gives "21" here
     * and "2100" there.
     */
    public static String getShortPeriodCode(int code)
    {
        String returnMe = "";
        switch(code)
        {
        case 5:
            returnMe = "21";
            break;

        case 1:
            returnMe = "24";
            break;
        }
        return returnMe;
    }

    public static String getFullPeriodCode(int code)
    {
        String returnMe = "";
        switch(code)
        {
        case 5:
            returnMe = "2100";
            break;

        case 1:
            returnMe = "2400";
            break;
        }
        return returnMe;
    }

    public static String getTransactionName(int code)
    {
        String returnMe = "";
        switch(code)
        {
        case 4:
            returnMe = "Activate";
            break;

        case 6:
            returnMe = "Deactivate";
            break;

        case 2:
            returnMe = "BalanceInquiry";
            break;

        // Codes 0 and 1 share the name "Charge", so the name alone cannot tell them apart.
        case 0:
        case 1:
            returnMe = "Charge";
            break;

        case 3:
            returnMe = "Refund";
            break;

        case 5:
            returnMe = "AddValue";
            break;
        }
        return returnMe;
    }
}
