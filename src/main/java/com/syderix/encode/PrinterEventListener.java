package com.syderix.encode;

/**
 * Receives the events a PrinterConnection posts on its handler thread.
 */
public interface PrinterEventListener {
    void onPrinterImpossible();

    void onAccessoryConnectSuccess();

    void onAccessoryConnectFailure();

    void onAccessoryDisconnect();

    void onPrinterOnline();

    void onPrinterOffline();

    void onPrinterPaperReady();

    void onPrinterPaperNearEmpty();

    void onPrinterPaperEmpty();

    void onPrinterCoverOpen();

    void onPrinterCoverClose();

    void onCashDrawerOpen();

    void onCashDrawerClose();

    void onBarcodeReaderImpossible();

    void onBarcodeReaderConnect();

    void onBarcodeReaderDisconnect();

    void onBarcodeDataReceive(byte[] data);

    void onStatusUpdate(String status);
}
