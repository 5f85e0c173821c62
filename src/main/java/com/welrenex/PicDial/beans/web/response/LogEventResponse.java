package com.welrenex.PicDial.beans.web.response;

/**
 * This bean represents a response for logging events of user interaction and application responses.
 * It extends <code>GeneralResponse</code> 
 */
public class LogEventResponse extends GeneralResponse {
	/**
	 * The second argument is passed on as the status text.
	 */
	public LogEventResponse(String status, String statusCode, String rawResponse) {
		super(status, statusCode, rawResponse);
	}
}
