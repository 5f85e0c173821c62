/*
 * Maps a LogClickedJob to a flat JSON object and back, using the keys sequence, time, launchType,
 * adType, pi and cv plus a nested terminationType object. convert reads exactly the keys that
 * restore writes. The nested object goes to TerminationTypeMarshaller as text in both directions,
 * so the two classes must agree on its keys. A JSONException in either direction is logged and
 * rethrown as a ResourceException without its cause.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.client.jobrunner.job.LogClickedJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogClickedJobMarshaller implements Converter<String, LogClickedJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogClickedJobMarshaller.class);
	/**
	 * Built once in the constructor and shared by convert and restore for the nested
	 * terminationType.
	 */
	private final TerminationTypeMarshaller typeMarshaller;
	
	public LogClickedJobMarshaller() {
		this.typeMarshaller = new TerminationTypeMarshaller();
	}
	
	@Override
	public LogClickedJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int launchType = topOb.getInt("launchType");
			int adType = topOb.getInt("adType");
			int pi = topOb.getInt("pi");
			String cv = topOb.getString("cv");
			JSONObject terminationTypeJson = topOb.getJSONObject("terminationType");
			// A ResourceException from the nested marshaller is not a JSONException, so it passes
			// straight out of this method and skips the catch below.
			TerminationType terminationType = typeMarshaller.convert(terminationTypeJson.toString());
			return new LogClickedJob(terminationType, launchType, time, sequence, adType, pi, cv);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogClickedJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("launchType", newVal.getLaunchType());
			topOb.put("adType", newVal.getAdType());
			topOb.put("pi", newVal.getPI());
			topOb.put("cv", newVal.getCV());
			// The nested marshaller returns text, which is reparsed here so that terminationType
			// is stored as a JSON object, the form convert reads with getJSONObject.
			topOb.put("terminationType", new JSONObject(typeMarshaller.restore(newVal.getType())));
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
