/*
 * Printer brands keyed by USB vendor ID, each giving a maker and a port count that sets the
 * channel's pulse count. RONGTA's vendor ID of -1 lies outside the 16-bit USB range, so only
 * PrinterBrandDetector's platform preset selects it.
 */
package com.c.platform.peripheral;

enum PrinterBrand {
  RONGTA(-1, PrinterMaker.RONGTA) {
    @Override
    int getPortCount() {
      // With zero ports, refresh never calls configurePrinter for this brand.
      return 0;
    }
  },

  STAR(1305, PrinterMaker.STAR) {
    @Override
    int getPortCount() {
      return 2;
    }
  },

  EPSON(1208, PrinterMaker.EPSON) {
    @Override
    int getPortCount() {
      return 2;
    }
  };

  private int vendorId;
  private int productId;
  private PrinterMaker maker;

  abstract int getPortCount();

  PrinterBrand(int vendorId, int productId, PrinterMaker maker) {
    this.vendorId = vendorId;
    this.productId = productId;
    this.maker = maker;
  }

  PrinterBrand(int vendorId, PrinterMaker maker) {
    this(vendorId, -1, maker);
  }

  /**
   * Returns the first brand in declaration order whose vendor ID equals the device's, or null.
   * Product IDs are not compared.
   */
  static PrinterBrand fromVendorId(int vendorId) {
    for (PrinterBrand p : PrinterBrand.values()) {
      if (p.vendorId == vendorId) {
        return p;
      }
    }
    return null;
  }

  PrinterMaker getMaker() {
    return this.maker;
  }

}
