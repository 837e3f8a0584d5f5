package com.a.config;

import java.io.File;

/**
 * Where the scanner SDK keeps its files, and how it resolves keys.
 */
final class Storage {
    private Storage() {
    }

    static final class KeyReader {
        private KeyReader() {
        }

        /** The key is used as given. */
        static long read(String[] out, String key) {
            if (out == null || key == null) {
                return -18;
            }
            out[0] = key;
            return 0;
        }
    }

    static final class ConfigDirectory {
        /** Set by the app to its files directory; nothing can be stored before. */
        static File directory;

        private ConfigDirectory() {
        }

        /** The directory's path ending in '/', at most maxLength characters. */
        static long get(String[] out, int maxLength) {
            if (out == null) {
                return -18;
            }
            if (directory == null) {
                return -3;
            }
            String path = directory.getAbsolutePath() + "/";
            if (path.length() > maxLength) {
                return -19;
            }
            directory.mkdirs();
            out[0] = path;
            return 0;
        }
    }
}
