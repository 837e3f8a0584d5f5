/*
 * Empty marker interface that the other listener contracts here extend.
 */
package com.e.a.a.a.b.listener;

public interface Message2 {

}
