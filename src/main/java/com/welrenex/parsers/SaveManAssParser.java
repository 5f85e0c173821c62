/*
 * Reads status, id and message from the "r" element, flags "pc", and produce logs and wraps them.
 * It overrides startElement without calling super, so GeneralParser's required-attribute check
 * does not run here.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.SaveManAssResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaveManAssParser extends GeneralParser {

	private final static Logger logger = LoggerFactory.getLogger(SaveManAssParser.class);
	
	private boolean hasUpdate;
	private String status;
	private String id;
	private String message;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
   		
   		String elementName = getName(localName, qName);
   		
   		// A missing attribute stays null instead of aborting the parse.
   		if(elementName.equals("r")) {
   			status = atts.getValue("s");
   			id = atts.getValue("i");
   			message = atts.getValue("m");
   		}
   		else if(elementName.equals("pc")) {
   			hasUpdate = true;
   		}
		
	}
	
	/**
	 * Fields are null if no "r" element was seen.
	 */
	public SaveManAssResponse produce() {
		logger.info("i:"+ id);
		logger.info("M:" + message);
		logger.info("s: " + status);
		return new SaveManAssResponse(status, message, id);
	}
	
	public boolean hasUpdate() {
		return hasUpdate;
	}
	
}
