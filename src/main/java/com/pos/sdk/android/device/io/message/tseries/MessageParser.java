/*
 * Reassembles messages from arbitrary USB read chunks and queues each complete one for
 * nextMessage. Every message begins with a two-byte little-endian length that counts the whole
 * message, header included, because the copy out starts at buffer index 0. feed runs a two-state
 * machine: BUFFERING_LENGTH gathers the header, possibly over two calls, and BUFFERING_MESSAGE
 * then appends bytes until length is reached. Bytes beyond a message are fed back recursively, so
 * one chunk can yield several messages.
 */
package com.pos.sdk.android.device.io.message.tseries;

import com.e.a.a.a.a.core.Logger;

public class MessageParser {
    private static final String TAG = MessageParser.class.getSimpleName();

    enum ParseState {
        BUFFERING_LENGTH,
        BUFFERING_MESSAGE
    }

    ParseState   state;


    byte[]      buffer   = new byte[255];

    int         offset;
    int         length;
    ByteQueue   queue    = new ByteQueue();

    public MessageParser() {
        reset();
    }
    // reads the two little-endian length bytes; true once a valid length is known
    private boolean bufferHeader( byte[] data, int chunk_length) {
        boolean status = true;

        if ( chunk_length >= 2) {
            // offset is not advanced here. feed then copies the whole chunk from data[0] at the
            // same offset, which rewrites these header bytes in place.
            buffer[offset] = data[0];
            buffer[offset+1] = data[1];
            length = readLength();
            state = ParseState.BUFFERING_MESSAGE;

            if (length > 255 || length ==0) {
                Logger.getInstance().error( TAG, "Coming message had an invalid length value of: " +Integer.toString(length) );
                reset();
                status = false;
            }
        } else {
            // A lone byte is kept. BUFFERING_MESSAGE starts once a second call has brought offset
            // to 2.
            buffer[offset++] = data[0];

            if ( offset > 1 )
                state = ParseState.BUFFERING_MESSAGE;

            status = false;
        }
        return status;

    }

    private int readLength() {
        length =  (buffer[1] & 0xff) << 8 | (buffer[0] & 0xff);

        return length;
    }

    private void reset() {
        offset = 0;
        buffer[1] = buffer[0] = 0;
        state = ParseState.BUFFERING_LENGTH;
        length = 0;
    }

    public void feed(byte[] data, int chunk_length){
        if (state != ParseState.BUFFERING_LENGTH || this.bufferHeader( data, chunk_length)) {
            length  = readLength();

            // Only lengths of 1 to 255 bytes pass, because the buffer holds no more than that.
            if (length == 0 || length > buffer.length || length < offset) {
                Logger.getInstance().error( TAG, "Coming message had an invalid length value of: " +Integer.toString(length) );
                reset();
                return;
            }

            if ((length > (offset + chunk_length))) {
                System.arraycopy(data, 0, buffer, offset, chunk_length);

                offset += chunk_length;
            } else if (length == (offset+chunk_length)) {
                System.arraycopy(data, 0, buffer, offset, chunk_length);

                byte[] message = new byte[length];
                System.arraycopy(buffer, 0, message, 0, message.length);

                queue.enqueue(message);
                reset();
            } else {
                // Example: offset 0 and chunk 03 00 AA 04 00 BB CC DD give remainder 3 and queue
                // 03 00 AA. The five leftover bytes are then fed back; they form the four-byte
                // message 04 00 BB CC and leave DD as the first header byte of the next message.
                int remainder = length - offset;
                System.arraycopy(data, 0, buffer, offset, remainder);

                byte[] message = new byte[length];
                System.arraycopy(buffer, 0, message, 0, message.length);

                queue.enqueue(message);
                reset();


                int length_prime = chunk_length-remainder;

                byte[] data_prime = new byte[length_prime];

                System.arraycopy(data, remainder, data_prime, 0, data_prime.length);
                this.feed(data_prime, length_prime);

            }
        }
    }

    public boolean isQueueEmpty(){
        return queue.isEmpty();
    }

    public byte[] nextMessage() {
        return queue.dequeue();
    }


}
