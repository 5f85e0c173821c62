/*
 * Request carrying a required list of LoginCredentials, an optional list of ValidImageSize entries
 * and the Boolean s taken from autoLogin. Credentials must be a non-null list without null
 * elements. Image sizes are copied whenever the list is non-null, without the null-element filter
 * that OwnedProfilesRequest applies. Both lists are copied in, and each getter returns a fresh
 * copy.
 */
package com.welrenex.PicDial.beans.web.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateCredentialsRequest extends GeneralRequest {

	private final Boolean s;
	private final List<LoginCredentials> creds = new ArrayList<LoginCredentials>();
	private final List<ValidImageSize> imageSize = new ArrayList<ValidImageSize>();

	public ValidateCredentialsRequest(final List<LoginCredentials> creds, final List<ValidImageSize> imageSize,
										final String S, final int P, final String C, final String Id, final Boolean autoLogin) {
		super(S, P, C, Id);
		// These checks run after super, so a null S fails first with the GeneralRequest message.
		if (creds == null) {
			throw new NullPointerException("<ValidateCredentialsRequest><1>, Credentials cannot be null");
		}
		if (creds.contains(null)) {
			throw new NullPointerException("<ValidateCredentialsRequest><2>, Credentials cannot contain null");
		}
		// A null imageSize leaves the list empty; null entries inside a non-null list are copied
		// as they are.
		if (imageSize != null) {
			this.imageSize.addAll(imageSize);
		}

		this.s = autoLogin;
		this.creds.addAll(creds);
	}

	public List<LoginCredentials> getCredentials() {
		return new ArrayList<LoginCredentials>(creds);
	}

	public List<ValidImageSize> getImageSizes() {
		return new ArrayList<ValidImageSize>(imageSize);
	}

	public Boolean getS(){
		return s;
	}

	public static class ValidImageSize implements Serializable {

		private static final long serialVersionUID = 427898823409108308L;

		private final Boolean c;
		private final String b;
		private final int x;
		private final int y;
		private final int i;
		private final int f;

		/**
		 * Parameters map by position: def to c, l to b, w to x, h to y, q to i, d to f.
		 */
		public ValidImageSize(final Boolean def, final String l, final int w, final int h, final int q, final int d) {
			c = def;
			b = l;
			x = w;
			y = h;
			i = q;
			f = d;
		}
		 public Boolean getC() {
			 return c;
		 }
		 public String getB() {
			 return b;
		 }
		 public int getX() {
			 return x;
		 }
		 public int getY() {
			 return y;
		 }
		 public int getI() {
			 return i;
		 }
		 public int getF() {
			 return f;
		 }
	}

	/**
	 * Serializable record of two ints, a Boolean and six strings describing one login; nothing in
	 * it is null-checked.
	 */
	public static class LoginCredentials implements Serializable {

		private static final long serialVersionUID = 3810449567929218233L;

		private final int t;
		private final int i;
		private final String u;
		private final String p;
		private final String pid;
		private final String k;
		private final Boolean c;
		private final String C_s;
		private final String C_i;

		/**
		 * Mapping: type to t, accountId to i, pi to pid, the String parameter t to k, rme to c,
		 * clientId to C_i and clientSecret to C_s.
		 */
		public LoginCredentials(final int type, final int accountId, final String u, final String p, final String pi, final String t,
								final Boolean rme, final String clientId, final String clientSecret) {
			this.t = type;
			this.i = accountId;
			this.u = u;
			this.p = p;
			pid = pi;
			k = t;
			c = rme;
			this.C_i = clientId;
			this.C_s = clientSecret;
		}

		public int getT() {
			return t;
		}

		public int getI() {
			return i;
		}

		public String getU() {
			return u;
		}

		public String getP() {
			return p;
		}

		public String getPID() {
			return pid;
		}

		public String getK() {
			return k;
		}

		public Boolean getC() {
			return c;
		}

		public String getC_s() {
			return C_s;
		}

		public String getC_i() {
			return C_i;
		}
	}

}
