/*
 * Base SAX handler for responses whose "r" element carries status s, id i and message m.
 * Subclasses add their own element handling and call the super methods so this attribute check
 * still runs. The value field holds the text from the latest characters callback.
 */
package com.welrenex.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class GeneralParser extends DefaultHandler {

	protected String s;
	
	protected String i;
	
	protected String m;
	
	protected String value;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		String elementName = getName(localName, qName);
   		if(elementName.equals("r")) {
   			s = atts.getValue("s");
   			i = atts.getValue("i");
   			m = atts.getValue("m");
   			// Missing any one of the three attributes aborts the parse.
   			if(s == null || i == null || m == null) {
   				throw new SAXException("<GeneralParser><1>, Invalid Response");
   			}
   		}
	}
	
	@Override
	public void characters(final char[] acData, final int iStart, final int iLength) throws SAXException {
		// Each callback replaces value rather than adding to it.
		this.value = new String(acData, iStart, iLength);
    }
	
	/**
	 * Returns the trimmed local name only when it is non-empty and shorter than
	 * the trimmed qualified name, otherwise the trimmed qualified name.
	 */
	public static String getName(final String localName, final String qName) {
		
		final String qTrimmed;
   		
   		if(qName != null)
   			qTrimmed = qName.trim();
   		else
   			qTrimmed = "";

   		final String localTrimmed; 
   		
   		if(localName != null)
   			localTrimmed = localName.trim();
   		else
   			localTrimmed = "";
   		
   		final String elementName;
   		
		// For example, local "c" with qName "ns:c" gives "c". Local "c" with qName "c" gives the
		// qName "c", because the local name is not shorter. An empty local name always falls back
		// to the qName.
		if(localTrimmed.length() > 0 && localTrimmed.length() < qTrimmed.length()) {
   			elementName = localTrimmed;
   		}
   		else {
   			elementName = qTrimmed;
   		}
		
		return elementName;
	}
	
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {}
	
}
