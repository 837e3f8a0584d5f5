// Stand-in for the camera SDK's native recognition library (an outside binary, not in the repo):
// it takes the place of the native methods of ScanditSDKBarcodeReader. It recognises nothing; its
// licence check refuses every app key, as there is no valid licence.
package com.zenberix.scanditsdk;

import android.location.Location;

import java.io.File;

class RecognitionEngine extends ScanditSDKBarcodeReader {
    private boolean qrEnabled;
    private boolean dataMatrixEnabled;
    private String licenceError;

    RecognitionEngine(File targetDir) {
        super(targetDir);
    }

    /** The library is built in; nothing to load. */
    static void loadLibrary(String name) {
    }

    @Override
    protected void setScanLocation(Location location) {
    }

    @Override
    protected boolean canDealloc() {
        return true;
    }

    @Override
    protected boolean contains2dCode() {
        return qrEnabled || dataMatrixEnabled;
    }

    @Override
    protected void tryingToDealloc(int maxWaitInMinutes) {
    }

    @Override
    protected void deallocRecognitionEngine() {
    }

    @Override
    protected void enableCode39(boolean enable) {
    }

    @Override
    protected void enableDataMatrix(boolean enable) {
        dataMatrixEnabled = enable;
    }

    @Override
    protected void enableEan128(boolean enable) {
    }

    @Override
    protected void enableEan13Upc12(boolean enable) {
    }

    @Override
    protected void enableEan8(boolean enable) {
    }

    @Override
    protected void enableInverseDetection(boolean enable) {
    }

    @Override
    protected void enableItf(boolean enable) {
    }

    @Override
    protected void enableMicroDataMatrix(boolean enable) {
    }

    @Override
    protected void enableQR(boolean enable) {
        qrEnabled = enable;
    }

    @Override
    protected void enableUpce(boolean enable) {
    }

    @Override
    protected void force1dRecognition(boolean enable) {
    }

    @Override
    protected void force2dRecognition(boolean enable) {
    }

    @Override
    protected String fetchLuckShotResult() {
        return "";
    }

    @Override
    protected String fetchResult() {
        return "";
    }

    @Override
    protected String getAnalyticsErrorMessage() {
        return licenceError;
    }

    @Override
    protected int[] getExactPositionOfFinalBarcode() {
        return new int[8];
    }

    @Override
    protected int getPreRunScanlineAmount() {
        return 0;
    }

    @Override
    protected int[] getRoughCodePosition() {
        return new int[8];
    }

    @Override
    protected int getSharpScanlineAmount() {
        return 0;
    }

    @Override
    protected int getTimeRequiredForEngineInitialization() {
        return 0;
    }

    @Override
    protected int getTimeRequiredForRecognitionOfLastImage() {
        return 0;
    }

    @Override
    protected boolean hasAnalyticsErrorOccured() {
        return licenceError != null;
    }

    @Override
    protected int imageBlur() {
        return 0;
    }

    @Override
    protected boolean isBarcodeDecoded() {
        return false;
    }

    @Override
    protected boolean isBarcodePossiblyClose() {
        return false;
    }

    @Override
    protected boolean isBarcodePresent() {
        return false;
    }

    @Override
    protected boolean isRecognitionEngineReady() {
        return true;
    }

    @Override
    protected void processImage(byte[] image, int w, int h, int flip) {
    }

    @Override
    protected void resetEngine() {
    }

    @Override
    protected void setDeviceInformation(String manufacturer, String brand, String board, String product, String device, String deviceId, String osVersion) {
        // The app key in brand is checked against a licence file in the files directory
        // (manufacturer). No licence can be verified here, so the check always fails.
        licenceError = "The app key is not valid for this app: no licence.";
    }

    @Override
    protected void setEan128Certainty(int percentage) {
    }

    @Override
    protected void setEan128OversizeOfBlackBars(int factor) {
    }

    @Override
    protected void setHotSpot(float x, float y) {
    }

    @Override
    protected void setPreRunScanlineAmount(int amountOfLines) {
    }

    @Override
    protected int setPreRunScanlineOffset(int stepSize) {
        return 0;
    }

    @Override
    protected void setSharpScanlineAmount(int amountOfLines) {
    }

    @Override
    protected void setSharpScanlineOffset(int stepSize) {
    }

    @Override
    protected void initializeRecognitionEngine(String cacheName, String additionalData) {
    }
}
