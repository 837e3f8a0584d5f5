// Stand-in for the USB bus of an all-in-one terminal and the devices plugged into it (no USB here,
// and Robolectric's USB connection can't carry a printer's bytes or its answers): it is the
// UsbManager the app gets for Context.USB_SERVICE. plug(vendorId, productId) attaches a device with
// one interface holding a bulk IN and a bulk OUT endpoint. What the app writes to the OUT endpoint
// is kept; a read of the IN endpoint gets the device's automatic status block (online, cover
// closed, paper in, drawer closed), as a receipt printer sends it. dotLines(), barHeight() and text()
// read the kept bytes as the printer does: raster rows ('b' n1 n2 data), blank dot lines (ESC * r Y
// nnn NUL), and everything else as text.
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class TerminalUsb extends UsbManager {
    private final LinkedHashMap<String, UsbDevice> devices = new LinkedHashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public TerminalUsb(Context context) {
        super(context, null);
    }

    /** Plugs a device in; it shows up in getDeviceList() under its /dev/bus/usb path. */
    public synchronized UsbDevice plug(int vendorId, int productId) {
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", devices.size() + 2);
        final String serial = "STANDIN" + (devices.size() + 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Stand-in USB device",
                "1.00", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
        devices.put(name, device);
        return device;
    }

    @Override
    public synchronized HashMap<String, UsbDevice> getDeviceList() {
        return new HashMap<>(devices);
    }

    /** The terminal's own devices: the app may use them. */
    @Override
    public boolean hasPermission(UsbDevice device) {
        return devices.containsValue(device);
    }

    @Override
    public UsbDeviceConnection openDevice(UsbDevice device) {
        return devices.containsValue(device) ? new Connection(device) : null;
    }

    /** Dot lines printed with ink: the 'b' rows received with a dot set (blank lines, ESC * r Y, have none). */
    public synchronized int dotLines() {
        int lines = 0;
        for (String row : rows()) {
            lines += row.isEmpty() ? 0 : 1;
        }
        return lines;
    }

    /** The most dot lines with ink printed alike one after another: a barcode's bars repeat one line. */
    public synchronized int barHeight() {
        int most = 0;
        int run = 0;
        String previous = "";
        for (String row : rows()) {
            run = row.isEmpty() ? 0 : row.equals(previous) ? run + 1 : 1;
            most = Math.max(most, run);
            previous = row;
        }
        return most;
    }

    /** The dot lines received in order, each as its dots' bytes with no trailing blank bytes ("" for a blank line). */
    private List<String> rows() {
        byte[] data = received.toByteArray();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < data.length; ) {
            if (data[i] == 'b' && i + 2 < data.length) {
                int end = Math.min(data.length, i + 3 + (data[i + 1] & 0xff) + 256 * (data[i + 2] & 0xff));
                String row = new String(data, i + 3, end - i - 3, StandardCharsets.ISO_8859_1);
                rows.add(row.replaceAll("\\x00+$", ""));
                i = end;
            } else if (isSkip(data, i)) {
                rows.add("");
                i += 8;
            } else {
                i++;
            }
        }
        return rows;
    }

    /** The bytes received outside raster commands, as text. */
    public synchronized String text() {
        byte[] data = received.toByteArray();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            if (data[i] == 'b' && i + 2 < data.length) {
                i += 3 + (data[i + 1] & 0xff) + 256 * (data[i + 2] & 0xff);
            } else if (isSkip(data, i)) {
                i += 8;
            } else {
                text.write(data[i++]);
            }
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isSkip(byte[] data, int i) {
        return i + 7 < data.length && data[i] == 27 && data[i + 1] == '*' && data[i + 2] == 'r' && data[i + 3] == 'Y';
    }

    /** The automatic status block: 9 bytes (header 0x23), version 0x86, then no error, paper or drawer bits. */
    private static byte[] status() {
        byte[] status = new byte[9];
        status[0] = 0x23;
        status[1] = (byte) 0x86;
        return status;
    }

    private class Connection extends UsbDeviceConnection {
        Connection(UsbDevice device) {
            super(device);
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Override
        public boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (TerminalUsb.this) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    received.write(buffer, 0, length);
                    return length;
                }
                byte[] status = status();
                int count = Math.min(length, status.length);
                System.arraycopy(status, 0, buffer, 0, count);
                return count;
            }
        }
    }
}
