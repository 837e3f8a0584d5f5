/*
 * Drives a receipt printer through two channels: a bound remote PrinterService for the cash
 * drawer, paper cut, text events and numeric commands, and the PrinterManager singleton for text,
 * bitmaps and barcodes. Text from printLine is only buffered in stringToPrint, and it goes to the
 * printer when printImage, printBarcode or waitBetweenRetries flushes it, so the order of those
 * calls decides where buffered lines land relative to images and barcodes. The service field stays
 * null until onServiceConnected runs, and every call through it is skipped while it is null.
 * connect sets the connected flag and tells the listener at once, without waiting for
 * PrinterManager.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belberen.utils.AppConfig;
import com.belberen.utils.PosUtils;
import com.belberen.utils.TlvMessage;
import com.velraria.printer.helper.PrinterManager;

import printer.service.aidl.PrinterService;

public class SunmiPrinter extends PeripheralDevice
{
    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final String logTag = this.getClass().getName();
    /**
     * Returned as the buffer size and used as the width for centering the barcode caption.
     */
    private final int lineWidth = 48;
    /**
     * typeCode1 and typeCode2 are sent once the service binds; onClose sends the values 3 and 4 as
     * literals, not through these fields.
     */
    private final int typeCode1 = 1;
    private final int typeCode2 = 2;
    private final int typeCode3 = 3;
    private final int typeCode4 = 4;
    /**
     * Lines are joined with no separator added, so callers must supply their own line breaks;
     * example: printLine("A\n") then printLine("B\n") leaves "A\nB\n".
     */
    private String stringToPrint = "";

    public SunmiPrinter(final Context context, final String address, final PeripheralListener listener)
    {
        this.address = address;
        this.listener = listener;
        this.context = context;
        // Identity fields are filled from the platform Build values, not queried from the printer.
        serialNumber = Build.MANUFACTURER;
        firmwareVersion = Build.MODEL;
        bluetoothName = "Sunmi";
        Intent intent = new Intent();
        intent.setPackage("");
        intent.setAction("");
        // Binding is asynchronous: the constructor returns before onServiceConnected sets service,
        // and BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onAttach()
    {
    }

    @Override
    public void onDetach()
    {

    }

    public void onConnected()
    {

    }

    @Override
    public void openCashDrawer()
    {
        // Until the service has bound, the drawer request is dropped without notice.
        if (service != null)
        {
            try
            {
                service.openDrawer(null);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void attachActivity(Activity activity)
    {


    }

    @Override
    public void handleEvent(TlvMessage event)
    {
    }

    @Override
    public void setAddress(String address)
    {

    }

    @Override
    public void onTextEvent(String key, String value)
    {
        if (service != null)
        {
            try
            {
                service.sendTextEvent(key, value, null);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void printImage(byte[] bitmapBytes, int width, int height)
    {
        // Printing needs both this object's connected flag and PrinterManager's own connection; if
        // either is false, nothing is printed and the buffer is kept.
        if (this.isConnected())
        {
            try
            {
                if (PrinterManager.getInstance().isConnected())
                {
                    // Pending text is flushed first so it prints above the image, with the same
                    // size and flag arguments used by every flush in this class.
                    if (!stringToPrint.isEmpty())
                    {
                        PrinterManager.getInstance().printText(stringToPrint, 24, false, false);
                    }
                    stringToPrint = "";

                    // decodeByteArray returns null for bytes it cannot decode; the width and
                    // height parameters play no part, since the size comes from the encoded image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    if (bitmap != null)
                    {
                        PrinterManager.getInstance().printBitmap(bitmap);
                    }
                }
            }
            catch (Exception e)
            {
                // The buffer was already cleared before any failure here, so text flushed just
                // before a failed bitmap is not retried.
                e.printStackTrace();
            }
        }

    }

    @Override
    protected boolean resumeListening()
    {
        return true;
    }

    @Override
    protected boolean canListen()
    {
        // This class reads nothing from the printer.
        return false;
    }

    @Override
    public void printLine(String content)
    {

        // Text is buffered only while connected, so lines sent before connect() are lost; a null
        // content throws.
        if (connected && !content.isEmpty())
        {
            stringToPrint += content;
            Log.d(logTag, "print: " + stringToPrint);
        }
    }

    @Override
    protected void resetState()
    {

    }

    @Override
    public int getBufferSize()
    {
        return lineWidth;
    }

    @Override
    public int getDeviceType()
    {
        return 36;
    }

    @Override
    public int getModelCode()
    {

        return 1;

    }

    @Override
    public void printBarcode(String content)
    {
        // If the flag is false nothing happens; if only PrinterManager is disconnected, the user
        // sees a Toast instead.
        if (connected)
        {

            if (PrinterManager.getInstance().isConnected())
            {
                try
                {
                    if (!stringToPrint.isEmpty())
                    {
                        PrinterManager.getInstance().printText(stringToPrint, 24, false, false);
                    }
                    stringToPrint = "";
                    // The formatted value becomes the barcode data, while the raw content is used
                    // for the caption below it.
                    String barcodeContent = DeviceManager.formatBluetoothAddress(content);
                    PrinterManager.getInstance().printBarCode(barcodeContent, 2, 96, 6, 0);
                    // The caption only enters the buffer, so it prints at the next flush rather
                    // than right here.
                    printLine(PosUtils.centerText(content, lineWidth));
                }
                catch (Exception e)
                {

                }
            }
            else
            {
                Toast.makeText(context, "Printer not Connected", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean connect()
    {


        // The flag and the listener callback both report true before PrinterManager has confirmed
        // anything, and the method always returns true; listener must be non-null.
        connected = true;
        PrinterManager.getInstance().connect(context);
        listener.onConnectionChanged(this, connected);
        return connected;
    }

    @Override
    public void disconnect()
    {
        // Unlike connect, this does not call the listener.
        connected = false;
        PrinterManager.getInstance().disconnect(context);
    }

    @Override
    public void waitBetweenRetries()
    {
        if (isConnected())
        {
            try
            {
                // Unlike the other flushes, this one sends the buffer without checking whether it
                // is empty.
                PrinterManager.getInstance().printText(stringToPrint, 24, false, false);
                // Cleared now, so lines added before the delayed cut are kept for the next print.
                stringToPrint = "";
                // The paper cut runs 2000 ms later on the main-thread handler, and service is
                // checked again at that time because it may have disconnected in between.
                AppConfig.mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (service != null)
                        {
                            try
                            {
                                service.cutPaper(null);

                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 2000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getDeviceId()
    {
        return "1";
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
    public void onClose()
    {
        if (service != null)
        {
            try
            {
                // On close the service receives command 3, then command 4.
                service.sendCommand(3);
                service.sendCommand(4);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStreamsReady()
    {

    }

    @Override
    public String getDeviceInfo()
    {
        return "1";
    }

    /**
     * Written only by the connection callbacks: set on bind, cleared on disconnect.
     */
    private PrinterService service;


    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The callback's service parameter shadows the field, so the field is reached through
            // SunmiPrinter.this; asInterface wraps the binder in the AIDL proxy.
            SunmiPrinter.this.service = PrinterService.Stub.asInterface(service);
            try
            {
                // Right after binding, commands 1 and 2 are sent in that order.
                SunmiPrinter.this.service.sendCommand(typeCode1);
                SunmiPrinter.this.service.sendCommand(typeCode2);

            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After a service crash or unbind, clearing the field makes every later service call
            // skip.
            SunmiPrinter.this.service = null;
        }
    };


}
