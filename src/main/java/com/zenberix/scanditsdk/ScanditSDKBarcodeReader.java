package com.zenberix.scanditsdk;

import android.location.Location;

import java.io.File;

/**
 * Java side of the native barcode recognition engine.
 */
public class ScanditSDKBarcodeReader {
    /**
     * Initializes the native engine with the given directory.
     *
     * @param targetDir
     */
    public ScanditSDKBarcodeReader(File targetDir) {
        initializeRecognitionEngine(targetDir.getAbsolutePath(),
                targetDir.getAbsolutePath());
    }

    /**
     * Tells whether the engine can be deallocated now
     */
    protected native boolean canDealloc();

    protected native boolean contains2dCode();

    /**
     * Announces an upcoming deallocation to the engine
     */
    protected native void tryingToDealloc(int maxWaitInMinutes);

    /**
     * Method to deallocate the engine
     */
    protected native void deallocRecognitionEngine();

    /**
     * Method to enable/disable code 39
     *
     */
    protected native void enableCode39(boolean enable);

    /**
     * Method to enable/disable data matrix
     *
     */
    protected native void enableDataMatrix(boolean enable);

    /**
     * Method to enable/disable EAN128
     *
     */
    protected native void enableEan128(boolean enable);

    /**
     * Method to enable/disable EAN13/UPC12
     *
     */
    protected native void enableEan13Upc12(boolean enable);

    /**
     * Method to enable/disable EAN8
     *
     */
    protected native void enableEan8(boolean enable);

    /**
     * Method to enable/disable inverse detection
     *
     */
    protected native void enableInverseDetection(boolean enable);

    /**
     * Method to enable/disable ITF (Interleaved 2 of 5)
     *
     */
    protected native void enableItf(boolean enable);

    /**
     * Method to enable/disable Micro Data Matrix
     *
     */
    protected native void enableMicroDataMatrix(boolean enable);

    /**
     * Method to enable/disable QR
     *
     */
    protected native void enableQR(boolean enable);

    /**
     * Method to enable/disable UPCE
     *
     */
    protected native void enableUpce(boolean enable);

    /**
     * Method to enable/disable forced 1D code recognition
     *
     */
    protected native void force1dRecognition(boolean enable);

    /**
     * Method to enable/disable forced 2D code recognition
     *
     */
    protected native void force2dRecognition(boolean enable);

    protected native String fetchLuckShotResult();

    /**
     * Returns the recognition result, or null if none was found.
     */
    protected native String fetchResult();

    protected native String getAnalyticsErrorMessage();

    protected native int[] getExactPositionOfFinalBarcode();

    /**
     * @return the amount of scanlines used in the pre run.
     */
    protected native int getPreRunScanlineAmount();

    protected native int[] getRoughCodePosition();

    /**
     * @return the amount of scanlines used in the sharp run.
     */
    protected native int getSharpScanlineAmount();

    protected native int getTimeRequiredForEngineInitialization();

    protected native int getTimeRequiredForRecognitionOfLastImage();

    protected native boolean hasAnalyticsErrorOccured();

    protected native int imageBlur();

    /**
     * Tests if a barcode was decoded
     *
     */
    protected native boolean isBarcodeDecoded();

    /**
     * Tests if a barcode is possibly close
     *
     */
    protected native boolean isBarcodePossiblyClose();

    /**
     * Tests if a barcode is present
     *
     */
    protected native boolean isBarcodePresent();

    protected native boolean isRecognitionEngineReady();

    /**
     * Processes one image.
     *
     * @param image
     *            the image data to analyze.
     */
    protected native void processImage(byte[] image, int w, int h, int flip);

    protected native void resetEngine();

    protected native void setDeviceInformation(String manufacturer,
            String brand, String board, String product, String device,
            String deviceId, String osVersion);

    protected native void setEan128Certainty(int percentage);

    protected native void setEan128OversizeOfBlackBars(int factor);

    protected native void setHotSpot(float x, float y);

    protected native void setPreRunScanlineAmount(int amountOfLines);

    protected native int setPreRunScanlineOffset(int stepSize);

    /**
     * Sets the location information used for scanning.
     *
     * @param location
     *            the new location to use
     */
    protected void setScanLocation(Location location) {
        setScanLocation(escapeJson(location.getLatitude() + "/"
                + location.getLongitude()));
    }

    private native void setScanLocation(String details);

    protected native void setSharpScanlineAmount(int amountOfLines);

    protected native void setSharpScanlineOffset(int stepSize);
   
    /**
     * Method to initialize recognition engine
     */
    protected native void initializeRecognitionEngine(String cacheName,
            String additionalData);

    // Removes control characters below 32 after handling quotes
    private String escapeJson(String details) {
        details = details.replaceAll("\"", "\\\"");
        for (int c = 0; c < 32; c++) {
            byte[] rep = { (byte) c };
            details = details.replaceAll(new String(rep), "");
        }
        return details;
    }

    private native boolean needsFocusedImage();
}
