/*
 * Passes status, status text and raw response to GeneralResponse and adds no fields.
 */
package com.welrenex.PicDial.beans.web.response;

public class SharePicResponse extends GeneralResponse {

	public SharePicResponse(String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
	}

	
	
}
