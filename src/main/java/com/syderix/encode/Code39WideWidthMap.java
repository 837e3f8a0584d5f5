/*
 * Gives the wide width paired with Code39NarrowWidthMap for each size. Mode1–3 use three times the
 * narrow width (6 to 2), Mode4–6 two and a half times, and Mode7–9 twice (4 to 2).
 */
package com.syderix.encode;

import java.util.HashMap;

class Code39WideWidthMap extends HashMap<Printer.BarcodeSize, Integer>
{
  final Code39Writer owner;
  
  Code39WideWidthMap(Code39Writer owner)
  {
    super();
    this.owner = owner;
    
    put(Printer.BarcodeSize.Mode1, 6);
    put(Printer.BarcodeSize.Mode2, 9);
    put(Printer.BarcodeSize.Mode3, 12);
    put(Printer.BarcodeSize.Mode4, 5);
    put(Printer.BarcodeSize.Mode5, 8);
    put(Printer.BarcodeSize.Mode6, 10);
    put(Printer.BarcodeSize.Mode7, 4);
    put(Printer.BarcodeSize.Mode8, 6);
    put(Printer.BarcodeSize.Mode9, 8);
  }
}
