package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.PingResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a Ping reply: the "r" element's attributes and the "pc" (update available) flag.
 */
public class PingParser extends GeneralParser {

	private boolean hasUpdate;

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		if (getName(localName, qName).equals("pc")) {
			hasUpdate = true;
		}
		super.startElement(uri, localName, qName, atts);
	}

	public PingResponse produce() {
		return new PingResponse(s, m, i);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
}
