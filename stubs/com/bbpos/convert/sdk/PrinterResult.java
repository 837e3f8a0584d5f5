// Stand-in for the card-reader SDK's public enum PrinterResult (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum PrinterResult {
    NO_PAPER_OR_COVER_OPENED,
    OVERHEAT,
    PRINTER_ERROR,
    SUCCESS,
    WRONG_PRINTER_COMMAND
}
