package com.belberen.base;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenberix.scanditsdk.LegacyPortraitScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKGlobals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera scan screen started by an Intent, as Android starts it: its recognition engine's
 * licence check stops scanning at the first camera frame and the screen shows the error; a code
 * read by the 2D path is returned under the extra "BARDCODE".
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCameraActivityTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    @After
    public void tearDown() {
        ScanditSDKGlobals.deleteInstance();
    }

    private static CameraActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static LegacyPortraitScanditSDKBarcodePicker pickerOf(Activity activity) {
        return (LegacyPortraitScanditSDKBarcodePicker) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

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
    public void licenceCheckStopsTheScreenWithItsError() throws Exception {
        CameraActivity activity = start();
        LegacyPortraitScanditSDKBarcodePicker picker = pickerOf(activity);
        // The preview surface comes up, so scanning starts; then the first camera frame arrives.
        picker.surfaceCreated(null);
        picker.onPreviewFrame(qrFrame("ITEM-0042"), null);

        Field error = picker.getOverlayView().getClass().getDeclaredField("mErrorMessage");
        error.setAccessible(true);
        assertEquals("The app key is not valid for this app: no licence.", error.get(picker.getOverlayView()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void codeReadByTheTwoDPathIsReturnedAsBardcode() throws Exception {
        CameraActivity activity = start();
        LegacyPortraitScanditSDKBarcodePicker picker = pickerOf(activity);
        ScanditSDKGlobals.getInstance(activity).setPreFroyoQREnabled(true);
        picker.measure(ViewGroup.MeasureSpec.makeMeasureSpec(800, ViewGroup.MeasureSpec.EXACTLY),
                ViewGroup.MeasureSpec.makeMeasureSpec(480, ViewGroup.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 800, 480);
        ((android.view.View) picker.getOverlayView()).draw(new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(800, 480, android.graphics.Bitmap.Config.ARGB_8888)));
        Method recognize = LegacyPortraitScanditSDKBarcodePicker.class.getDeclaredMethod(
                "performRecognition", byte[].class, int.class, int.class, int.class, int.class);
        recognize.setAccessible(true);
        byte[] frame = qrFrame("ITEM-0042");
        for (int i = 0; i < 3; i++) {
            recognize.invoke(picker, frame, WIDTH, HEIGHT, WIDTH, HEIGHT);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ITEM-0042", shadowOf(activity).getResultIntent().getStringExtra("BARDCODE"));
    }
}
