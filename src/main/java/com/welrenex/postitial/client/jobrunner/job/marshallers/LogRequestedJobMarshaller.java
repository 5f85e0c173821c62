/*
 * Maps a LogRequestedJob to a JSON object holding only sequence, time and launchType, and back,
 * with no nested terminationType. All three keys are required when reading. A JSONException in
 * either direction is logged and rethrown as a ResourceException without its cause.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.postitial.client.jobrunner.job.LogRequestedJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRequestedJobMarshaller implements Converter<String, LogRequestedJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogRequestedJobMarshaller.class);
	
	@Override
	public LogRequestedJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int launchType = topOb.getInt("launchType");
			// The constructor takes time, sequence, launchType, which is not the order the keys
			// are read in.
			return new LogRequestedJob(time, sequence, launchType);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogRequestedJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("launchType", newVal.getLaunchType());
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
