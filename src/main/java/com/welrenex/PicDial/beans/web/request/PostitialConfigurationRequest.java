/*
 * GeneralRequest subtype that adds no fields and only forwards its four values.
 */
package com.welrenex.PicDial.beans.web.request;

public class PostitialConfigurationRequest extends GeneralRequest {

	public PostitialConfigurationRequest(final String S, final int P, final String C, final String Id) {
		super(S, P, C, Id);
	}
}
