package com.e.a.a.a.b.listener;

import android.graphics.Bitmap;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants;
import com.e.a.a.a.b.model.PrinterSettings;

public interface PrinterListener extends Message2 {

    void onBitmap(Bitmap bitmap);

    void onBarcode(PrinterConstants.BarcodeType type, String content);

    void onSettings(PrinterSettings settings);

    void onText(String text);

    void onDone();
}
