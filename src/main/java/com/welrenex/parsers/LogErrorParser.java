package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.LogErrorResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a LogError reply: the "r" element's attributes and the "pc" (update available) flag.
 */
public class LogErrorParser extends GeneralParser {

	private boolean hasUpdate;

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		if (getName(localName, qName).equals("pc")) {
			hasUpdate = true;
		}
		super.startElement(uri, localName, qName, atts);
	}

	public LogErrorResponse produce() {
		return new LogErrorResponse(s, i);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
}
