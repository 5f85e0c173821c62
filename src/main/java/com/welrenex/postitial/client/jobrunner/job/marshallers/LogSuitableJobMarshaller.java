/*
 * Maps a LogSuitableJob to JSON and back, with sequence, time, launchType and adTypePriority
 * stored as comma-separated text. sequence, time and launchType are required on read.
 * adTypePriority is optional on read, though restore always writes it.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.postitial.client.jobrunner.job.LogSuitableJob;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;
import llc.ufwa.util.StringUtilities;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSuitableJobMarshaller implements Converter<String, LogSuitableJob> {

	private static final Logger logger = LoggerFactory.getLogger(LogSuitableJobMarshaller.class);
	
	@Override
	public LogSuitableJob convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sequence = topOb.getInt("sequence");
			long time = topOb.getLong("time");
			int launchType = topOb.getInt("launchType");
			List<Integer> adTypePriority = new ArrayList<Integer>();
			// A missing or blank adTypePriority leaves the list empty instead of failing the
			// conversion.
			if(topOb.has("adTypePriority")){
				String adTypePriorityString = topOb.getString("adTypePriority");
				if(!adTypePriorityString.trim().equals("")){
					String[] split = adTypePriorityString.split(",");
					for(String elem : split){
						try{
							// Any piece that Integer.valueOf rejects is logged and skipped, so the
							// text 2,x,5 gives [2, 5] and the job is still built.
							adTypePriority.add(Integer.valueOf(elem));
						}catch(Exception e){
							logger.error("Failed to parse " + elem, e);
						}
					}
				}
			}
			return new LogSuitableJob(launchType, time, sequence,adTypePriority);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

	@Override
	public String restore(LogSuitableJob newVal) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject();
			topOb.put("sequence", newVal.getSequence());
			topOb.put("time", newVal.getTime());
			topOb.put("launchType", newVal.getLaunchType());
			// The list is stored as one joined string, not a JSON array, to match the split in
			// convert.
			topOb.put("adTypePriority",StringUtilities.join(newVal.getAdTypePriority(),","));
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert");
		}
	}

}
