/*
 * Abstract BaseListener subtype that adds no members of its own.
 */
package com.e.a.a.a.b.dispatch;

public abstract class Dispatcher extends BaseListener {

}
