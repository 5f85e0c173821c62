/*
 * Maps a LogTimeoutJob to JSON and back using sequence, time, adType, pi, cv and a nested
 * terminationType object, with no launchType or sourceID. Every key is required on read, and the
 * nested object goes through TerminationTypeMarshaller as text. A JSONException is logged and
 * rethrown as a ResourceException without its cause.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.client.jobrunner.job.LogTimeoutJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTimeoutJobMarshaller implements Converter<String, LogTimeoutJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogTimeoutJobMarshaller.class);
	/**
	 * Built once in the constructor and shared by convert and restore.
	 */
	private final TerminationTypeMarshaller typeMarshaller;
	
	public LogTimeoutJobMarshaller() {
		this.typeMarshaller = new TerminationTypeMarshaller();
	}
	
	@Override
	public LogTimeoutJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int adType = topOb.getInt("adType");
			int pi = topOb.getInt("pi");
			String cv = topOb.getString("cv");
			JSONObject terminationTypeJson = topOb.getJSONObject("terminationType");
			// A ResourceException from this call is not caught below and leaves convert unchanged.
			TerminationType terminationType = typeMarshaller.convert(terminationTypeJson.toString());
			return new LogTimeoutJob(terminationType, time, sequence, adType, pi, cv);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogTimeoutJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("adType", newVal.getAdType());
			// Reparsing the nested text keeps terminationType a JSON object, as the getJSONObject
			// call in convert requires.
			topOb.put("terminationType", new JSONObject(typeMarshaller.restore(newVal.getType())));
			topOb.put("pi", newVal.getPI());
			topOb.put("cv", newVal.getCV());
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
