package com.welrenex.highlander.beans;

import java.util.Map;

/**
 * The expressions a schema gives for reading a reply, by property key.
 */
public class SolicitResponse {

	public SolicitResponse(Map<String, PropertyExpression> expressions) {
	}
}
