/*
 * Maps a LogRetrievedJob to JSON and back using sequence, time, adType, pi, cv, a nested
 * terminationType object and sourceID. Unlike the clicked and impression forms, it has no
 * launchType. Every key except sourceID is required on read. The nested object passes through
 * TerminationTypeMarshaller as text, and a JSONException is logged and rethrown as a
 * ResourceException without its cause.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.client.jobrunner.job.LogRetrievedJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRetrievedJobMarshaller implements Converter<String, LogRetrievedJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogRetrievedJobMarshaller.class);
	/**
	 * Reused for the nested terminationType in both directions.
	 */
	private final TerminationTypeMarshaller typeMarshaller;
	
	public LogRetrievedJobMarshaller() {
		this.typeMarshaller = new TerminationTypeMarshaller();
	}
	
	@Override
	public LogRetrievedJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int adType = topOb.getInt("adType");
			int pi = topOb.getInt("pi");
			String cv = topOb.getString("cv");
			// The stored sourceID is read when present, otherwise an empty sourceID is used.
			String sourceID=topOb.optString("sourceID", ""); 
			JSONObject terminationTypeJson = topOb.getJSONObject("terminationType");
			// A ResourceException from the nested conversion passes straight out, since only
			// JSONException is caught.
			TerminationType terminationType = typeMarshaller.convert(terminationTypeJson.toString());
			return new LogRetrievedJob(terminationType, time, sequence, adType, pi, cv ,sourceID);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogRetrievedJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("adType", newVal.getAdType());
			// Keys are written in a different order than convert reads them, which is harmless
			// because both sides work by key name. The reparse keeps terminationType a nested
			// object.
			topOb.put("terminationType", new JSONObject(typeMarshaller.restore(newVal.getType())));
			topOb.put("pi", newVal.getPI());
			topOb.put("cv", newVal.getCV());
			topOb.put("sourceID",newVal.getSourceID());
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
