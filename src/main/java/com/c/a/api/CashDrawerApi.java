/*
 * Single-operation contract for opening a cash drawer.
 */
package com.c.a.api;

public interface CashDrawerApi {
    public void openDrawer();
}
