package com.syderix.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A bitmap as dots to print: set where the image is dark. Dots outside the image are not set.
 */
class Bitmap2 {
    private final int width;
    private final int height;
    private final boolean[] dots;

    Bitmap2(Bitmap source, boolean diffusion, int width, boolean bothScale) {
        if (width <= 0) {
            width = source.getWidth();
        }
        int height = bothScale ? Math.max(1, source.getHeight() * width / Math.max(1, source.getWidth())) : source.getHeight();
        Bitmap scaled = (width == source.getWidth() && height == source.getHeight())
                ? source : Bitmap.createScaledBitmap(source, width, height, true);
        this.width = width;
        this.height = height;
        this.dots = new boolean[width * height];
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] grey = new float[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float luma = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            // transparent counts as white paper
            grey[i] = 255 - (255 - luma) * Color.alpha(c) / 255f;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean dark = grey[i] < 128;
                dots[i] = dark;
                if (diffusion) {
                    // Floyd-Steinberg: pass the rounding error on to the neighbours
                    float error = grey[i] - (dark ? 0 : 255);
                    if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[i + width - 1] += error * 3 / 16;
                        grey[i + width] += error * 5 / 16;
                        if (x + 1 < width) grey[i + width + 1] += error / 16;
                    }
                }
            }
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    boolean isSet(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && dots[y * width + x];
    }
}
