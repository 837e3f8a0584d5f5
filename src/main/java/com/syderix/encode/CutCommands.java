/*
 * Static helpers that append cut commands, as byte arrays, to a shared command list, looking up
 * cut types in a map built on each call.
 */
package com.syderix.encode;

import java.util.List;
import java.util.Map;

class CutCommands {

    static void appendFeedAndCut(List<byte[]> commands, Printer.CutType cutType) {
        // Adds one four-byte array; a cut type with no entry, or null, makes get return null, and
        // unboxing that null throws NullPointerException.
        commands.add(new byte[] { 0x0A, 0x1B, 0x64, new CutByteMap().get(cutType) });
    }

    static void appendPartialCut(List<byte[]> commands, Printer.CutType cutType) {
        Map<Printer.CutType, byte[]> cutPayloadMaps = new CutPayloadMap();
        commands.add(new byte[] {});
        commands.add(cutPayloadMaps.get(cutType));
        commands.add(new byte[] {});
        commands.add(new byte[] {});
        // The same payload array object is added twice, so both list entries share it.
        commands.add(cutPayloadMaps.get(cutType));
        commands.add(new byte[] {});
    }

    static void appendGsCut(List<byte[]> commands, Printer.CutType cutType) {
        Map<Printer.CutType, Byte> cutAltByteMap = new CutAltByteMap();
        commands.add(new byte[] { 0x0A, 0x1D, 0x56, cutAltByteMap.get(cutType), 0x00 });
    }

    static void appendCutWithPadding(List<byte[]> commands, Printer.CutType cutType) {
        switch (cutType) {
            case FullCutWithFeed:
            case PartialCutWithFeed:
                commands.add(new byte[] {});
                break;
            case FullCut:
            case PartialCut:
            default:
                commands.add(new byte[] {});
                break;
        }
        // Both switch branches add the same thing, so every call adds exactly two arrays whatever
        // the type.
        commands.add(new byte[] {});
    }
}
