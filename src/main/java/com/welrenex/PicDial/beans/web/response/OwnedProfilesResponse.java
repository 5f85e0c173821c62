/*
 * Holds the profiles from a server reply. Each profile carries a site ID, a user ID, a credentials
 * flag and its current pictures. Both the outer list and each profile's picture list are copied in
 * on construction and copied out by their getters, so callers never hold the internal lists.
 */
package com.welrenex.PicDial.beans.web.response;

import java.util.ArrayList;
import java.util.List;

public class OwnedProfilesResponse extends GeneralResponse {
	private final List<Profile> profiles;

	public OwnedProfilesResponse(List<Profile> ownedProfiles, String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
		// Rejects a null list or a null element before the profiles field is assigned.
		if (ownedProfiles == null)
			throw new NullPointerException("<OwnedProfilesResponse><1>, Profiles must not be null");
		else if (ownedProfiles.contains(null))
			throw new NullPointerException("<OwnedProfilesResponse><2>, Profiles must not contain null");
		profiles = new ArrayList<Profile>();
		profiles.addAll(ownedProfiles);
	}

	public List<Profile> getProfiles() {
		return new ArrayList<Profile>(profiles);
	}

	public static class Profile {
		public Profile(int siteID, String userId, boolean hasCredentials, List<Picture> currentPictures) {
			// currentPictures is not checked. A null list makes addAll throw NullPointerException,
			// while null elements are accepted.
			this.currentPictures.addAll(currentPictures);
			this.siteID = siteID;
			this.userID = userId;
			this.hasCredentials = hasCredentials;
		}

		public int getSiteID() {
			return siteID;
		}

		public String getUserID() {
			return userID;
		}

		public boolean isHasCredentials() {
			return hasCredentials;
		}

		public List<Picture> getPictures() {
			return new ArrayList<Picture>(currentPictures);
		}

		private final int siteID;
		private final String userID;
		private final boolean hasCredentials;
		private final List<Picture> currentPictures = new ArrayList<Picture>();
	}

	/**
	 * Picture throws NullPointerException on a null URL. siteID and thePic are stored as given.
	 */
	public static class Picture {
		private final String url;
		private final int siteID;
		private final int thePic;

		public Picture(String url, int siteID, int thePic) {
			if (url == null)
				throw new NullPointerException("<OwnedProfilesResponse><3>, URL cannot be null");
			this.url = url;
			this.siteID = siteID;
			this.thePic = thePic;
		}

		public String getUrl() {
			return url;
		}

		public int getSiteID() {
			return siteID;
		}

		public int getThePic() {
			return thePic;
		}

	}

}
