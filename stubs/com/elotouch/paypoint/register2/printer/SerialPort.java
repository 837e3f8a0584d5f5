// Stand-in for the all-in-one terminal's printer serial port (outside SDK, native, not in the
// repo): no port is opened; c() is the output stream (kept in memory), b() the input (empty).
// written(path) is what was written to the port at that device path since it was last opened.
package com.elotouch.paypoint.register2.printer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {
    private static final Map<String, ByteArrayOutputStream> ports = new HashMap<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public SerialPort(Context context, File device, int baudRate, int flags) throws IOException {
        synchronized (ports) {
            ports.put(device.getPath(), out);
        }
    }

    public static byte[] written(String path) {
        synchronized (ports) {
            ByteArrayOutputStream port = ports.get(path);
            return port == null ? new byte[0] : port.toByteArray();
        }
    }

    public OutputStream c() {
        return out;
    }

    public InputStream b() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public void a(byte[] data, int length) {
        out.write(data, 0, length);
    }
}
