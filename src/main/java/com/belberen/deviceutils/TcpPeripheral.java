/*
 * Talks to a network peripheral over a raw TCP socket on port 9100 of the host taken from address.
 * connect opens the socket with 10-second connect and read timeouts and stores its streams in the
 * inherited inputStream and outputStream fields. All output passes through writeData, which locks
 * the stream and flushes after each write. Print and drawer methods write byte commands and pause
 * _postCommandDelay ms (or twice that) between steps. canListen polls for input, cuts out the
 * bytes between a 2 byte and the next 3 byte, and hands the parsed card data to the listener.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.CardDataParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TcpPeripheral extends PeripheralDevice
{
    /**
     * Pause in milliseconds after each command; printImage waits twice this long between its three
     * writes.
     */
    private int _postCommandDelay = 150;
    private final int _bufferSize = 46;
    /**
     * Its length is skipped after the start marker when the frame is copied out in canListen.
     */
    private final String _printValue = "";
    private Socket _socket;

    public TcpPeripheral(final Context context, final String address)
    {
        // Without a listener, connection changes and card reads are reported to no one.
        this(context, address, null, false, 0);
    }

    public TcpPeripheral(final Context context, final String address, final PeripheralListener listener, final boolean isEncryptionSupported, final int printerWidth)
    {
        this.context = context;
        this.listener = listener;
        this.address = address;
        // printerWidth is accepted but not stored; only the encryption flag is kept.
        encrypted = isEncryptionSupported;
    }

    @Override
    public int getModelCode()
    {
        return 4;
    }

    @Override
    public int getDeviceType()
    {
        return 16;
    }

    @Override
    protected boolean canListen()
    {
        try
        {
            // Before connect() there is no socket, so listening ends at once.
            if (_socket == null)
            {
                return false;
            }

            int len = 0;
            byte[] data = null;
            while (true)
            {
                // available() does not block; when it is 0 the loop sleeps 10 ms and returns true
                // only if listenPaused is set, so without input the loop runs until a pause, a
                // frame or an exception.
                len = inputStream.available();
                if (len == 0)
                {
                    PosUtils.sleepMillis(10);
                    if (listenPaused)
                    {
                        return true;
                    }
                }
                else
                {
                    byte[] tempData = new byte[len];
                    // Each chunk is appended to data, so a frame split across reads is joined
                    // before the scan.
                    int numRead = inputStream.read(tempData, 0, tempData.length);
                    if (numRead > 0)
                    {
                        if (data == null)
                        {
                            data = new byte[numRead];
                            System.arraycopy(tempData, 0, data, 0, numRead);
                        }
                        else
                        {
                            // Example: 5 bytes held plus 3 just read give an 8-byte array holding
                            // old then new bytes.
                            byte[] newData = new byte[data.length + numRead];
                            System.arraycopy(data, 0, newData, 0, data.length);
                            System.arraycopy(tempData, 0, newData, data.length, numRead);
                            data = newData;
                        }
                    }
                    if (data != null)
                    {
                        int index = -1;
                        int start = -1;
                        // index moves to every 2 byte, and the scan stops at the first 3 after any
                        // 2; for bytes [2,'A',2,'B',3] this gives index 2 and start 4, so the
                        // frame begins at the last 2 before that 3.
                        for (int i = 0; i < data.length; i++)
                        {
                            if (data[i] == (byte) 2)  // start of text
                            {
                                index = i;
                            }
                            else if (index != -1 && data[i] == (byte) 3)  // end of text
                            {
                                start = i;
                                break;
                            }
                        }
                        if (index == -1 || start == -1)
                        {
                            // An incomplete frame keeps data and waits for more bytes.
                            continue;
                        }
                        // The copy runs from index plus the prefix length up to, but not
                        // including, the 3 byte; a prefix longer than the frame would make the
                        // length negative and throw, which ends in the catch below.
                        byte[] trackData = new byte[start - (_printValue.length() + index)];
                        System.arraycopy(data, index + _printValue.length(), trackData, 0, trackData.length);
                        // Decoded with the platform default charset; NUL characters are removed in
                        // the next loop.
                        String trackString = new String(trackData);
                        String resultData = "";
                        int length2 = trackString.length();
                        for (int j = 0; j < length2; j++)
                        {
                            if (trackString.charAt(j) != 0)
                            {
                                resultData += trackString.charAt(j);
                            }
                        }
                        CardDataParser trackDataParser = new CardDataParser();
                        CardDataParser.PaymentCardData cardData = trackDataParser.parseCardData(context, resultData);
                        // An empty card number or expiry date ends listening with false after
                        // logging to the session.
                        if (cardData.cardNumber.equals("") || cardData.expirationDate.equals(""))
                        {
                            Session.logUser(context, "Bad Track Data");
                            return false;
                        }
                        if (listener != null)
                        {
                            // The listener's answer becomes the result; without a listener the
                            // loop breaks and false is returned.
                            return listener.onDeviceSelected(cardData, this);
                        }
                        break;
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure, such as a closed stream, is logged as a dropped connection and ends
            // listening with false.
            Log.d("PeripheralDevice", "dropped connection " + ex.toString());
        }
        return false;
    }

    @Override
    public boolean supportsLog()
    {
        return false;
    }

    @Override
    public boolean supportsReconnect()
    {
        return true;
    }

    @Override
    public void onStreamsReady()
    {
    }

    @Override
    protected boolean resumeListening()
    {
        return true;
    }

    @Override
    public String getDeviceInfo()
    {
        return null;
    }

    @Override
    public void openCashDrawer()
    {
        Log.d("PeripheralDevice", "ropen cash drawer called");
        byte[] openDrawer = new byte[]{(byte) 0x07};            // open cash drawer
        try
        {
            writeBytes(openDrawer);
            Log.d("PeripheralDevice", "sent open cash drawer");
            // The sleep blocks the calling thread; an interrupt or write error is logged to the
            // session and not rethrown.
            Thread.sleep(_postCommandDelay);
        }
        catch (Exception exception)
        {
            Session.logUser(context, exception.getMessage());
        }
    }

    @Override
    protected synchronized boolean writeBytes(byte[] bytes)
    {
        // Locking here and in writeData keeps one thread's byte sequence from interleaving with
        // another's.
        return writeData(bytes, 0, bytes.length);
    }

    @Override
    public String getDeviceName()
    {
        // deviceNames must hold more than 16 entries, or this throws.
        return deviceNames[getDeviceType()];
    }

    @Override
    public void printImage(byte[] bytes, int width, int height)
    {
        // width is the number of bytes in each source row; the cast wraps widths above 127 to
        // negative values.
        byte wrapSize = (byte) width;
        int start = 405 - width * 8;
        // Example: width 48 gives 405 - 384 = 21, lowered to 16, so start_byte is 2, imageWidth 46
        // and leftMargin (72 - 46) / 2 = 13.
        while (start % 8 != 0)
        {
            start--;
        }
        int start_byte = start / 8;
        byte imageWidth = (byte) (wrapSize - start_byte);
        byte leftMargin = (byte) ((72 - imageWidth) / 2);
        if (leftMargin < 0)
        {
            leftMargin = 0;
        }
        // The margin is inserted as decimal digits, not as a raw byte.
        String printCommand = "" + "" + "";
        printCommand += "";
        printCommand += "" + (int) leftMargin + "";
        printCommand += "";
        printCommand += "";
        printCommand += "";

        // Each row: 'b' command, the row's byte count, a zero byte, then the row's image bytes
        int k = 0;
        // Each output row holds width + 3 bytes, but only 3 + imageWidth are filled; any rest
        // stays 0.
        byte[] imageBuffer = new byte[(width + 3) * height];
        for (int i = 0; i < height; i++)
        {
            k = (width + 3) * i;
            imageBuffer[k] = 0x62;
            imageBuffer[k + 1] = imageWidth;
            imageBuffer[k + 2] = 0;
            // This copy is outside the try, so start_byte must be at least 0 and bytes must hold
            // width * height bytes, or the exception reaches the caller.
            System.arraycopy(bytes, start_byte + (width * i), imageBuffer, k + 3, imageWidth);
        }

        try
        {
            // The length passed is the character count, which equals the byte count only when each
            // character encodes to one byte.
            writeData(printCommand.getBytes(), 0, printCommand.length());
            Thread.sleep(_postCommandDelay * 2);

            writeData(imageBuffer, 0, imageBuffer.length);
            Thread.sleep(_postCommandDelay * 2);

            String stopModeCommand = "";
            writeData(stopModeCommand.getBytes(), 0, 4);
            Thread.sleep(_postCommandDelay * 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void resetState()
    {
        try
        {
            // The write runs on a new thread so the caller does not block on the synchronized
            // write or the stream lock.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    byte[] listenOn = new byte[]{(byte) 0x04};
                    writeBytes(listenOn);
                }
            }).start();
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected synchronized boolean writeData(byte[] data, int offset, int length)
    {
        boolean success = false;
        // Write something to the printer
        if (outputStream != null)
        {
            Log.d("PeripheralDevice", "writting to data stream");
            synchronized (outputStream)
            {
                try
                {
                    outputStream.write(data, offset, length);
                    outputStream.flush();
                    success = true;
                }
                catch (IOException e)
                {
                    // SocketExceptions skip the stack trace but are still logged to the session.
                    if (!(e instanceof SocketException))
                    {
                        e.printStackTrace();
                    }
                    Session.logUser(context, "writeData Exception(" + e.toString() + "): " + e.getMessage());
                }
            }
        }
        return success;
    }

    @Override
    public void printLine(String str)
    {
        // An empty array is written, followed by a pause, before the text itself.
        byte[] clearDisplay = new byte[]{};
        try
        {
            writeBytes(clearDisplay);
            Thread.sleep(_postCommandDelay);
            // Sent in the default charset with no line terminator added.
            byte[] printData = str.getBytes();
            writeBytes(printData);
            Thread.sleep(_postCommandDelay);
        }
        catch (Exception exception)
        {
            Session.logUser(context, exception.getMessage());
        }
    }

    @Override
    public void waitBetweenRetries()
    {
        byte[] clearDisplay = new byte[]{};
        try
        {
            writeBytes(clearDisplay);
            Thread.sleep(_postCommandDelay);
        }
        catch (Exception exception)
        {
            Session.logUser(context, exception.getMessage());
        }
    }

    @Override
    public String getDeviceId()
    {
        return null;
    }

    @Override
    public boolean connect()
    {
        String ip = "";
        String port = "";
        // "TCP:host" yields "host", and any other address is used whole; the port is always 9100,
        // so a ":port" suffix would stay inside ip.
        if (address.startsWith("TCP:"))
        {
            ip = address.substring("TCP:".length());
        }
        else
        {
            ip = address;
        }
        port = "9100";
        // This local shadows the field; only the success path sets this.connected.
        boolean connected = true;
        try
        {
            InetSocketAddress sockaddr = new InetSocketAddress(ip, Integer.parseInt(port));
            _socket = new Socket();
            // The read timeout is set both before and after connect; connect itself is also
            // limited to 10 seconds.
            _socket.setSoTimeout(10000);
            _socket.connect(sockaddr, 10000);
            _socket.setSoTimeout(10000);
            _socket.setKeepAlive(false);
            _socket.setTcpNoDelay(false);
            _socket.setReuseAddress(true);
            outputStream = new DataOutputStream(_socket.getOutputStream());
            inputStream = new DataInputStream(_socket.getInputStream());
            this.connected = true;
        }
        catch (UnknownHostException ex)
        {
            // On failure only the local flag is cleared; the listener hears false and the field
            // keeps its old value.
            connected = false;
            Log.d(TcpPeripheral.class.getName(), ex.getMessage());
            if (listener != null)
                listener.onConnectionChanged(this, connected);
            return false;
        }
        catch (IOException ex)
        {
            connected = false;
            Log.d(TcpPeripheral.class.getName(), ex.getMessage());
            if (listener != null)
                listener.onConnectionChanged(this, connected);
            return false;
        }
        if (listener != null)
            listener.onConnectionChanged(this, connected);
        return connected;
    }

    @Override
    public void disconnect()
    {
        try
        {
            if (connected)
            {
                // Listening stops before the streams close; an IOException at any step skips the
                // remaining closes, but finally still clears the flag.
                stopListening();
                inputStream.close();
                outputStream.close();
                _socket.close();
            }
        }
        catch (IOException ex)
        {
            Log.d(TcpPeripheral.class.getName(), ex.getMessage());
        }
        finally
        {
            connected = false;
        }
    }

    @Override
    public void printBarcode(String message)
    {
        String barCodeValue = DeviceManager.formatBluetoothAddress(message);
        byte[] clearDisplay = new byte[]{};
        try
        {
            writeBytes(clearDisplay);
            Thread.sleep(_postCommandDelay);
            byte[] commandBytes = new byte[]{};
            byte[] crBytes = new byte[]{(byte) 0x1E};
            // The buffer holds the command bytes, the value, and one trailing 0x1E byte; the
            // value's character count is used as its byte count.
            byte[] data = new byte[commandBytes.length + barCodeValue.length() + 1];
            System.arraycopy(commandBytes, 0, data, 0, commandBytes.length);
            System.arraycopy(barCodeValue.getBytes(), 0, data, commandBytes.length, barCodeValue.length());
            System.arraycopy(crBytes, 0, data, data.length - 1, crBytes.length);
            writeBytes(data);
            Thread.sleep(_postCommandDelay);
        }
        catch (Exception exception)
        {
            Session.logUser(context, exception.getMessage());
        }
    }

    @Override
    public int getBufferSize()
    {
        return _bufferSize;
    }

    @Override
    public String getAddress()
    {
        // A missing "TCP:" prefix is added, so a null address comes back as "TCP:null".
        if (address == null || !address.startsWith("TCP:"))
        {
            return "TCP:" + address;
        }
        return address;
    }
}
