package com.welrenex.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A {@link GeneralParser} that also notes the "pc" (update available) element.
 */
public abstract class UpdateFlagParser extends GeneralParser {

	private boolean hasUpdate;

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		if (getName(localName, qName).equals("pc")) {
			hasUpdate = true;
		}
		super.startElement(uri, localName, qName, atts);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
}
