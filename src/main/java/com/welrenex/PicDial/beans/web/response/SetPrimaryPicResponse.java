/*
 * Pairs a server status with the picture and site ID it concerns. A null picture throws
 * NullPointerException, while siteID is stored as given and need not equal the picture's own
 * siteID.
 */
package com.welrenex.PicDial.beans.web.response;

public class SetPrimaryPicResponse extends GeneralResponse {

	private final OwnedProfilesResponse.Picture thePic;
	private final int siteID;

	public SetPrimaryPicResponse(String status, String statusText, String rawResponse, OwnedProfilesResponse.Picture thePic, int siteID) {
		super(status, statusText, rawResponse);
		if (thePic == null)
			throw new NullPointerException("<SetPrimaryPicResponse><1>, Picture cannot be null");
		this.thePic = thePic;
		this.siteID = siteID;
	}

	public OwnedProfilesResponse.Picture getPicture() {
		return thePic;
	}

	public int getSiteID() {
		return siteID;
	}
}
