/*
 * Opens a fresh POST connection to one service address, built once from the build string, for
 * whatever operation key is asked. The key does not change the connection, and a failure to open
 * surfaces as ResourceException.
 */
package com.welrenex.service.dao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.loader.DefaultResourceLoader;

/**
 * Plain-HTTP twin of {@link SecureConnectionFactoryLoader}: a POST connection to the service for
 * every operation.
 */
public class ConnectionFactoryLoader extends
		DefaultResourceLoader<WelreNexServiceDAO.Service, HttpURLConnection> {

	private final String serviceRoot;

	public ConnectionFactoryLoader(final String build) {
		this.serviceRoot = String.format("http://%spssvc.service.example/e.asmx", build);
	}

	@Override
	public HttpURLConnection get(final WelreNexServiceDAO.Service key) throws ResourceException {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(serviceRoot).openConnection();
			connection.setRequestMethod("POST");
			// Without setDoOutput(true) the caller could not write the request body that a POST
			// carries.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			return connection;
		} catch (IOException e) {
			// The IOException is kept as the cause and the address is put in the message, so
			// callers see which URL failed.
			throw new ResourceException("<ConnectionFactoryLoader><1>, can't open " + serviceRoot, e);
		}
	}
}
