/*
 * Member-less Message2 subtype that can serve as a type marker.
 */
package com.e.a.a.a.b.listener;

public interface Tagged extends Message2 {

}
