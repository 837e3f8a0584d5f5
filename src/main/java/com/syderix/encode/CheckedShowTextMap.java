package com.syderix.encode;

import java.util.HashMap;

final class CheckedShowTextMap extends HashMap<Boolean, Byte> {
    CheckedShowTextMap() {
        put(false, (byte) 0);
        put(true, (byte) 2);
    }
}
