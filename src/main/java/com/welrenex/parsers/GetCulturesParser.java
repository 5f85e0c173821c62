/*
 * Collects cultures from "c" elements. The start tag stores the id, ISO and name attributes, and
 * the end tag appends a Culture in document order when all three are present. A "pc" element flags
 * an update, and the super calls keep the "r" check.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.GetCulturesResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetCulturesParser extends GeneralParser{

	private boolean hasUpdate;
	private final List<GetCulturesResponse.Culture> cultures = new ArrayList<GetCulturesResponse.Culture>();
	
	private String cultureId;
	private String cultureName;
	private String cultureIso;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		
			String elementName = getName(localName, qName);
	   		
	   		if(elementName.equals("c")) {
	   			cultureId = atts.getValue("i");
	   			cultureIso = atts.getValue("in");
	   			cultureName = atts.getValue("ln");
	   		}
	   		else if(elementName.equals("pc")) {
	   			hasUpdate = true;
	   		}
	   		
	   		super.startElement(uri, localName, qName, atts);
	}
	
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		
			if(getName(localName, qName).equals("c")) {
				// Unlike countries, an incomplete culture is dropped without error.
				if(cultureId != null && cultureIso != null && cultureName != null)
					cultures.add(new GetCulturesResponse.Culture(cultureId, cultureName, cultureIso));
				// Clearing after every "c", kept or not, stops one entry's values from filling
				// gaps in the next.
				cultureId = null;
				cultureIso = null;
				cultureName = null;
			}

			super.endElement(uri, localName, qName);

	}
	
	public GetCulturesResponse produce() {
		return new GetCulturesResponse(cultures, s, m, i);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
		
}
