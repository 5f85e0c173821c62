/*
 * Holds the result of a credentials check. The string status goes to GeneralResponse, while the
 * int code is kept in its own status field and returned by getStatus. A null pictures list, a null
 * element or a null userId throws NullPointerException, checked in that order.
 */
package com.welrenex.PicDial.beans.web.response;

import java.util.ArrayList;
import java.util.List;

public class ValidateCredentialsResponse extends GeneralResponse {

	private final List<OwnedProfilesResponse.Picture> pictures = new ArrayList<OwnedProfilesResponse.Picture>();
	private final int status;
	private final int siteId;
	private final String userId;

	public ValidateCredentialsResponse(String statusText, String rawResponse, String status, int code, int siteId, String userId, List<OwnedProfilesResponse.Picture> pictures) {
		super(status, statusText, rawResponse);
		if (pictures == null)
			throw new NullPointerException("<ValidateCredentialsResponse><1>, Pictures cannot be null");
		else if (pictures.contains(null))
			throw new NullPointerException("<ValidateCredentialsResponse><2>, pictures cannot contain null");
		else if (userId == null)
			throw new NullPointerException("<ValidateCredentialsResponse><3>, userId cannot be null");
		this.status = code;
		this.siteId = siteId;
		this.userId = userId;
		this.pictures.addAll(pictures);
	}

	public List<OwnedProfilesResponse.Picture> getPictures() {
		// Returns the internal list rather than a copy, so changes made through it are seen by
		// every later caller.
		return pictures;
	}

	public int getStatus() {
		return status;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getUserId() {
		return userId;
	}

}
