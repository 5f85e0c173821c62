/*
 * Turns a schema document into a map from AdSpec to request schema. parse reads the stream as
 * UTF-8, cuts out every <strippedN> block into a side map, and parses what remains as one JSON
 * object. It then walks the numeric ad type keys 1, 2, 3 and so on, using interpretStatic both to
 * name each AdSpec and to stop the walk. Each ad type entry is routed by its request-engine code
 * to a parse method, which builds the SolicitRequest via parseRequest and wraps it with the engine
 * codes and the stripped blocks.
 */
package com.welrenex.highlander.schema;

import com.welrenex.android.configuration.AdSpec;
import com.welrenex.highlander.beans.OAuthSolicitSchema;
import com.welrenex.highlander.beans.PropertyExpression;
import com.welrenex.highlander.beans.Schema;
import com.welrenex.highlander.beans.SolicitRequest;
import com.welrenex.highlander.beans.SolicitResponse;
import com.welrenex.highlander.beans.SolicitSchema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import llc.ufwa.util.StreamUtil;

import org.json2.JSONArray;
import org.json2.JSONObject;
import org.json2.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaParser {
	private static final Logger logger = LoggerFactory.getLogger(SchemaParser.class);
	
	/**
	 * Returns whatever schemas were built. A read failure yields an empty map, while ad types with
	 * no key or an unhandled request-engine code are left out.
	 */
	public Map<AdSpec, Schema> parse(InputStream schemaIn) {
		Map<AdSpec, Schema> parsedSchemas = new HashMap<AdSpec, Schema>();
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		String fullSchemaString;
		try {
			try {
				StreamUtil.copyTo(schemaIn, out);
			} finally {
				schemaIn.close();
			}
			fullSchemaString = new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			logger.error("failed to parse");
			return parsedSchemas;
		}
		
		logger.info("Full schema " +fullSchemaString);
		
		int stripID;
		
		Map<String, String> strippedData = new HashMap<String, String>();
		
		// Looks for blocks tagged stripped0 through stripped999, so a tag number of 1000 or more
		// is never extracted. Only the first block per number is taken, but replace removes every
		// identical copy of its text from the schema.
		for (stripID = 0; stripID < 1000; stripID++) {
			
			String regex = "<stripped" + stripID + ">[\\s\\S]*?<\\/stripped" + stripID + ">";
			
			Pattern pattern = Pattern.compile(regex);

			Matcher matcher = pattern.matcher(fullSchemaString);
			
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String extractedOne = fullSchemaString.substring(start, end);
				fullSchemaString = fullSchemaString.replace(extractedOne, "");
				extractedOne = extractedOne.replace("<stripped" + stripID + ">", "");
				extractedOne = extractedOne.replace("</stripped" + stripID + ">", "");
				
				logger.info("stripped"+stripID+":"+extractedOne);
				// Stored without its tags under strip plus the number; for example,
				// <stripped3>abc</stripped3> becomes strip3 -> abc. The JSON parse below only sees
				// the schema with these blocks removed.
				strippedData.put("strip" + stripID, extractedOne);
			}
		}
		
		
		
		JSONObject topObject = new JSONObject(new JSONTokener(fullSchemaString));
		
		int adType = 0;
		// The loop has no other exit. It ends at the first number interpretStatic does not map,
		// which is 20, so keys beyond a gap in that numbering are never read.
		while (true) {
			adType++;
			AdSpec spec = interpretStatic(adType);
			if (spec == null) {
				logger.debug("DERPDERPDERP RETURN PARSED SCHEMAS");
				return parsedSchemas;
			}
			String key = String.valueOf(adType);
			
			if (topObject.has(key)) {
				
				JSONObject adTypeObject;
				JSONObject tempAdTypeObject = topObject.getJSONObject(String.valueOf(adType));
				// A redirect names another top-level key whose object is used in place of this
				// one. Only one hop is followed, and the result is still stored under this ad
				// type's AdSpec.
				if (tempAdTypeObject.has("redirect")) {
					String redirect = tempAdTypeObject.getString("redirect");
					adTypeObject = topObject.getJSONObject(redirect);
				}else {
					adTypeObject = tempAdTypeObject;
				}
				logger.debug("AdTypeObject "+ adTypeObject);
				Schema parsed = null;
				
				// Codes 1 and 4 both use the plain solicit parse. Any other code leaves parsed
				// null, so the ad type is skipped.
				switch (adTypeObject.getInt("request-engine")) {
				case 1:
					logger.debug("derpderp SOLICIT_REQUEST_ENGINE ");
					parsed = parseSolicitSchema(adTypeObject, strippedData);
					break;
				case 2:
					logger.debug("derpderp OAUTH_SOLICIT_REQUEST_ENGINE ");
					parsed = parseOAuthSolicitSchema(adTypeObject, strippedData);
					break;
				case 3:
					logger.debug("derpderp JS_SOLICIT_REQUEST_ENGINE ");
					parsed = parseJSRedirectSchema(adTypeObject, strippedData);
					break;
				case 4:
					logger.debug("derpderp REDIRECT_SOLICIT_REQUEST_ENGINE ");
					parsed = parseSolicitSchema(adTypeObject, strippedData);
					break;
				}

				if (parsed != null) {
					parsedSchemas.put(spec, parsed);
				}
			}
			
		}

	}

	
	private SolicitSchema parseJSRedirectSchema(JSONObject adType, Map<String, String> strippedData) {
		int requestEngine = adType.getInt("request-engine");
		int renderEngine = adType.getInt("render-engine");
		JSONObject request = adType.getJSONObject("request");
		SolicitRequest requestObject = parseRequest(request,adType);
		JSONObject response = adType.getJSONObject("response");
		parseResponseObject(response);
		logger.debug("DERPDERPDERP PARSEJSREDIRECTSCHEMA");
		
		
		return new SolicitSchema(requestEngine, renderEngine, requestObject, strippedData);
	}

	/**
	 * Reads the two engine codes and the request; every ad type object must carry request-engine,
	 * render-engine and request.
	 */
	private SolicitSchema parseSolicitSchema(JSONObject adType, Map<String, String> strippedData) {
		
		int requestEngine = adType.getInt("request-engine");
		int renderEngine = adType.getInt("render-engine");
		JSONObject request = adType.getJSONObject("request");
		SolicitRequest requestObject = parseRequest(request,adType);
		
		return new SolicitSchema(requestEngine, renderEngine, requestObject, strippedData);
	}

	/**
	 * Parses a second request under oauth-request with the same rules as the main one.
	 * oauth-response and response must also be present as objects.
	 */
	private OAuthSolicitSchema parseOAuthSolicitSchema(JSONObject adType, Map<String, String> strippedData) {
		int requestEngine = adType.getInt("request-engine");
		int renderEngine = adType.getInt("render-engine");
		JSONObject request = adType.getJSONObject("request");
		SolicitRequest requestObject = parseRequest(request,adType);
		JSONObject response = adType.getJSONObject("response");
		parseResponseObject(response);
		
		JSONObject oAuthRequest = adType.getJSONObject("oauth-request");
		SolicitRequest oAuthRequestObject = parseRequest(oAuthRequest,adType);
		JSONObject oAuthResponse = adType.getJSONObject("oauth-response");
		parseResponseObject(oAuthResponse);
		return new OAuthSolicitSchema(requestEngine, renderEngine, requestObject, oAuthRequestObject, strippedData);
	}

	/**
	 * Builds a request from url, body, method and headers, which must all be present, plus
	 * optional properties.
	 */
	private SolicitRequest parseRequest(JSONObject request,JSONObject adType) {
		String URL = request.getString("url");
		String body = request.getString("body");
		Map<String, String> parsedRequestProps = new HashMap<String, String>();
		Map<String, String> parsedHeaders = new HashMap<String, String>();

		String method = request.getString("method");

		// A body of the form JSON:name is replaced by the serialized object stored under name on
		// the ad type object, not on the request. For example, JSON:payload gives
		// adType.getJSONObject("payload").toString().
		if (body.startsWith("JSON:")) {
			String bodyElem = body.substring("JSON:".length(), body.length());
			JSONObject bodyOb = adType.getJSONObject(bodyElem);
			logger.debug("bodyOb: " + bodyOb.toString());
			body = bodyOb.toString();
		}
		// headers is an array of two-element arrays [name, value]. A repeated name keeps its last
		// value, and entries beyond the second are ignored.
		JSONArray headers = request.getJSONArray("headers");
		for (int headerIndex = 0; headerIndex < headers.length(); headerIndex++) {
			JSONArray header = headers.getJSONArray(headerIndex);
			String headerKey = header.getString(0);
			String headerValue = header.getString(1);
			parsedHeaders.put(headerKey, headerValue);
		}
		// properties uses the same pair format and reuses the headers variable, but fills the
		// separate request property map.
		if (request.has("properties")) {
			headers = request.getJSONArray("properties");
			for (int headerIndex = 0; headerIndex < headers.length(); headerIndex++) {
				JSONArray header = headers.getJSONArray(headerIndex);
				String headerKey = header.getString(0);
				String headerValue = header.getString(1);
				parsedRequestProps.put(headerKey, headerValue);
			}
		}
		return new SolicitRequest(URL, body, method, parsedRequestProps, parsedHeaders);
	}

	/**
	 * Collects one PropertyExpression per expression entry, keyed by its key field, so a later
	 * duplicate replaces an earlier one. default, key and expression are required; the trim
	 * strings and true value default to empty and the offsets to 0.
	 */
	private SolicitResponse parseResponseObject(JSONObject response) {
		Map<String, PropertyExpression> parsedExpressions = new HashMap<String, PropertyExpression>();
		String trimfront;
		String trimend;
		String trueVal;
		
		int endIndex;
		int startIndex;
		JSONArray expressions = response.getJSONArray("expressions");
		for (int expressionIndex = 0; expressionIndex < expressions.length(); expressionIndex++) {
			JSONObject expression = expressions.getJSONObject(expressionIndex);
			String defaultValue = expression.getString("default");
			String expressionKey = expression.getString("key");
			String expressionValue = expression.getString("expression");
			
			if(expression.has("expressionStart")){
				trimfront = expression.getString("expressionStart");
			}else{
				trimfront = "";
			}
			if(expression.has("expressionTrueValue")){
				trueVal = expression.getString("expressionTrueValue");
			}else{
				trueVal = "";
			}
			if (expression.has("expressionEnd")) {
				trimend = expression.getString("expressionEnd");
			}else{
				trimend = "";

			}
			
			if(expression.has("endOffset")){
				endIndex = expression.getInt("endOffset");
			}else{
				endIndex = 0;
			}
			if(expression.has("startOffset")){
				startIndex = expression.getInt("startOffset");
			}else{
				startIndex = 0;
			}
			
			
			// endOffset is passed before startOffset in this argument list.
			parsedExpressions.put(expressionKey, new PropertyExpression(expressionValue, defaultValue, trimfront, trimend, endIndex, startIndex, trueVal));
		}
		return new SolicitResponse(parsedExpressions);
	}

	/**
	 * Maps the schema's numeric ad type keys 1 to 19 onto AdSpec values and returns null for
	 * anything else. parse relies on that null to end its scan, so a new type must take the next
	 * free number, 20.
	 */
	public static AdSpec interpretStatic(int rawType) {
		AdSpec returnVal;
		switch (rawType) {
		case 1:
			returnVal = AdSpec.VIDEO;
			break;
		case 2:
			returnVal = AdSpec.RICH_MEDIA_GENERIC;
			break;
		case 3:
			returnVal = AdSpec.STATIC_INTERSTITIAL;
			break;
		case 4:
			returnVal = AdSpec.STATIC_MED_RECT;
			break;
		case 5:
			returnVal = AdSpec.STATIC_BANNER;
			break;
		case 6:
			returnVal = AdSpec.RICH_MEDIA_MED_RECT;
			break;
		case 7:
			returnVal = AdSpec.RICH_MEDIA_BANNER;
			break;
		case 8:
			returnVal = AdSpec.RICH_MEDIA_INTERSTITIAL;
			break;
		case 9:
			returnVal = AdSpec.STATIC_INTERSTITIAL_LANDSCAPE;
			break;
		case 10:
			returnVal = AdSpec.RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
			break;
		case 11:
			returnVal = AdSpec.TABLET_STATIC_INTERSTITIAL_LANDSCAPE;
			break;
		case 12:
			returnVal = AdSpec.TABLET_STATIC_INTERSTITIAL;
			break;
		case 13:
			returnVal = AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL;
			break;
		case 14:
			returnVal = AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
			break;
		case 15:
			returnVal = AdSpec.STATIC_LEADERBOARD;
			break;
		case 16:
			returnVal = AdSpec.STATIC_SKYSCRAPER;
			break;
		case 17:
			returnVal = AdSpec.RICH_MEDIA_LEADERBOARD;
			break;
		case 18:
			returnVal = AdSpec.RICH_MEDIA_SKYSCRAPER;
			break;
		case 19:
			returnVal = AdSpec.VIDEO_TABLET;
			break;
		default:
			returnVal = null;
			break;
		}
		return returnVal;
	}

}
