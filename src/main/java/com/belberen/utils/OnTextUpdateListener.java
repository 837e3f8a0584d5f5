/*
 * Declares a listener interface that has no methods to implement.
 */
package com.belberen.utils;

public interface OnTextUpdateListener {
}
