package com.welrenex.highlander.beans;

import java.util.Map;

/**
 * A schema entry whose ad request needs an OAuth token, fetched first with the OAuth request.
 */
public class OAuthSolicitSchema extends SolicitSchema {

	private final SolicitRequest oAuthRequest;

	public OAuthSolicitSchema(int requestEngine, int renderEngine, SolicitRequest request, SolicitRequest oAuthRequest,
			Map<String, String> strippedData) {
		super(requestEngine, renderEngine, request, strippedData);
		this.oAuthRequest = oAuthRequest;
	}

	public SolicitRequest getoAuthRequest() {
		return oAuthRequest;
	}
}
