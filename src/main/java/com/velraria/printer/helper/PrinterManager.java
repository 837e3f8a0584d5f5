/*
 * Process-wide gateway to a bound printer service: connect starts and binds the service, the
 * connection callback stores the remote interface, and the print methods forward to it. Every
 * print call first checks that interface and shows an error toast instead when it is null, so
 * calls made before binding completes or after disconnect print nothing. Each successful print is
 * followed by lineWrap(1, null), and remote failures are only logged.
 */
package com.velraria.printer.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import printer.service.aidl.IPrinterService;

/**
 * Printer
 *
 */
public class PrinterManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one connection state.
     */
    private static PrinterManager instance = new PrinterManager();
    private IPrinterService printerService;
    private Context context;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs asynchronously some time after bindService, so printerService stays null for a
            // while after connect returns.
            printerService = IPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, which is why disconnect clears the field itself.
            printerService = null;
        }
    };
    private int[] printerOptions = {};

    private PrinterManager() {
    }

    /**
     * getInstance
     */
    public static PrinterManager getInstance() {
        return instance;
    }

    /**
     *  connect
     */
    public void connect(Context context) {

        // Keeps the application context rather than the caller's, so the toasts shown later do not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setPackage("");
        intent.setAction("");
        // Starting the service as well as binding it keeps the service running after unbind until
        // it is stopped.
        context.getApplicationContext().startService(intent);
        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * print Bitmap
     */
    public void printBitmap(Bitmap bitmap) {
        if (printerService == null) {
            Toast.makeText(context, "Error printBitmap", Toast.LENGTH_LONG).show();
        } else {
            try {
                printerService.setAlignment(1, null);
                printerService.printBitmap(bitmap, null);
                printerService.lineWrap(1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * print Text
     */
    public void printText(String content, float textSize, boolean isBold, boolean isUnderLine) {
        if (printerService == null) {
            Toast.makeText(context, "Error printText", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Each flag always sends either its on or its off bytes, so style from a previous
                // call never carries over into this text.
                if (isBold) {
                    printerService.sendRawData(PrinterStyleCommands.getBoldOn(), null);
                } else {
                    printerService.sendRawData(PrinterStyleCommands.getBoldOff(), null);
                }
                if (isUnderLine) {
                    printerService.sendRawData(PrinterStyleCommands.getUnderlineOn(), null);
                } else {
                    printerService.sendRawData(PrinterStyleCommands.getUnderlineOff(), null);
                }
                printerService.printTextWithFont(content, null, textSize, null);
                printerService.lineWrap(1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void printBarCode(String content, int symbology, int height, int width, int textPosition) {
        if (printerService == null) {
            Toast.makeText(context, "Error print bar code", Toast.LENGTH_LONG).show();
        } else {
            try {
                printerService.printBarCode(content,symbology,height,width,textPosition,null);
                printerService.lineWrap(1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * disconnect
     */
    public void disconnect(Context context) {
        // Acts only once the service has connected; a call made while binding is still pending
        // leaves the binding in place.
        if (printerService != null) {
            context.getApplicationContext().unbindService(serviceConnection);
            printerService = null;
        }
    }

    /**
     * Check if the service is connected
     */
    public boolean isConnected() {
        if (printerService != null) {
            return true;
        } else {
            return false;
        }
    }
}
