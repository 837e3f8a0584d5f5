/*
 * Static helpers that choose camera preview settings from what the device reports, logging each
 * list and each choice to the shared ScanditSDKDiagnostics instance. The format and resolution
 * lists are read by reflection on Camera.Parameters, and the frame-rate list is read directly.
 * When the query throws, each determine method falls back to a fixed value: 17 for the format, -1
 * for the frame rate and 320x240 for the resolution. When the device reports nothing usable, they
 * return -1 or {0, 0}. getOSVersion parses the SDK level string.
 */
package com.zenberix.scanditsdk;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Picks camera preview parameters.
 *
 */
public class ScanditSDKDeviceInfo {

    /**
     * Checks whether NV21 is a supported preview format.
     *
     * @return ImageFormat.NV21 if supported or if the formats cannot be
     *         queried, -1 otherwise.
     */
    protected static int determinePreviewFormat(Camera cam) {
        int format = ImageFormat.NV21;
        Integer[] impFormats = null;
        ScanditSDKDiagnostics dia = ScanditSDKDiagnostics.getInstance();
        try {
            Camera.Parameters camParam = cam.getParameters();
            // The supported formats are looked up by reflection.
            try {
                Method methodGetSupportedPreviewFormats = camParam.getClass()
                        .getMethod("getSupportedPreviewFormats", (Class[]) null);
                // Invoked reflectively and copied into an Integer array; a null result throws at
                // size() and is caught just below.
                List fmtList = (List) methodGetSupportedPreviewFormats.invoke(
                        camParam, (Object[]) null);
                impFormats = new Integer[fmtList.size()];
                fmtList.toArray(impFormats);
            } catch (Exception crap) {
                dia.addException(
                        "Failed to get supported preview formats - returned ImageFormat.NV21.",
                        crap, false);
                crap.printStackTrace();
                // Both failure paths return 17 rather than -1, as the method comment promises; a
                // failure to read the parameters is logged with true as the third argument, and a
                // reflection failure with false.
                return 17;
            }
        } catch (Exception e) {
            dia.addException(
                    "Failed to get parameters during preview frame format analysis - returned ImageFormat.NV21.",
                    e, true);
            e.printStackTrace();
            return 17;
        }

        if (impFormats != null && impFormats.length != 0) {
            boolean beenFound = false;
            String fmtList = "";
            for (int i = 0; i < impFormats.length; i++) {
                // Comparing an Integer with the int constant unboxes it, so this is a value
                // comparison; the loop keeps going after a match so that the whole list is logged.
                if (impFormats[i] == ImageFormat.NV21) {
                    beenFound = true;
                }

                fmtList += impFormats[i].toString() + ", ";
            }

            dia.addMessage("Supported frame formats: " + fmtList);

            if (beenFound) {
                format = ImageFormat.NV21;
                dia.addMessage("ImageFormat.NV21 is supported");
            } else {
                // Without NV21 the method returns -1 and records a newly created Exception, since
                // no real exception exists in this case.
                format = -1;
                dia.addException(
                        "ImageFormat.NV21 is not supported.",
                        new Exception(
                                "ImageFormat.NV21 is not supported - not an exception thrown by Android"),
                        true);
            }

        } else {
            format = -1;
            dia.addException(
                    "list of supported formats is empty - ImageFormat.NV21 is not supported.",
                    new Exception(
                            "ImageFormat.NV21 is not supported - not an exception thrown by Android"),
                    true);
        }

        return format;
    }

    /**
     * Selects the frame rate for the preview.
     *
     * @return the highest supported frame rate up to 15 frames/s, else the
     *         highest up to 1000 frames/s, else 15; -1 if none are reported.
     */
    protected static int determinePreviewFrameRate(Camera cam) {
        int rate = -1;
        Integer[] supportedFrameRates = null;

        List<Integer> supportedFrameRatesList;
        try {
            supportedFrameRatesList = cam.getParameters()
                    .getSupportedPreviewFrameRates();
            // A null list and any exception from getParameters both return -1 before anything is
            // logged.
            if (supportedFrameRatesList == null) {
                return rate;
            }
        } catch (Exception e) {
            return rate;
        }

        supportedFrameRates = new Integer[supportedFrameRatesList.size()];
        supportedFrameRatesList.toArray(supportedFrameRates);

        ScanditSDKDiagnostics dia = ScanditSDKDiagnostics.getInstance();
        String fpsList = "";
        for (int i : supportedFrameRates) {
            fpsList += i + ", ";
        }

        dia.addMessage("Supported frame rates: " + fpsList);

        // Only an empty list can reach this point; it has already logged an empty rate list and
        // returns -1.
        if (supportedFrameRatesList == null || supportedFrameRates == null
                || supportedFrameRatesList.size() == 0) {
            return rate; // Do nothing
        }
        // Prefers the highest rate up to 15, then the highest up to 1000: for [7, 10, 15, 30] this
        // picks 15, and for [24, 30] it picks 30. Rates at or below 0 never match, so 15 is the
        // result only when every rate is above 1000 or not positive.
        int fr = getIndexOfHighestImageFrameRate(supportedFrameRates, 15);
        if (fr < 0)
            fr = getIndexOfHighestImageFrameRate(supportedFrameRates, 1000);
        if (fr >= 0) {
            rate = supportedFrameRates[fr];
        } else {
            rate = 15;
        }

        return rate;
    }

    /**
     * Selects the preview resolution whose aspect ratio best matches the
     * screen.
     *
     * @return int[0] width, int[1] height
     *
     */
    protected static int[] determinePreviewResolutionToUse(Camera cam, int sw,
            int sh) {
        ScanditSDKDiagnostics dia = ScanditSDKDiagnostics.getInstance();
        dia.addMessage("Screen dimensions (w/h): " + sw + "/" + sh);

        Camera.Size[] supportedSizes = null;
        List supportedSizesList;
        try {
            // A null size list throws at size() inside this try, so it also ends in the 320x240
            // fallback below.
            Camera.Parameters camParam = cam.getParameters();
            Method methodGetSupportedPreviewSizes = camParam.getClass()
                    .getMethod("getSupportedPreviewSizes", (Class[]) null);
            supportedSizesList = (List) methodGetSupportedPreviewSizes.invoke(
                    camParam, (Object[]) null);
            supportedSizes = new Camera.Size[supportedSizesList.size()];
            supportedSizesList.toArray(supportedSizes);

            int n = supportedSizes.length;
            String resStr = "";
            for (int i = 0; i < n; i++) {
                Camera.Size j = supportedSizes[i];
                resStr += j.width + "/" + j.height + ", ";
            }

            dia.addMessage("Supported resolutions: " + resStr);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to read the sizes yields a fixed 320x240, logged like a normal choice.
            int[] resolution = new int[] { 320, 240 };
            dia.addMessage("Resolution selected (w/h): " + resolution[0] + "/"
                    + resolution[1]);
            return resolution;
        }

        // Stays {0, 0} when the device reports an empty size list.
        int[] resolution = new int[] { 0, 0 };

        if (supportedSizesList != null && supportedSizes != null
                && supportedSizesList.size() != 0) {

            int i = getIndexOfBestFittingImageHeightResolution(
                    supportedSizes, sw, sh);
            if (i >= 0) {
                resolution[0] = supportedSizes[i].width;
                resolution[1] = supportedSizes[i].height;

                dia.addMessage("Resolution selected (w/h): "
                        + supportedSizes[i].width + "/"
                        + supportedSizes[i].height);
            } else {
                dia.addMessage("Resolution selected (w/h): " + resolution[0]
                        + "/" + resolution[1]);
            }
        } else {
            dia.addMessage("Resolution selected (w/h): " + resolution[0] + "/"
                    + resolution[1]);
        }
        return resolution;
    }

    /*
     * Returns the highest supported height that is not above maxHeight.
     */
    private static int getHighestImageHeightResolution(Camera.Size[] resolutions,
            int maxHeight) {
        // Starts at 0, so an empty array, or one with no height at or below maxHeight, gives 0.
        int highest = 0;
        for (int i = 0; i < resolutions.length; i++) {
            if (resolutions[i].height > highest
                    && resolutions[i].height <= maxHeight) {
                highest = resolutions[i].height;
            }
        }
        return highest;
    }

    /*
     * Returns the index of the size whose aspect ratio is closest to the
     * screen's, preferring the larger area on ties, limited to 1280x720.
     */
    private static int getIndexOfBestFittingImageHeightResolution(
            Camera.Size[] resolutions, int screenWidth, int screenHeight) {
        // Starting at 1 means a size whose ratio differs from the screen's by 1 or more is never
        // chosen.
        float bestCloseness = 1F;
        int bestArea = 0;
        int highestI = -1;
        int i = 0;
        // Both ratios divide the longer side by the shorter, so orientation does not matter: a
        // 1080x1920 portrait screen and a 1920x1080 one both give about 1.78.
        float ratioScreen = screenWidth > screenHeight ? (float) screenWidth
                / (float) screenHeight : (float) screenHeight
                / (float) screenWidth;
        for (i = 0; i < resolutions.length; i++) {

            float ratio2 = resolutions[i].width > resolutions[i].height ? (float) resolutions[i].width
                    / (float) resolutions[i].height
                    : (float) resolutions[i].height
                            / (float) resolutions[i].width;
            int width2 = Math.max(resolutions[i].width, resolutions[i].height);
            int height2 = Math.min(resolutions[i].width, resolutions[i].height);

            // For a 1920x1080 screen, 1280x720 has closeness 0 and 640x480 about 0.44, so 1280x720
            // wins. 1920x1080 also matches exactly but is skipped by the 1280x720 cap, and an
            // equally close 640x360 loses on area.
            float currentCloseness = Math.abs(ratioScreen - ratio2);

            int area = resolutions[i].width * resolutions[i].height;
            // Stop picking large resolutions
            if ((currentCloseness < bestCloseness || (currentCloseness == bestCloseness
                    && area > bestArea))
                    && width2 <= 1280 && height2 <= 720) {
                bestArea = area;
                bestCloseness = currentCloseness;
                highestI = i;
            }
        }

        /* if no size fits, fall back to the first one */
        if (highestI >= 0) {
            return highestI;
        } else {
            return 0;
        }
    }

    private static int getIndexOfHighestImageFrameRate(Integer[] fps, int max) {
        // r starts at 0 and the test is strictly greater, so only positive rates count and the
        // first of several equal rates keeps the index; -1 means nothing qualified.
        int r = 0;
        int index = -1;
        for (int i = 0; i < fps.length; i++) {
            if (fps[i] > r && fps[i] <= max) {
                r = fps[i];
                index = i;
            }
        }
        return index;
    }

    public static int getOSVersion(int defaultValue) {
        int value = defaultValue;
        try {
            // Build.VERSION.SDK is a string; if it does not parse as an int, defaultValue is
            // returned.
            value = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
