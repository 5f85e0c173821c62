/*
 * Collects up to four impression and four click tracking URLs from a property map, each looked up
 * under a fixed key and stripped of backslashes. The constructor fills both lists in key order,
 * and the getters return those same list objects.
 */
package com.welrenex.highlander.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackingURLs {

	
	public static final String IMP_URL = "IMP_URL";
	public static final String IMP_URL2 = "IMP_URL2";
	public static final String IMP_URL3 = "IMP_URL3";
	public static final String IMP_URL4 = "IMP_URL4";
	public static final String CLICK_URL = "CLICK_URL";
	public static final String CLICK_URL2 = "CLICK_URL2";
	public static final String CLICK_URL3 = "CLICK_URL3";
	public static final String CLICK_URL4 = "CLICK_URL4";
	
	private List<String> impressionUrls = new ArrayList<String>();
	private List<String> clickUrls = new ArrayList<String>();
	
	/**
	 * Absent keys are skipped, so each list holds zero to four entries in suffix order. For
	 * example, a map with only IMP_URL and IMP_URL3 gives two impression URLs and no click URLs.
	 */
	public TrackingURLs(final Map<String, String> properties) {
		checkReplaceAdd(properties, IMP_URL, impressionUrls);
		checkReplaceAdd(properties, IMP_URL2, impressionUrls);
		checkReplaceAdd(properties, IMP_URL3, impressionUrls);
		checkReplaceAdd(properties, IMP_URL4, impressionUrls);
		checkReplaceAdd(properties, CLICK_URL, clickUrls);
		checkReplaceAdd(properties, CLICK_URL2, clickUrls);
		checkReplaceAdd(properties, CLICK_URL3, clickUrls);		
		checkReplaceAdd(properties, CLICK_URL4, clickUrls);
	}
	
	public List<String> getImpUrls() {
		return impressionUrls;
	}
	
	public List<String> getClickUrls() {
		return clickUrls;
	}

	public void checkReplaceAdd(Map<String, String> properties, String property, List<String> trackerList) {
		String trackUrl = properties.get(property);
		if (trackUrl != null) {
			trackerList.add(trackUrl.replaceAll("\\\\", ""));
		}
	}

}
