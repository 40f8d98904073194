/*
 * Tests the agent servlet's start-up, discovery announcements, pairing and unpairing, and the
 * client-certificate filter, using mock servlet objects over a temporary web root.
 * TestAgentServlet fills in the abstract hooks: its properties come from a string, its secure
 * connector is only a flag, and its manager reports a fixed default version. A DiscoveryEngine
 * subclass, stored as the discoveryEngine context attribute, records each announce and unannounce
 * in order. Pairing posts the console certificate from a classpath PEM, which ends up in
 * WEB-INF/truststore.jks. The filter then checks requests against that stored certificate.
 */
package com.garletia.common.agent.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class AgentServletTest {

    /** The product's agent manager. */
    static class TestAgentManager extends AbstractAgentManager {

        /**
         * Left empty so the tests do not persist agent properties.
         */
        @Override
        public void storeAgentProperties(String agentLocation) {
        }

        @Override
        protected String getDefaultAgentVersion() {
            // The version /metadata reports when no test.agent.agentVersion system property is
            // set.
            return "1.0-test";
        }
    }

    /** The product's agent servlet, reading the given properties or, when empty, agent.properties. */
    static class TestAgentServlet extends AbstractAgentServlet {

        private static final long serialVersionUID = 1L;

        private final String properties;

        /**
         * Set by doCreateSecureConnector and cleared by doShutdownSecureConnector, so tests can
         * see whether pairing opened the connector.
         */
        boolean secureConnectorOpen;

        TestAgentServlet(String properties) {
            this.properties = properties;
        }

        @Override
        protected AbstractAgentManager createAgentManager() {
            return new TestAgentManager();
        }

        @Override
        protected String getSystemPropertyPrefix() {
            // System properties under this prefix override the agent's values, for example
            // test.agent.agentVersion in the metadata test.
            return "test.agent.";
        }

        @Override
        protected void configureManager(AbstractAgentManager manager) {
            manager.setPropertiesStream(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
        }

        @Override
        protected void doShutdownSecureConnector() {
            secureConnectorOpen = false;
        }

        @Override
        protected String doCreateSecureConnector(HttpServletRequest req, HttpServletResponse resp) {
            secureConnectorOpen = true;
            // The URL carries the manager's secure port, 51443 in the pairing test.
            return "https://localhost:" + getAgentManager().getSecurePort() + "/agent";
        }

        @Override
        protected Hashtable<String, String> getServiceMetadata() {
            Hashtable<String, String> metadata = new Hashtable<String, String>();
            // The metadata holds only the service type.
            metadata.put(TYPE, getServiceType());
            return metadata;
        }

        @Override
        protected int getPort() {
            return 8080;
        }

        @Override
        protected String getProductName() {
            return "Test";
        }

        @Override
        protected String getServiceType() {
            return "test-agent";
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Announce and unannounce calls, in the order they happened.
     */
    private final List<String> discovery = new ArrayList<String>();
    /**
     * The last identifier announced, checked later for its paired flag.
     */
    private ServerIdentifier announced;
    private MockServletContext context;
    private TestAgentServlet servlet;
    private File trustStore;

    @Before
    public void deploy() {
        // The trust store lives under WEB-INF in the web root, so the folder is made first.
        new File(temp.getRoot(), "WEB-INF").mkdir();
        trustStore = new File(temp.getRoot(), "WEB-INF/truststore.jks");
        // The context's base is the temporary folder, so WEB-INF paths resolve into it.
        context = new MockServletContext("file:" + temp.getRoot().getAbsolutePath(), null);
        context.setAttribute("discoveryEngine", new DiscoveryEngine<ServerIdentifier>() {
            @Override
            public void announce(ServerIdentifier identifier) throws IOException {
                // Each override calls the engine's own method before recording the call.
                super.announce(identifier);
                discovery.add("announce");
                announced = identifier;
            }

            @Override
            public void unannounce(ServerIdentifier identifier) throws IOException {
                super.unannounce(identifier);
                discovery.add("unannounce");
            }
        });
    }

    @After
    public void clearSystemProperties() {
        // Some tests set these properties; clearing them keeps later tests from starting in test
        // mode or with a forced version.
        System.clearProperty("test.mode");
        System.clearProperty("test.agent.agentVersion");
    }

    /**
     * Each call makes a new servlet and initialises it on the same context, so a later start sees
     * what an earlier one left there, such as a stored trust store.
     */
    private TestAgentServlet start(String properties) throws Exception {
        servlet = new TestAgentServlet(properties);
        servlet.init(new MockServletConfig(context));
        return servlet;
    }

    private MockHttpServletResponse request(String method, String path, byte[] body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        // The servlet path is set to the whole path, for example /pair or /status.
        request.setServletPath(path);
        request.setContent(body);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private static byte[] pem(String name) throws IOException {
        // PEM files come from the root of the test classpath, for example /console.pem.
        InputStream in = AgentServletTest.class.getResourceAsStream("/" + name + ".pem");
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private static X509Certificate certificate(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem(name)));
    }

    private MockHttpServletResponse pair() throws Exception {
        // Pairing posts the console certificate's PEM bytes as the request body.
        return request("POST", "/pair", pem("console"));
    }

    @Test
    public void startsFromAgentPropertiesAndAnnouncesWhileUnpaired() throws Exception {
        // Empty properties leave the manager to read agent.properties, which supplies the trust
        // store password and console alias checked below.
        start("");
        assertEquals(Arrays.asList("announce"), discovery);
        assertEquals(trustStore.getAbsolutePath(), context.getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_PATH));
        assertEquals("changeit", context.getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_PASSWORD));
        assertEquals("console", context.getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_ALIAS));
        assertNotNull(servlet.instanceId);
    }

    @Test
    public void announcesNothingInTestModeOrWithBroadcastingDisabled() throws Exception {
        // The first start reads broadcastingEnabled=false and the second runs with test.mode set;
        // neither of them announces.
        start("alias=console\nbroadcastingEnabled=false\n");
        System.setProperty("test.mode", "true");
        start("");
        assertTrue(discovery.isEmpty());
    }

    @Test
    public void showsStatus() throws Exception {
        start("");
        // The status text changes only in its paired flag.
        assertEquals("Paired: false<br/>Pairing Enabled: true", request("GET", "/status", null).getContentAsString());
        pair();
        assertEquals("Paired: true<br/>Pairing Enabled: true", request("GET", "/status", null).getContentAsString());
    }

    @Test
    public void answersTheVersionFromPropertiesOrTheManager() throws Exception {
        start("");
        assertEquals("{\"version\": \"1.0-test\"}\n", request("GET", "/metadata", null).getContentAsString());
        // A system property under the servlet's prefix takes precedence over the manager's default
        // of 1.0-test.
        System.setProperty("test.agent.agentVersion", "2.5");
        start("");
        assertEquals("{\"version\": \"2.5\"}\n", request("GET", "/metadata", null).getContentAsString());
    }

    @Test
    public void pairsStoresTheCertificateAndStopsAnnouncing() throws Exception {
        start("");
        MockHttpServletResponse response = pair();
        assertEquals(200, response.getStatus());
        // The reply is OK followed by the secure connector URL.
        assertEquals("OK https://localhost:51443/agent", response.getContentAsString());
        assertTrue(trustStore.isFile());
        assertTrue(servlet.secureConnectorOpen);
        // Pairing stops the announcing, hence an unannounce right after the start-up announce.
        assertEquals(Arrays.asList("announce", "unannounce"), discovery);

        response = pair();
        // A second pairing attempt is refused with 401 and ALREADY_PAIRED.
        assertEquals(401, response.getStatus());
        assertEquals("ALREADY_PAIRED", response.getContentAsString());
    }

    @Test
    public void refusesToPairWhenPairingIsDisabled() throws Exception {
        start("truststoreFile=truststore.jks\ntruststorePassword=changeit\nalias=console\npairingEnabled=false\n");
        MockHttpServletResponse response = pair();
        // With pairingEnabled=false the servlet answers 500 with PAIRING_NOT_ENABLED and writes no
        // trust store.
        assertEquals(500, response.getStatus());
        assertEquals("PAIRING_NOT_ENABLED", response.getContentAsString());
        assertFalse(trustStore.exists());
    }

    @Test
    public void unpairsRemovesTheTrustStoreAndAnnouncesAgain() throws Exception {
        start("");
        pair();
        // Unpairing removes the trust store, closes the connector and announces again.
        assertEquals(200, request("POST", "/unpair", null).getStatus());
        assertFalse(trustStore.exists());
        assertFalse(servlet.secureConnectorOpen);
        assertEquals(Arrays.asList("announce", "unannounce", "announce"), discovery);

        // A second unpair fails because broadcasting is already running; the ServletException
        // carries that cause, and no further discovery call is made.
        try {
            request("POST", "/unpair", null);
            fail("unpaired twice");
        } catch (ServletException refused) {
            assertEquals("Agent broadcasting already started.", refused.getCause().getMessage());
        }
        assertEquals(3, discovery.size());

        // an agent started paired announces itself unpaired once unpaired
        pair();
        // Pairing again and then starting a new servlet gives one that starts paired; unpairing it
        // must announce an identifier whose text shows paired=false.
        start("");
        request("POST", "/unpair", null);
        assertTrue(announced.toString().contains("paired=false"));
    }

    @Test
    public void filterPassesOnlyTheStoredConsoleCertificate() throws Exception {
        start("");
        pair();
        ConsoleClientCertFilter filter = new ConsoleClientCertFilter();
        // The filter gets the same context, so it reads the certificate that pairing stored.
        filter.init(new MockFilterConfig(context));

        // Only the console certificate on a secure request passes with 200; another certificate or
        // none gets 403, and a non-secure request gets 503 even with the right certificate.
        assertEquals(200, filter(filter, true, certificate("console")).getStatus());
        assertEquals(403, filter(filter, true, certificate("other")).getStatus());
        assertEquals(403, filter(filter, true, null).getStatus());
        assertEquals(503, filter(filter, false, certificate("console")).getStatus());
    }

    private MockHttpServletResponse filter(ConsoleClientCertFilter filter, boolean secure, X509Certificate cert)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/jmx");
        request.setSecure(secure);
        if (cert != null) {
            // The servlet spec puts the client certificate chain under this request attribute
            // name.
            request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] {cert});
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // The chain holds a request only when the filter passed it on, so a request that passed
        // must also have status 200 and one that was stopped must not.
        assertEquals(response.getStatus() == 200, chain.getRequest() != null);
        return response;
    }
}
