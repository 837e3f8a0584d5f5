/*
 * Customer display contract: clear the screen, write text to a numbered line, switch the
 * backlight.
 */
package com.c.a.api;

public interface CustomerDisplayApi {
    public void clearDisplay();
    public void writeLine(int lineNumber, String text);

    public void setBacklight(boolean isEnabled);
}
