package com.a.config;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obmeren.core.Decoder;
import com.obmeren.core.ScanSession;
import com.obmeren.core.ScannerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The serial scanner decoder driven as BluetoothBarcodeDevice drives it: open the client, connect
 * "SerialPorts=client:NAME", then poll decodeFrames for the open event and the scanned data.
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

    private static ScanSession nextEvent(Decoder decoder) throws InterruptedException {
        ScanSession[] events = new ScanSession[1];
        for (int i = 0; i < 100; i++) {
            if (decoder.decodeFrames(events, 1L) == 0) {
                return events[0];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no event");
    }

    @Test
    public void scannedDataArrivesAsDataEventAfterOpen() throws Exception {
        Decoder decoder = ScannerFactory.createDecoder();
        assertEquals(0, decoder.getCountOf("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}"));
        assertEquals(0, decoder.getSizeOf(request("SerialPorts=client:Scanner 1")));

        ScanSession open = nextEvent(decoder);
        assertEquals(1, open.getResult().getCode());
        assertEquals("Scanner 1", open.getResult().getText());

        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).getInputStreamFeeder().write("4901234567894\r".getBytes(StandardCharsets.US_ASCII));
        ScanSession data = nextEvent(decoder);
        assertEquals(6, data.getResult().getCode());
        assertEquals(1, data.getResult().getSymbol().getType());
        assertEquals("4901234567894\r", new String(data.getResult().getSymbol().getCharData().getChars()));
        decoder.getTotal();
    }

    @Test
    public void unpairedScannerNameIsRefused() {
        Decoder decoder = ScannerFactory.createDecoder();
        decoder.getCountOf("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}");
        assertTrue(decoder.getSizeOf(request("SerialPorts=client:Other")) < 0);
        assertEquals(1, decoder.decodeFrames(new ScanSession[1], 1L));
    }
}
