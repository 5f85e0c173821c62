/*
 * Immutable request adding six fields to GeneralRequest; n, zc and m are required, and a null for
 * any of them throws NullPointerException, checked only after the parent has checked S.
 */
package com.welrenex.PicDial.beans.web.request;

public class CreateAccountRequest extends GeneralRequest {
	
	private final String n;
	private final Boolean v;
	private final String zc;
	private final String m;
	private final int g;
	private final int y;
	
	/**
	 * nl is stored in v and c in y; nl may be null, and g and c are primitives, so none of them is
	 * checked.
	 */
	public CreateAccountRequest(final String S, final int P, final String C, final String Id, final String n, final Boolean nl, 
								final String zc, final String m, final int g, final int c) {
		super(S, P, C, Id);
		if (n == null) {
			throw new NullPointerException("<CreateAccountRequest><1>, n cannot be null");
		}
		if (zc == null) {
			throw new NullPointerException("<CreateAccountRequest><2>, zc cannot be null");
		}
		if (m == null) {
			throw new NullPointerException("<CreateAccountRequest><3>, m cannot be null");
		}
		this.n = n;
		v = nl;
		this.zc = zc;
		this.m = m;
		this.g = g;
		y = c;
	}
	
	public String getN() {
		return n;
	}
	
	public Boolean getV() {
		return v;
	}
	
	public String getZc() {
		return zc;
	}
	
	public String getM() {
		return m;
	}
	
	public int getG() {
		return g;
	}
	
	public int getY() {
		return y;
	}
}
