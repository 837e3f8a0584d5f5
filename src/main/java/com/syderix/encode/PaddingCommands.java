/*
 * Helpers for a command list: appendEmpty adds one empty array, and the other two add nothing.
 */
package com.syderix.encode;

import java.util.List;

class PaddingCommands {

    static void appendLeadingNothing(List<byte[]> commands) {
    }

    static void appendEmpty(List<byte[]> commands) {
        commands.add(new byte[] {});
    }

    static void appendTrailingNothing(List<byte[]> commands) {
    }
}
