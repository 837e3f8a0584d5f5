/*
 * Paints a Code 39 barcode by looking up each content byte in Code39Patterns and framing the
 * joined patterns with the same pattern at both ends. The result goes to appendWidePattern with
 * the wide and narrow widths for the size, and fillRowBits then gets the content bytes as ints. A
 * byte without a pattern makes paint return before anything is appended.
 */
package com.syderix.encode;

import android.util.SparseArray;

import java.util.Map;

class Code39Writer extends LinearBarcode
{
  Code39Writer(int RowLength)
  {
    super(RowLength);
  }
  
  private static String toCode39Pattern(byte[] Contents)
  {
    SparseArray<String> Patterns = new Code39Patterns();
    
    StringBuilder PatternBuffer = new StringBuilder();
    // The same framing pattern is added before and after the content patterns.
    PatternBuffer.append("NwNnWnWnNn");
    
    for(byte Character : Contents)
    {
      final String Pattern = Patterns.get(Character);
      if(Pattern == null) return null;
      PatternBuffer.append(Pattern);
    }
    PatternBuffer.append("NwNnWnWnNn");
    
    return PatternBuffer.toString();
  }
  
  
  @Override
  public void paint(byte[] Contents, Printer.BarcodeSize sizeCode)
  {
    if(Contents == null) return;
    
    final String Pattern = toCode39Pattern(Contents);
    if(Pattern == null) return;
    
    Map<Printer.BarcodeSize, Integer> Code39WideWidth   = new Code39WideWidthMap(this);
    Map<Printer.BarcodeSize, Integer> Code39NarrowWidth = new Code39NarrowWidthMap(this);
    appendWidePattern(
          Pattern,
          Code39WideWidth.get(sizeCode),
          Code39NarrowWidth.get(sizeCode)
        );
    
    int[] RawBytes = new int[Contents.length];
    for(int i = 0; i < Contents.length; i++)
    {
      // Every byte here already has a pattern, so each is a non-negative ASCII value, and the
      // widening copy keeps it unchanged.
      RawBytes[i] = Contents[i];
    }
    
    fillRowBits(RawBytes);
  }
  
}
