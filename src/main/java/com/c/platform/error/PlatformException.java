/*
 * Checked exception for a recognised but unsupported platform, which stores that platform in a
 * private field.
 */
package com.c.platform.error;

import com.c.a.status.Platform;

public class PlatformException extends Exception {
    private Platform platform;

    public PlatformException(String msg, Platform platform) {
        super(msg);
        this.platform = platform;
    }
}
