/*
 * Holds the list of country records from a server reply, beside the status fields passed to
 * GeneralResponse. The constructor rejects a null list or a null element with a
 * NullPointerException and then copies the list, so later edits by the caller do not reach this
 * response.
 */
package com.welrenex.PicDial.beans.web.response;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a response containing the list of countries from the web server
 */
public class GetCountriesResponse extends GeneralResponse {
	private final List<Country> countries;
	public GetCountriesResponse(List<Country> countries, String status, String statusText, String rawResponse) {
		super(status, statusText, rawResponse);
		this.countries = new ArrayList<Country>();
		if (countries == null)
			throw new NullPointerException("<GetCountriesResponse><1>, Countries cannot be null");
		else if (countries.contains(null))
			throw new NullPointerException("<GetCountriesResponse><2>, Countries cannot contain null");
		this.countries.addAll(countries);
	}
	public List<Country> getCountries() {
		// Builds a new list on each call, so callers may change it freely. The Country objects
		// inside are shared, not copied.
		return new ArrayList<Country>(countries);
	}

	/**
	 * Plain value holder with no checks, so name, ISO and dialing code may be null.
	 */
	public static class Country {
		private final int countryId;
		private final String countryName;
		private final String countryIso;
		private final String dialingCode;
		private final boolean inMenu;
		public Country(int countryId, String countryName, String countryIso, String dialingCode, boolean inMenu) {
			this.countryId = countryId;
			this.countryName = countryName;
			this.countryIso = countryIso;
			this.dialingCode = dialingCode;
			this.inMenu = inMenu;

		}
		public int getCountryId() {
			return countryId;
		}
		public String getCountryName() {
			return countryName;
		}
		public String getCountryIso() {
			return countryIso;
		}
		public String getDialingCode() {
			return dialingCode;
		}
		public boolean isInMenu() {
			return inMenu;
		}
	}
}
