package com.syderix.encode;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects printer commands in commands; readBytes joins them. Subclasses give each command its
 * bytes for one printer language.
 */
abstract class PrinterBase implements Printer {
    /** Drawer pulse length in ms used by pulseDrawer(pin). */
    static final int DEFAULT_PULSE_MS = 200;

    protected List<byte[]> commands = new ArrayList<>();

    public abstract void pulseDrawer(CashDrawerPin pin, int interval);

    /** Encodes the 1-bit image; offset in dots from the left, trim drops blank bytes at row ends. */
    protected abstract void printImage(Bitmap2 bitmap, int offset, boolean trim);

    @Override
    public void pulseDrawer(CashDrawerPin pin) {
        pulseDrawer(pin, DEFAULT_PULSE_MS);
    }

    /**
     * The bitmap is scaled to width dots (and its height with it when bothScale is set), then
     * dithered or thresholded.
     */
    @Override
    public void printBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale) {
        printImage(new Bitmap2(bitmap, diffusion, width, bothScale), 0, true);
    }

    @Override
    public byte[] readBytes() {
        int length = 0;
        for (byte[] command : commands) {
            length += command.length;
        }
        byte[] bytes = new byte[length];
        int pos = 0;
        for (byte[] command : commands) {
            System.arraycopy(command, 0, bytes, pos, command.length);
            pos += command.length;
        }
        return bytes;
    }
}
