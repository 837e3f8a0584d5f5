/*
 * Supplies the module pattern for each Code 128 symbol value from 0 to 106 as an 11-character
 * string of 1 and 0. Code128Writer.toPatternString looks up each symbol value here and joins the
 * strings. The keys must therefore cover every value that toCodeValues produces, including the
 * start values 103 to 105 and the stop value 106.
 */
package com.syderix.encode;

import android.util.SparseArray;

/**
 * Extends SparseArray so lookups take an int key. toPatternString passes a byte symbol value,
 * which Java promotes to int, and gets null for any key that was not added here.
 */
final class Code128Patterns extends SparseArray<String>
{
  /**
   * A new table is built on every call to toPatternString, so this constructor fills all 107
   * entries each time.
   */
  Code128Patterns()
  {
    super();
    
    // Keys are added in ascending order with append, which SparseArray handles by adding at the
    // end when the key is larger than every existing key. A key out of order would still be
    // stored, but through the slower insert path.
    append(0,  "11011001100");
    append(1,  "11001101100");
    append(2,  "11001100110");
    append(3,  "10010011000");
    append(4,  "10010001100");
    append(5,  "10001001100");
    append(6,  "10011001000");
    append(7,  "10011000100");
    append(8,  "10001100100");
    append(9,  "11001001000");
    append(10, "11001000100");
    append(11, "11000100100");
    append(12, "10110011100");
    append(13, "10011011100");
    append(14, "10011001110");
    append(15, "10111001100");
    append(16, "10011101100");
    append(17, "10011100110");
    append(18, "11001110010");
    append(19, "11001011100");
    append(20, "11001001110");
    append(21, "11011100100");
    append(22, "11001110100");
    append(23, "11101101110");
    append(24, "11101001100");
    append(25, "11100101100");
    append(26, "11100100110");
    append(27, "11101100100");
    append(28, "11100110100");
    append(29, "11100110010");
    append(30, "11011011000");
    append(31, "11011000110");
    append(32, "11000110110");
    append(33, "10100011000");
    append(34, "10001011000");
    append(35, "10001000110");
    append(36, "10110001000");
    append(37, "10001101000");
    append(38, "10001100010");
    append(39, "11010001000");
    append(40, "11000101000");
    append(41, "11000100010");
    append(42, "10110111000");
    append(43, "10110001110");
    append(44, "10001101110");
    append(45, "10111011000");
    append(46, "10111000110");
    append(47, "10001110110");
    append(48, "11101110110");
    append(49, "11010001110");
    append(50, "11000101110");
    append(51, "11011101000");
    append(52, "11011100010");
    append(53, "11011101110");
    append(54, "11101011000");
    append(55, "11101000110");
    append(56, "11100010110");
    append(57, "11101101000");
    append(58, "11101100010");
    append(59, "11100011010");
    append(60, "11101111010");
    append(61, "11001000010");
    append(62, "11110001010");
    append(63, "10100110000");
    append(64, "10100001100");
    append(65, "10010110000");
    append(66, "10010000110");
    append(67, "10000101100");
    append(68, "10000100110");
    append(69, "10110010000");
    append(70, "10110000100");
    append(71, "10011010000");
    append(72, "10011000010");
    append(73, "10000110100");
    append(74, "10000110010");
    append(75, "11000010010");
    append(76, "11001010000");
    append(77, "11110111010");
    append(78, "11000010100");
    append(79, "10001111010");
    append(80, "10100111100");
    append(81, "10010111100");
    append(82, "10010011110");
    append(83, "10111100100");
    append(84, "10011110100");
    append(85, "10011110010");
    append(86, "11110100100");
    append(87, "11110010100");
    append(88, "11110010010");
    append(89, "11011011110");
    append(90, "11011110110");
    append(91, "11110110110");
    append(92, "10101111000");
    append(93, "10100011110");
    append(94, "10001011110");
    append(95, "10111101000");
    append(96, "10111100010");
    append(97, "11110101000");
    append(98, "11110100010");
    append(99, "10111011110");
    append(100,"10111101110");
    append(101,"11101011110");
    append(102,"11110101110");
    append(103,"11010000100");
    append(104,"11010010000");
    append(105,"11010011100");
    // Stop value 106, which toCodeValues adds last; toPatternString appends "11" after this
    // string.
    append(106,"11000111010");
  }
}
