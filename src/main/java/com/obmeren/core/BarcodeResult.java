/*
 * Read-only view of one decoded barcode, with its metrics and symbol.
 */
package com.obmeren.core;

public interface BarcodeResult {
    public int getCode();

    public String getText();

    public String getRawText();

    public Metrics getMetrics();

    public SymbolInfo getSymbol();
}
