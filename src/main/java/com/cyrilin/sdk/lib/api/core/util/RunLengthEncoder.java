package com.cyrilin.sdk.lib.api.core.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Used to perform run-length encoding (RLE) of binary data.
 * <p>
 * The following formatting rules will be applied to the output data:<br>
 * 1) If any series of bytes has less than 2 repeated <code>byte</code> values in a row,
 * then the control word will be the number of <code>byte</code> values-1.
 * <br>
 * The <code>byte</code> values are appended after the control word.<br>
 * 2) else if the series has 2 or more repeated <code>byte</code> values in a row,
 * then the control word will be the additive negative of the number of <code>byte</code> values-1.
 * The <code>byte</code> value is appended after the control word.
 * <p>
 * A run covers at most 128 <code>byte</code> values (129 bytes including the control word).
 */
public class RunLengthEncoder {

    /**
     * Create and instantiate encoder.
     */
    public RunLengthEncoder() {
    }

    private int findNextDifferent(final byte[] data, final int offset) {
        if (offset < data.length) {
            byte prev = data[offset];
            for (int i = offset + 1; i < data.length; i++) {
                final byte b = data[i];
                if (b != prev) {
                    prev = b;
                } else {
                    // found next time start of duplicating bytes.
                    return (i - 1);
                }
            }
        }
        return -1;
    }

    private int runLength(final byte[] data, final int offset) {
        final byte b = data[offset];
        int length = 1;
        int offsetIndex = offset + length;
        while ((offsetIndex < data.length) && (data[offsetIndex] == b)) {
            offsetIndex++;
            length++;
        }
        return length;
    }

    private static final int MAX_RUN_LENGTH = 128;
    private static final int MIN_RUN_LENGTH = 3;

    class RunLengthOutput extends OutputStream {
        private final byte[] buffer;
        private int count = 0;

        public RunLengthOutput(final int maxSize) {
            super();
            this.buffer = new byte[maxSize];
        }

        public byte[] toByteArray(final int prefix) {
            final byte[] out;
            if (count < buffer.length) {
                out = new byte[count + prefix];
                System.arraycopy(buffer, 0, out, prefix, count);
            } else {
                out = buffer;
            }
            return out;
        }

        @Override
        public void write(int i) throws IOException {
            if (count < buffer.length) {
                buffer[count++] = (byte) i;
            } else {
                throw new IOException("Write exceeded expected length (" + count + ", " + buffer.length + ")");
            }
        }
    }

    /**
     * Encode input data using package specific rules.
     *
     * @param data data to be encoded
     * @param prefixLength number of empty bytes to prefix encoded data with
     * @return encoded data
     */
    public byte[] encode(final byte[] data, final int prefixLength) throws IOException {
        final RunLengthOutput buffer = new RunLengthOutput(data.length * 2);
        int offset = 0;
        while (offset < data.length) {
            final int nextDiffOffset = findNextDifferent(data, offset);
            if (nextDiffOffset == offset) {
                // next run length of duplicating bytes.
                int runLength = Math.min(runLength(data, nextDiffOffset), MAX_RUN_LENGTH);
                // encode run length
                buffer.write(-(runLength - 1));
                // add the one byte of the duplicate bytes as this represents all bytes in the run length.
                buffer.write(data[offset]);
                offset += runLength;
            } else {
                // next run length of non-duplicating bytes (mixed).
                int runLength = nextDiffOffset - offset;
                int lastDiffOffset = nextDiffOffset;
                if (nextDiffOffset > 0) {
                    // examine next run for duplicating bytes
                    final int nextRunLength = runLength(data, nextDiffOffset);
                    if (nextRunLength < MIN_RUN_LENGTH) {
                        // next run is not up to min duplicate bytes, so subsume next run into this mixed run.
                        // new run length is up to and including the next run length
                        final int newRunLength = runLength + nextRunLength;
                        // find the next change in the byte array
                        final int newNextDiffOffset = findNextDifferent(data, offset + newRunLength );
                        if (newNextDiffOffset != (offset + newRunLength)) {
                            // new run length to include next run
                            runLength = newNextDiffOffset - offset;
                            lastDiffOffset = newNextDiffOffset;
                        }
                    }
                }
                if (lastDiffOffset < 0) {
                    // there are no duplicating bytes, run length cannot exceed remainder of input.
                    runLength = data.length - offset;
                }
                runLength = Math.min(runLength, MAX_RUN_LENGTH);
                // write mixed bytes run length
                buffer.write(runLength - 1);
                // write mixed byte values
                for (int i = 0; i< runLength; i++) {
                    buffer.write(data[offset++]);
                }
            }
        }
        return buffer.toByteArray(prefixLength);
    }

}
