/*
 * Gives the narrow width that Code39Writer.paint passes to appendWidePattern for each barcode
 * size. The values cycle through 2, 3 and 4 across Mode1–3, Mode4–6 and Mode7–9.
 */
package com.syderix.encode;

import java.util.HashMap;

class Code39NarrowWidthMap extends HashMap<Printer.BarcodeSize, Integer>
{
  final Code39Writer owner;
  
  Code39NarrowWidthMap(Code39Writer owner)
  {
    super();
    this.owner = owner;
    
    put(Printer.BarcodeSize.Mode1, 2);
    put(Printer.BarcodeSize.Mode2, 3);
    put(Printer.BarcodeSize.Mode3, 4);
    put(Printer.BarcodeSize.Mode4, 2);
    put(Printer.BarcodeSize.Mode5, 3);
    put(Printer.BarcodeSize.Mode6, 4);
    put(Printer.BarcodeSize.Mode7, 2);
    put(Printer.BarcodeSize.Mode8, 3);
    put(Printer.BarcodeSize.Mode9, 4);
  }
}
