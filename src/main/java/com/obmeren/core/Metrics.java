/*
 * Reports a total, per-type counts, and the size and weight of a session.
 */
package com.obmeren.core;

public interface Metrics {
    public long getTotal();

    public long getCountOf(String type);

    public long getSizeOf(ScanSession session);

    public long getWeightOf(ScanSession session);
}
