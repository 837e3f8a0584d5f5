// Stand-in for the card-reader SDK's public enum InputDevice (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum InputDevice {
    KEYPAD,
    PHONE
}
