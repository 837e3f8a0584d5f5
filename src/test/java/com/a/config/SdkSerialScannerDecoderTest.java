package com.a.config;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.obmeren.core.Decoder;
import com.obmeren.core.ScanSession;
import com.obmeren.core.ScannerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The serial scanner decoder as BluetoothBarcodeDevice drives it: a scanner name that is not
 * paired is refused and makes no event (the scan path is in SdkBluetoothScannerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSerialScannerDecoderTest {
    private BluetoothDevice scanner;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner 1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
    }

    private static ScanSession request(String message) {
        ScanSession session = ScannerFactory.createSession();
        session.getDevice().setRotation(0x80550003);
        session.getDevice().setZoom(5);
        session.getDevice().getMessageSink().print(message);
        return session;
    }

    @Test
    public void unpairedScannerNameIsRefused() {
        Decoder decoder = ScannerFactory.createDecoder();
        decoder.getCountOf("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}");
        assertTrue(decoder.getSizeOf(request("SerialPorts=client:Other")) < 0);
        assertEquals(1, decoder.decodeFrames(new ScanSession[1], 1L));
    }
}
