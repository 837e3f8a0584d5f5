// Stand-in for the camera SDK's native recognition library (an outside binary, not in the repo).
// It recognises nothing; its licence check refuses every app key, as there is no valid licence.
package com.zenberix.scanditsdk;

class RecognitionEngine {
    private boolean qrEnabled;
    private boolean dataMatrixEnabled;
    private String licenceError;

    /** The library is built in; nothing to load. */
    static void loadLibrary(String name) {
    }

    boolean canDealloc() {
        return true;
    }

    boolean contains2dCode() {
        return qrEnabled || dataMatrixEnabled;
    }

    void tryingToDealloc(int maxWaitInMinutes) {
    }

    void deallocRecognitionEngine() {
    }

    void enableCode39(boolean enable) {
    }

    void enableDataMatrix(boolean enable) {
        dataMatrixEnabled = enable;
    }

    void enableEan128(boolean enable) {
    }

    void enableEan13Upc12(boolean enable) {
    }

    void enableEan8(boolean enable) {
    }

    void enableInverseDetection(boolean enable) {
    }

    void enableItf(boolean enable) {
    }

    void enableMicroDataMatrix(boolean enable) {
    }

    void enableQR(boolean enable) {
        qrEnabled = enable;
    }

    void enableUpce(boolean enable) {
    }

    void force1dRecognition(boolean enable) {
    }

    void force2dRecognition(boolean enable) {
    }

    String fetchLuckShotResult() {
        return "";
    }

    String fetchResult() {
        return "";
    }

    String getAnalyticsErrorMessage() {
        return licenceError;
    }

    int[] getExactPositionOfFinalBarcode() {
        return new int[8];
    }

    int getPreRunScanlineAmount() {
        return 0;
    }

    int[] getRoughCodePosition() {
        return new int[8];
    }

    int getSharpScanlineAmount() {
        return 0;
    }

    int getTimeRequiredForEngineInitialization() {
        return 0;
    }

    int getTimeRequiredForRecognitionOfLastImage() {
        return 0;
    }

    boolean hasAnalyticsErrorOccured() {
        return licenceError != null;
    }

    int imageBlur() {
        return 0;
    }

    boolean isBarcodeDecoded() {
        return false;
    }

    boolean isBarcodePossiblyClose() {
        return false;
    }

    boolean isBarcodePresent() {
        return false;
    }

    boolean isRecognitionEngineReady() {
        return true;
    }

    void processImage(byte[] image, int w, int h, int flip) {
    }

    void resetEngine() {
    }

    void setDeviceInformation(String manufacturer, String brand, String board, String product, String device, String deviceId, String osVersion) {
        // The app key in brand is checked against a licence file in the files directory
        // (manufacturer). No licence can be verified here, so the check always fails.
        licenceError = "The app key is not valid for this app: no licence.";
    }

    void setEan128Certainty(int percentage) {
    }

    void setEan128OversizeOfBlackBars(int factor) {
    }

    void setHotSpot(float x, float y) {
    }

    void setPreRunScanlineAmount(int amountOfLines) {
    }

    int setPreRunScanlineOffset(int stepSize) {
        return 0;
    }

    void setScanLocation(String details) {
    }

    void setSharpScanlineAmount(int amountOfLines) {
    }

    void setSharpScanlineOffset(int stepSize) {
    }

    void initializeRecognitionEngine(String cacheName, String additionalData) {
    }

    boolean needsFocusedImage() {
        return false;
    }
}
