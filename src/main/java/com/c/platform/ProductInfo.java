/*
 * Identifies the device this code runs on and describes it by name, product name, platform, sensor
 * flag and panel size. getCurrent caches the first successful detection for the process. Detection
 * first looks up the model-id property in a fixed catalog, then tries a product-name match, then
 * reads hardware and panel properties. Detection may give null, which is not cached, so it runs
 * again on the next call.
 */
package com.c.platform;

import android.os.SystemProperties;
import android.util.Log;

import com.c.a.status.Platform;

import java.util.HashMap;

public class ProductInfo {
    public Platform platform;
    public String name;
    public String productName;
    public boolean hasSensor;
    public int panelSize;
    /**
     * Set lazily by getCurrent, and stays null while detection keeps failing.
     */
    private static ProductInfo instance;

    ProductInfo(String name, String productName, Platform platform, boolean hasSensor, int panelSize) {
        this.name = name;
        this.productName = productName;
        this.platform = platform;
        this.hasSensor = hasSensor;
        this.panelSize = panelSize;
    }

    /**
     * Package-private; other packages reach it through PlatformManager.getProductInfo. An unknown
     * device is probed, and logged, on every call.
     */
    static ProductInfo getCurrent() {
        if (ProductInfo.instance == null) {
            ProductInfo.instance = ProductInfo.detectProduct();
        }

        return ProductInfo.instance;
    }

    /**
     * Returns a new map on every call. Keys are compared with the model-id property, and
     * "PAYPOINT-1" is also looked up by name in detectProduct. For example, model "530" gives
     * I_SERIES_2 with panel size 15.
     */
    private static HashMap<String, ProductInfo> buildCatalog() {
        HashMap<String, ProductInfo> catalog = new HashMap<>();
        //PAYPOINT 1.5
        catalog.put("110", new ProductInfo("PAYPOINT-1.5_7.1.1_G-SENSOR_PANEL-10", "PAYPOINT-1.5", Platform.PAYPOINT_REFRESH, true, 15));
        catalog.put("150", new ProductInfo("PAYPOINT-1.5_7.1.1_G-SENSOR_PANEL-50", "PAYPOINT-1.5", Platform.PAYPOINT_REFRESH, true, 15));
        //PAYPOINT 2
        catalog.put("130", new ProductInfo("PAYPOINT-2.0-EVT0_7.1.1_G-SENSOR_PANEL-30", "PAYPOINT-2.0", Platform.PAYPOINT_2, true, 15));
        catalog.put("170", new ProductInfo("PAYPOINT-2.0-EVT0_7.1.1_G-SENSOR_PANEL-70", "PAYPOINT-2.0", Platform.PAYPOINT_2, true, 15));

        catalog.put("230", new ProductInfo("PAYPOINT-2.0_7.1.1_G-SENSOR_PANEL-30", "PAYPOINT-2.0", Platform.PAYPOINT_2, true, 15));
        catalog.put("270", new ProductInfo("PAYPOINT-2.0_7.1.1_G-SENSOR_PANEL-70", "PAYPOINT-2.0", Platform.PAYPOINT_2, true, 15));
        //PUCK
        catalog.put("380", new ProductInfo("PUCK_PANEL-80", "PUCK", Platform.PUCK, false, 15));
        //I SERIES 2
        catalog.put("420", new ProductInfo("I-SERIES-2.0-STD_10_7.1.1_G-SENSOR_PANEL-20", "I-SERIES-2.0-STD", Platform.I_SERIES_2, true, 10));
        catalog.put("530", new ProductInfo("I-SERIES-2.0-STD_15_7.1.1_G-SENSOR_PANEL-30", "I-SERIES-2.0-STD", Platform.I_SERIES_2, true, 15));
        catalog.put("640", new ProductInfo("I-SERIES-2.0-STD_22_7.1.1_G-SENSOR_PANEL-40", "I-SERIES-2.0-STD", Platform.I_SERIES_2, true, 22));
        catalog.put("720", new ProductInfo("I-SERIES-2.0-VAL_10_7.1.1_G-SENSOR_PANEL-20", "I-SERIES-2.0-VAL", Platform.I_SERIES_2, true, 10));
        catalog.put("860", new ProductInfo("I-SERIES-2.0-VAL_15_7.1.1_G-SENSOR_PANEL-60", "I-SERIES-2.0-VAL", Platform.I_SERIES_2, true, 15));
        //PAYPOINT 1
        catalog.put("PAYPOINT-1", new ProductInfo("PAYPOINT-1.0", "PAYPOINT-1.0", Platform.PAYPOINT_1, true, 10));
        //I SERIES 1
        catalog.put("I-SERIES-1", new ProductInfo("I-SERIES-1.0", "I-SERIES-1.0", Platform.I_SERIES_1, true, 10));

        return catalog;
    }

    private static ProductInfo detectProduct() {
        // SystemProperties.get returns an empty string for an unset key, so the string calls below
        // never get null.
        String model = SystemProperties.get("persist.sys.oem.model.id");

        // An exact model-id match wins over every later check.
        if (ProductInfo.buildCatalog().containsKey(model)) {
            return ProductInfo.buildCatalog().get(model);
        } else {
            String product = SystemProperties.get("ro.product.name");
            // A case-insensitive product-name match falls back to the catalog's PAYPOINT-1 entry.
            if (product.equalsIgnoreCase("sabresd_6dq")) {
                return ProductInfo.buildCatalog().get("PAYPOINT-1");
            } else {
                // Last resort. A null result is logged with both property values and returned as
                // is.
                ProductInfo result = ProductInfo.detectByHardware();
                if (result == null) {
                    Log.e("ProductInfo", "Unknown platform.  Model = " + model + ", product = " + product);
                }

                return result;
            }
        }
    }

    /**
     * Two hardware values are recognised. freescale gives a fixed PAYPOINT_1 description, and qcom
     * builds one from panel properties when the manufacturer property matches. Anything else
     * returns null.
     */
    private static ProductInfo detectByHardware() {
        String hardware = SystemProperties.get("ro.hardware");

        if (hardware.equals("freescale")) {
            return new ProductInfo("PAYPOINT_G-SENSOR", "PAYPOINT-1.0", Platform.PAYPOINT_1, true, 10);
        } else if (hardware.equals("qcom")) {
            String manufacturer = SystemProperties.get("ro.product.manufacturer");
            if (!manufacturer.equals("Elo Touch Solutions")) {
                return null;
            }

            String size = SystemProperties.get("sys.product.panel");
            // These defaults hold for a missing or unlisted panel code: I_SERIES_1, named LIDS,
            // with size 0.
            Platform platform = Platform.I_SERIES_1;
            String name = "LIDS";
            int panelSize = 0;
            // Panel code 80 switches to AECM and keeps size 0. Codes 64, 48 and 32 give sizes 22,
            // 15 and 10.
            if (size.equals("80")) {
                platform = Platform.AECM;
                name = "AECM";
            } else if (size.equals("64")) {
                panelSize = 22;
            } else if (size.equals("48")) {
                panelSize = 15;
            } else if (size.equals("32")) {
                panelSize = 10;
            }

            // Example: panel 48, a g-sensor value of 32 and no "6lu" in the build project give a
            // name field of LIDS_15_G-SENSOR and a productName field of LIDS.
            boolean hasGSensor = SystemProperties.get("sys.product.gsensor").equals("32");
            boolean noWiFi = SystemProperties.get("ro.build.oemproj").contains("6lu");
            StringBuilder productName = new StringBuilder();
            productName.append(name);
            // Size 0, as for AECM or an unlisted panel, adds no size suffix.
            if (panelSize != 0) {
                productName.append("_").append(panelSize);
            }

            if (hasGSensor) {
                productName.append("_G-SENSOR");
            }

            if (noWiFi) {
                productName.append("_NO-WIFI");
            }

            return new ProductInfo(productName.toString(), name, platform, hasGSensor, panelSize);
        } else {
            return null;
        }
    }


}
