package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;
import com.welrenex.PicDial.beans.web.response.SetPrimaryPicResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a SetPrimaryPic reply: the "r" element, the "pc" flag and the picture made primary, a "p"
 * element with u (url), s (site id) and i (picture id), as in the owned profiles reply.
 */
public class SetPrimaryPicParser extends UpdateFlagParser {

	private OwnedProfilesResponse.Picture picture;

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		String elementName = getName(localName, qName);
		if (elementName.equals("p")) {
			picture = new OwnedProfilesResponse.Picture(atts.getValue("u"), Integer.parseInt(atts.getValue("s")),
					Integer.parseInt(atts.getValue("i")));
		}
		super.startElement(uri, localName, qName, atts);
	}

	public SetPrimaryPicResponse produce() {
		return new SetPrimaryPicResponse(s, m, i, picture, picture == null ? -1 : picture.getSiteID());
	}
}
