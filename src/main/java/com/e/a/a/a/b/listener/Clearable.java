/*
 * Message2 contract for a component that can open a cash drawer.
 */
package com.e.a.a.a.b.listener;

public interface Clearable extends Message2 {

    void openCashDrawer();
}
