/*
 * Describes a decoded symbol by integer type and its character data.
 */
package com.obmeren.core;

public interface SymbolInfo {
    public int getType();

    public CharSource getCharData();
}
