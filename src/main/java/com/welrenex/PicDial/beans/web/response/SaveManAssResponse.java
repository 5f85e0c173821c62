/*
 * Passes status, status text and raw response to GeneralResponse and adds no fields.
 */
package com.welrenex.PicDial.beans.web.response;

public class SaveManAssResponse extends GeneralResponse {

	public SaveManAssResponse(String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
	}

}
