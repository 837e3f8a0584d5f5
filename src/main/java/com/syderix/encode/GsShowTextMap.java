package com.syderix.encode;

import java.util.HashMap;

final class GsShowTextMap extends HashMap<Boolean, Byte> {
    GsShowTextMap() {
        put(false, (byte) 0);
        put(true, (byte) 2);
    }
}
