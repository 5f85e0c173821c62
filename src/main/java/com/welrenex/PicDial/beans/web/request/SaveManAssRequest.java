/*
 * Request wrapping a list of ManAss pairs of strings c and i; the list must be non-null with no
 * null element, and both the constructor and getManAss copy it.
 */
package com.welrenex.PicDial.beans.web.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SaveManAssRequest extends GeneralRequest {

	private final List<ManAss> manAss = new ArrayList<ManAss>();

	public SaveManAssRequest(final List<ManAss> manAss, final String applicationID, 
								final int devicePlatformID, final String clientVersion, final String deviceID) {
		super(applicationID, devicePlatformID, clientVersion, deviceID);
		// An empty list passes both checks.
		if (manAss == null) {
			throw new NullPointerException("<SaveManAssRequest><1>, manAss cannot be null");
		}
		if (manAss.contains(null)) {
			throw new NullPointerException("<SaveManAssRequest><2>, manAss cannot contain null");
		}
		this.manAss.addAll(manAss);
	}
	
	public List<ManAss> getManAss() {
		return new ArrayList<ManAss>(manAss);
	}
	
	/**
	 * Serializable pair; neither string is checked for null.
	 */
	public static class ManAss implements Serializable {

		private static final long serialVersionUID = 3810449567929218233L;

		private final String c;
		private final String i;

		public ManAss(final String c, final String i) {
			this.c = c;
			this.i = i;
		}

		public String getC() {
			return c;
		}

		public String getI() {
			return i;
		}
	}
	
}
