package com.zenberix.scanditsdk.interfaces;

import android.graphics.Bitmap;

/**
 * The overlay drawn over the camera preview: listeners, texts, viewfinder and bars.
 */
public interface ScanditSDKOverlay {
    void addListener(ScanditSDKListener listener);

    void removeListener(ScanditSDKListener listener);

    void removeAllListenes();

    void setBeepEnabled(boolean value);

    void setVibrateEnabled(boolean on);

    void setTorchEnabled(boolean value);

    void setTorchOnImage(Bitmap image);

    void setTorchOffImage(Bitmap image);

    void setInfoBannerY(float y);

    void setLeftButtonCaption(String caption);

    void setLeftButtonCaptionWhenKeypadVisible(String caption);

    void setRightButtonCaption(String caption);

    void setRightButtonCaptionWhenKeypadVisible(String caption);

    void setSearchBarPlaceholderText(String text);

    void setTextForBarcodeDecodingInProgress(String text);

    void setTextForBarcodePresenceDetected(String text);

    void setTextForInitialScanScreenState(String text);

    void setTextForMostLikelyBarcodeUIElement(String text);

    void setTextIfNoBarcodeWasRecognized(String text);

    void setTextToSuggestManualEntry(String text);

    void setTitleMessage(String caption);

    void setViewfinderColor(float red, float green, float blue);

    void setViewfinderDecodedColor(float red, float green, float blue);

    void setViewfinderDimension(float width, float height);

    void showMostLikelyBarcodeUIElement(boolean visible);

    void showSearchBar(boolean show);

    void showTitleBar(boolean show);

    void showToolBar(boolean show);
}
