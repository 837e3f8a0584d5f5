/*
 * Paints a Code 93 barcode. addChecksums turns each content byte into one or two code values
 * through CommandCodeMap, appends the C and K checksums, and frames everything with the value 47.
 * toCode93Pattern maps those values to pattern strings and adds a final "1", and the result goes
 * to appendPattern with a width from Code93WidthMap. fillRowBits then gets the original bytes
 * framed by 128. A byte missing from either map makes paint return before anything is appended.
 */
package com.syderix.encode;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Code93Writer extends LinearBarcode
{
  
  Code93Writer(int RowLength)
  {
    super(RowLength);
  }
  
  private byte[] addChecksums(byte[] Contents)
  {
    if(Contents == null) return null;
    
    SparseIntArray CommandCodeMap = new CommandCodeMap(this);
    
    // Add start/stop character
    List<Byte> CommandCodes = new ArrayList<Byte>();
    CommandCodes.add((byte)47);
    
    // Lookup command codes
    for(byte CommandCharacter : Contents)
    {
      // -1 is the default for a missing key, so a byte with no command code rejects the whole
      // input.
      int CommandCode = CommandCodeMap.get(CommandCharacter, -1);
      if(CommandCode == -1) return null;
      
      // A code of 100 or more adds two values, the hundreds and then the remainder: 143 adds 1 and
      // then 43.
      if(100 <= CommandCode)
      {
        CommandCodes.add((byte)(CommandCode / 100));
      }
      CommandCodes.add((byte)(CommandCode % 100));
    }
    
    // Compute C checksum
    int C = 0;
    for(int i = 1; i < CommandCodes.size(); (i)++)
    {
      // Weights count from the right end of the list and cycle from 1 to 20, and the leading 47 is
      // skipped. For the values 47, 10, 20 this gives 10×2 + 20×1 = 40, so C is 40.
      C += CommandCodes.get(i) * ((CommandCodes.size() - i - 1) % 20 + 1);
    }
    C %= 47;
    CommandCodes.add((byte)C);
    
    // Compute K checksum
    int K = 0;
    for(int i = 1; i < CommandCodes.size(); (i)++)
    {
      // K is computed after C is added, so C takes part with weight 1, and the weights cycle from
      // 1 to 15. Continuing the example: 10×3 + 20×2 + 40×1 = 110, and 110 mod 47 = 16.
      K += CommandCodes.get(i) * ((CommandCodes.size() - i - 1) % 15 + 1);
    }
    K %= 47;
    CommandCodes.add((byte)K);
    
    // Add start/stop character
    CommandCodes.add((byte)47);
    
    // Convert list to byte array
    byte[] OutputBytes = new byte[CommandCodes.size()];
    for(int i = 0; i < CommandCodes.size(); (i)++)
    {
      OutputBytes[i] = CommandCodes.get(i);
    }
    
    return OutputBytes;
  }
  
  
  private static String toCode93Pattern(byte[] Contents)
  {
    SparseArray<String> Patterns = new EmptyStringMap();
    
    StringBuilder PatternBuffer = new StringBuilder();
    
    for(byte Character : Contents)
    {
      final String Pattern = Patterns.get(Character);
      if(Pattern == null) return null;
      PatternBuffer.append(Pattern);
    }
    PatternBuffer.append("1");
    
    return PatternBuffer.toString();
  }
  
  
  @Override
  public void paint(byte[] Contents, Printer.BarcodeSize sizeCode)
  {
    if(Contents == null) return;
    
    byte[] CodeValues = addChecksums(Contents);
    if(CodeValues == null) return;
    
    String Pattern = toCode93Pattern(CodeValues);
    if(Pattern == null) return;
    
    // Raw bytes are the original contents framed by start/stop markers
    int[] RawBytes = new int[Contents.length + 2];
    RawBytes[0] = 128;
    for(int i = 0; i < Contents.length; (i)++)
    {
      RawBytes[i + 1] = Contents[i];
    }
    RawBytes[RawBytes.length - 1] = 128;
    
    Map<Printer.BarcodeSize, Integer> Code93Width = new Code93WidthMap(this);
    appendPattern(Pattern, Code93Width.get(sizeCode));
    
    fillRowBits(RawBytes);
  }
  
}
