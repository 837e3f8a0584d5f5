package com.zenberix.scanditsdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Settings of the scan screen shared by picker, overlay and painters: recognition switches, the
 * scanning hot spot, viewfinder, texts, bars, beep, vibration and torch.
 */
public class ScanditSDKGlobals {
    private static ScanditSDKGlobals sInstance = null;

    private final boolean mInPortraitMode;
    private boolean m1DRecognitionEnabled = true;
    private boolean m2DRecognitionEnabled = true;
    private boolean mPreFroyoQREnabled = false;
    private boolean mPreFroyoDataMatrixEnabled = false;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled = true;
    private boolean mTorchEnabled = true;
    private boolean mTitleBarShown = true;
    private boolean mToolBarShown = true;
    private int mBeepResource = 0;
    private int mMaxSharpScanlineAmount = 5;
    private float mInfoBannerY = 0.75f;
    private float mScanningHotSpotX = 0.5f;
    private float mScanningHotSpotY = 0.5f;
    private float mScanningHotSpotHeight = 0.25f;
    private float mViewfinderWidth = 0.8f;
    private float mViewfinderHeight = 0.4f;
    private float mViewfinderRed = 1f;
    private float mViewfinderGreen = 1f;
    private float mViewfinderBlue = 1f;
    private float mViewfinderRecognizedRed = 0f;
    private float mViewfinderRecognizedGreen = 1f;
    private float mViewfinderRecognizedBlue = 0f;
    private String mBarcodeDecodingInProgress = "Decoding barcode";
    private String mBarcodePresenceDetected = "Align barcode with box";
    private String mInitialScanScreenState = "Align code with box";
    private String mTitleMessage = "Scan barcode";
    private String mSearchBarPlaceholder = "Scan barcode or enter it here";
    private String mLeftButtonCaption = "Keypad";
    private String mLeftButtonCaptionWhenKeypadVisible = "OK";
    private String mRightButtonCaption = "Cancel";
    private String mRightButtonCaptionWhenKeypadVisible = "Cancel";
    private String mTextIfNoBarcodeWasRecognized = "No barcode recognized";
    private String mTextToSuggestManualEntry = "Touch to enter";
    private String mTextForMostLikelyBarcodeUIElement = "Most likely barcode:";
    private Bitmap mBannerImage;
    private Bitmap mSearchButtonIcon;
    private Bitmap mTorchOnImage;
    private Bitmap mTorchOffImage;

    private ScanditSDKGlobals(Context context) {
        mInPortraitMode = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int size = pxFromDp(context, 40);
        mTorchOnImage = makeIcon(size, Color.YELLOW);
        mTorchOffImage = makeIcon(size, Color.GRAY);
        mSearchButtonIcon = makeIcon(size, Color.WHITE);
        mBannerImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap makeIcon(int size, int color) {
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(icon).drawCircle(size / 2f, size / 2f, size / 3f, paint);
        return icon;
    }

    public static synchronized ScanditSDKGlobals getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScanditSDKGlobals(context);
        }
        return sInstance;
    }

    public static synchronized void deleteInstance() {
        sInstance = null;
    }

    public static int pxFromDp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean isInPortraitMode() { return mInPortraitMode; }
    public boolean is1DRecognitionEnabled() { return m1DRecognitionEnabled; }
    public void set1DRecognitionEnabled(boolean enabled) { m1DRecognitionEnabled = enabled; }
    public boolean is2DRecognitionEnabled() { return m2DRecognitionEnabled; }
    public void set2DRecognitionEnabled(boolean enabled) { m2DRecognitionEnabled = enabled; }
    public boolean isPreFroyoQREnabled() { return mPreFroyoQREnabled; }
    public void setPreFroyoQREnabled(boolean enabled) { mPreFroyoQREnabled = enabled; }
    public boolean isPreFroyoDataMatrixEnabled() { return mPreFroyoDataMatrixEnabled; }
    public void setPreFroyoDataMatrixEnabled(boolean enabled) { mPreFroyoDataMatrixEnabled = enabled; }
    public boolean isBeepEnabled() { return mBeepEnabled; }
    public void setBeepEnabled(boolean enabled) { mBeepEnabled = enabled; }
    public boolean isVibrateEnabled() { return mVibrateEnabled; }
    public void setVibrateEnabled(boolean enabled) { mVibrateEnabled = enabled; }
    public boolean isTorchEnabled() { return mTorchEnabled; }
    public void setTorchEnabled(boolean enabled) { mTorchEnabled = enabled; }
    public boolean isTitleBarShown() { return mTitleBarShown; }
    public void setShowTitleBar(boolean show) { mTitleBarShown = show; }
    public boolean isToolBarShown() { return mToolBarShown; }
    public void setShowToolBar(boolean show) { mToolBarShown = show; }
    public int getBeepResource() { return mBeepResource; }
    public void setBeepResource(int resource) { mBeepResource = resource; }
    public int getMaxSharpScanlineAmount() { return mMaxSharpScanlineAmount; }
    public float getInfoBannerY() { return mInfoBannerY; }
    public void setInfoBannerY(float y) { mInfoBannerY = y; }
    public float getScanningHotSpotX() { return mScanningHotSpotX; }
    public void setScanningHotSpotX(float x) { mScanningHotSpotX = x; }
    public float getScanningHotSpotY() { return mScanningHotSpotY; }
    public void setScanningHotSpotY(float y) { mScanningHotSpotY = y; }
    public float getScanningHotSpotHeight() { return mScanningHotSpotHeight; }
    public void setScanningHotSpotHeight(float height) { mScanningHotSpotHeight = height; }
    public float getViewfinderWidth() { return mViewfinderWidth; }
    public float getViewfinderHeight() { return mViewfinderHeight; }
    public void setViewfinderDimension(float width, float height) { mViewfinderWidth = width; mViewfinderHeight = height; }
    public float getViewfinderRed() { return mViewfinderRed; }
    public float getViewfinderGreen() { return mViewfinderGreen; }
    public float getViewfinderBlue() { return mViewfinderBlue; }
    public void setViewfinderColor(float red, float green, float blue) { mViewfinderRed = red; mViewfinderGreen = green; mViewfinderBlue = blue; }
    public float getViewfinderRecognizedRed() { return mViewfinderRecognizedRed; }
    public float getViewfinderRecognizedGreen() { return mViewfinderRecognizedGreen; }
    public float getViewfinderRecognizedBlue() { return mViewfinderRecognizedBlue; }
    public void setViewfinderRecognizedColor(float red, float green, float blue) { mViewfinderRecognizedRed = red; mViewfinderRecognizedGreen = green; mViewfinderRecognizedBlue = blue; }
    public String getBarcodeDecodingInProgress() { return mBarcodeDecodingInProgress; }
    public void setBarcodeDecodingInProgress(String text) { mBarcodeDecodingInProgress = text; }
    public String getBarcodePresenceDetected() { return mBarcodePresenceDetected; }
    public void setBarcodePresenceDetected(String text) { mBarcodePresenceDetected = text; }
    public String getInitialScanScreenState() { return mInitialScanScreenState; }
    public void setInitialScanScreenState(String text) { mInitialScanScreenState = text; }
    public String getTitleMessage() { return mTitleMessage; }
    public void setTitleMessage(String text) { mTitleMessage = text; }
    public String getSearchBarPlaceholder() { return mSearchBarPlaceholder; }
    public void setSearchBarPlaceholder(String text) { mSearchBarPlaceholder = text; }
    public String getLeftButtonCaption() { return mLeftButtonCaption; }
    public void setLeftButtonCaption(String caption) { mLeftButtonCaption = caption; }
    public String getLeftButtonCaptionWhenKeypadVisible() { return mLeftButtonCaptionWhenKeypadVisible; }
    public void setLeftButtonCaptionWhenKeypadVisible(String caption) { mLeftButtonCaptionWhenKeypadVisible = caption; }
    public String getRightButtonCaption() { return mRightButtonCaption; }
    public void setRightButtonCaption(String caption) { mRightButtonCaption = caption; }
    public String getRightButtonCaptionWhenKeypadVisible() { return mRightButtonCaptionWhenKeypadVisible; }
    public void setRightButtonCaptionWhenKeypadVisible(String caption) { mRightButtonCaptionWhenKeypadVisible = caption; }
    public String getTextIfNoBarcodeWasRecognized() { return mTextIfNoBarcodeWasRecognized; }
    public void setTextIfNoBarcodeWasRecognized(String text) { mTextIfNoBarcodeWasRecognized = text; }
    public String getTextToSuggestManualEntry() { return mTextToSuggestManualEntry; }
    public void setTextToSuggestManualEntry(String text) { mTextToSuggestManualEntry = text; }
    public String getTextForMostLikelyBarcodeUIElement() { return mTextForMostLikelyBarcodeUIElement; }
    public void setTextForMostLikelyBarcodeUIElement(String text) { mTextForMostLikelyBarcodeUIElement = text; }
    public Bitmap getBannerImage() { return mBannerImage; }
    public Bitmap getSearchButtonIcon() { return mSearchButtonIcon; }
    public Bitmap getTorchOnImage() { return mTorchOnImage; }
    public void setTorchOnImage(Bitmap image) { mTorchOnImage = image; }
    public Bitmap getTorchOffImage() { return mTorchOffImage; }
    public void setTorchOffImage(Bitmap image) { mTorchOffImage = image; }
}
