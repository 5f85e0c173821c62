package com.welrenex.highlander.beans;

import java.util.Map;

/**
 * A schema entry that solicits its ad with one request; strippedData holds the schema's stripN blocks.
 */
public class SolicitSchema extends Schema {

	private final SolicitRequest request;
	private final Map<String, String> strippedData;

	public SolicitSchema(int requestEngine, int renderEngine, SolicitRequest request, Map<String, String> strippedData) {
		super(requestEngine, renderEngine);
		this.request = request;
		this.strippedData = strippedData;
	}

	public SolicitRequest getRequest() {
		return request;
	}

	public Map<String, String> getStrippedData() {
		return strippedData;
	}
}
