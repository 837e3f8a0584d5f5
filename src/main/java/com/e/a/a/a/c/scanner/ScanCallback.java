/*
 * Empty class; BluetoothScanner holds a field of this type, set to null.
 */
package com.e.a.a.a.c.scanner;

class ScanCallback {

}
