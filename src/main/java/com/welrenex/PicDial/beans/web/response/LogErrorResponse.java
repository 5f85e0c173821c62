package com.welrenex.PicDial.beans.web.response;

/**
 * Used to receive the results of logging an error.
 */
public class LogErrorResponse extends GeneralResponse {

	/**
	 * The status text is always the empty string for this response.
	 */
	public LogErrorResponse(String status, String rawResponse) {
		super(status, "", rawResponse);
	}
}
