/*
 * Maps the four cut types to the byte that CutCommands.appendFeedAndCut writes last, after 0x0A,
 * 0x1B and 0x64.
 */
package com.syderix.encode;

import java.util.HashMap;

final class CutByteMap extends HashMap<Printer.CutType, Byte> {
    CutByteMap() {
        put(Printer.CutType.FullCut, (byte) (0x00 + 48));
        put(Printer.CutType.PartialCut, (byte) (0x00 + 49));
        put(Printer.CutType.FullCutWithFeed, (byte) (0x00 + 50));
        put(Printer.CutType.PartialCutWithFeed, (byte) (0x00 + 51));
    }
}
