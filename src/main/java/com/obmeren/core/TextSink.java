/*
 * Accepts a character array and a start index through write.
 */
package com.obmeren.core;

public interface TextSink {
    public void write(char[] chars, int startIdx);
}
