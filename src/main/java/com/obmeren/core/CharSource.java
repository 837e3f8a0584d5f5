/*
 * Supplies character data as an array, as SymbolInfo exposes it.
 */
package com.obmeren.core;

public interface CharSource {
    public char[] getChars();
}
