package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * HTTP client
 * 
 */
public class RESTClient {

	/**
	 * Default GZIP String
	 */
	public static final String GZIP = "gzip";
	
	/**
	 * UTF-8 
	 */
	public static final String UTF8 = "UTF-8";
	
	/**
	 * Internal temporary buffer's size.
	 */
	public static final int BUFFER_SIZE = 4096;
	
	/**
	 * Default connection timeout: ms
	 */
	public static final int TIMEOUT = 10000; // 10 second
	
	/**
	 * Connection timeout for dev: ms
	 */
	public static final int TIMEOUT_DEV = 60000; // 60 seconds
	
	/**
	 * Create basic HTTP parameters.
	 * @param allowredirect when true, redirecting is switched off
	 * @return HttpParams
	 */
	public static HttpParams createParams(boolean allowredirect){
		HttpParams httpParams = new BasicHttpParams();
		if(allowredirect)
		{
			HttpClientParams.setRedirecting(httpParams, false);	
		}
		HttpConnectionParams.setConnectionTimeout(httpParams, FunNetworks.getDevelFile().exists()? TIMEOUT_DEV:TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, FunNetworks.getDevelFile().exists()? TIMEOUT_DEV:TIMEOUT);
		return httpParams;
	}
	
	/**
	 * Executes HTTP GET request for input URL
	 * @param url String representation of the URL being requested
	 * @return HttpResponse
	 * @throws Exception
	 */
	public static HttpResponse get(String url) throws Exception{
		HttpResponse response = null;
		StringBuilder resultStatus=new StringBuilder();
		response =executeRequest(url,null,false,FunNetworks.getUserAgent(),resultStatus,null);
		return response;
	}
	
	/**
	 * Execute the HTTP request
	 * @param url
	 * @param params
	 * @return HttpResponse
	 * @throws Exception 
	 */
	private static HttpResponse executeRequest(String url, String params, boolean usePutMethod, String userAgent, StringBuilder resultStatus,Map<String,String> requestHead) throws Exception {
		HttpClient httpClient = new DefaultHttpClient(createParams(true));
		HttpUriRequest httpRequest;
        if(params == null) {
        	httpRequest = new HttpGet(url);
        } else {
	        StringEntity paramsEntity = new StringEntity(params, UTF8);
	        HttpEntityEnclosingRequestBase baseRequest;
	        if(!usePutMethod) {
	        	baseRequest = new HttpPost(url);
	    	    ((HttpPost) baseRequest).setEntity(paramsEntity);
	        } else { 
	        	baseRequest = new HttpPut(url);
	        	((HttpPut) baseRequest).setEntity(paramsEntity);
	        }
	    
	        if (url.contains("")) {
		        baseRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        }
	
	        httpRequest = baseRequest;
        }
        
		httpRequest.setHeader("User-Agent", userAgent + " " + GZIP);
		httpRequest.setHeader("Accept-Encoding", GZIP);
		
		if(requestHead!=null)
		{
			for(Map.Entry<String, String> entryex: requestHead.entrySet())	
				httpRequest.setHeader(entryex.getKey(), entryex.getValue());
		}
        
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			if(resultStatus.length()!=0)
				resultStatus.append(';');
				
			resultStatus.append(statusLine.toString());
			return(httpResponse);
		} catch (Exception e) {
			if(resultStatus.length()!=0)
				resultStatus.append(';');
				
			resultStatus.append(""+e);
			throw e;
		}
	}
	
	/**
	 * Send JSON request
	 * @param url URL
	 * @param params request body
	 * @param userAgent User Agent String
	 * @return HttpResponse 
	 * @throws Exception
	 */
	public static HttpResponse sendJson(String url, String params, String userAgent) throws Exception {
		return sendJsonRequest(url, params, userAgent, new StringBuilder());
	}
	
	/**
	 * Send JSON request
	 * @param url URL
	 * @param params request body
	 * @param resultStatus StringBuilder
	 * @return HttpResponse
	 * @throws Exception
	 */
	private static HttpResponse sendJsonRequest(String url, String params, String userAgent, StringBuilder resultStatus)
			throws Exception {
		HttpClient httpClient;
 
		httpClient = new DefaultHttpClient(createParams(true));
		
		HttpUriRequest httpRequest;
		if (params == null) {
			// HTTP GET Request
			httpRequest = new HttpGet(url);
		} else {
			// HTTP POST Request
			StringEntity paramsEntity = new StringEntity(params, UTF8);
			HttpPost baseRequest = new HttpPost(url);
			baseRequest.setEntity(paramsEntity);
			httpRequest = baseRequest;
		}

	    httpRequest.setHeader("Content-Type", "application/json");
	    httpRequest.setHeader("User-Agent", userAgent);
	    
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			if(resultStatus.length()!=0)
				resultStatus.append(';');
				
			resultStatus.append(statusLine.toString());
			return(httpResponse);
		} catch (Exception e) {
			if(resultStatus.length()!=0)
				resultStatus.append(';');
				
			resultStatus.append(""+e);
			throw e;
		}
	}

	/**
	 * Retrieve URL in STRING format. 
	 * @param url URL
	 * @param params request body
	 * @return String HTTP content
	 * @throws Exception
	 */
	public static String fetch(String url, String params) throws Exception {
		return fetchText(url,params,false,FunNetworks.getUserAgent());
	}
	
	
	public static String fetchText(String url, String params,boolean usePutMethod,String userAgent) throws Exception {
		return fetchTextFull(url,params,usePutMethod,userAgent,new StringBuilder(),false,null,false);	
	}
	
	
	public static String fetchTextFull(String url, String params,boolean usePutMethod,String userAgent,StringBuilder resultStatus,boolean isLastPacket,Map<String, String> requestHead,boolean statusOk) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(BUFFER_SIZE);
		try {
			byte data[] = new byte[BUFFER_SIZE];
			HttpResponse httpResponse=executeRequest(url,params,usePutMethod,userAgent,resultStatus,requestHead);
		    if(statusOk&&httpResponse.getStatusLine().getStatusCode()!=200)
		    	return 	null;
		    if(httpResponse.getEntity()==null)
		    	return 	null;
		    InputStream inStream;
	        inStream = httpResponse.getEntity().getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
	        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(GZIP)) { 
	            inStream = new GZIPInputStream(inStream); 
	        }
	        
	        InputStream pstream = new BufferedInputStream(inStream,BUFFER_SIZE);
			if(isLastPacket){
				// the response is a zip archive: concatenate all its entries
				ZipInputStream zin = new ZipInputStream(pstream);
				try{
					while (zin.getNextEntry() != null) {
						int count;
						while ((count = zin.read(data)) != -1) {
							outStream.write(data, 0, count);
						}
					}
				}finally{
					zin.close();
				}
			}else{
				try{
					int count;
					while ((count = pstream.read(data)) != -1) {
						outStream.write(data, 0, count);
					}
				}finally{
					pstream.close();
				}
			}  
		} finally {
			outStream.close();
		}
		return outStream.toString(UTF8);
	}

	public static JSONObject fetchJson(String url, String params,boolean usePutMethod,String userAgent) throws Exception {
		return fetchJsonWithStatus(url,params,usePutMethod,userAgent,new StringBuilder(),false);	
	}
	
	public static JSONObject fetchJsonWithStatus(String url, String params,boolean usePutMethod,String userAgent,StringBuilder resultStatus,boolean isLastPacket) throws Exception {
		return fetchJsonWithHeaders(url,params,usePutMethod,userAgent,resultStatus,isLastPacket,null);	
	}
	
	public static JSONObject fetchJsonWithHeaders(String url, String params,boolean usePutMethod,String userAgent,StringBuilder resultStatus,boolean isLastPacket,Map<String, String> requestHead) throws Exception {
		return fetchJsonFull(url,params,usePutMethod,userAgent,resultStatus,isLastPacket,requestHead,false);	
	}
	
	/**
	 * Sends the JSON body (POST, or PUT) and returns the reply's JSON object with the HTTP status
	 * added under "responseCode"; a reply that is not a JSON object gives only the status.
	 */
	public static JSONObject postJson(String url, String json, boolean usePutMethod, String userAgent, StringBuilder resultStatus, boolean isLastPacket, Map<String, String> requestHead) throws Exception {
		HttpResponse response = executeRequest(url, json, usePutMethod, userAgent, resultStatus, requestHead);
		String page = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF8);
		JSONObject result = page.trim().startsWith("{") ? new JSONObject(page) : new JSONObject();
		result.put("responseCode", response.getStatusLine().getStatusCode());
		return result;
	}

	public static JSONObject fetchJsonFull(String url, String params,boolean usePutMethod,String userAgent,StringBuilder resultStatus,boolean isLastPacket,Map<String, String> requestHead,boolean statusOk) throws Exception {
		String page = fetchTextFull(url,params,usePutMethod,userAgent,resultStatus,isLastPacket,requestHead,statusOk);
		return new JSONObject(page);
    }
	
	
	/**
	 * Utility function which attempts to retrieve JSONArray for particular key in JSONObject.
	 * JSON Array implementation is problematic as usual - responses always get worse :)
	 * @param jsonObject
	 * @param key String
	 * @return JSONArray
	 */
	public static JSONArray getJsonArray(JSONObject jsonObject, String key){
		JSONArray myJsonArray = null;
		try {
			// Try to fetch it as a JSONArray
			myJsonArray = jsonObject.getJSONArray(key);
		} catch (Exception e1) {
			//Or it could be a JSONObject that will complain about String it is not one
			try {
				myJsonArray = new JSONArray().put(jsonObject.getJSONObject(key));
			} catch (Exception e2) {
				//Or it could be single field which is further problematic :)
				try {
					myJsonArray = new JSONArray().put(jsonObject.getString(key));
				} catch (Exception e3) {
					// Or it could be something we can not even handle anymore...
					// create empty array... cause everyone is always afraid of nullPointers
					myJsonArray = new JSONArray();
				}
			}
		}
		return myJsonArray;
	}
}
