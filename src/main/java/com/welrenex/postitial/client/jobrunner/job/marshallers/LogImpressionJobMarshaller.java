/*
 * Converts a LogImpressionJob to and from a JSON object. The object holds sequence, time,
 * launchType, adType, pi, cv, a nested terminationType object and sourceID. Every key except
 * sourceID is required when reading. The nested object passes through TerminationTypeMarshaller as
 * text in both directions. A JSONException is logged and rethrown as a ResourceException without
 * its cause.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.data.pojos.TerminationType;
import com.welrenex.postitial.client.jobrunner.job.LogImpressionJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a LogImpressionJob to JSON; restore writes sourceID and convert reads it back.
 */
public class LogImpressionJobMarshaller implements Converter<String, LogImpressionJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogImpressionJobMarshaller.class);
	/**
	 * Built once per instance and reused for the nested terminationType in both directions.
	 */
	private final TerminationTypeMarshaller typeMarshaller;
	
	public LogImpressionJobMarshaller() {
		this.typeMarshaller = new TerminationTypeMarshaller();
	}
	
	@Override
	public LogImpressionJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int launchType = topOb.getInt("launchType");
			int adType = topOb.getInt("adType");
			int pi = topOb.getInt("pi");
			String cv = topOb.getString("cv");
			// Jobs stored without a sourceID come back with an empty
			// sourceID.
			String sourceID=topOb.optString("sourceID", ""); 
			JSONObject terminationTypeJson = topOb.getJSONObject("terminationType");
			// A ResourceException raised by the nested marshaller is not caught here and leaves
			// this method as it is.
			TerminationType terminationType = typeMarshaller.convert(terminationTypeJson.toString());
			return new LogImpressionJob(terminationType, launchType, time, sequence, adType, pi, cv,sourceID);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogImpressionJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("launchType", newVal.getLaunchType());
			topOb.put("adType", newVal.getAdType());
			topOb.put("pi", newVal.getPI());
			topOb.put("cv", newVal.getCV());
			// typeMarshaller.restore yields text, and wrapping it in a JSONObject stores
			// terminationType as an object, which convert needs for getJSONObject.
			topOb.put("terminationType", new JSONObject(typeMarshaller.restore(newVal.getType())));
			// Written on each restore so that convert reads the stored value back instead of
			// falling to its empty default.
			topOb.put("sourceID",newVal.getSourceID());
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
