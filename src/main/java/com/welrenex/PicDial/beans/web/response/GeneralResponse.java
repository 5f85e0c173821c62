package com.welrenex.PicDial.beans.web.response;

/**
 * Base of every service response: the status, status text and raw response of the reply's "r"
 * element. There is no getStatus() here, as ValidateCredentialsResponse gives an int one.
 */
public abstract class GeneralResponse {

	private final String status;
	private final String statusText;
	private final String rawResponse;

	public GeneralResponse(String status, String statusText, String rawResponse) {
		this.status = status;
		this.statusText = statusText;
		this.rawResponse = rawResponse;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getRawResponse() {
		return rawResponse;
	}
}
