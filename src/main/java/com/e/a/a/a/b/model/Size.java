/*
 * Plain mutable width and height pair, passed along with onSize events.
 */
package com.e.a.a.a.b.model;

public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
