/*
 * Marker subtype of Message2 with no members of its own.
 */
package com.e.a.a.a.b.listener;

public interface Notifiable extends Message2 {

}
