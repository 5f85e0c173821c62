/*
 * Client-side data access for a SOAP web service. Each public method builds a
 * CreateSOAPRequestBody from a request bean plus the stored adID and posts it through
 * getResponseStream, over an HttpURLConnection obtained for one Service constant. It then parses
 * the reply with a fresh method-specific SAX handler, whose produce() yields the response bean.
 * Every parser comes from newSAXParser, which first limits how the XML may pull in external
 * content. After a successful parse, a handler reporting hasUpdate() fires the shared update
 * callback. Failures are logged with a numbered tag and rethrown as ServiceDAOException, or as
 * InvalidResponseException when the reply is not parseable XML.
 */
package com.welrenex.service.dao;

import com.welrenex.PicDial.beans.web.request.ClientConfigurationRequest;
import com.welrenex.PicDial.beans.web.request.CreateAccountRequest;
import com.welrenex.PicDial.beans.web.request.GetCountriesRequest;
import com.welrenex.PicDial.beans.web.request.GetCulturesRequest;
import com.welrenex.PicDial.beans.web.request.LogErrorRequest;
import com.welrenex.PicDial.beans.web.request.LogEventRequest;
import com.welrenex.PicDial.beans.web.request.OwnedProfilesRequest;
import com.welrenex.PicDial.beans.web.request.PingRequest;
import com.welrenex.PicDial.beans.web.request.PostitialConfigurationRequest;
import com.welrenex.PicDial.beans.web.request.SaveManAssRequest;
import com.welrenex.PicDial.beans.web.request.SetPrimaryPicRequest;
import com.welrenex.PicDial.beans.web.request.ValidateCredentialsRequest;
import com.welrenex.PicDial.beans.web.requestBody.CreateSOAPRequestBody;
import com.welrenex.PicDial.beans.web.response.ClientConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.CreateAccountResponse;
import com.welrenex.PicDial.beans.web.response.GetCountriesResponse;
import com.welrenex.PicDial.beans.web.response.GetCulturesResponse;
import com.welrenex.PicDial.beans.web.response.LogErrorResponse;
import com.welrenex.PicDial.beans.web.response.LogEventResponse;
import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;
import com.welrenex.PicDial.beans.web.response.PingResponse;
import com.welrenex.PicDial.beans.web.response.PostitialConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.SaveManAssResponse;
import com.welrenex.PicDial.beans.web.response.SetPrimaryPicResponse;
import com.welrenex.PicDial.beans.web.response.ValidateCredentialsResponse;
import com.welrenex.parsers.ClientConfigurationParser;
import com.welrenex.parsers.CreateAccountParser;
import com.welrenex.parsers.GetCountriesParser;
import com.welrenex.parsers.GetCulturesParser;
import com.welrenex.parsers.LogErrorParser;
import com.welrenex.parsers.LogEventParser;
import com.welrenex.parsers.OwnedProfilesParser;
import com.welrenex.parsers.PingParser;
import com.welrenex.parsers.PostitialConfigurationParser;
import com.welrenex.parsers.SaveManAssParser;
import com.welrenex.parsers.SetPrimaryPicParser;
import com.welrenex.parsers.ValidateCredentialsParser;
import com.welrenex.service.dao.exception.InvalidResponseException;
import com.welrenex.service.dao.exception.ServiceDAOException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.connection.stream.WrappingInputStream;
import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.util.StreamUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Apart from the fields below, no state survives between calls. Each web method opens its own
 * connection, creates its own handler and closes its own stream, so results from one call never
 * leak into the next.
 */
public class WelreNexServiceDAOImpl implements WelreNexServiceDAO {
    private static final Logger logger = LoggerFactory
            .getLogger(WelreNexServiceDAOImpl.class);
    /**
     * Shared factory, used only by ownedProfiles, setPrimaryPic, validateCredentials, saveManAss
     * and getPing. The other seven methods create a local factory per call instead. newSAXParser
     * sets features on this same instance every time one of those five methods runs.
     */
    private final SAXParserFactory factory = SAXParserFactory.newInstance();
    /**
     * Passed as the last header argument to every CreateSOAPRequestBody this class builds, so each
     * request carries the same value for the lifetime of the instance.
     */
    private final String adID;
    /**
     * Invoked with null whenever any handler reports hasUpdate() after parsing. It is the only way
     * this class signals an update to its owner.
     */
    private final Callback<Void, Void> updateCallback;
    /**
     * Maps each Service constant to a fresh HttpURLConnection. getResponseStream takes one
     * connection per call and is responsible for disconnecting it on every failure path.
     */
    private final ResourceLoader<Service, HttpURLConnection> connectionProvider;

    /**
     * Stores its arguments without checks. A null dependency only fails when first used: a null
     * updateCallback, for example, throws only on a call whose handler reports an update.
     */
    public WelreNexServiceDAOImpl(
            final ResourceLoader<Service, HttpURLConnection> connectionProvider,
            final Callback<Void, Void> updateCallback, final String adID) {
        this.adID = adID;
        this.updateCallback = updateCallback;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Applies the XML feature settings before asking the factory for a parser, so the settings
     * must come before newSAXParser(). Because the factory is a parameter, the same code serves
     * both the shared field and the per-call local factories.
     */
    private static SAXParser newSAXParser(final SAXParserFactory parserFactory)
            throws ParserConfigurationException, SAXException {
        // Turning off external general and parameter entities means entity references in a
        // response's DOCTYPE are not resolved by reading other resources. These two calls are
        // unguarded. A factory that rejects either feature throws SAXException here, which each
        // caller maps to InvalidResponseException before any request is sent.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature is specific to Apache-based parsers, so rejection is tolerated.
        // SAXNotRecognizedException and SAXNotSupportedException are SAXException subclasses, land
        // in this catch, and are only logged at debug level. The parser is still built, just
        // without this setting.
        try {
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (final SAXException e) {
            logger.debug("load-external-dtd feature not supported: " + e.getMessage());
        }
        return parserFactory.newSAXParser();
    }

    /**
     * Posts the SOAP request body over a connection obtained from the
     * connection provider and returns the response stream if the response
     * was 200 (ok). Closing the returned stream disconnects the connection.
     *
     * @param soap To retrieve the SOAPRequestBody for this web method.
     * @param methodName The service the connection is obtained for.
     * @return The {@link InputStream} of the response.
     * @throws ServiceDAOException When the response is not 200 or there is a
     * problem with the connection.
     */
    private InputStream getResponseStream(final CreateSOAPRequestBody soap,
                                          final Service methodName) throws ServiceDAOException,
            ResourceException {
        // The connection is taken before the try block. A ResourceException from the provider
        // therefore propagates straight to the caller with no connection to disconnect, and each
        // web method turns it into ServiceDAOException.
        final HttpURLConnection connection = connectionProvider.get(methodName);
        try {
            final String body = soap.getSOAPRequestBody();
            // Logs the character count, which can differ from the byte count sent. The header
            // below uses the encoded byte length instead.
            logger.debug("request body length: " + body.length());
            // Content-Length must count bytes, not chars. For a body containing "é", length()
            // counts 1 for that character but UTF-8 encodes it as 2 bytes, so using body.length()
            // would understate the header by one per such character.
            final byte[] bodyBytes = body.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(bodyBytes.length));
            final InputStream requestIn = new BufferedInputStream(
                    new ByteArrayInputStream(bodyBytes));
            // Getting the output stream starts the request; an IOException here, for example a
            // refused connection, goes to the catch below, which disconnects.
            final OutputStream postOut = connection.getOutputStream();
            // Both streams are closed even if the copy fails. The output stream must be closed
            // before getResponseCode reads the reply, and the flush pushes any buffered bytes
            // first.
            try {
                StreamUtil.copyTo(requestIn, postOut);
                postOut.flush();
            } finally {
                postOut.close();
                requestIn.close();
            }
            // Any status other than 200 is treated as failure, including other 2xx codes. The
            // second getResponseCode call in the log line returns the status already read rather
            // than sending again.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                logger.error("connection response code = "
                        + connection.getResponseCode());
                // Disconnects before throwing because no stream is handed back that could release
                // the connection later.
                connection.disconnect();
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><1>, connection not OK");
            }
            // From here, ownership of the connection passes to the caller. Closing the returned
            // stream is the only way the connection is released after a successful status.
            final InputStream toWrap = connection.getInputStream();
            // close() first runs the wrapped stream's own close and then disconnects. A caller
            // must therefore always close the stream, which every web method does in a finally
            // block.
            return new WrappingInputStream(toWrap) {
                @Override
                public void close() throws IOException {
                    super.close();
                    connection.disconnect();
                }
            };
        } catch (IOException e) {
            logger.error("<WelreNexServiceDAOImpl><2>, IOException in getResponse " + e.getMessage(), e);
            connection.disconnect();
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><3>, IOException");
        }
    }

    @Override
    public OwnedProfilesResponse ownedProfiles(
            final OwnedProfilesRequest request) throws ServiceDAOException {
        // The header fields come from the request bean plus adID; the first argument names the web
        // method placed in the SOAP body.
        CreateSOAPRequestBody soap = new CreateSOAPRequestBody(
                "GetOwnedProfilesForDevice", request.getApplicationID(),
                request.getDevicePlatformID(), request.getClientVersion(),
                request.getDeviceID(), adID);
        // Adds the profile-specific content to the body. It must run before getResponseStream,
        // which reads the finished body through getSOAPRequestBody.
        soap.setOwnedProfilesBody(request);
        try {
            // The parser is created before the request is sent, so a factory configuration error
            // fails the call without any network traffic.
            final SAXParser saxParser = newSAXParser(factory);
            final OwnedProfilesParser parser = new OwnedProfilesParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.GET_OWNED_PROF);
            // The stream is closed whether or not parsing succeeds, which also disconnects the
            // connection through the wrapper. An IOException from close itself is caught by the
            // IOException handler below.
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            // The callback runs only after a complete parse and after the stream is closed. If
            // parsing throws, no update is signalled and produce() is never reached.
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            // The handler builds the response bean from what it collected during parse; a new
            // handler per call keeps results separate.
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><4>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><5>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><6>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><7>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><8>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><9>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><10>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><11>, ResourceException");
        }
    }

    @Override
    public SetPrimaryPicResponse setPrimaryPic(
            final SetPrimaryPicRequest request) throws ServiceDAOException {
        CreateSOAPRequestBody soap = new CreateSOAPRequestBody("SetPrimaryPic",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        // The image-size element is always added, while the full primary-picture body is added
        // only when the request carries image sizes. With getImageSizes() null, the request still
        // goes out with just the header and the size element.
        soap.setPrimImageSizeElement(request);
        if (request.getImageSizes() != null) {
            soap.setPrimaryPicBody(request);
        }
        try {
            final SAXParser saxParser = newSAXParser(factory);
            final SetPrimaryPicParser parser = new SetPrimaryPicParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.SET_PRIM_PIC);
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><12>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><13>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><14>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><15>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><16>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><17>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><18>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><19>, ResourceException");
        }
    }

    @Override
    public ValidateCredentialsResponse validateCredentials(
            final ValidateCredentialsRequest request) throws ServiceDAOException {
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("ValidateCredentials",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        // The credentials body section is added only when getS() is true; the login credentials
        // and image-size elements below are added in both cases.
        if (request.getS()) {
            soap.setValidCredsBody(request);
        }
        // Both elements are set after the optional body, so all three parts are in place before
        // getResponseStream reads the finished body.
        soap.setLoginCredsElement(request);
        soap.setValidImageSizeElement(request);
        try {
            final SAXParser saxParser = newSAXParser(factory);
            final ValidateCredentialsParser parser = new ValidateCredentialsParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.VALIDATE_CREDS);
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><20>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><21>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><22>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><23>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><24>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><25>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><26>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><27>, ResourceException");
        }
    }

    @Override
    public SaveManAssResponse saveManAss(final SaveManAssRequest request)
            throws ServiceDAOException {
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody(
                "SaveManualAssociations", request.getApplicationID(),
                request.getDevicePlatformID(), request.getClientVersion(),
                request.getDeviceID(), adID);
        // The manual-association element is the only request-specific content; everything else
        // follows the shared build, post, parse and update sequence.
        soap.setManAssElement(request);
        try {
            final SAXParser saxParser = newSAXParser(factory);
            final SaveManAssParser parser = new SaveManAssParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.SAVE_MAN_ASS);
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><28>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><29>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><30>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><31>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><32>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><33>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><34>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><35>, ResourceException");
        }
    }

    @Override
    public PingResponse getPing(final PingRequest request) throws ServiceDAOException {
        // Ping sends only the common header fields, with no method-specific element added before
        // posting.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("Ping",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        try {
            final SAXParser saxParser = newSAXParser(factory);
            final PingParser parser = new PingParser();
            final InputStream responseIn = getResponseStream(soap, Service.PING);
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><36>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><37>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><38>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><39>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><40>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><41>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><42>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><43>, ResourceException");
        }
    }

    @Override
    public ClientConfigurationResponse getClientConfiguration(final ClientConfigurationRequest request)
            throws ServiceDAOException {
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("GetClientConfiguration",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        try {
            // A new factory is created for each call, shadowing the shared field. This call's
            // newSAXParser configures only this local instance.
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final ClientConfigurationParser parser = new ClientConfigurationParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.GET_CLIENT_CONFIG);
            // A missing stream is reported as ServiceDAOException before parsing is attempted, so
            // the parse and close below always receive a stream.
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><44>, responseIn was null");
            }
            // As in the other methods, closing in finally releases the connection through the
            // wrapping stream even when the handler fails mid-document.
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            // The update signal is raised from this configuration reply in the same way as from
            // every other reply; it depends only on what the handler saw.
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><45>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><46>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><47>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><48>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><49>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><50>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><51>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><52>, ResourceException");
        }
    }

    @Override
    public PostitialConfigurationResponse getPostConfiguration(final PostitialConfigurationRequest request)
            throws ServiceDAOException {
        // Uses the same five header values as the client configuration request and adds no
        // method-specific element.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("GetPostitialConfiguration",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final PostitialConfigurationParser parser = new PostitialConfigurationParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.GET_CLIENT_CONFIG);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><53>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            // Unlike the first methods, these log lines append the exception message to the text,
            // but the thrown message still omits it.
            logger.error("<WelreNexServiceDAOImpl><54>, ParserConfigurationException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><55>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><56>, IOException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><57>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><58>, SAXException " + sax.getMessage(), sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><59>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><60>, ResourceException" + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><61>, ResourceException");
        }
    }

    @Override
    public CreateAccountResponse createAccount(final CreateAccountRequest request) throws ServiceDAOException {
        // Account creation also uses the common header, then adds its own body from the request
        // before posting.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("CreateAccount",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        // Must run before getResponseStream, which serialises the body as it stands at that
        // moment.
        soap.setCreateAccountBody(request);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final CreateAccountParser parser = new CreateAccountParser();
            final InputStream responseIn = getResponseStream(soap,
                    Service.CREATE_ACCOUNT);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><62>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><63>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><64>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><65>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><66>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><67>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><68>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><69>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><70>, ResourceException");
        }
    }

    @Override
    public GetCountriesResponse getCountries(final GetCountriesRequest request) throws ServiceDAOException {
        // Fetching countries sends only the common header; the handler supplies the full result
        // through produce().
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("GetAllCountries",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final GetCountriesParser parser = new GetCountriesParser();
            // Each call opens its own connection for the countries service; nothing is cached
            // between calls.
            final InputStream responseIn = getResponseStream(soap, Service.GET_ALL_COUNTRIES);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><71>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><72>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><73>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><74>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><75>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><76>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><77>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><78>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><79>, ResourceException");
        }
    }

    @Override
    public GetCulturesResponse getCultures(final GetCulturesRequest request) throws ServiceDAOException {
        // Follows the same pattern as getCountries, with its own method name, Service constant and
        // handler.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("GetAllCultures",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), adID);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final GetCulturesParser parser = new GetCulturesParser();
            // A failure here, or any later IOException, disconnects through getResponseStream or
            // through the stream's close.
            final InputStream responseIn = getResponseStream(soap, Service.GET_ALL_CULTURES);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><80>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><81>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><82>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><83>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><84>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><85>, error", sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><86>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><87>, error", e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><88>, ResourceException");
        }
    }

    @Override
    public LogEventResponse logEvent(final LogEventRequest request) throws ServiceDAOException {
        // This constructor call passes one more header value than the other methods, the request's
        // current version, placed before adID.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("LogEvent",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), request.getCurrentVersion(), adID);
        // The event element is added after construction and before posting, like the other
        // request-specific elements.
        soap.setLogEventElement(request);
        try {
            // A fresh local factory is configured for this call only, leaving the shared field
            // untouched.
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final LogEventParser parser = new LogEventParser();
            final InputStream responseIn = getResponseStream(soap, Service.LOG_EVENT);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><89>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            // Even logging calls can trigger the update callback if the handler reports an update
            // in the reply.
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><90>, ParserConfigurationException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><91>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><92>, IOException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><93>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><94>, SAXException " + sax.getMessage(), sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><95>, SAXException");
        } catch (final ResourceException e) {
            logger.error("<WelreNexServiceDAOImpl><96>, ResourceException" + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><97>, ResourceException");
        }
    }

    @Override
    public LogErrorResponse logError(final LogErrorRequest request) throws ServiceDAOException {
        // Uses the same seven-argument header as logEvent, including the request's current
        // version.
        final CreateSOAPRequestBody soap = new CreateSOAPRequestBody("LogError",
                request.getApplicationID(), request.getDevicePlatformID(),
                request.getClientVersion(), request.getDeviceID(), request.getCurrentVersion(), adID);
        // The error details go into their own element. Apart from the method name, Service
        // constant and handler, the flow matches logEvent step for step.
        soap.setLogErrorElement(request);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser saxParser = newSAXParser(factory);
            final LogErrorParser parser = new LogErrorParser();
            final InputStream responseIn = getResponseStream(soap, Service.LOG_ERROR);
            if (responseIn == null) {
                throw new ServiceDAOException("<WelreNexServiceDAOImpl><98>, responseIn was null");
            }
            try {
                saxParser.parse(responseIn, parser);
            } finally {
                responseIn.close();
            }
            // As in every method, the callback fires at most once per call and only after a
            // complete parse.
            if (parser.hasUpdate()) {
                updateCallback.call(null);
            }
            return parser.produce();
        } catch (final ParserConfigurationException e) {
            logger.error("<WelreNexServiceDAOImpl><99>, ParserConfigurationException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><100>, ParserConfigException");
        } catch (final java.io.IOException e) {
            logger.error("<WelreNexServiceDAOImpl><101>, IOException " + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><102>, IOException");
        } catch (final SAXException sax) {
            logger.error("<WelreNexServiceDAOImpl><103>, SAXException " + sax.getMessage(), sax);
            throw new InvalidResponseException("<WelreNexServiceDAOImpl><104>, SAXException");
        } catch (final ResourceException e) {
            // ResourceException from the connection provider is logged and rethrown as
            // ServiceDAOException. The catch order means only SAXException failures are reported
            // as InvalidResponseException.
            logger.error("<WelreNexServiceDAOImpl><105>, ResourceException" + e.getMessage(), e);
            throw new ServiceDAOException("<WelreNexServiceDAOImpl><106>, ResourceException");
        }
    }
}
