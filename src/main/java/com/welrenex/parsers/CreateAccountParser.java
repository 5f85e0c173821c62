/*
 * Handles a create-account response as a SAX handler. It takes status, id and message from the "r"
 * element and records whether a "pc" element appeared; no element text is read. After parsing,
 * produce logs the three values and wraps them in a response.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.CreateAccountResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreateAccountParser extends DefaultHandler {

	private final static Logger logger = LoggerFactory.getLogger(CreateAccountParser.class);
	
	private boolean hasUpdate;
	private String status;
	private String id;
	private String message;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		
		String elementName = getName(localName, qName);

   		if(elementName.equals("r")) {
   			status = atts.getValue("s");
   			id = atts.getValue("i");
   			message = atts.getValue("m");
   			// Any of the three attributes missing aborts the parse, so a completed parse that saw
   			// an "r" has all three set.
   			if(status == null || id == null || message == null) {
   				throw new SAXException("<CreateAccountParser><1>, Invalid Response");
   			}
   		}
   		else if(elementName.equals("pc")) {
   			hasUpdate = true;
   		}

	}
	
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
   		
		// A non-empty trimmed local name is preferred; otherwise the trimmed qualified name is
		// used, and "" results when both are null.
		if(localTrimmed.length() > 0 ) {
   			elementName = localTrimmed;
   		}
   		else {
   			elementName = qTrimmed;
   		}
		
		return elementName;
	}
	
	/**
	 * End tags carry nothing this response needs, so this override does nothing.
	 */
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {}
	
	/**
	 * If the document had no "r" element, all three values passed here are null.
	 */
	public CreateAccountResponse produce() {
		logger.info("i:"+ id);
		logger.info("M:" + message);
		logger.info("s: " + status);
		return new CreateAccountResponse(status, message, id);
	}
	
	public boolean hasUpdate() {
		return hasUpdate;
	}
}
