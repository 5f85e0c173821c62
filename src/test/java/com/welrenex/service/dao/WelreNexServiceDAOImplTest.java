/*
 * Drives each operation of the service DAO against a loopback server. setUp starts the server with
 * one handler that answers every request with the status and body held in two fields, and routes
 * the JVM's plain-HTTP traffic to it through the proxy properties. A test sets the reply with
 * replyWith or the fields, calls one DAO method, then checks the recorded request with assertSent
 * and the parsed response. A counter stands in for the DAO's update callback, so a test can see
 * which replies trigger it.
 */
package com.welrenex.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtenix.funnetworks.LoopbackBackend;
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
import com.welrenex.PicDial.beans.web.response.ClientConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.OwnedProfilesResponse;
import com.welrenex.PicDial.beans.web.response.PostitialConfigurationResponse;
import com.welrenex.PicDial.beans.web.response.SetPrimaryPicResponse;
import com.welrenex.PicDial.beans.web.response.ValidateCredentialsResponse;
import com.welrenex.data.pojos.TerminationType;
import com.welrenex.service.dao.exception.InvalidResponseException;
import com.welrenex.service.dao.exception.ServiceDAOException;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service DAO over its plain-HTTP connection loader; the JVM's HTTP proxy setting points the
 * service host at a loopback server, which keeps each request and answers the queued reply.
 */
public class WelreNexServiceDAOImplTest {

    private LoopbackBackend server;
    /**
     * Volatile because the server's handler thread reads these on each request while the test
     * thread sets them.
     */
    private volatile int replyStatus;
    private volatile String reply;
    /**
     * Counts calls to the DAO's update callback. JUnit builds a new instance for each test, so
     * every test starts from 0.
     */
    private final AtomicInteger updates = new AtomicInteger();
    private WelreNexServiceDAO dao;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackBackend();
        // One handler for every path, answering with whatever status and body the fields hold when
        // the request arrives, so the reply must be set before each DAO call.
        server.on("/", request -> new Object[] {replyStatus, reply});
        // Plain-HTTP requests to the service host go to the loopback server as a proxy. The port
        // is read back from the server's own URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(server.url("/")).getPort()));
        // The update callback only counts and returns null. ad-1 is what appears as <adID> in the
        // Ping, LogEvent and ValidateCredentials bodies.
        dao = new WelreNexServiceDAOImpl(new ConnectionFactoryLoader("test"), value -> {
            updates.incrementAndGet();
            return null;
        }, "ad-1");
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps later tests in the same JVM from being sent to the stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void replyWith(String inner) {
        replyStatus = 200;
        // Sets status 200 and places the inner XML in the Body's Result element, the shape of
        // every success reply here.
        reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><Result>" + inner + "</Result></soap:Body></soap:Envelope>";
    }

    private void assertSent(String method, String... fields) {
        // Reads only the newest recorded request, so it must follow the DAO call it checks. The
        // absolute URL is the proxy form of the service address.
        LoopbackBackend.Request request = server.requests.get(server.requests.size() - 1);
        assertEquals("POST http://testpssvc.service.example/e.asmx text/xml", request.method + " " + request.uri + " " + request.contentType);
        String requestBody = request.body;
        // Each body opens with the operation element and the request's common fields in the order
        // S, P, C, Id (app, 2, 1.0, dev). The body doubles as the failure message.
        assertTrue(requestBody, requestBody.contains("<soap:Body><" + method + "><S>app</S><P>2</P><C>1.0</C><Id>dev</Id>"));
        for (String field : fields) {
            assertTrue(requestBody, requestBody.contains(field));
        }
    }

    @Test
    public void adEngineOperationsSendTheirBodiesAndParseTheReplies() throws Exception {
        replyWith("<r s=\"0\" i=\"11\" m=\"pong\"/>");
        dao.getPing(new PingRequest("app", 2, "1.0", "dev"));
        // This reply has no <pc/> and leaves the counter at 0. The replies that bump it, here and
        // in the next test, both carry <pc/>.
        assertSent("Ping", "<adID>ad-1</adID></Ping>");
        assertEquals(0, updates.get());

        replyWith("<r s=\"0\" i=\"12\" m=\"ok\" cfv=\"3\"><cv n=\"interval\"/><v>30</v><cv n=\"url\"/><v>http://a</v><pc/></r>");
        ClientConfigurationResponse config = dao.getClientConfiguration(new ClientConfigurationRequest("app", 2, "1.0", "dev"));
        assertSent("GetClientConfiguration");
        assertEquals("30", config.getValue("interval"));
        assertEquals("http://a", config.getValue("url"));
        assertEquals(1, updates.get());

        // Checked below: pcfv gives the config version as text, mapd the daily maximum, in the
        // interval and a the assets. No attribute sets events off, and isEventsDisabled reads
        // false.
        replyWith("<r s=\"0\" i=\"13\" m=\"ok\" pcfv=\"7\" mapd=\"4\" in=\"600\" e=\"true\" a=\"a.png\" hs=\"home\">"
                + "<t st=\"1\" pa=\"2\" ac=\"DEFAULT_SCHEMA=x;BUNK=y\" p=\"1\" ri=\"90\" atp=\"3,1\" tr=\"5\" sp=\"50\" k=\"true\"/>"
                + "<t st=\"1\" pa=\"3\" ac=\"second\" p=\"2\"/></r>");
        PostitialConfigurationResponse post = dao.getPostConfiguration(new PostitialConfigurationRequest("app", 2, "1.0", "dev"));
        assertSent("GetPostitialConfiguration");
        assertEquals("7", post.getConfigVersion());
        assertEquals(4, post.getMaxAdsPerDay());
        assertEquals(600, post.getInterval());
        assertTrue(post.isEnabled());
        assertFalse(post.isEventsDisabled());
        assertEquals("a.png", post.getAssets());
        assertEquals(2, post.getTerminationTypes().size());
        for (TerminationType type : post.getTerminationTypes()) {
            if (type.getPartnerAdSourceId() == 2) {
                assertEquals("DEFAULT_SCHEMA=x;BUNK=y", type.getPartnerAdSourceAccountId());
                // atp is split on commas in order, so "3,1" gives [3, 1].
                assertEquals(Arrays.asList(3, 1), type.getAdTypePriority());
                assertEquals(90, type.getRefreshInterval());
                // No t attribute holds 100, so this is what the type holds when the reply gives no
                // first percentage.
                assertEquals(100, type.getFirstPercentage());
                assertEquals(50, type.getSubsequentPercentage());
                assertTrue(type.isKitkatRMEnable());
            }
        }

        replyWith("<r s=\"0\" i=\"14\" m=\"logged\"/>");
        // The em list is passed first but written last, after s, d, t, CV and PI. Its value a<b&c
        // arrives escaped as a&lt;b&amp;c.
        LogEventRequest.LogEvents event = new LogEventRequest.LogEvents(
                Collections.singletonList(new LogEventRequest.Em("name", "a<b&c")), 9, "data", 1234, "cv1", 6);
        dao.logEvent(new LogEventRequest("2.0", Collections.singletonList(event), "app", 2, "1.0", "dev"));
        assertSent("LogEvent", "<currentVersion>2.0</currentVersion><adID>ad-1</adID>",
                "<LogEvents><s>9</s><d>data</d><t>1234</t><CV>cv1</CV><PI>6</PI><em><n>name</n><v>a&lt;b&amp;c</v></em></LogEvents>");

        // LogError succeeds even with an empty m attribute.
        replyWith("<r s=\"0\" i=\"15\" m=\"\"/>");
        dao.logError(new LogErrorRequest("2.0", "app", 2, "1.0", "dev", "boom", 3, "at x"));
        assertSent("LogError", "<m>boom</m><Level>3</Level><StackTrace>at x</StackTrace>");
    }

    @Test
    public void otherOperationsSendTheirBodiesAndParseTheReplies() throws Exception {
        replyWith("<r s=\"0\" i=\"1\" m=\"ok\"><c i=\"4\" u=\"user\" c=\"true\"><p u=\"http://p/1\" s=\"4\" i=\"1\"/><p u=\"http://p/2\" s=\"4\" i=\"2\"/></c></r>");
        OwnedProfilesResponse owned = dao.ownedProfiles(new OwnedProfilesRequest(
                Collections.singletonList(new OwnedProfilesRequest.OwnedImageSize(true, "l", 64, 48, 80, 1)), "app", 2, "1.0", "dev", 5));
        // The OwnedImageSize arguments map in order to c, b, x, y, i and f, and the final request
        // argument 5 becomes <m>.
        assertSent("GetOwnedProfilesForDevice", "<ImageSize><c>true</c><b>l</b><x>64</x><y>48</y><i>80</i><f>1</f></ImageSize><m>5</m>");
        assertEquals("user", owned.getProfiles().get(0).getUserID());
        assertEquals(2, owned.getProfiles().get(0).getPictures().size());

        replyWith("<r s=\"0\" i=\"2\" m=\"ok\"><p u=\"http://p/2\" s=\"4\" i=\"2\"/></r>");
        SetPrimaryPicResponse primary = dao.setPrimaryPic(new SetPrimaryPicRequest(
                Collections.singletonList(new SetPrimaryPicRequest.PrimImageSize(false, "s", 32, 32, 70, 2)), "app", 2, "1.0", "dev", 4, "user"));
        assertSent("SetPrimaryPic", "<ImageSize><c>false</c><b>s</b><x>32</x><y>32</y><i>70</i><f>2</f></ImageSize><s>4</s><u>user</u>");
        assertEquals("http://p/2", primary.getPicture().getUrl());
        assertEquals(4, primary.getSiteID());

        // Without auto-login the credentials body is left out.
        replyWith("<r s=\"0\" i=\"3\" m=\"ok\"><c i=\"4\" u=\"user\" s=\"1\"><p u=\"http://p/1\" s=\"4\" i=\"1\"/></c><pc/></r>");
        ValidateCredentialsResponse valid = dao.validateCredentials(new ValidateCredentialsRequest(
                Collections.singletonList(new ValidateCredentialsRequest.LoginCredentials(1, 4, "user", "pw", "pid", "tok", true, "ci", "cs")),
                null, "app", 2, "1.0", "dev", false));
        // The last two credential arguments land by tag: ci goes to C_i and cs to C_s, with C_s
        // written first.
        assertSent("ValidateCredentials", "<adID>ad-1</adID><LoginCredentials><t>1</t><i>4</i><u>user</u><p>pw</p><PID>pid</PID><K>tok</K>"
                + "<c>true</c><C_s>cs</C_s><C_i>ci</C_i></LoginCredentials></ValidateCredentials>");
        assertEquals("user", valid.getUserId());
        assertEquals(1, valid.getStatus());
        assertEquals(1, valid.getPictures().size());
        assertEquals(1, updates.get());

        replyWith("<r s=\"0\" i=\"4\" m=\"saved\"/>");
        dao.saveManAss(new SaveManAssRequest(
                Collections.singletonList(new SaveManAssRequest.ManAss("contact", "7")), "app", 2, "1.0", "dev"));
        assertSent("SaveManualAssociations", "<ManAss><c>contact</c><i>7</i></ManAss>");

        replyWith("<r s=\"0\" i=\"5\" m=\"created\"/>");
        dao.createAccount(new CreateAccountRequest("app", 2, "1.0", "dev", "Ann", true, "1000", "a@b", 1, 1990));
        assertSent("CreateAccount", "<n>Ann</n><v>true</v><zc>1000</zc><m>a@b</m><g>1</g><y>1990</y>");

        replyWith("<r s=\"0\" i=\"6\" m=\"ok\"><c i=\"386\" n=\"Slovenia\" sn=\"SI\" d=\"+386\" m=\"true\"/></r>");
        // The reply is read before assertSent, which still works because assertSent looks only at
        // the last request.
        assertEquals("SI", dao.getCountries(new GetCountriesRequest("app", 2, "1.0", "dev")).getCountries().get(0).getCountryIso());
        assertSent("GetAllCountries");

        replyWith("<r s=\"0\" i=\"7\" m=\"ok\"><c i=\"sl-SI\" in=\"sl\" ln=\"Slovenian\"/></r>");
        assertEquals("Slovenian", dao.getCultures(new GetCulturesRequest("app", 2, "1.0", "dev")).getCultures().get(0).getCultureName());
        assertSent("GetAllCultures");
    }

    @Test
    public void faultsAndBadRepliesBecomeServiceErrors() throws Exception {
        // Set directly instead of through replyWith, so the status is 500 and the body is a bare
        // Fault with no Result.
        replyStatus = 500;
        reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode></soap:Fault></soap:Body></soap:Envelope>";
        try {
            dao.getPing(new PingRequest("app", 2, "1.0", "dev"));
            fail("a SOAP fault was taken as a reply");
        } catch (ServiceDAOException e) {
            // A fault must come out as the general service error, not the subclass used for
            // replies that fail to parse.
            assertFalse(e instanceof InvalidResponseException);
        }

        // In order, these lack both m and pcfv, leave r unclosed, and give a non-numeric mapd.
        List<String> badReplies = Arrays.asList("<r s=\"0\" i=\"1\"/>", "<r s=\"0\" i=\"1\" m=\"ok\"><pc/>", "<r s=\"0\" i=\"1\" m=\"ok\" pcfv=\"1\" mapd=\"many\"/>");
        for (String bad : badReplies) {
            // replyWith resets the status to 200, so each refusal comes from the reply's content,
            // not from HTTP.
            replyWith(bad);
            try {
                dao.getPostConfiguration(new PostitialConfigurationRequest("app", 2, "1.0", "dev"));
                fail("accepted " + bad);
            } catch (InvalidResponseException expected) {
                // refused
            }
        }
        // an update flag in a reply that then fails to parse is not reported
        assertEquals(0, updates.get());
    }
}
