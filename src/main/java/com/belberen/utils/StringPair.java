/*
 * Holds two strings set once by the constructor, with no setters, read back through getters.
 */
package com.belberen.utils;

public class StringPair {
	  private String first;
	  private String second;
	  
	  public StringPair(String first, String second) {
	    this.first = first;
	    this.second = second;
	  }
	 
	  public String getSecond() { return second; }
	  
	  public String getFirst() { return first; }
	}
