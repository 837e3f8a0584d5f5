package com.printer.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.Packet;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import com.e.a.a.a.b.dispatch.TaggedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SdkEscPosTest {

    /** Records every frame the commands send. */
    static class CapturingTransport extends Transport {
        final List<byte[]> frames = new CopyOnWriteArrayList<>();

        CapturingTransport() {
            super(null, null);
        }

        @Override public boolean isConnected() { return true; }
        @Override public void send(byte[] data) { frames.add(data.clone()); }
        @Override public void open() { }
        @Override public void close() { }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final CapturingTransport transport = new CapturingTransport();

    @Before
    public void resetSequences() {
        Packet.resetSequences();
    }

    @Test
    public void drawerCommandSendsOneFrameToTheCashDrawer() {
        new CashDrawerManager(transport, context, null).openCashDrawer();

        // length 6, device CASH_DRAWER (2), type DATA (0), sequence 0, payload 0
        assertArrayEquals(new byte[]{6, 0, 2, 0, 0, 0}, transport.frames.get(0));
    }

    @Test
    public void queuedJobsGoOutOneAtATimeAsTheStatusBytesArrive() throws Exception {
        final boolean[] imageStarted = {false};
        EscPosPrinter printer = new EscPosPrinter(transport, context, null, new EscPosPrinter.PrinterCallback() {
            @Override public void onJobStart() { imageStarted[0] = true; }
            @Override public void onJobEnd() { }
        }, null);
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try {
            printer.printBitmap(bitmap);

            // The worker first sends the ESC @ reset to the PRINTER device, then holds the image.
            waitForFrames(1);
            assertArrayEquals(new byte[]{7, 0, 1, 0, 0, 0x1b, 0x40}, transport.frames.get(0));
            Thread.sleep(300);
            assertTrue(transport.frames.size() == 1);

            // Status bytes ending in 0x31 finish the job, and the image job goes out.
            printer.onFrameData(new byte[]{0, 0, 0, 0x31});
            waitForFrames(2);
            byte[] image = transport.frames.get(1);
            assertTrue(image[2] == 1 && image[5] == 0x1b && image[6] == 0x2a);
            assertTrue(imageStarted[0]);
        } finally {
            printer.stopPrinting();
        }
    }

    @Test
    public void imageOfTwoStripsReportsOneSuccess() throws Exception {
        final List<PrinterConstants.PrinterResult> results = new CopyOnWriteArrayList<>();
        TaggedListener resultListener = new TaggedListener("strips") {
            @Override
            public void onPrinterResult(PrinterConstants.PrinterResult result) {
                results.add(result);
            }
            @Override public void onCommandResult(PrinterConstants.CommandResult result) { }
            @Override public void onCommandDone(PrinterConstants.CommandResult result) { }
        };
        ListenerBroadcaster.getInstance().add(resultListener);
        EscPosPrinter printer = new EscPosPrinter(transport, context, null, new EscPosPrinter.PrinterCallback() {
            @Override public void onJobStart() { }
            @Override public void onJobEnd() { }
        }, null);
        // One strip is 700 dots high, so this image goes out in two.
        Bitmap bitmap = Bitmap.createBitmap(8, EscPosPrinter.imageStripHeight + 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try {
            printer.printBitmap(bitmap);
            for (int frames = 1; frames <= 3; frames++) {
                waitForFrames(frames);
                printer.onFrameData(new byte[]{0, 0, 0, 0x31});
            }
            assertEquals(Collections.singletonList(PrinterConstants.PrinterResult.SUCCESSFUL), results);
        } finally {
            printer.stopPrinting();
            ListenerBroadcaster.getInstance().remove(resultListener);
        }
    }

    @Test
    public void firmwareGoesOutIn200ByteChunksOneAckAtATime() {
        final byte[][] result = {null};
        byte[] firmware = new byte[450];
        ChunkedUploader uploader = new ChunkedUploader(transport,
                (command, data, text) -> result[0] = data, firmware);
        uploader.start();
        assertEquals(1, transport.frames.size());
        uploader.onUnhandled(new byte[]{6, 0, 0, 1, 0, 0});
        uploader.onUnhandled(new byte[]{6, 0, 0, 1, 0, 0});

        // 5 header bytes, the 0xf3 marker, then 200, 200 and 50 bytes of the image
        assertEquals(3, transport.frames.size());
        assertEquals(206, transport.frames.get(0).length);
        assertEquals((byte) 0xf3, transport.frames.get(1)[5]);
        assertEquals(56, transport.frames.get(2).length);
        assertNull(result[0]);

        uploader.onUnhandled(new byte[]{6, 0, 0, 1, 0, 0x42});
        assertArrayEquals(new byte[]{0x42}, result[0]);
    }

    private void waitForFrames(int count) throws InterruptedException {
        for (int i = 0; i < 50 && transport.frames.size() < count; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames sent: " + transport.frames.size(), transport.frames.size() >= count);
    }
}
