/*
 * Holds a server status plus a string key-value map copied at construction. A null map leaves it
 * empty, and later edits to the caller's map are not seen.
 */
package com.welrenex.PicDial.beans.web.response;

import java.util.HashMap;
import java.util.Map;

public class ClientConfigurationResponse extends GeneralResponse {

	public ClientConfigurationResponse(String status, String statusText, String rawResponse, Map<String, String> properties) {
		super(status, statusText, rawResponse);
		if (properties != null) {
			keyValues.putAll(properties);
		}
	}

	public String getValue(String key) {
		// Returns null when the key is absent.
		return keyValues.get(key);
	}

	private final Map<String, String> keyValues = new HashMap<String, String>();
}
