package com.f.bluetooth;

/**
 * Raised by the ports when a printer cannot be reached, read or written.
 */
public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
