package com.a.config;

/**
 * Parts of the packets between host and decoder.
 */
final class Protocol {
    private Protocol() {
    }

    /** Outcome flag of a request, e.g. whether a lookup found its entry. */
    static class Request {
        private boolean value;

        Request(boolean value) {
            this.value = value;
        }

        void set(boolean value) {
            this.value = value;
        }

        boolean get() {
            return value;
        }
    }

    /** Where a worker writes its key. */
    interface Logger {
        void write(String text);
    }

    /** One symbology: its id, whether the entry is valid (state) and whether it is on (status 1). */
    static class Symbology {
        int id;
        int state;
        int status;
    }

    /** A request body: target, action and the symbology it is about. */
    static class Body {
        int target;
        int action;
        final Symbology symbology = new Symbology();
    }
}
