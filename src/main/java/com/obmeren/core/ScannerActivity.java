/*
 * Scanner screen on top of an SDK base activity: onCreate reads symbology, beep, vibrate and
 * layout options from the intent extras, passes the symbology flags to Order and sets up an
 * optional viewfinder and flash button. When a(Map) gets a result map, each found barcode's type
 * value is turned into a numeric format code and sent, with the barcode's b field, to the static
 * ResultListener, and the screen then beeps or vibrates as configured and finishes. The listener
 * and activeInstance are static and shared by every instance, so setListener must be called before
 * results come in.
 */
package com.obmeren.core;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.a.config.DebugLog;
import com.a.config.ResultListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ScannerActivity extends com.ebay.redlasersdk.b_2 {
    /**
     * Static, so one listener serves every instance; while it is null, results are dropped but the
     * screen still gives feedback and finishes.
     */
    private static ResultListener listener;

    /**
     * The first instance to reach onCreate claims this slot; only that instance clears it in
     * onDestroy.
     */
    static ScannerActivity activeInstance = null;

    /**
     * a(Map) reads the field when results come in, so a listener set later misses earlier results.
     */
    public static void setListener(final ResultListener _listener) {
        DebugLog.log(1, "Set Listener reference");
        listener = _listener;
    }

    /**
     * Keys of boolean extras read in onCreate; Bundle.getBoolean returns false for a key that is
     * absent, so an omitted symbology stays off.
     */
    public static String upceKey = "do_upce";
    public static String ean8Key = "do_ean8";
    public static String ean13Key = "do_ean13";

    public static String stickyKey = "do_sticky";
    public static String qrCodeKey = "do_qrcode";
    public static String code128Key = "do_code128";
    public static String code39Key = "do_code39";
    public static String code93Key = "do_code93";
    public static String dataMatrixKey = "do_datamatrix";
    public static String rss14Key = "do_rss14";
    public static String itfKey = "do_itf";
    public static String codabarKey = "do_codabar";
    public static String beepKey = "do_beep";
    public static String vibrateKey = "do_vibrate";
    
    /**
     * Keys of int extras; an absent key reads as 0, which the checks in onCreate treat as no
     * viewfinder or no flash button.
     */
    public static String layoutIdKey = "LayoutID";
    public static String viewFinderIdKey = "ViewFinderID";
    public static String flashButtonIdKey = "FlashButtonID";

    Button flashButton;
    View viewFinder;
    Display display;

    /**
     * Captured once at construction and used to resize the viewfinder only on API level 8 and up.
     */
    int sdkVersion;

    boolean beepEnabled;
    boolean vibrateEnabled;

    public ScannerActivity() {
        super();
        sdkVersion = Build.VERSION.SDK_INT;
    }

    @Override
    public String a() {
        // Only rotation 0 counts as portrait; any other rotation value returns the landscape
        // string. display is assigned in onCreate before super.onCreate runs.
        if (display.getOrientation() == 0) {
            return "orientationPortrait";
        } else {
            return "orientationLandscape";
        }
    }

    @Override
    protected void a(Map<String, Object> resultMap) {
        // Unchecked cast; an absent or empty set skips the whole block, so there is no callback,
        // beep, vibration or finish.
        Set<com.ebay.redlasersdk.a_2> foundBarcodes = (Set<com.ebay.redlasersdk.a_2>)resultMap.get("FoundBarcodes");
        if (foundBarcodes != null && foundBarcodes.size() > 0) {
            Log.d("RedLaserSDK", String.valueOf(foundBarcodes.size()) + " Barcodes Found");
            byte format = 0;
            Iterator<com.ebay.redlasersdk.a_2> iterator1 = foundBarcodes.iterator();
            // Loops until the iterator runs out; the size check above means at least one pass.
            do {
                if (!iterator1.hasNext()) {
                    break;
                }
                com.ebay.redlasersdk.a_2 barcode = iterator1.next();
                // Only these single-bit values map to a code, e.g. 0x04 gives 18; any other value,
                // such as 0x08 or a combination like 0x03, falls to the default 0.
                switch (barcode.a) {
                    case 0x01:
                        format = 19;
                        break;
                    case 0x02:
                        format = 43;
                        break;
                    case 0x04:
                        format = 18;
                        break;
                    case 0x10:
                        format = 38;
                        break;
                    case 0x20:
                        format = 15;
                        break;
                    case 0x40:
                        format = 11;
                        break;
                    case 0x80:
                        format = 16;
                        break;
                    case 0x100:
                        format = 27;
                        break;
                    case 0x200:
                        format = 14;
                        break;
                    default:
                        format = 0;
                        break;
                }
                if (listener != null) {
                    listener.onResult(barcode.b, format);
                }
            } while (true);

            //play beep
            if (beepEnabled) {
                // Notification stream at volume 100, playing a 100 ms beep.
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
            }

            //launch Vibration
            if (vibrateEnabled) {
                // Vibrates for 200 ms; Android requires the VIBRATE permission for this call.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }

            // Runs after every barcode in the set has been sent, so one result map ends the scan.
            c();
            finish();
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // A second instance finds the slot taken and calls finish(), which only schedules the
        // close, so the rest of onCreate still runs for it.
        if (activeInstance == null) {
            activeInstance = this;
        }
        if (activeInstance != this) {
            this.finish();
        }

        Log.d("RedLaserSDK", "Creating a new RedLaserSDK object");

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Set before super.onCreate, so a() has a display from then on.
        display = windowManager.getDefaultDisplay();

        super.onCreate(savedInstanceState);
        
        // getExtras() returns null when the intent carries no extras, so the starting intent must
        // supply them.
        Bundle extras = getIntent().getExtras();
        Order.setUpce(extras.getBoolean(ScannerActivity.upceKey));
        Order.setEan8(extras.getBoolean(ScannerActivity.ean8Key));
        Order.setEan13(extras.getBoolean(ScannerActivity.ean13Key));
        Order.setQrCode(extras.getBoolean(ScannerActivity.qrCodeKey));
        Order.setCode128(extras.getBoolean(ScannerActivity.code128Key));
        Order.setCode39(extras.getBoolean(ScannerActivity.code39Key));
        Order.setCode93(extras.getBoolean(ScannerActivity.code93Key));
        Order.setDataMatrix(extras.getBoolean(ScannerActivity.dataMatrixKey));
        Order.setItf(extras.getBoolean(ScannerActivity.itfKey));
        Order.setRss14(extras.getBoolean(ScannerActivity.rss14Key));
        Order.setSticky(extras.getBoolean(ScannerActivity.stickyKey));
        Order.setCodabar(extras.getBoolean(ScannerActivity.codabarKey));

        beepEnabled = extras.getBoolean(ScannerActivity.beepKey);
        vibrateEnabled = extras.getBoolean(ScannerActivity.vibrateKey);
         
        int layoutId = extras.getInt(ScannerActivity.layoutIdKey);
        int viewFinderId = extras.getInt(ScannerActivity.viewFinderIdKey);
        int flashButtonId = extras.getInt(ScannerActivity.flashButtonIdKey);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, set in both the flag and mask
        // arguments, so the status bar is hidden.
        getWindow().setFlags(1024, 1024);
        setContentView(layoutId);

        if (viewFinderId != 0) {
            viewFinder = findViewById(viewFinderId);
           
            if (viewFinder != null) {

                if (sdkVersion >= 8) {
                    // Viewfinder is 75% of display width by 33% of height, e.g. a 480x800 display
                    // gives 360x264; the params are LinearLayout ones, so the view's parent must
                    // be a LinearLayout.
                    LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams((int)((float)(display.getWidth()) * 0.75f),(int)((float)(display.getHeight()) * 0.33f));
                    layoutP.gravity = Gravity.CENTER;
                    viewFinder.setLayoutParams(layoutP);
                }

                // Read straight after setContentView, before any layout pass, so these positions
                // are usually still zero; the rectangle is only logged.
                Rect activeRect = new Rect();
                activeRect.top = viewFinder.getTop();
                activeRect.left = viewFinder.getLeft();
                activeRect.bottom = viewFinder.getBottom();
                activeRect.right = viewFinder.getRight();
                Log.d("RedLaserSDK", "Active Rectangle: top:" + activeRect.top + " left:" + activeRect.left + " bottom:" + activeRect.bottom
                        + "right:" + activeRect.right);
            }
        }

        if (flashButtonId != 0) {
            
            flashButton = (Button)findViewById(flashButtonId);
            if (flashButton != null) {
                Log.d("RedLaserSDK", "There is a Flash Button... install handler for it");
                // The click handler passes the negation of d() to a(boolean).
                flashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean flashStatus = ScannerActivity.this.d();
                        ScannerActivity.this.a(!flashStatus);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded so that a rejected duplicate, when destroyed, does not free the slot held by the
        // live instance.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("RedLaserSDK", "OnPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        if (viewFinder != null) {
            
            // First logs the viewfinder's position in its parent, then overwrites the same Rect
            // with getDrawingRect, which gives the view's own drawing bounds, and logs that.
            Rect activeRect = new Rect();
            activeRect.top = viewFinder.getTop();
            activeRect.left = viewFinder.getLeft();
            activeRect.bottom = viewFinder.getBottom();
            activeRect.right = viewFinder.getRight();
            Log.d("RedLaserSDK", "Active Rectangle: top:" + activeRect.top + " left:" + activeRect.left + " bottom:" + activeRect.bottom
                    + "right:" + activeRect.right);
            viewFinder.getDrawingRect(activeRect);
            Log.d("RedLaserSDK", "Active Rectangle: top:" + activeRect.top + " left:" + activeRect.left + " bottom:" + activeRect.bottom
                    + "right:" + activeRect.right);
        }

        if (flashButton != null) {
            // Re-evaluated on every start, so the button's enabled state follows e() each time the
            // screen returns.
            flashButton.setEnabled(e());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("RedLaserSDK", "OnStop");
    }
}
