// Stand-in for the built-in printer board's native serial port class android.zqcom.zqcom (a JNI
// library not in the repo). No port is opened: what is written is kept in "written" for
// inspection, and reads see nothing.
package android.zqcom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class zqcom {
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public zqcom(File device, int baudrate, int flags) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    public void close() {
    }
}
