/*
 * Replaces each ${key} placeholder with its map value. A key whose value is null is logged, and
 * its placeholder stays.
 */
package com.welrenex.highlander.regex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticRegularExpressions {
	private static final Logger logger = LoggerFactory.getLogger(StaticRegularExpressions.class);
	public static String replacePropertyValues(String input, Map<String, String> propValues) {
		Set<String> keys = new HashSet<String>(propValues.keySet());
		for(String key : keys){
			String realKey = "\\$\\{" + key + "\\}";
			String value = propValues.get(key);
			if (value != null) {
				// quoteReplacement keeps $ and \ in the value literal, so ${price} with value "$5"
				// becomes "$5" instead of a group reference.
				input = input.replaceAll(realKey, Matcher.quoteReplacement(value));
			} else {
				logger.error("COULDN'T REPLACE FOR " + realKey + " Because it was null");
			}
		}
		logger.debug("replace prop values output " + input);
		return input;
	}
	
}
