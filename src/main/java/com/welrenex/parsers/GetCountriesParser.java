/*
 * Extends GeneralParser to collect countries. Each "c" start tag loads id, name, ISO code, dialing
 * code and menu flag into pending fields. The matching end tag turns them into a Country, appended
 * in document order. A "pc" element flags an update. The super calls keep the "r" attribute check.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.GetCountriesResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetCountriesParser extends GeneralParser{

	private boolean hasUpdate;
	private final List<GetCountriesResponse.Country> countries = new ArrayList<GetCountriesResponse.Country>();
	
	private int countryId;
	private String countryName;
	private String countryIso;
	private String dialingCode;
	private boolean inMenu;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		
			String elementName = getName(localName, qName);
	   		
	   		if(elementName.equals("c")) {
	   			// Integer.parseInt throws NumberFormatException on a missing or non-numeric id,
	   			// which ends the parse.
	   			countryId = Integer.parseInt(atts.getValue("i"));
	   			countryName = atts.getValue("n");
	   			countryIso = atts.getValue("sn");
	   			dialingCode = atts.getValue("d");
	   			// Boolean.parseBoolean gives true only for "true" in any case, so a missing flag
	   			// means false.
	   			inMenu = Boolean.parseBoolean(atts.getValue("m"));
	   		}
	   		else if(elementName.equals("pc")) {
	   			hasUpdate = true;
	   		}

	   		super.startElement(uri, localName, qName, atts);

	}
	
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		
			if(getName(localName, qName).equals("c")) {
				// The id must be positive and all three strings present, or the whole parse fails.
				// Resetting the id to -1 afterwards makes a stray "c" end tag with no start tag
				// fail this check.
				if(countryId > 0 && countryName != null && countryIso != null && dialingCode != null) {
					countries.add(new GetCountriesResponse.Country(countryId, countryName, countryIso, dialingCode, inMenu));
					countryId = -1;
					countryName = null;
					countryIso = null;
					dialingCode = null;
					inMenu = false;
				}
				else {
					throw new SAXException("<GetCountriesParser><1>, Could not parse response due to invalid country code format"); 
				}
			}

			super.endElement(uri, localName, qName);

	}
	
	public GetCountriesResponse produce() {
		return new GetCountriesResponse(countries, s, m, i);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
		
}
