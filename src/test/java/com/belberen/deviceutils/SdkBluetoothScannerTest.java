package com.belberen.deviceutils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scan from a paired serial scanner reaches BluetoothBarcodeDevice's listener through the
 * scanner SDK's decoder, with the trailing carriage return removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBluetoothScannerTest {

    @Test
    public void scanReachesTheListener() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner 1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

        final BlockingQueue<String> scans = new ArrayBlockingQueue<>(4);
        PeripheralListener listener = (PeripheralListener) Proxy.newProxyInstance(
                PeripheralListener.class.getClassLoader(), new Class<?>[]{PeripheralListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onAddressSelected")) {
                        scans.add((String) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        BluetoothBarcodeDevice device = new BluetoothBarcodeDevice(RuntimeEnvironment.getApplication(),
                "00:11:22:33:44:55", listener, false, 0);
        assertTrue(device.connect());

        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).getInputStreamFeeder().write("4901234567894\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals("4901234567894", scans.poll(5, TimeUnit.SECONDS));
    }
}
