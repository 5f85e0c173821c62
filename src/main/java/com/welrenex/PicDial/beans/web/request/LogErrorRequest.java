/*
 * Request adding currentVersion, message, logLevel and stackTrace to GeneralRequest; A, P, Post
 * and d map to application id, platform id, client version and device id, and none of the extra
 * values is null-checked.
 */
package com.welrenex.PicDial.beans.web.request;

public class LogErrorRequest extends GeneralRequest {

	private final String currentVersion;
	private final String message;
	private final int logLevel;
	private final String stackTrace;
	
	public LogErrorRequest(final String currentVersion, final String A, final int P, 
							final String Post, final String d, final String m, final int Level, final String StackTrace) {
		super(A, P, Post, d);
		this.currentVersion = currentVersion;
		message = m;
		logLevel = Level;
		stackTrace = StackTrace;
	}
	
	public String getCurrentVersion() {
		return currentVersion;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getLogLevel() {
		return logLevel;
	}
	
	public String getStackTrace() {
		return stackTrace;
	}
}
