package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.LogErrorResponse;

/**
 * Reads a LogError reply: the "r" element's attributes and the "pc" flag.
 */
public class LogErrorParser extends UpdateFlagParser {

	public LogErrorResponse produce() {
		return new LogErrorResponse(s, i);
	}
}
