package com.welrenex.PicDial.beans.web.response;

/**
 * Used to specify the results of a ping to the server
 */
public class PingResponse extends GeneralResponse {

	public PingResponse(String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
	}
}
