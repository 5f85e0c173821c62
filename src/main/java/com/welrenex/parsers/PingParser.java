package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.PingResponse;

/**
 * Reads a Ping reply: the "r" element's attributes and the "pc" flag.
 */
public class PingParser extends UpdateFlagParser {

	public PingResponse produce() {
		return new PingResponse(s, m, i);
	}
}
