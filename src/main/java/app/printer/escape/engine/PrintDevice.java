package app.printer.escape.engine;

import java.io.IOException;

/**
 * A printer the escape parser prints on. open, close and getLastError give result codes: 100 is
 * success, 102 to 115 the errors EscapeCommandParser.mapResultCode lists.
 */
public interface PrintDevice {
    int open();

    int close();

    int getLastError();

    EscapeTokenizer getTokenizer();

    /** Sent once before the first data of a session. */
    void initialize() throws IOException;

    /** Feed lines before a cut, 0 for none. */
    int getLineLength();

    void write(byte[] data) throws IOException;
}
