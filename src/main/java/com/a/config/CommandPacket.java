package com.a.config;

import com.obmeren.core.BarcodeResult;
import com.obmeren.core.CharSource;
import com.obmeren.core.MessageSink;
import com.obmeren.core.Metrics;
import com.obmeren.core.ScanDevice;
import com.obmeren.core.ScanSession;
import com.obmeren.core.SymbolInfo;
import com.obmeren.core.TextSink;

/**
 * One packet between the host and the decoder: a request (body.target / body.action with a text
 * or characters) or an event (header.type: 1 open, 2 close, 3 closed by the port, 4 error,
 * 5 status, 6 data; body.text and body.chars carry what came with it).
 */
public class CommandPacket implements ScanSession {

    public static class Tags {
        public long first;
        public long second;
        public long third;
        public long fourth;
    }

    public static class Header {
        public int type;
        public long status;
        public final Tags tags = new Tags();
    }

    public static class Body {
        public int target;
        public int action;
        public long hostTag;
        public String text = "";
        public char[] chars = new char[0];
        /** Type of the characters' symbol; 1 is text. */
        public int symbolType = 1;
        /** The symbology a config request is about. */
        final Protocol.Symbology symbology = new Protocol.Symbology();
    }

    public final Header header = new Header();
    public final Body body = new Body();
    /** The decoder the packet came from, for its totals. */
    Metrics source;

    private final BarcodeResult result = new BarcodeResult() {
        public int getCode() {
            return header.type;
        }

        public String getText() {
            return body.text;
        }

        public String getRawText() {
            return body.text;
        }

        public Metrics getMetrics() {
            return source;
        }

        public SymbolInfo getSymbol() {
            return symbol;
        }
    };

    private final SymbolInfo symbol = new SymbolInfo() {
        public int getType() {
            return body.symbolType;
        }

        public CharSource getCharData() {
            return new CharSource() {
                public char[] getChars() {
                    return body.chars;
                }
            };
        }
    };

    private final ScanDevice device = new ScanDevice() {
        public MessageSink getMessageSink() {
            return new MessageSink() {
                public void print(String text) {
                    body.text = text;
                }
            };
        }

        public void setRotation(int target) {
            body.target = target;
        }

        public TextSink getTextSink() {
            return new TextSink() {
                public void write(char[] chars, int length) {
                    body.chars = java.util.Arrays.copyOf(chars, Math.min(length, chars.length));
                }
            };
        }

        public void setZoom(int action) {
            body.action = action;
        }
    };

    public BarcodeResult getResult() {
        return result;
    }

    public ScanDevice getDevice() {
        return device;
    }
}
