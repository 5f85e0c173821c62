/*
 * Holds the list of culture records from a server reply, beside the status fields passed to
 * GeneralResponse. A null list or a null element throws NullPointerException. Otherwise the list
 * is copied in, and getCultures hands out a fresh copy each time.
 */
package com.welrenex.PicDial.beans.web.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetCulturesResponse extends GeneralResponse {

	private final List<Culture> cultures;

	public GetCulturesResponse(List<Culture> cultures, String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
		this.cultures = new ArrayList<Culture>();
		if (cultures == null) {
			throw new NullPointerException("<GetCulturesResponse><1>, Countries cannot be null");
		} else if (cultures.contains(null)) {
			throw new NullPointerException("<GetCulturesResponse><2>, Countries cannot contain null");
		}
		this.cultures.addAll(cultures);
	}

	public List<Culture> getCultures() {
		return new ArrayList<Culture>(cultures);
	}

	/**
	 * Serializable with a fixed serialVersionUID, so serialized forms stay compatible only while
	 * that constant is kept. Its String fields are not null-checked.
	 */
	public static class Culture implements Serializable {
		private static final long serialVersionUID = 9122468858561358410L;
		private final String cultureId;
		private final String cultureName;
		private final String cultureIso;

		public Culture(String cultureId, String cultureName, String cultureIso) {
			this.cultureId = cultureId;
			this.cultureName = cultureName;
			this.cultureIso = cultureIso;
		}

		public String getCultureId() {
			return cultureId;
		}

		public String getCultureName() {
			return cultureName;
		}

		public String getCultureIso() {
			return cultureIso;
		}

	}
}
