/*
 * Abstract base for every request here, holding the application id, platform id, client version
 * and device id; they are fixed at construction and exposed through getters.
 */
package com.welrenex.PicDial.beans.web.request;

public abstract class GeneralRequest {

	private final String applicationID;
	private final int devicePlatformID;
	private final String clientVersion;
	private final String deviceID;
	
	public GeneralRequest(final String S, final int P, final String C, final String Id) {
		
		// Only S is checked; C and Id may be null.
		if (S == null) {
			throw new NullPointerException("<GeneralRequest><1>, S cannot be null");
		}
		
		applicationID = S;
		devicePlatformID = P;
		clientVersion = C;
		deviceID = Id;
	}
	
	public String getApplicationID() {
		return applicationID;
	}
	
	public int getDevicePlatformID() {
		return devicePlatformID;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}
	
	public String getDeviceID() {
		return deviceID;
	}
}
