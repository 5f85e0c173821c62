/*
 * Resource loader that hands out HTTPS connections to one endpoint whose host begins with the
 * build string. Every key yields a connection to the same endpoint, set up for a POST with a
 * text/xml body that the caller writes and sends. Any failure while opening is logged and rethrown
 * as ResourceException with the original as cause.
 */
package com.welrenex.service.dao;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.loader.DefaultResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureConnectionFactoryLoader extends
		DefaultResourceLoader<WelreNexServiceDAO.Service, HttpURLConnection> {

	private static final Logger logger = LoggerFactory
			.getLogger(SecureConnectionFactoryLoader.class);
    private final String serviceRoot;
    private ResourceLoader<WelreNexServiceDAO.Service, HttpURLConnection> unsecure;


	public SecureConnectionFactoryLoader(final String build) {
		// build is prepended to the host label with no separator, so any dot must be part of build
		// itself.
		this.serviceRoot = String.format("https://%spssvc.service.example/e.asmx", build);
        this.unsecure = new ConnectionFactoryLoader(build);
	}

	@Override
	public HttpURLConnection get(final WelreNexServiceDAO.Service key) throws ResourceException {

		try {
			URL baseUrl = new URL(serviceRoot);
			// The cast relies on the https scheme in serviceRoot; openConnection does not connect,
			// so the request goes out only when the caller writes the body.
			HttpsURLConnection connection = (HttpsURLConnection) baseUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			return connection;
		} catch (Throwable e) {
			logger.error("<ConnectionFactoryLoader><1>, error", e);
            // do not fall back to the plain HTTP loader
            final ResourceException failure = new ResourceException("could not open secure connection");
            failure.initCause(e);
            throw failure;
		}
	}

}
