package com.a.config;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obmeren.core.Decoder;
import com.obmeren.core.ScanSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decoder of a serial (SPP) barcode scanner. Requests: target 0x80550003 action 5 with
 * "SerialPorts=client:NAME" connects the paired device NAME, target 0x80100000 disconnects,
 * anything else is a setting the scanner keeps. What happens on the port comes back as events from
 * decodeFrames: open (text = NAME), data (the characters read), close.
 *
 * Results: 0 done, 1 no event waiting, negative an error.
 */
public class DefaultDecoder implements Decoder {
    static final int TARGET_SERIAL_PORTS = 0x80550003;
    static final int TARGET_DISCONNECT = 0x80100000;
    static final String SERIAL_CLIENT = "SerialPorts=client:";
    static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final long NO_EVENT = 1;
    static final long ERROR_NOT_FOUND = -2;
    static final long ERROR_NOT_OPEN = -3;

    private final Decoder inner;
    private final ConcurrentLinkedQueue<CommandPacket> events = new ConcurrentLinkedQueue<>();
    private volatile BluetoothSocket socket;
    private String client;

    public DefaultDecoder() {
        this.inner = null;
    }

    /** Passes every call on to decoder. */
    public DefaultDecoder(Decoder decoder) {
        this.inner = decoder;
    }

    /** Opens the client named by id (null: the one already open). */
    public long getCountOf(String id) {
        if (inner != null) {
            return inner.getCountOf(id);
        }
        if (id != null) {
            client = id;
        }
        return 0;
    }

    /** Applies the request in session. */
    public long getSizeOf(ScanSession session) {
        if (inner != null) {
            return inner.getSizeOf(session);
        }
        CommandPacket request = (CommandPacket) session;
        if (request.body.target == TARGET_SERIAL_PORTS && request.body.text.startsWith(SERIAL_CLIENT)) {
            return connect(request.body.text.substring(SERIAL_CLIENT.length()));
        }
        if (request.body.target == TARGET_DISCONNECT) {
            disconnect();
        }
        return 0;
    }

    /** Asks for the state of the request's target: 0 connected, ERROR_NOT_OPEN if not. */
    public long getWeightOf(ScanSession session) {
        if (inner != null) {
            return inner.getWeightOf(session);
        }
        return socket != null ? 0 : ERROR_NOT_OPEN;
    }

    /** Closes the client and its port. */
    public long getTotal() {
        if (inner != null) {
            return inner.getTotal();
        }
        disconnect();
        return 0;
    }

    /** Puts the next event in sessions[0]: 0 if there was one, NO_EVENT if not. */
    public long decodeFrames(ScanSession[] sessions, long count) {
        if (inner != null) {
            return inner.decodeFrames(sessions, count);
        }
        CommandPacket event = events.poll();
        if (event == null) {
            return NO_EVENT;
        }
        sessions[0] = event;
        return 0;
    }

    /** Releases an event taken from decodeFrames. */
    public long decodeFrame(ScanSession session) {
        if (inner != null) {
            return inner.decodeFrame(session);
        }
        return 0;
    }

    @SuppressLint("MissingPermission")
    private long connect(final String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return ERROR_NOT_FOUND;
        }
        BluetoothDevice found = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (name.equals(device.getName())) {
                found = device;
            }
        }
        if (found == null) {
            return ERROR_NOT_FOUND;
        }
        final BluetoothDevice device = found;
        new Thread(new Runnable() {
            public void run() {
                BluetoothSocket opened = null;
                try {
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    opened.connect();
                    disconnect();
                    socket = opened;
                    events.add(event(1, name, new char[0]));
                    read(opened.getInputStream());
                } catch (IOException e) {
                    events.add(event(4, e.getMessage() == null ? "" : e.getMessage(), new char[0]));
                } finally {
                    if (opened != null) {
                        try {
                            opened.close();
                        } catch (IOException e) {
                            // already closed
                        }
                    }
                    if (opened != null && socket == opened) {
                        socket = null;
                        events.add(event(2, name, new char[0]));
                    }
                }
            }
        }, "serial-scanner").start();
        return 0;
    }

    private void read(InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) > 0) {
            String text = new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
            events.add(event(6, "", text.toCharArray()));
        }
    }

    private void disconnect() {
        BluetoothSocket opened = socket;
        if (opened != null) {
            try {
                opened.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private CommandPacket event(int type, String text, char[] chars) {
        CommandPacket event = new CommandPacket();
        event.header.type = type;
        event.body.text = text;
        event.body.chars = chars;
        event.source = this;
        return event;
    }
}
