/*
 * An unchecked exception that does its side effects while being built. It stores the message in a
 * static field shared by all instances. It logs through Logger with the source as tag. When the
 * static context is set, it also shows a long toast.
 */
package com.e.a.a.a.a.core;

import android.content.Context;
import android.widget.Toast;

public class ScannerException extends IllegalArgumentException {
	
	protected String source;
	
	protected static String lastMessage;
	
	public static Context context = null;

	protected String message;
	
	public ScannerException(String source, String message) {
		super(message);
		this.source = source;
		this.lastMessage = message;
		this.message = message;		
		com.e.a.a.a.a.core.Logger.getInstance().info(source, "Exception: " + message);
		if (context != null) {
			Toast.makeText(context, source + " - Exception:" + message, Toast.LENGTH_LONG).show();
		}
	}
	
	public String getSource() {
		return source;
	}
	
	public String getMessage() {
		return message;		
	}

	/** Same as getSource. */
	public String getCode() {
		return source;
	}
}
