/*
 * Gives the width value that Code128Writer.paint passes to appendPattern for each barcode size:
 * Mode1 to Mode5 rise from 2 to 6, and Mode6 to Mode9 all use 1.
 */
package com.syderix.encode;

import java.util.HashMap;

class Code128WidthMap extends HashMap<Printer.BarcodeSize, Integer>
{
  final Code128Writer owner;
  
  Code128WidthMap(Code128Writer owner)
  {
    super();
    this.owner = owner;
    
    put(Printer.BarcodeSize.Mode1, 2);
    put(Printer.BarcodeSize.Mode2, 3);
    put(Printer.BarcodeSize.Mode3, 4);
    put(Printer.BarcodeSize.Mode4, 5);
    put(Printer.BarcodeSize.Mode5, 6);
    put(Printer.BarcodeSize.Mode6, 1);
    put(Printer.BarcodeSize.Mode7, 1);
    put(Printer.BarcodeSize.Mode8, 1);
    put(Printer.BarcodeSize.Mode9, 1);
  }
}
