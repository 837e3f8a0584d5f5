/*
 * Maps each starting code set A, B and C to the Code 128 start value that toCodeValues places
 * first in its output.
 */
package com.syderix.encode;

import java.util.HashMap;

final class Code128StartCodeMap extends HashMap<Code128Writer.Code128CodeSet,Byte>
{
  Code128StartCodeMap()
  {
    super();
    
    put(Code128Writer.Code128CodeSet.A, (byte)103); 
    put(Code128Writer.Code128CodeSet.B, (byte)104); 
    put(Code128Writer.Code128CodeSet.C, (byte)105); 
  }
}
