/*
 * Holds one device link's label, address, channel number and caller-supplied tag, together with a
 * connection state that callers update through setState.
 */
package com.cyrilin.sdk.lib.api.core.connection;

import com.e.a.a.a.a.core.ConnectionStates;

import java.io.Serializable;

public class DeviceConnection implements Serializable {

    String label;
    String address;
    int channel;
    Object tag;
    ConnectionStates.State state;

    public DeviceConnection(String label, String address, int channel, Object tag) {
        this.label = label;
        this.address = address;
        this.channel = channel;
        this.tag = tag;
        // Every new connection starts out DISCONNECTED until setState is called.
        this.state = ConnectionStates.State.DISCONNECTED;
    }

    public Object getTag() {
        return tag;
    }

    public void setState( ConnectionStates.State state ) {
        this.state = state;
    }

    public ConnectionStates.State getState() {
        return state;
    }

}
