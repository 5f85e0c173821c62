/*
 * Turns a list of longs into the bytes of their comma-joined text and back. restore returns an
 * empty list for null, zero-length or blank input, and otherwise parses each comma-separated piece
 * with Long.parseLong.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import java.util.LinkedList;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;
import llc.ufwa.util.StringUtilities;

public class ListConverter implements Converter<LinkedList<Long>, byte[]> {

	@Override
	public byte[] convert(LinkedList<Long> old) throws ResourceException {
		String joined = StringUtilities.join(old, ",");
		// getBytes here and new String in restore both use the platform default charset, so both
		// sides must run with the same one.
		return joined.getBytes();
	}

	@Override
	public LinkedList<Long> restore(byte[] newVal) throws ResourceException {
		LinkedList<Long> returnVal;
		if(newVal != null && newVal.length != 0){
			String joined = new String(newVal);
			if(joined.trim().equals("")){
				returnVal = new LinkedList<Long>();
			}else{
				String[] split = joined.split(",");
				returnVal = new LinkedList<Long>();
				for(String splitItem : split){
					// Text 3,7 gives [3, 7]; a piece that is not a plain long makes parseLong
					// throw a NumberFormatException out of restore.
					returnVal.add(Long.parseLong(splitItem));
				}
			}
		}else{
			returnVal = new LinkedList<Long>();
		}
		return returnVal;
	}

}
