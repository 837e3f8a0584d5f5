/*
 * Paints a Code 128 barcode from input that begins with "{A", "{B" or "{C" to pick the starting
 * code set and may embed further "{x" commands. paint first runs toCodeValues, which validates the
 * input and turns it into symbol values with a start value, a mod-103 checksum and a stop value.
 * toPatternString then maps those values to module strings through Code128Patterns. That pattern
 * goes to appendPattern with a width from Code128WidthMap, and toRawBytes builds a second,
 * readable form of the same input for fillRowBits. Rejected input makes paint return before
 * appendPattern is called.
 */
package com.syderix.encode;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Code128Writer extends LinearBarcode
{
  /**
   * Code sets A, B and C, plus ShiftA and ShiftB, which mark that only the next character comes
   * from the other of A and B. toCodeValues returns a shift state to its base set on the very next
   * byte it reads.
   */
  enum Code128CodeSet
  {
    A,
    B,
    C,
    ShiftA,
    ShiftB
  }
  
  Code128Writer(int RowLength)
  {
    super(RowLength);
  }
  
  /**
   * Returns the Code 128 symbol values for RawData: the start value of the set named by the second
   * byte, one or more values for each following character or command, the checksum, and then the
   * stop value 106. Returns null for input shorter than two bytes, a first byte other than '{', an
   * unknown set letter, a trailing '{', an unknown or disallowed command, or a character outside
   * the current set's range.
   */
  private static byte[] toCodeValues(byte[] RawData)
  {
    // At least 2 bytes for initial mode specification
    if(RawData.length <= 1) return null;
    
    // First 2 bytes must be "{A" or "{B" or "{C" to
    // specify starting codeset
    if(RawData[0] != '{') return null;
    
    // B is only a placeholder: the switch below confirms it, replaces it with A or C, or rejects
    // the byte.
    Code128CodeSet CurrentCodeSet = Code128CodeSet.B;
    switch (RawData[1])
    {
      case 'A':
        CurrentCodeSet = Code128CodeSet.A;
        break;
        
      case 'B':
        break;
        
      case 'C':
        CurrentCodeSet = Code128CodeSet.C;
        break;
        
      default:
        // Invalid mode character passed in 2nd byte
        return null;
    }
    
    List<Byte> OutputBytes = new ArrayList<Byte>();
    // The start value comes from Code128StartCodeMap. CurrentCodeSet can only be A, B or C at this
    // point, so the value is 103, 104 or 105.
    OutputBytes.add(new Code128StartCodeMap().get(CurrentCodeSet));
    
    // Convert the raw data bytes into Code 128 barcode values
    for(int CurrentByte = 2;
        CurrentByte < RawData.length;
        CurrentByte++
      )
    {
      byte NextCharacter;
      // A '{' starts a two-byte command. The index is advanced past the '{' inside the branch, and
      // the loop's own increment then steps past the command letter.
      if(RawData[CurrentByte] == '{')
      {
        // Process command code
        CurrentByte = CurrentByte + 1;
        
        // A '{' as the last byte has no command letter, so the whole input is rejected.
        if(RawData.length <= CurrentByte) return null;
        
        NextCharacter = RawData[CurrentByte];
        
        switch(CurrentCodeSet)
        {
          case A:
          case B:
            // In sets A and B, {A, {B and {C switch sets with values 101, 100 and 99. {1, {2 and
            // {3 give 102, 97 and 96 (FNC1 to FNC3). {4 gives FNC4, and {S shifts one character to
            // the other set.
            switch(NextCharacter)
            {
              case 'A':
                // Switching to the current set is not allowed
                if(CurrentCodeSet == Code128CodeSet.A) return null;
                CurrentCodeSet = Code128CodeSet.A;
                OutputBytes.add((byte)101);
                break;
                
              case 'B':
                // Switching to the current set is not allowed
                if(CurrentCodeSet == Code128CodeSet.B) return null;
                CurrentCodeSet = Code128CodeSet.B;
                OutputBytes.add((byte)100);
                break;
                
              case 'C':
                CurrentCodeSet = Code128CodeSet.C;
                OutputBytes.add((byte)99);
                break;
                
              case '1':
                OutputBytes.add((byte)102);
                break;
                
              case '2':
                OutputBytes.add((byte)97);
                break;
                
              case '3':
                OutputBytes.add((byte)96);
                break;
                
              case '4':
                // FNC4 reuses the set-switch numbers, so its meaning depends on the current set:
                // 101 is FNC4 in set A but the switch to A when read in set B.
                OutputBytes.add((byte)(CurrentCodeSet == Code128CodeSet.A ? 101 : 100));
                break;
                
              // The shift state records which set the next character comes from: A goes to ShiftB
              // and B goes to ShiftA. Both directions emit the single Shift value 98.
              case 'S':
                if(CurrentCodeSet == Code128CodeSet.A)
                {
                  CurrentCodeSet = Code128CodeSet.ShiftB;
                  OutputBytes.add((byte)98);
                }
                else
                {
                  CurrentCodeSet = Code128CodeSet.ShiftA;
                  OutputBytes.add((byte)98);
                }
                break;
                
              case '{':
                // An escaped brace is only accepted in set B
                if(CurrentCodeSet == Code128CodeSet.A) return null;
                // '[' is 91, which equals '{' (123) minus 32, the set B value of a literal brace.
                OutputBytes.add((byte)'[');
                break;
                
              default:
                return null;
            } // switch(NextCharacter)
            break;
            
          case ShiftA:
            // Set B switches to set A for one character
            CurrentCodeSet = Code128CodeSet.B;
            
            // The shift is spent on this command, so afterwards the set is B again unless {C
            // switches to C. Here {4 emits 101, FNC4 as read in set A, and {A or {{ is rejected.
            switch(NextCharacter)
            {
              case '1':
                OutputBytes.add((byte)102);
                break;
                
              case '2':
                OutputBytes.add((byte)97);
                break;
                
              case '3':
                OutputBytes.add((byte)96);
                break;
                
              case '4':
                OutputBytes.add((byte)101);
                break;
                
              case 'B':
                CurrentCodeSet = Code128CodeSet.B;
                OutputBytes.add((byte)100);
                break;
                
              case 'C':
                CurrentCodeSet = Code128CodeSet.C;
                OutputBytes.add((byte)99);
                break;
                
              case 'S':
                return null;
                
              default:
                return null;
            } // Shift A - switch(NextCharacter)
            break;
            
          case ShiftB:
            // Set A switches to set B for one character
            CurrentCodeSet = Code128CodeSet.A;
            
            // Mirrors the ShiftA case with the sets swapped. {4 emits 100, FNC4 as read in set B,
            // and an escaped brace is allowed because the shifted character belongs to set B.
            switch(NextCharacter)
            {
              case '1':
                OutputBytes.add((byte)102);
                break;
                
              case '2':
                OutputBytes.add((byte)97);
                break;
                
              case '3':
                OutputBytes.add((byte)96);
                break;
                
              case '4':
                OutputBytes.add((byte)100);
                break;
                
              case 'A':
                CurrentCodeSet = Code128CodeSet.A;
                OutputBytes.add((byte)101);
                break;
                
              case 'C':
                CurrentCodeSet = Code128CodeSet.C;
                OutputBytes.add((byte)99);
                break;
                
              case '{':
                OutputBytes.add((byte)'[');
                break;
                
              case 'S':
                return null;
                
              default:
                return null;
            } // Shift B - switch(NextCharacter)
            break;
            
          case C:
            // Set C accepts only {A, {B and {1; a second {C, a {S or any other command is
            // rejected.
            switch(NextCharacter)
            {
              case 'A':
                CurrentCodeSet = Code128CodeSet.A;
                OutputBytes.add((byte)101);
                break;
                
              case 'B':
                CurrentCodeSet = Code128CodeSet.B;
                OutputBytes.add((byte)100);
                break;
                
              case '1':
                OutputBytes.add((byte)102);
                break;
                
              default:
                return null;
            } // Set C - switch(NextCharacter)
            break;
            
        } // switch(CurrentCodeSet)
        
      } // Process command code
      
      else
      {
        // Add regular character
        NextCharacter = RawData[CurrentByte];
        
        switch(CurrentCodeSet)
        {
          case C:
            // In set C each input byte is itself a value from 0 to 99, not an ASCII digit. Byte 42
            // encodes as the single value 42, one symbol holding two digits.
            if(NextCharacter >= (byte)0 && NextCharacter <= (byte)99)
              OutputBytes.add((byte)NextCharacter);
            else
              return null;
            continue;
            
          case B:
            // Set B covers bytes 32 to 127 shifted down by 32, so 'A' (65) becomes 33. A negative
            // byte falls outside this range and is rejected.
            if(NextCharacter >= 32 && NextCharacter <= 127)
              OutputBytes.add((byte)(NextCharacter - 32));
            else
              return null;
            continue;
            
          case ShiftA:
            // Set B switches to set A for one character
            CurrentCodeSet = Code128CodeSet.B;
            // The shifted character is encoded with the set A rules of the default branch, while
            // the set has already been put back to B.
            if(NextCharacter >= 0 && NextCharacter <= 31)
              OutputBytes.add((byte)(NextCharacter + 64));
            else if(NextCharacter >= 32 && NextCharacter <= 95)
              OutputBytes.add((byte)(NextCharacter - 32));
            else
              return null;
            continue;
            
          case ShiftB:
            // Set A switches to set B for one character
            CurrentCodeSet = Code128CodeSet.A;
            if(NextCharacter >= 32 && NextCharacter <= 127)
              OutputBytes.add((byte)(NextCharacter - 32));
            else
              return null;
            continue;
            
          default:
            // Set A moves bytes 0 to 31 up by 64, to values 64 to 95, and moves bytes 32 to 95
            // down by 32, to values 0 to 63. So byte 13 becomes 77 and '0' (48) becomes 16.
            if(NextCharacter >= 0 && NextCharacter <= 31)
              OutputBytes.add((byte)(NextCharacter + 64));
            else if(NextCharacter >= 32 && NextCharacter <= 95)
              OutputBytes.add((byte)(NextCharacter - 32));
            else
              return null;
            continue;
        } // switch(CurrentCodeSet)
        
      } // Add regular character
      
    } // Convert the raw data bytes into Code 128 barcode values
    
    // Add checksum to the output bytes
    int Checksum = OutputBytes.get(0);
    // The sum weights the start value once and multiplies each later value by its position. For
    // "{BAB": 104 + 33×1 + 34×2 = 205, and 205 mod 103 = 102, so the output is 104, 33, 34, 102,
    // 106.
    for(int i = 1; i < OutputBytes.size(); i++)
    {
      Checksum += OutputBytes.get(i) * i;
    }
    Checksum %= 103;
    
    // After mod 103 the checksum is between 0 and 102, so the byte cast keeps its value.
    OutputBytes.add((byte)Checksum);
    
    // Add stop character
    OutputBytes.add((byte)106);
    
    // Convert list to byte array
    byte[] OutputBytesArray = new byte[OutputBytes.size()];
    for(int i = 0; i < OutputBytes.size(); (i)++)
    {
      OutputBytesArray[i] = OutputBytes.get(i);
    }
    
    return OutputBytesArray;
    
  }
  
  /**
   * Builds the readable form of the same input for fillRowBits, following code sets the way
   * toCodeValues does but without validating anything. Set switches add nothing, {1 to {4 become
   * 129 to 132, an escaped brace in set B becomes 123, and set C bytes become two ASCII digits.
   * paint calls it only after toCodeValues has accepted the same input, so that input has already
   * passed those checks.
   */
  private static int[] toRawBytes(byte[] RawData)
  {
    // At least 2 bytes for initial mode specification
    if(RawData.length <= 1) return null;
    
    // The first byte is not checked here; toCodeValues has already required it to be '{' and the
    // second byte to be A, B or C.
    Code128CodeSet CurrentCodeSet = Code128CodeSet.B;
    switch (RawData[1])
    {
      case 'A':
        CurrentCodeSet = Code128CodeSet.A;
        break;
        
      case 'C':
        CurrentCodeSet = Code128CodeSet.C;
        break;
    }
    
    List<Byte> OutputBytes = new ArrayList<Byte>();
    
    // Convert the raw data bytes into Code 128 barcode values
    for(int CurrentByte = 2;
        CurrentByte < RawData.length;
        CurrentByte++
      )
    {
      byte NextCharacter;
      if(RawData[CurrentByte] == '{')
      {
        // Process command code
        CurrentByte = CurrentByte + 1;
        
        // This index is in range because toCodeValues rejected any input that ends in '{'.
        NextCharacter = RawData[CurrentByte];
        
        switch(CurrentCodeSet)
        {
          case A:
          case B:
            switch(NextCharacter)
            {
            case 'A':
              CurrentCodeSet = Code128CodeSet.A;
              break;
              
            case 'B':
              CurrentCodeSet = Code128CodeSet.B;
              break;
              
            case 'C':
              CurrentCodeSet = Code128CodeSet.C;
              break;
              
            case '1':
              // 129 does not fit a signed byte and is stored as -127; the & 0xFF in the final copy
              // turns it back into 129.
              OutputBytes.add((byte)129);
              break;
              
            case '2':
              OutputBytes.add((byte)130);
              break;
              
            case '3':
              OutputBytes.add((byte)131);
              break;
              
            case '4':
              OutputBytes.add((byte)132);
              break;
              
              case 'S':
                if(CurrentCodeSet == Code128CodeSet.A)
                {
                  CurrentCodeSet = Code128CodeSet.ShiftB;
                }
                else
                {
                  CurrentCodeSet = Code128CodeSet.ShiftA;
                }
                break;
                
              case '{':
                // An escaped brace is only printed in set B
                if(CurrentCodeSet == Code128CodeSet.B)
                  OutputBytes.add((byte)123);
                break;
            } // switch(NextCharacter)
            break;
            
          case ShiftA:
            // Set B switches to set A for one character
            CurrentCodeSet = Code128CodeSet.B;
            
            switch(NextCharacter)
            {
              case '1':
                OutputBytes.add((byte)129);
                break;
                
              case '2':
                OutputBytes.add((byte)130);
                break;
                
              case '3':
                OutputBytes.add((byte)131);
                break;
                
              case '4':
                OutputBytes.add((byte)132);
                break;
                
              case 'C':
                CurrentCodeSet = Code128CodeSet.C;
                break;
                
              case 'S':
                CurrentCodeSet = Code128CodeSet.ShiftB;
                break;
            } // Shift A - switch(NextCharacter)
            break;
            
          case ShiftB:
            // Set A switches to set B for one character
            CurrentCodeSet = Code128CodeSet.A;
            
            switch(NextCharacter)
            {
              case '1':
                OutputBytes.add((byte)129);
                break;
                
              case '2':
                OutputBytes.add((byte)130);
                break;
                
              case '3':
                OutputBytes.add((byte)131);
                break;
                
              case '4':
                OutputBytes.add((byte)132);
                break;
                
              case 'C':
                CurrentCodeSet = Code128CodeSet.C;
                break;
                
              case 'S':
                CurrentCodeSet = Code128CodeSet.ShiftA;
                break;
                
              case '{':
                OutputBytes.add((byte)123);
                break;
            } // Shift B - switch(NextCharacter)
            break;
            
          case C:
            switch(NextCharacter)
            {
            case 'A':
              CurrentCodeSet = Code128CodeSet.A;
              break;

            case 'B':
              CurrentCodeSet = Code128CodeSet.B;
              break;

            case '1':
              OutputBytes.add((byte)129);
              break;
            }
            break;
            
        } // switch(CurrentCodeSet)
        
      } // Process command code
      
      else
      {
        // Add regular character
        NextCharacter = RawData[CurrentByte];
        
        switch(CurrentCodeSet)
        {
          case ShiftA:
            // Set B switches to set A for one character
            CurrentCodeSet = Code128CodeSet.B;
            OutputBytes.add(NextCharacter);
            continue;
          // ShiftB restores set A and then falls through into case B, so the shifted character is
          // added unchanged, as a set B byte would be.
          case ShiftB:
            // Set A switches to set B for one character
            CurrentCodeSet = Code128CodeSet.A;
          case B:
            OutputBytes.add(NextCharacter);
            continue;
          case C:
            // A set C byte holds a value from 0 to 99 and is written as two ASCII digits: 7
            // becomes '0','7' and 42 becomes '4','2'.
            OutputBytes.add((byte)(NextCharacter / 10 + '0'));
            OutputBytes.add((byte)(NextCharacter % 10 + '0'));
            continue;
          default:
            OutputBytes.add(NextCharacter);
            continue;
        } // switch(CurrentCodeSet)
        
      } // Add regular character
      
    } // Convert the raw data bytes into Code 128 barcode values
    
    // Convert list to byte array
    int[] OutputBytesArray = new int[OutputBytes.size()];
    for(int i = 0; i < OutputBytes.size(); (i)++)
    {
      // Masking with 0xFF returns each stored byte to the range 0 to 255, so the stored -127 reads
      // as 129.
      OutputBytesArray[i] = OutputBytes.get(i) & 0xFF;
    }
    
    return OutputBytesArray;
    
  }
  
  
  /**
   * Joins the Code128Patterns string for each symbol value. A byte is promoted to an int key, so
   * any value without an entry, such as a negative byte, makes the whole result null.
   */
  private static String toPatternString(byte[] CodeValues)
  {
    SparseArray<String> Patterns = new Code128Patterns();
    StringBuilder PatternBuffer = new StringBuilder();
    
    for(byte CodeValue : CodeValues)
    {
      String Pattern = Patterns.get(CodeValue);
      if (Pattern == null) return null;
      PatternBuffer.append(Pattern);
    }
    // The stop value's 11-character pattern is followed by "11", which makes the final symbol 13
    // characters long.
    PatternBuffer.append("11");
    
    return PatternBuffer.toString();
  }
  
  /**
   * The pattern is fully built before appendPattern is called, so rejected input appends nothing
   * and fillRowBits is never reached. fillRowBits runs only after the bars have been appended.
   */
  @Override
  public void paint(byte[] Contents, Printer.BarcodeSize sizeCode)
  {
    if(Contents == null) return;
    
    byte[] CodeValues = toCodeValues(Contents);
    if(CodeValues == null) return;
    
    String Pattern = toPatternString(CodeValues);
    if(Pattern == null) return;
    
    Map<Printer.BarcodeSize, Integer> Code128Width = new Code128WidthMap(this);
    appendPattern(Pattern, Code128Width.get(sizeCode));
    
    fillRowBits(toRawBytes(Contents));
  }
  
}
