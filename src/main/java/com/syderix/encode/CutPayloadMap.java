/*
 * Maps each of the four cut types to a byte array that CutCommands.appendPartialCut adds twice per
 * call.
 */
package com.syderix.encode;

import java.util.HashMap;

final class CutPayloadMap extends HashMap<Printer.CutType, byte[]> {
    CutPayloadMap() {
        put(Printer.CutType.FullCut, new byte[] {});
        put(Printer.CutType.PartialCut, new byte[] {});
        put(Printer.CutType.FullCutWithFeed, new byte[] {});
        put(Printer.CutType.PartialCutWithFeed, new byte[] {});
    }
}
