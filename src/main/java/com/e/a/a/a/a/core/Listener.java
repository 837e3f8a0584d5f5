/*
 * Declares a start and stop pair with no arguments or results.
 */
package com.e.a.a.a.a.core;

public interface Listener {
	  public void start();
	  public void stop();
	}
