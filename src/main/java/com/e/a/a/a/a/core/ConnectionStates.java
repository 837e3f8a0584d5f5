/*
 * Holds an enum of three link states: disconnected, connecting and connected.
 */
package com.e.a.a.a.a.core;

public class ConnectionStates {
	public enum State {
		DISCONNECTED, CONNECTING, CONNECTED, 
	}
}
