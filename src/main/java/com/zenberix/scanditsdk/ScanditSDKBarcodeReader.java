package com.zenberix.scanditsdk;

import android.location.Location;

import java.io.File;

/**
 * Java side of the native barcode recognition engine: every engine call goes to the native
 * library through RecognitionEngine.
 */
public class ScanditSDKBarcodeReader {
    /** The native recognition library the engine calls go to. */
    private final RecognitionEngine engine = new RecognitionEngine();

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
    protected boolean canDealloc() {
        return engine.canDealloc();
    }

    protected boolean contains2dCode() {
        return engine.contains2dCode();
    }

    /**
     * Announces an upcoming deallocation to the engine
     */
    protected void tryingToDealloc(int maxWaitInMinutes) {
        engine.tryingToDealloc(maxWaitInMinutes);
    }

    /**
     * Method to deallocate the engine
     */
    protected void deallocRecognitionEngine() {
        engine.deallocRecognitionEngine();
    }

    /**
     * Method to enable/disable code 39
     *
     */
    protected void enableCode39(boolean enable) {
        engine.enableCode39(enable);
    }

    /**
     * Method to enable/disable data matrix
     *
     */
    protected void enableDataMatrix(boolean enable) {
        engine.enableDataMatrix(enable);
    }

    /**
     * Method to enable/disable EAN128
     *
     */
    protected void enableEan128(boolean enable) {
        engine.enableEan128(enable);
    }

    /**
     * Method to enable/disable EAN13/UPC12
     *
     */
    protected void enableEan13Upc12(boolean enable) {
        engine.enableEan13Upc12(enable);
    }

    /**
     * Method to enable/disable EAN8
     *
     */
    protected void enableEan8(boolean enable) {
        engine.enableEan8(enable);
    }

    /**
     * Method to enable/disable inverse detection
     *
     */
    protected void enableInverseDetection(boolean enable) {
        engine.enableInverseDetection(enable);
    }

    /**
     * Method to enable/disable ITF (Interleaved 2 of 5)
     *
     */
    protected void enableItf(boolean enable) {
        engine.enableItf(enable);
    }

    /**
     * Method to enable/disable Micro Data Matrix
     *
     */
    protected void enableMicroDataMatrix(boolean enable) {
        engine.enableMicroDataMatrix(enable);
    }

    /**
     * Method to enable/disable QR
     *
     */
    protected void enableQR(boolean enable) {
        engine.enableQR(enable);
    }

    /**
     * Method to enable/disable UPCE
     *
     */
    protected void enableUpce(boolean enable) {
        engine.enableUpce(enable);
    }

    /**
     * Method to enable/disable forced 1D code recognition
     *
     */
    protected void force1dRecognition(boolean enable) {
        engine.force1dRecognition(enable);
    }

    /**
     * Method to enable/disable forced 2D code recognition
     *
     */
    protected void force2dRecognition(boolean enable) {
        engine.force2dRecognition(enable);
    }

    protected String fetchLuckShotResult() {
        return engine.fetchLuckShotResult();
    }

    /**
     * Returns the recognition result, or null if none was found.
     */
    protected String fetchResult() {
        return engine.fetchResult();
    }

    protected String getAnalyticsErrorMessage() {
        return engine.getAnalyticsErrorMessage();
    }

    protected int[] getExactPositionOfFinalBarcode() {
        return engine.getExactPositionOfFinalBarcode();
    }

    /**
     * @return the amount of scanlines used in the pre run.
     */
    protected int getPreRunScanlineAmount() {
        return engine.getPreRunScanlineAmount();
    }

    protected int[] getRoughCodePosition() {
        return engine.getRoughCodePosition();
    }

    /**
     * @return the amount of scanlines used in the sharp run.
     */
    protected int getSharpScanlineAmount() {
        return engine.getSharpScanlineAmount();
    }

    protected int getTimeRequiredForEngineInitialization() {
        return engine.getTimeRequiredForEngineInitialization();
    }

    protected int getTimeRequiredForRecognitionOfLastImage() {
        return engine.getTimeRequiredForRecognitionOfLastImage();
    }

    protected boolean hasAnalyticsErrorOccured() {
        return engine.hasAnalyticsErrorOccured();
    }

    protected int imageBlur() {
        return engine.imageBlur();
    }

    /**
     * Tests if a barcode was decoded
     *
     */
    protected boolean isBarcodeDecoded() {
        return engine.isBarcodeDecoded();
    }

    /**
     * Tests if a barcode is possibly close
     *
     */
    protected boolean isBarcodePossiblyClose() {
        return engine.isBarcodePossiblyClose();
    }

    /**
     * Tests if a barcode is present
     *
     */
    protected boolean isBarcodePresent() {
        return engine.isBarcodePresent();
    }

    protected boolean isRecognitionEngineReady() {
        return engine.isRecognitionEngineReady();
    }

    /**
     * Processes one image.
     *
     * @param image
     *            the image data to analyze.
     */
    protected void processImage(byte[] image, int w, int h, int flip) {
        engine.processImage(image, w, h, flip);
    }

    protected void resetEngine() {
        engine.resetEngine();
    }

    protected void setDeviceInformation(String manufacturer,
            String brand, String board, String product, String device,
            String deviceId, String osVersion) {
        engine.setDeviceInformation(manufacturer, brand, board, product, device, deviceId, osVersion);
    }

    protected void setEan128Certainty(int percentage) {
        engine.setEan128Certainty(percentage);
    }

    protected void setEan128OversizeOfBlackBars(int factor) {
        engine.setEan128OversizeOfBlackBars(factor);
    }

    protected void setHotSpot(float x, float y) {
        engine.setHotSpot(x, y);
    }

    protected void setPreRunScanlineAmount(int amountOfLines) {
        engine.setPreRunScanlineAmount(amountOfLines);
    }

    protected int setPreRunScanlineOffset(int stepSize) {
        return engine.setPreRunScanlineOffset(stepSize);
    }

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

    private void setScanLocation(String details) {
        engine.setScanLocation(details);
    }

    protected void setSharpScanlineAmount(int amountOfLines) {
        engine.setSharpScanlineAmount(amountOfLines);
    }

    protected void setSharpScanlineOffset(int stepSize) {
        engine.setSharpScanlineOffset(stepSize);
    }
   
    /**
     * Method to initialize recognition engine
     */
    private void initializeRecognitionEngine(String cacheName,
            String additionalData) {
        engine.initializeRecognitionEngine(cacheName, additionalData);
    }

    // Removes control characters below 32 after handling quotes
    private String escapeJson(String details) {
        details = details.replaceAll("\"", "\\\"");
        for (int c = 0; c < 32; c++) {
            byte[] rep = { (byte) c };
            details = details.replaceAll(new String(rep), "");
        }
        return details;
    }

    private boolean needsFocusedImage() {
        return engine.needsFocusedImage();
    }
}
