/*
 * Drives a printer over a serial port opened at construction with a fixed path, baud rate and
 * flags. printText and printBarcode each build a List<Byte> command, and send flattens it into an
 * array and writes it to the port in one call. isReady passes the port's output and input streams
 * to the a_2 wrapper.
 */
package com.c.a.hardware;

import android.content.Context;

import com.c.a.api.PrinterApi;
import com.c.a.logging.LogProvider;
import com.c.a.logging.Logger;
import com.elotouch.paypoint.register2.printer.SerialPort;
import com.elotouch.paypoint.register2.printer.a_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrinterAdapter implements PrinterApi {

    private static final Logger logger = LogProvider.getLogger();

    private String portPath = "/dev/ttyUSB1";
    private int baudRate = 9600;
    private int  flags = 0;

    private OutputStream out;
    private InputStream input;
    private a_2 printer;
    private SerialPort serialPort;
    private String tag = PrinterAdapter.class.getSimpleName();

    private Context context = null;

    public PrinterAdapter(Context context) {
        try {
            this.context = context;
            // If the SerialPort constructor throws IOException, serialPort and printer stay null:
            // writeBytes then drops every write and isReady returns false.
            serialPort = new SerialPort(this.context, new File(portPath), baudRate, flags);
            printer = new a_2(serialPort);
            out = serialPort.c ();
            input = serialPort.b();
        }
        catch (IOException exception) {
            logger.logError(tag, "Exception while opening SerialPort during initialization of Printer", exception);
        }
    }

    private void writeBytes(byte[] bytes) {
        if (serialPort == null) {
            return;
        }
        serialPort.a(bytes, bytes.length);
    }

    /**
     * Copies in list order and then empties the caller's list.
     */
    private byte[] drainToBytes(List<Byte> list) {
        byte[] o = new byte[list.size()];
        for (int i = 0; i < o.length; i++) {
            o[i] = list.get(i);
        }
        list.clear();
        return o;
    }

    private ArrayList<Byte> textToBytes(String data) {

        ArrayList<Byte> chars = new ArrayList<Byte>();

        if (data != null) {
            // Uses the platform default charset, so non-ASCII text bytes depend on the device
            // setting.
            byte[] bytes = data.getBytes();

            for (byte b : bytes) {
                chars.add(b);
            }
        }
        // Every text line ends with 10 then 13, and null text sends only these two bytes:
        // printText("AB") writes 65, 66, 10, 13.
        chars.add((byte)10); // "Line feed"
        chars.add((byte) 13); // CR
        return chars;
    }

    private void send(List<Byte> bytes) {
        writeBytes(drainToBytes(bytes));
    }

    @Override
    public void printText(String text) {
        send(textToBytes(text));
    }

    @Override
    public void printBarcode(String data, boolean isHumanReadableCodeDisplayed, int width, int height) {
        // GS w <width>, GS h <height>, GS H <position>, GS k 4, then the data and a NUL terminator
        int[] printerTags = new int[] {
                29,
                119,
                width,
                29,
                104,
                height,
                29,
                72,
                isHumanReadableCodeDisplayed ? 50: 48,
                29,
                107,
                4,
        };

        // data must not be null: getBytes on null throws NullPointerException before anything is
        // sent.
        byte[] chars = data.getBytes();
        ArrayList<Byte> theCommand = new ArrayList<Byte>();

        // Each int is narrowed by a byte cast, so a width or height above 255 wraps: 300 becomes
        // 44. For example, printBarcode("12", false, 2, 80) sends
        // 29,119,2,29,104,80,29,72,48,29,107,4,49,50,0.
        for (int i = 0; i < printerTags.length; i++){
            theCommand.add((byte) printerTags[i]);
        }

        for (int i = 0; i < chars.length; i++) {
            theCommand.add((byte) chars[i]);
        }

        theCommand.add( (byte)0); // The little trailing zero at the end
        this.send(theCommand);
    }

    @Override
    public boolean isReady() {
        // The null check short-circuits, so printer.a is never reached when construction failed.
        return printer != null && printer.a(out, input);
    }
}
