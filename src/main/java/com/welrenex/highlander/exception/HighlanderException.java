/*
 * Checked exception carrying a message and, optionally, the cause that led to it.
 */
package com.welrenex.highlander.exception;

public class HighlanderException extends Exception {

	public HighlanderException(String msg){
		super(msg);
	}
	
	public HighlanderException(String msg, Throwable t) {
		super(msg, t);
	}
}
