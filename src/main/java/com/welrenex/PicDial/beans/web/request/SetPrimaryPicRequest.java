/*
 * Request adding int s, String u and a list of PrimImageSize entries to GeneralRequest.
 * PrimImageSize has the same six fields and positional mapping as
 * OwnedProfilesRequest.OwnedImageSize.
 */
package com.welrenex.PicDial.beans.web.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SetPrimaryPicRequest extends GeneralRequest {
	
	private final int s;
	private final String u;
	private final List<PrimImageSize> imageSize = new ArrayList<PrimImageSize>();
	
	public SetPrimaryPicRequest(final List<PrimImageSize> imageSize, final String S, final int P, 
								final String C, final String Id, final int s, final String u) {
		super(S, P, C, Id);
		this.s = s;
		this.u = u;
		// A null list, or one with any null element, is dropped whole, leaving the list empty
		// instead of throwing.
		if (imageSize != null) {
			if (!imageSize.contains(null)) {
				this.imageSize.addAll(imageSize);
			}
		}
	}
	
	public int getS() {
		return s;
	}
	
	public String getU() {
		return u;
	}
	
	public List<PrimImageSize> getImageSizes() {
		return new ArrayList<PrimImageSize>(imageSize);
	}
	
	public static class PrimImageSize implements Serializable {

		/**
		 * The value matches OwnedImageSize's, but Java serialization also records the class name,
		 * so the two remain distinct serialized types.
		 */
		private static final long serialVersionUID = -2244776446609806014L;

		private final Boolean c;
		private final String b;
		private final int x;
		private final int y;
		private final int i;
		private final int f;

		public PrimImageSize(final Boolean def, final String l, final int w, final int h, final int q, final int d) {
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
