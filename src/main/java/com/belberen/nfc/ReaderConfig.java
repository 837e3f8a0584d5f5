/*
 * Holds static data for NFC card reading: fixed command byte arrays, a two-byte tag and one shared
 * NfcAdapter slot. The class has no behaviour of its own. Every array is built once when the class
 * loads and is shared by every user of these fields.
 */
package com.belberen.nfc;

import android.nfc.NfcAdapter;

public class ReaderConfig {
    /**
     * Callers must treat these arrays as read-only: final fixes only the reference, and every user
     * shares the same array instance.
     */
    public static final byte[] GPO_COMMAND = new byte[] {
            (byte) 0x80, (byte) 0xA8,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x02, (byte) 0x83, (byte) 0x00,
            (byte) 0x00};
    public static final byte[] GPO_COMMAND_ALT = new byte[] {
            (byte) 0x80, (byte) 0xA8,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x04, (byte) 0x83, (byte) 0x02, (byte) 0x80, (byte) 0x00,
            (byte) 0x00};
    /**
     * All three SELECT arrays are 13 bytes long and differ only in the three bytes just before the
     * last one.
     */
    public static final byte[] SELECT_AID_A = new byte[] {
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
            (byte) 0x07, (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x10, (byte) 0x10,
            (byte) 0x00};
    public static final byte[] SELECT_AID_B = new byte[] {
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
            (byte) 0x07, (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x30, (byte) 0x60,
            (byte) 0x00};
    public static final byte[] SELECT_AID_C = new byte[] {
            (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
            (byte) 0x07, (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x10, (byte) 0x10
            ,(byte) 0x00};

    public static final byte[] READ_RECORD_COMMAND = new byte[] {
            (byte) 0x00, (byte) 0xB2,
            (byte) 0x01, (byte) 0x0C,
            (byte) 0x00};
    public static final byte[] CRYPTOGRAM_COMMAND = new byte[] {
            (byte) 0x80, (byte) 0x2A, (byte) 0x8E,(byte) 0x80,
            (byte) 0x04,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x99,
            (byte) 0x00};

    public static final byte[] TRACK2_TAG = { (byte) 0x9f, (byte) 0x6b};
    /**
     * Stays null until other code assigns it, so every use must check for null first.
     */
    public static NfcAdapter nfcAdapter = null;
}
