/*
 * Marker subtype of Message2 that declares no methods.
 */
package com.e.a.a.a.b.listener;

public interface Request extends Message2 {

}
