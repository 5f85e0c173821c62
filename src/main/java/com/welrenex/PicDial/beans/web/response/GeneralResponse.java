package com.welrenex.PicDial.beans.web.response;

/**
 * Base of every service response. The subclasses hand it the status, status text and raw response
 * of the reply's "r" element, which no caller reads. There is no getStatus() here, as
 * ValidateCredentialsResponse gives an int one.
 */
public abstract class GeneralResponse {

	public GeneralResponse(String status, String statusText, String rawResponse) {
	}
}
