package com.zenberix.scanditsdk;

/**
 * What recognition found in the latest frame: flags, the decoded code, the code's corner points
 * (exact e*, rough r*) and the frame counters at which each flag last changed.
 */
public class ScanditSDKScanState {
    public int counter;
    public int counterCodeDecodedChanged;
    public int counterCloseToCodeChanged;
    public int counterCodeMightBePresentChanged;
    public int counterRoughPosValidChanged;
    public int scanningTime;
    public boolean codeDecoded;
    public boolean closeToCode;
    public boolean codeMightBePresent;
    public String codeNumber = "";
    public String codeType = "";
    public String luckyShotCodeNumber = "";
    public String luckyShotCodeType = "";
    public int ex0, ey0, ex1, ey1, ex2, ey2, ex3, ey3;
    public int rx0, ry0, rx1, ry1, rx2, ry2, rx3, ry3;

    public void reset() {
        counter = 0;
        counterCodeDecodedChanged = 0;
        counterCloseToCodeChanged = 0;
        counterCodeMightBePresentChanged = 0;
        counterRoughPosValidChanged = 0;
        scanningTime = 0;
        codeDecoded = false;
        closeToCode = false;
        codeMightBePresent = false;
        codeNumber = "";
        codeType = "";
        luckyShotCodeNumber = "";
        luckyShotCodeType = "";
        ex0 = ey0 = ex1 = ey1 = ex2 = ey2 = ex3 = ey3 = 0;
        rx0 = ry0 = rx1 = ry1 = rx2 = ry2 = rx3 = ry3 = 0;
    }
}
