package com.belberen.deviceutils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Connection;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The USB base's printer unit reports its init through the event hub; it must mark the printer
 * up, not the terminal scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPowaPosTest {

    @Test
    public void printerInitMarksThePrinterUp() {
        final Boolean[] connected = {null};
        PeripheralListener listener = (PeripheralListener) Proxy.newProxyInstance(
                PeripheralListener.class.getClassLoader(), new Class<?>[]{PeripheralListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onConnectionChanged")) {
                        connected[0] = (Boolean) args[1];
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        PowaPosPrinter base = PowaPosPrinter.getInstance(RuntimeEnvironment.getApplication(), "Powa", listener, false, 1);
        assertTrue(base.connect());
        // Opens the printer unit; with no base on USB its connect reports a failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected[0]);

        // What the printer unit reports at the end of its handshake.
        ListenerBroadcaster.getInstance().notifyResult(PrinterConstants.CommandResult.SUCCESSFUL);
        assertTrue(connected[0]);
        assertTrue(base.closeInputStream());
        assertFalse(base.closeOutputStream());
    }

    @Test
    public void scannerLinkClosedByTheScannerIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        Connection connection = new Connection(RuntimeEnvironment.getApplication(), socket, new Transport.Listener() {
            public void onOpened() { opened.countDown(); }
            public void onError(Transport.ErrorCode code) { }
            public void onData(byte[] buffer) { }
            public void onClosed() { closed.countDown(); }
        });
        connection.open();
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // The scanner ends the link: the socket's input reaches its end.
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        connection.close();
    }
}
