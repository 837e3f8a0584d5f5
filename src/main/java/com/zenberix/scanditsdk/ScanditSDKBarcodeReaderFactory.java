package com.zenberix.scanditsdk;

import java.io.File;

/**
 * Shares one barcode reader among subscribers and releases it once none
 * remain.
 */
public class ScanditSDKBarcodeReaderFactory {
    private static ScanditSDKBarcodeReaderFactory sInstance = null;

    private int mReaderSubscriptions = 0;
    private File mFilesDir;
    private ScanditSDKBarcodeReader mBarcodeReader;

    protected static ScanditSDKBarcodeReaderFactory getInstance() {
        return sInstance;
    }

    protected static ScanditSDKBarcodeReaderFactory getInstance(File filesDir) {
        if (sInstance == null) {
            sInstance = new ScanditSDKBarcodeReaderFactory(filesDir);
        }
        return sInstance;
    }

    public ScanditSDKBarcodeReaderFactory(File filesDir) {
        mFilesDir = filesDir;
    }

    protected ScanditSDKBarcodeReader subscribeForReader() {
        mReaderSubscriptions++;
        if (mBarcodeReader == null) {
            loadBarcodeReader();
        }
        return mBarcodeReader;
    }

    protected void unsubscribe() {
        mReaderSubscriptions--;
        if (mReaderSubscriptions < 1) {
            mBarcodeReader.tryingToDealloc(2);
            new DeallocThread().start();
        }
    }

    private void loadBarcodeReader() {
        mBarcodeReader = new RecognitionEngine(mFilesDir);
    }

    // Waits until the engine allows deallocation, then releases it
    private class DeallocThread extends Thread {
        public DeallocThread() {
        }

        @Override
        public void run() {
            while (mBarcodeReader != null && mReaderSubscriptions <= 0) {
                if (mBarcodeReader.canDealloc()) {
                    mBarcodeReader.deallocRecognitionEngine();
                    sInstance = null;
                    break;
                }
                try {
                    sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
