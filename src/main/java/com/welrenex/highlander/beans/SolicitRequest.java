package com.welrenex.highlander.beans;

import java.util.Map;

/**
 * An HTTP request of a schema; url, body and header values may hold ${KEY} placeholders, and props are properties
 * the request adds.
 */
public class SolicitRequest {

	private final String url;
	private final String body;
	private final String method;
	private final Map<String, String> properties;
	private final Map<String, String> headers;

	public SolicitRequest(String url, String body, String method, Map<String, String> properties, Map<String, String> headers) {
		this.url = url;
		this.body = body;
		this.method = method;
		this.properties = properties;
		this.headers = headers;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
