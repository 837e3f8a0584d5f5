package com.f.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

/**
 * Socket port base: the subclass opens socket and the two streams in connect(). settings may hold
 * "keepalive" / "tcpnodelay" words (case-insensitive) for the socket options.
 */
abstract class PrinterConnection extends PrinterBase {
    protected Socket socket;
    protected DataInputStream inputStream;
    protected DataOutputStream outputStream;
    protected int timeout;
    protected int waitTimeout;
    protected String portParam;
    protected String modelName;
    protected boolean keepAlive;
    protected boolean tcpNoDelay;
    protected PrinterStatus lastStatus;

    PrinterConnection(String port, String settings, int timeout) throws PrinterException {
        this.portParam = port;
        this.modelName = settings == null ? "" : settings;
        String lower = this.modelName.toLowerCase(Locale.ENGLISH);
        this.keepAlive = lower.contains("keepalive");
        this.tcpNoDelay = lower.contains("tcpnodelay");
        this.timeout = timeout;
        this.waitTimeout = timeout;
        connect();
    }

    protected abstract void connect() throws PrinterException;

    @Override
    public synchronized void write(byte[] data, int offset, int length) throws PrinterException {
        try {
            if (socket == null || !socket.isConnected() || socket.isClosed()) {
                connect();
            }
            outputStream.write(data, offset, length);
            outputStream.flush();
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public synchronized int read(byte[] data, int offset, int length) throws PrinterException {
        try {
            if (socket == null || !socket.isConnected() || socket.isClosed()) {
                connect();
            }
            if (inputStream.available() == 0) {
                return 0;
            }
            int read = inputStream.read(data, offset, length);
            return read < 0 ? 0 : read;
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    protected synchronized void close() throws PrinterException {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        } finally {
            socket = null;
        }
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.waitTimeout = readTimeout;
    }
}
