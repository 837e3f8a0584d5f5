/*
 * Creates core objects from com.a.config classes: a DefaultDecoder, a DefaultDecoder wrapping a
 * given decoder as Metrics, and a CommandPacket as the session.
 */
package com.obmeren.core;

import com.a.config.CommandPacket;
import com.a.config.DefaultDecoder;

public final class ScannerFactory {
    public static Decoder createDecoder() {
        return new DefaultDecoder();
    }

    public static Metrics wrapDecoder(Decoder decoder) {
        return new DefaultDecoder(decoder);
    }

    public static ScanSession createSession() {
        return new CommandPacket();
    }
}
