package com.syderix.encode;

import java.util.HashMap;

final class ShowTextByteMap extends HashMap<Boolean, Byte> {
    ShowTextByteMap() {
        put(false, (byte) 49);
        put(true, (byte) 50);
    }
}
