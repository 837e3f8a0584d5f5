package com.zenberix.scanditsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenberix.scanditsdk.interfaces.ScanditSDKListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The scan screen's picker: the 2D path decodes a QR code from a preview frame and reports it to
 * the overlay's listener; the recognition engine's licence check stops scanning at the first
 * frame and the overlay shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCameraScanTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** Listener the overlay calls by reflection, so public. */
    public static class Recorder implements ScanditSDKListener {
        final List<String> scanned = new ArrayList<>();

        public void didScanBarcode(String barcode, String symbology) {
            scanned.add(barcode + "/" + symbology);
        }

        public void didCancel() {
        }

        public void didManualSearch(String text) {
        }
    }

    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() {
        ScanditSDKGlobals.deleteInstance();
    }

    private LegacyPortraitScanditSDKBarcodePicker newPicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LegacyPortraitScanditSDKBarcodePicker picker = new LegacyPortraitScanditSDKBarcodePicker(activity, "APP_KEY");
        picker.getOverlayView().addListener(recorder);
        activity.setContentView(picker);
        picker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 480, 800);
        // The overlay makes its buttons when first drawn.
        ((View) picker.getOverlayView()).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return picker;
    }

    /** Luminance (Y) plane of a preview frame showing the QR code of text, 4 pixels a module. */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int mx = x - 80;
                int my = y - 40;
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                frame[y * WIDTH + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void qrCodeInPreviewFrameIsDecodedByTheTwoDPath() throws Exception {
        LegacyPortraitScanditSDKBarcodePicker picker = newPicker();
        // The ZXing path decodes QR codes where the engine does not (pre-Froyo setting).
        ScanditSDKGlobals.getInstance(picker.getContext()).setPreFroyoQREnabled(true);
        picker.setQrEnabled(true);
        Method recognize = LegacyPortraitScanditSDKBarcodePicker.class.getDeclaredMethod(
                "performRecognition", byte[].class, int.class, int.class, int.class, int.class);
        recognize.setAccessible(true);
        byte[] frame = qrFrame("ITEM-0042");
        // The overlay reports a code on the second status update after the one that decoded it.
        for (int i = 0; i < 3; i++) {
            recognize.invoke(picker, frame, WIDTH, HEIGHT, WIDTH, HEIGHT);
        }
        assertEquals(1, recorder.scanned.size());
        assertEquals("ITEM-0042/QR", recorder.scanned.get(0));
    }

    @Test
    public void licenceCheckStopsScanningAndShowsItsError() throws Exception {
        LegacyPortraitScanditSDKBarcodePicker picker = newPicker();
        picker.surfaceCreated(null);
        picker.startScanning();
        picker.onPreviewFrame(qrFrame("ITEM-0042"), null);

        Field error = picker.getOverlayView().getClass().getDeclaredField("mErrorMessage");
        error.setAccessible(true);
        assertEquals("The app key is not valid for this app: no licence.", error.get(picker.getOverlayView()));
        Field reader = LegacyPortraitScanditSDKBarcodePicker.class.getDeclaredField("mBarcodeReader");
        reader.setAccessible(true);
        assertNull(reader.get(picker));
        assertEquals(0, recorder.scanned.size());
    }
}
