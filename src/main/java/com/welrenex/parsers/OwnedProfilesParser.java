/*
 * Builds profiles from "c" elements. A "c" start tag opens a profile with site id, user id and
 * credentials flag. Each "p" element adds a Picture to a pending list. The "c" end tag creates a
 * Profile from these values and resets them. A "pc" element flags an update, and the super calls
 * keep the "r" check.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OwnedProfilesParser extends GeneralParser{

	private boolean hasUpdate;
	private final List<OwnedProfilesResponse.Picture> currentPictures = new ArrayList<OwnedProfilesResponse.Picture>();
	private final List<OwnedProfilesResponse.Profile> profiles = new ArrayList<OwnedProfilesResponse.Profile>();
	private String userId;
	private boolean hasCredentials;
	private int siteId;
	
	public OwnedProfilesParser() {
		// -1 means no profile is open, so a "c" end tag without a valid site id adds nothing.
		siteId = -1;
	}
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {

			String elementName = getName(localName, qName);
	   		
	   		if(elementName.equals("c")) {
	   			// A missing or non-numeric site id throws NumberFormatException, ending the parse.
	   			siteId = Integer.parseInt(atts.getValue("i"));
	   			userId = atts.getValue("u");
	   			hasCredentials = Boolean.parseBoolean(atts.getValue("c"));
	   		}
	   		else if(elementName.equals("p")) {
	   			String url = atts.getValue("u");
	   			int siteID = Integer.parseInt(atts.getValue("s"));
	   			int pictureId = Integer.parseInt(atts.getValue("i"));
	   			// The pending list is cleared only at a "c" end tag, so "p" elements before any
	   			// "c" are attached to the next profile.
	   			currentPictures.add(new OwnedProfilesResponse.Picture(url, siteID, pictureId));
	   		}
	   		else if(elementName.equals("pc")) {
	   			hasUpdate = true;
	   		}
	   		
	   		super.startElement(uri, localName, qName, atts);
	}
	
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			if(getName(localName, qName).equals("c")) {
				// Site id 0 is accepted here, unlike the positive-id rule for countries.
				if(siteId >= 0 && userId != null)
					profiles.add(new OwnedProfilesResponse.Profile(siteId, userId, hasCredentials, currentPictures));
				siteId = -1;
				userId = null;
				currentPictures.clear();
			}
			super.endElement(uri, localName, qName);
	}
	
	public OwnedProfilesResponse produce() {
		return new OwnedProfilesResponse(profiles, s, m, i);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
		
}
