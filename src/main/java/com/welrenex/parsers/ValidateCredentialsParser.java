package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;
import com.welrenex.PicDial.beans.web.response.ValidateCredentialsResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a ValidateCredentials reply: the "r" element, the "pc" flag, the account as a "c" element
 * with i (site id), u (user id) and s (the check's code), and its pictures as "p" elements
 * (u, s, i).
 */
public class ValidateCredentialsParser extends UpdateFlagParser {

	private int code;
	private int siteId = -1;
	private String userId;
	private final List<OwnedProfilesResponse.Picture> pictures = new ArrayList<OwnedProfilesResponse.Picture>();

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		String elementName = getName(localName, qName);
		if (elementName.equals("c")) {
			siteId = Integer.parseInt(atts.getValue("i"));
			userId = atts.getValue("u");
			code = Integer.parseInt(atts.getValue("s"));
		}
		else if (elementName.equals("p")) {
			pictures.add(new OwnedProfilesResponse.Picture(atts.getValue("u"), Integer.parseInt(atts.getValue("s")),
					Integer.parseInt(atts.getValue("i"))));
		}
		super.startElement(uri, localName, qName, atts);
	}

	public ValidateCredentialsResponse produce() {
		return new ValidateCredentialsResponse(m, i, s, code, siteId, userId, pictures);
	}
}
