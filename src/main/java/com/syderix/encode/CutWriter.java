package com.syderix.encode;

import java.util.List;

/**
 * End-of-document commands, the counterpart of PaddingCommands. Like it, they add nothing of
 * their own.
 */
class CutWriter {

    static void flush(List<byte[]> commands) {
    }

    static void appendCut(List<byte[]> commands) {
    }

    static void appendCutReset(List<byte[]> commands) {
        commands.add(new byte[] {});
    }

    static void appendReset(List<byte[]> commands) {
    }

    static void write(List<byte[]> commands) {
    }
}
