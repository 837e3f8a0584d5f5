/*
 * Lazily creates a single factory that counts the subscribers of one barcode reader.
 * subscribeForReader loads the reader on the first subscription. When unsubscribe drops the count
 * below 1, it warns the reader and starts a background thread that frees the reader once the
 * engine allows it. Callers must pair each subscribe with exactly one unsubscribe.
 */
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

    /**
     * Creates the factory only when none exists, so a different filesDir is ignored until the
     * dealloc thread clears sInstance.
     */
    protected static ScanditSDKBarcodeReaderFactory getInstance(File filesDir) {
        if (sInstance == null) {
            sInstance = new ScanditSDKBarcodeReaderFactory(filesDir);
        }
        return sInstance;
    }

    public ScanditSDKBarcodeReaderFactory(File filesDir) {
        mFilesDir = filesDir;
    }

    protected synchronized ScanditSDKBarcodeReader subscribeForReader() {
        mReaderSubscriptions++;
        if (mBarcodeReader == null) {
            loadBarcodeReader();
        }
        return mBarcodeReader;
    }

    protected synchronized void unsubscribe() {
        mReaderSubscriptions--;
        if (mReaderSubscriptions < 1) {
            // Announces the deallocation, with a wait argument of 2, before the thread starts
            // polling canDealloc.
            mBarcodeReader.tryingToDealloc(2);
            new DeallocThread().start();
        }
    }

    private void loadBarcodeReader() {
        mBarcodeReader = new RecognitionEngine(mFilesDir);
    }

    // Waits until the engine allows deallocation, then releases it; a subscription that comes
    // first keeps it, and one that comes after gets a new reader.
    private class DeallocThread extends Thread {
        public DeallocThread() {
        }

        @Override
        public void run() {
            while (mBarcodeReader != null && mReaderSubscriptions <= 0) {
                synchronized (ScanditSDKBarcodeReaderFactory.this) {
                    // Both conditions are checked again under the lock because a subscription may
                    // arrive between the unlocked loop test and this point; in that case the
                    // reader is kept.
                    if (mBarcodeReader != null && mReaderSubscriptions <= 0 && mBarcodeReader.canDealloc()) {
                        mBarcodeReader.deallocRecognitionEngine();
                        mBarcodeReader = null;
                        sInstance = null;
                        break;
                    }
                }
                try {
                    // Sleeps outside the lock, so subscribers are not blocked while the engine is
                    // not yet ready to be freed.
                    sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
