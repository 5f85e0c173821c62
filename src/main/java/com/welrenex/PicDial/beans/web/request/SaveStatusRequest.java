/*
 * GeneralRequest subtype with no fields of its own.
 */
package com.welrenex.PicDial.beans.web.request;

public class SaveStatusRequest extends GeneralRequest {

	public SaveStatusRequest(final String S, final int P, final String C, final String Id) {
		super(S, P, C, Id);
	}
}
