/*
 * Wraps each supported job in an envelope of the form {"event-type": name, "event": job JSON} and
 * hands the inner object to the marshaller for that job type. convert reads the name, maps it to
 * an EventType and lets that marshaller parse the inner object. restore maps the job's runtime
 * class to an EventType, writes its name and nests the inner marshaller's output. The constructor
 * builds four maps that hold these links, and they must stay in step: each EventType needs a
 * marshaller, a name, a name-to-type entry and a class entry.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.postitial.client.jobrunner.job.LogClickedJob;
import com.welrenex.postitial.client.jobrunner.job.LogEventJob;
import com.welrenex.postitial.client.jobrunner.job.LogImpressionJob;
import com.welrenex.postitial.client.jobrunner.job.LogRequestedJob;
import com.welrenex.postitial.client.jobrunner.job.LogRetrievedJob;
import com.welrenex.postitial.client.jobrunner.job.LogSuitableJob;
import com.welrenex.postitial.client.jobrunner.job.LogTimeoutJob;

import java.util.HashMap;
import java.util.Map;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventJobMarshaller implements Converter<String,LogEventJob>{

	/**
	 * Internal key shared by the four maps; only the strings from marshallerNameMap are written to
	 * JSON, never the constants themselves.
	 */
	private enum EventType{
		IMPRESSION,
		REQUESTED,
		RETRIEVED,
		SUITABLE,
		TIMEOUT,
		CLICKED;
	}
	
	private static final Logger logger = LoggerFactory.getLogger(LogEventJobMarshaller.class);
	/**
	 * Each per-type marshaller is created once per LogEventJobMarshaller and reused on every call.
	 */
	private final Map<EventType, Converter<String,? extends LogEventJob>>marshallerMap;
	private final Map<EventType, String> marshallerNameMap;
	/**
	 * Reverse of marshallerNameMap and used by convert. The lookup is exact and case-sensitive, so
	 * only the six names put in the constructor resolve to a type.
	 */
	private final Map<String, EventType> marshallerEventMap;
	/**
	 * Keyed by exact class because restore looks up newVal.getClass(), so a subclass of a listed
	 * job class has no entry of its own.
	 */
	private final Map<Class<? extends LogEventJob>,EventType> eventTypeMap;
	
	public LogEventJobMarshaller() {
		this.marshallerMap = new HashMap<EventType, Converter<String,? extends LogEventJob>>();
		this.marshallerMap.put(EventType.IMPRESSION, new LogImpressionJobMarshaller());
		this.marshallerMap.put(EventType.REQUESTED, new LogRequestedJobMarshaller());
		this.marshallerMap.put(EventType.RETRIEVED, new LogRetrievedJobMarshaller());
		this.marshallerMap.put(EventType.SUITABLE, new LogSuitableJobMarshaller());
		this.marshallerMap.put(EventType.TIMEOUT, new LogTimeoutJobMarshaller());
		this.marshallerMap.put(EventType.CLICKED, new LogClickedJobMarshaller());
		this.marshallerNameMap = new HashMap<EventType, String>();
		this.marshallerEventMap = new HashMap<String, EventType>();
		this.marshallerNameMap.put(EventType.IMPRESSION, "IMPRESSION");
		marshallerEventMap.put("IMPRESSION", EventType.IMPRESSION);
		this.marshallerNameMap.put(EventType.REQUESTED, "REQUESTED");
		marshallerEventMap.put("REQUESTED", EventType.REQUESTED);
		this.marshallerNameMap.put(EventType.RETRIEVED, "RETRIEVED");
		marshallerEventMap.put("RETRIEVED", EventType.RETRIEVED);
		this.marshallerNameMap.put(EventType.SUITABLE, "SUITABLE");
		marshallerEventMap.put("SUITABLE", EventType.SUITABLE);
		this.marshallerNameMap.put(EventType.TIMEOUT, "TIMEOUT");
		marshallerEventMap.put("TIMEOUT", EventType.TIMEOUT);
		this.marshallerNameMap.put(EventType.CLICKED, "CLICKED");
		marshallerEventMap.put("CLICKED", EventType.CLICKED);
		this.eventTypeMap = new HashMap<Class<? extends LogEventJob>, LogEventJobMarshaller.EventType>();
		this.eventTypeMap.put(LogImpressionJob.class, EventType.IMPRESSION);
		this.eventTypeMap.put(LogRequestedJob.class, EventType.REQUESTED);
		this.eventTypeMap.put(LogRetrievedJob.class, EventType.RETRIEVED);
		this.eventTypeMap.put(LogSuitableJob.class, EventType.SUITABLE);
		this.eventTypeMap.put(LogTimeoutJob.class, EventType.TIMEOUT);
		this.eventTypeMap.put(LogClickedJob.class, EventType.CLICKED);
	}
	
	@Override
	public LogEventJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			// For example,
			// {"event-type":"REQUESTED","event":{"sequence":1,"time":5,"launchType":0}} selects
			// EventType.REQUESTED and then LogRequestedJobMarshaller.
			EventType event = marshallerEventMap.get(topOb.getString("event-type"));
			Converter<String, ? extends LogEventJob> marshaller = this.marshallerMap.get(event);
			// The inner object is turned back into text because the per-type marshallers take a
			// String. A ResourceException they throw passes through unchanged.
			return marshaller.convert(topOb.getJSONObject("event").toString());
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String restore(LogEventJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			EventType eventType = this.eventTypeMap.get(newVal.getClass());
			topOb.put("event-type", this.marshallerNameMap.get(eventType));
			// The unchecked cast relies on the constructor pairing each class in eventTypeMap with
			// the marshaller for that same class, so the marshaller receives the job type it
			// handles.
			Converter<String, LogEventJob> marshaller = (Converter<String, LogEventJob>) this.marshallerMap.get(eventType);
			String converted = marshaller.restore(newVal);
			// Reparsing the inner text nests it as a JSON object, which matches the getJSONObject
			// call in convert.
			topOb.put("event", new JSONObject(converted));
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
