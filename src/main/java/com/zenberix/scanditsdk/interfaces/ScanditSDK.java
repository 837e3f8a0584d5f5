package com.zenberix.scanditsdk.interfaces;

/**
 * A barcode picker: the camera view that scans, with its overlay and symbology settings.
 */
public interface ScanditSDK {
    void startScanning();

    void stopScanning();

    boolean isScanning();

    void reset();

    ScanditSDKOverlay getOverlayView();

    void switchTorchOn(boolean on);

    void ignorePreviewAspectRatio();

    void set1DScanningEnabled(boolean enabled);

    void set2DScanningEnabled(boolean enabled);

    void force2dRecognition(boolean enable);

    void setEan13AndUpc12Enabled(boolean enabled);

    void setEan8Enabled(boolean enabled);

    void setUpceEnabled(boolean enabled);

    void setCode39Enabled(boolean enabled);

    void setCode128Enabled(boolean enabled);

    void setItfEnabled(boolean enabled);

    void setQrEnabled(boolean enabled);

    void setDataMatrixEnabled(boolean enabled);

    void setMicroDataMatrixEnabled(boolean enabled);

    void setInverseRecognitionEnabled(boolean enabled);

    void setScanningHotSpot(float offsetXInPercent, float offsetYInPercent);

    void setScanningHotSpotHeight(float heightInPercent);

    int getCameraPreviewImageWidth();

    int getCameraPreviewImageHeight();

    byte[] getCameraPreviewImageOfFirstBarcodeRecognition();

    byte[] getMostRecentCameraPreviewImage();

    Object getProperty(String name);

    void setProperty(String name, Object value);
}
