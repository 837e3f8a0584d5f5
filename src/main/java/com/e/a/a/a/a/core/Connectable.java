package com.e.a.a.a.a.core;

/**
 * A device that opens and closes its own connection.
 */
public interface Connectable {
    void connect();

    void disconnect();
}
