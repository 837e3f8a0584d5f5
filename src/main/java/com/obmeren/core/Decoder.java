/*
 * Decodes one scan session or a counted batch, and reports Metrics.
 */
package com.obmeren.core;

public interface Decoder extends Metrics {
    public long decodeFrame(ScanSession session);

    public long decodeFrames(ScanSession[] sessions, long count);
}
