/*
 * Reads a client configuration response as a SAX handler. The "r" element supplies status, id,
 * message and config version. Each "cv" element sets the current name, and each "v" end tag stores
 * the text gathered since the last start tag under that name. A "pc" element flags an update.
 * After parsing, produce logs everything and builds the response from status, message, id and the
 * name-value map; the version is only logged.
 */
package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.ClientConfigurationResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse Client Configuration response
 */
public class ClientConfigurationParser extends DefaultHandler {
	
	/**
	 * Logger
	 */
	private final static Logger logger = LoggerFactory.getLogger(ClientConfigurationParser.class);
	
	private boolean hasUpdate;
	
	private String status;
	
	private String id;
	
	private String message;
	
	private String value;
	
	private String name;
	
	private String version;
	
	private final Map<String, String> map = new HashMap<String, String>();
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {

		String elementName = getName(localName, qName);
		// Resetting at every start tag means the text stored at a "v" end is only what came after
		// the most recent start tag, which is the v element's own text when it has no children.
		value = "";
   		
   		if(elementName.equals("r")) {
   			
   			/*
   			 * Get the attributes
   			 */
   			status = atts.getValue("s");
   			id = atts.getValue("i");
   			message = atts.getValue("m");
   			version = atts.getValue("cfv");
   			
   			// All four attributes are required, and any one missing aborts the whole parse.
   			if(status == null || id == null || message == null || version == null) {
   				throw new SAXException("<ClientConfigurationParser><1>, Invalid Response");
   			}
   		}
   		
   		/*
   		 * Client Value
   		 */
   		else if(elementName.equals("cv")) {
   			// The name stays set until the next "cv", so every "v" after it is stored under that
   			// name. A "v" seen before any "cv" is stored under a null key, which HashMap accepts.
   			name = atts.getValue("n");
   		}
   		
   		/*
   		 * Is There An Update
   		 */
   		else if(elementName.equals("pc")) {
   			hasUpdate = true;
   		}
		
	}
	
	@Override
	public void characters(final char[] acData, final int iStart, final int iLength) throws SAXException {
		// Characters chunks are appended, so text split across several callbacks is kept whole.
		this.value = this.value + new String(acData, iStart, iLength);
    }
	
	/**
	 * Returns the trimmed local name if present, otherwise the trimmed qualified name.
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
   		
		// The local name wins whenever it is non-empty, so a namespace-aware parser yields "r" for
		// "x:r". Without namespace processing the local name is empty and the qualified name is
		// used.
		if(localTrimmed.length() > 0 ) {
   			elementName = localTrimmed;
   		}
   		else {
   			elementName = qTrimmed;
   		}
		
		return elementName;
	}
	
	@Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		
		if(getName(localName, qName).equals("v")) {
			// A repeated name replaces the earlier value, since HashMap.put overwrites.
			map.put(name, value);
		}
	}
	
	
	public ClientConfigurationResponse produce() {
		logger.info("Producing Client Configuration:");
		logger.info("i:"+ id);
		logger.info("M:" + message);
		logger.info("version: " + version);
		logger.info("s: " + status);
		for(Map.Entry<String, String> entry : map.entrySet()) {
			logger.info("key: " + entry.getKey());
			logger.info("Value: " + entry.getValue());
		}
		return new ClientConfigurationResponse(status, message, id, map);
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}
	
}
