package com.syderix.encode;

/**
 * Hands out the command builder for a printer language.
 */
public class c_2 {
    public enum a_2 {
        StarGraphic,
        Line,
        EscPos,
        EscPosMobile,
        DotImpact,
        Raster
    }

    public static Printer a(a_2 type) {
        switch (type) {
            case StarGraphic:
                return new LegacyPrinterWriter();
            case Line:
                return new PrinterEventHandler();
            case EscPos:
                return new CutAwarePrinter();
            case EscPosMobile:
                return new PrinterImpl();
            case DotImpact:
                return new PrinterWriter();
            default:
                return new BufferedPrinterEventHandler();
        }
    }
}
