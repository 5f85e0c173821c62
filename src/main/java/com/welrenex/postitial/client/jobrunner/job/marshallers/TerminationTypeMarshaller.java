/*
 * Maps a TerminationType to a flat JSON object and back; this is the nested form the job
 * marshallers embed under terminationType. restore writes all ten values. convert reads all of
 * them, except that firstPercentage and subsequentPercentage fall back to 100 when absent.
 * adTypePriority is kept as comma-separated text and rebuilt into a list of integers. Unlike the
 * job marshallers, both directions attach the JSONException as the cause of the ResourceException.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.data.pojos.TerminationType;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;
import llc.ufwa.util.StringUtilities;

import org.json2.JSONException;
import org.json2.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminationTypeMarshaller implements Converter<String, TerminationType>{
	private static final Logger logger = LoggerFactory.getLogger(TerminationTypeMarshaller.class);
	
	@Override
	public TerminationType convert(String old) throws ResourceException {
		try {
			JSONObject topOb = new JSONObject(old);
			int sourceTypeID = topOb.getInt("sourceTypeID");
			int partnerAdSourceId = topOb.getInt("partnerAdSourceId");
			String partnerAdSourceAccountId = topOb.getString("partnerAdSourceAccountId");
			int priority = topOb.getInt("priority");
			int refreshInterval = topOb.getInt("refreshInterval");
			String adTypePriorityString = topOb.getString("adTypePriority");
			List<Integer> adTypePriority = new ArrayList<Integer>(); 
			int triggerID = topOb.getInt("triggerID");
			// 100 is used only when the key is absent. When the key is present, it is read with
			// getInt like the other fields.
			int firstPercentage = 100;
			if(topOb.has("firstPercentage")){
				firstPercentage = topOb.getInt("firstPercentage");
			}
			int subsequentPercentage = 100;
			if(topOb.has("subsequentPercentage")){
				subsequentPercentage = topOb.getInt("subsequentPercentage");
			}
			boolean kitkatRMEnable = topOb.getBoolean("kitkatRMEnable");
			
			// A blank string yields an empty list. Otherwise each piece that Integer.valueOf
			// rejects is logged and skipped, so 4,,6 splits into 4, empty and 6 and gives [4, 6].
			if(!adTypePriorityString.trim().equals("")){
				String[] split = adTypePriorityString.split(",");
				for(String elem : split){
					try{
						adTypePriority.add(Integer.valueOf(elem));
					}catch(Exception e){
						logger.error("Failed to parse " + elem, e);
					}
				}
			}
			// Arguments follow the TerminationType constructor order, with firstPercentage,
			// subsequentPercentage and kitkatRMEnable after triggerID.
			return new TerminationType(sourceTypeID, partnerAdSourceId, partnerAdSourceAccountId, priority, refreshInterval, adTypePriority,triggerID,firstPercentage,subsequentPercentage,kitkatRMEnable);
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to convert", e);
		}
	}

	@Override
	public String restore(TerminationType newVal) throws ResourceException {
		JSONObject topOb = new JSONObject();
		try {
			topOb.put("sourceTypeID", newVal.getSourceTypeID());
			topOb.put("partnerAdSourceId", newVal.getPartnerAdSourceId());
			topOb.put("partnerAdSourceAccountId", newVal.getPartnerAdSourceAccountId());
			topOb.put("priority", newVal.getPriority());
			topOb.put("refreshInterval", newVal.getRefreshInterval());
			// Joined into comma-separated text to match the split in convert, not written as a
			// JSON array.
			topOb.put("adTypePriority", StringUtilities.join(newVal.getAdTypePriority(), ","));
			topOb.put("triggerID", newVal.getTriggerID());
			topOb.put("firstPercentage", newVal.getFirstPercentage());
			topOb.put("subsequentPercentage", newVal.getSubsequentPercentage());
			topOb.put("kitkatRMEnable", newVal.isKitkatRMEnable());
			return topOb.toString();
		} catch (JSONException e) {
			logger.error("ERROR:", e);
			throw new ResourceException("Failed to generate json", e);
		}
	}

}
