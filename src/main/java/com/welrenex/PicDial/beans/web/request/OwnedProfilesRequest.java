/*
 * Request adding an int m and a list of OwnedImageSize entries to GeneralRequest; each entry is a
 * serializable record of a Boolean, a String and four ints. A null list, or one holding any null,
 * is not rejected; it leaves the request's list empty.
 */
package com.welrenex.PicDial.beans.web.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OwnedProfilesRequest extends GeneralRequest {
	
	private final int m;
	private final List<OwnedImageSize> imageSize = new ArrayList<OwnedImageSize>();

	public OwnedProfilesRequest(final List<OwnedImageSize> imageSize, final String S, 
								final int P, final String C, final String Id, final int m) {
		super(S, P, C, Id);
		this.m = m;
		// Example: [a, null, b] copies nothing, so getImageSizes returns an empty list rather than
		// [a, b].
		if (imageSize != null) {
			if (!imageSize.contains(null)) {
				this.imageSize.addAll(imageSize);
			}
		}
	}
	
	public int getM() {
		return m;
	}
	public List<OwnedImageSize> getImageSizes() {
		return new ArrayList<OwnedImageSize>(imageSize);
	}
	
	public static class OwnedImageSize implements Serializable {

		private static final long serialVersionUID = -2244776446609806014L;

		private final Boolean c;
		private final String b;
		private final int x;
		private final int y;
		private final int i;
		private final int f;

		/**
		 * Parameters map by position: def to c, l to b, w to x, h to y, q to i, d to f.
		 */
		public OwnedImageSize(final Boolean def, final String l, final int w, final int h, final int q, final int d) {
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
}
