package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.LogEventResponse;

/**
 * Reads a LogEvent reply: the "r" element's attributes and the "pc" flag.
 */
public class LogEventParser extends UpdateFlagParser {

	public LogEventResponse produce() {
		return new LogEventResponse(s, m, i);
	}
}
