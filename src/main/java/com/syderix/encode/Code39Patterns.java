/*
 * Maps each accepted Code 39 character (space, six symbols, the digits and the upper-case letters)
 * to a 10-letter string of N, n, W and w. toCode39Pattern joins these strings and passes the
 * result to appendWidePattern with a wide and a narrow width. A character without an entry,
 * including any lower-case letter, makes toCode39Pattern return null.
 */
package com.syderix.encode;

import android.util.SparseArray;

final class Code39Patterns extends SparseArray<String>
{
  Code39Patterns()
  {
    super();
    
    // Keys are char values, which SparseArray stores as int keys; this matches the byte-to-int
    // promotion in toCode39Pattern's lookup.
    put(' ', "NwWnNnWnNn");
    put('$', "NwNwNwNnNn");
    put('%', "NnNwNwNwNn");
    put('+', "NwNnNwNwNn");
    put('-', "NwNnNnWnWn");
    put('.', "WwNnNnWnNn");
    put('/', "NwNwNnNwNn");
    put('0', "NnNwWnWnNn");
    put('1', "WnNwNnNnWn");
    put('2', "NnWwNnNnWn");
    put('3', "WnWwNnNnNn");
    put('4', "NnNwWnNnWn");
    put('5', "WnNwWnNnNn");
    put('6', "NnWwWnNnNn");
    put('7', "NnNwNnWnWn");
    put('8', "WnNwNnWnNn");
    put('9', "NnWwNnWnNn");
    put('A', "WnNnNwNnWn");
    put('B', "NnWnNwNnWn");
    put('C', "WnWnNwNnNn");
    put('D', "NnNnWwNnWn");
    put('E', "WnNnWwNnNn");
    put('F', "NnWnWwNnNn");
    put('G', "NnNnNwWnWn");
    put('H', "WnNnNwWnNn");
    put('I', "NnWnNwWnNn");
    put('J', "NnNnWwWnNn");
    put('K', "WnNnNnNwWn");
    put('L', "NnWnNnNwWn");
    put('M', "WnWnNnNwNn");
    put('N', "NnNnWnNwWn");
    put('O', "WnNnWnNwNn");
    put('P', "NnWnWnNwNn");
    put('Q', "NnNnNnWwWn");
    put('R', "WnNnNnWwNn");
    put('S', "NnWnNnWwNn");
    put('T', "NnNnWnWwNn");
    put('U', "WwNnNnNnWn");
    put('V', "NwWnNnNnWn");
    put('W', "WwWnNnNnNn");
    put('X', "NwNnWnNnWn");
    put('Y', "WwNnWnNnNn");
    put('Z', "NwWnWnNnNn");
  }
}
