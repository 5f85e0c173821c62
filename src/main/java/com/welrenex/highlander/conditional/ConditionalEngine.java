package com.welrenex.highlander.conditional;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of a reply. The property named by the identifiers key (e.g. REDIRECT_IDENTIFIERS) holds entries
 * split by the delimiter regex, each written KEY=REGEX; the reply is the property of the same name with IDENTIFIERS
 * read as RESPONSE (REDIRECT_RESPONSE). An entry whose regex is found gives KEY its first group, or the whole match
 * when it has no group; one not found gives nothing.
 */
public class ConditionalEngine {

	private final String identifiersKey;
	private final Map<String, String> properties;
	private final String delimiterRegex;

	public ConditionalEngine(String identifiersKey, Map<String, String> properties, String delimiterRegex) {
		this.identifiersKey = identifiersKey;
		this.properties = properties;
		this.delimiterRegex = delimiterRegex;
	}

	public Map<String, String> process() {
		Map<String, String> values = new HashMap<String, String>();
		String identifiers = properties.get(identifiersKey);
		String response = properties.get(identifiersKey.replace("IDENTIFIERS", "RESPONSE"));
		if (identifiers == null || response == null) {
			return values;
		}
		for (String entry : identifiers.split(delimiterRegex)) {
			int equals = entry.indexOf('=');
			if (equals > 0) {
				Matcher matcher = Pattern.compile(entry.substring(equals + 1)).matcher(response);
				if (matcher.find()) {
					values.put(entry.substring(0, equals).trim(), matcher.group(matcher.groupCount() > 0 ? 1 : 0));
				}
			}
		}
		return values;
	}
}
