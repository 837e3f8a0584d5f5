/*
 * FIFO of byte arrays: enqueue appends at the tail, and dequeue removes the head or returns null
 * when the queue is empty.
 */
package com.pos.sdk.android.device.io.message.tseries;

import java.util.LinkedList;

public class ByteQueue {

    private LinkedList<byte[]> queue = new LinkedList<>();


    public void enqueue(byte[] data) {
        queue.addLast(data);
    }

    public byte[] dequeue() {

        return queue.poll();
    }


    public boolean isEmpty() {
        return queue.isEmpty();
    }


}
