/*
 * Hardware platforms that product detection yields and that drive device and peripheral setup.
 */
package com.c.a.status;

public enum Platform {
    PAYPOINT_1,
    PAYPOINT_REFRESH,
    PAYPOINT_2,
    I_SERIES_1,
    I_SERIES_2,
    AECM,
    PUCK;
}
