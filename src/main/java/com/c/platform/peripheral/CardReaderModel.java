/*
 * Known card reader models keyed by USB vendor ID, each tied to a vendor.
 */
package com.c.platform.peripheral;

enum CardReaderModel {
  MAGTEK(2049, CardReaderVendor.MAGTEK) {

  };

  private int vendorId;
  private int productId;
  private CardReaderVendor vendor;

  CardReaderModel(int vendorId, int productId, CardReaderVendor vendor) {
    this.vendorId = vendorId;
    this.productId = productId;
    this.vendor = vendor;
  }

  CardReaderModel(int vendorId, CardReaderVendor vendor) {
    // Without a product ID, -1 is stored.
    this(vendorId, -1, vendor);
  }

  /**
   * Linear search in declaration order that returns the first model with this vendor ID, or null.
   * Product IDs are not compared.
   */
  static CardReaderModel fromVendorId(int vendorId) {
    for (CardReaderModel reader : CardReaderModel.values()) {
      if (reader.vendorId == vendorId) {
        return reader;
      }
    }

    return null;
  }
}
