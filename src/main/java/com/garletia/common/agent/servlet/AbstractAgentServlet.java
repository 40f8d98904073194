/*
 * Runs the pairing life cycle of an agent over HTTP and keeps its discovery announcement in step
 * with the pairing state. init reads the DiscoveryEngine from the servlet context and gets the
 * manager from the subclass, which it configures and initialises once. It then publishes the trust
 * store path, password and alias as context attributes, creates the instance id, optionally the
 * secure connector, and announces itself when unpaired. POST /pair stores the peer certificate,
 * creates the secure connector, stops broadcasting and only then shuts the unsecure connector.
 * POST /unpair reverses this. The isBroadcasting flag keeps start and stop strictly alternating.
 */
package com.garletia.common.agent.servlet;

import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for agent servlets.
 */
public abstract class AbstractAgentServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    // @formatter:off
    // Service metadata keys
    public static final String INSTANCE_ID = "instanceId";
    public static final String INSTANCE_NAME = "instanceName";
    /**
     * Filled in by createServerIdentifier from the manager's current state as the string true or
     * false.
     */
    public static final String PAIRED = "paired";
    public static final String PAIRABLE = "pairable";
    public static final String TYPE = "type";

    public static final String ATTRIBUTE_AGENT_PROPERTIES_PATH = "agent.properties";
    /**
     * Context attribute names written by init; ConsoleClientCertFilter reads the path, password
     * and alias from them to check client certificates.
     */
    public static final String ATTRIBUTE_AGENT_TRUSTSTORE_PATH = "agent.truststore.path";
    public static final String ATTRIBUTE_AGENT_TRUSTSTORE_PASSWORD = "agent.truststore.password";
    public static final String ATTRIBUTE_AGENT_TRUSTSTORE_ALIAS = "agent.truststore.alias";

    // Error codes
    protected final static String ALREADY_PAIRED = "ALREADY_PAIRED";
    /**
     * These codes are written as the plain response body by pair, next to the HTTP status.
     */
    protected final static String PAIRING_NOT_ENABLED = "PAIRING_NOT_ENABLED";
    protected final static String PAIRING_ERROR = "PAIRING_ERROR";
    // @formatter:on
    protected final static String CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
    /**
     * The engine must already be stored under this context attribute when init runs, otherwise
     * init fails.
     */
    private static final String DISCOVERY_ENGINE_ATTRIBUTE = "discoveryEngine";

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Assigned once in init and copied into each ServerIdentifier; volatile so request threads see
     * the value init wrote.
     */
    protected volatile String instanceId;
    private AbstractAgentManager manager;
    private String instanceName;

    protected ServerIdentifier identifier;
    private DiscoveryEngine<ServerIdentifier> discoveryEngine;
    /**
     * True between a successful announce and the matching unannounce; start and stop check it to
     * reject a double call.
     */
    private final AtomicBoolean isBroadcasting = new AtomicBoolean();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // When the servlet is reached through a RequestDispatcher include, this attribute holds
        // the included servlet path, while getServletPath would report the outer request's path.
        String path = (String) req.getAttribute("javax.servlet.include.servlet_path");
        if (path == null) {
            path = req.getServletPath();
        }

        if ("/status".equals(path)) {
            // Display status information
            AbstractAgentManager agentManager = getAgentManager();
            boolean paired = agentManager.isPaired();
            boolean pairingEnabled = agentManager.isPairingEnabled();

            PrintWriter out = resp.getWriter();
            out.print("Paired: " + paired);
            out.print("<br/>");
            out.print("Pairing Enabled: " + pairingEnabled);
            out.flush();
        } else if ("/metadata".equals(path)) {
            AbstractAgentManager agentManager = getAgentManager();

            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            // The version is the agentVersion property, or the subclass default when that property
            // is absent or empty.
            out.print("{\"version\": \"" + agentManager.getAgentVersion() + "\"}\n");
            out.flush();

        } else {
            // Any other path gets 400 with an empty body.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getServletPath();

        try {
            if ("/pair".equals(path)) {
                // Establish pairing
                pair(req, resp);
            } else if ("/unpair".equals(path)) {
                // Unpair a manager
                unpair(resp);
            } else {

                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }

        } catch (GeneralSecurityException e) {
            // Both branches log the failure and rethrow it wrapped, so the container reports the
            // error to the client.
            log(e.getMessage(), e);
            throw new ServletException(e);
        } catch (Exception e) {
            log(e.getMessage(), e);
            throw new ServletException(e);
        }
    }

    /**
     * The checks run in a fixed order: already paired gives 401, pairing disabled gives 500, and a
     * failed certificate store gives 500. Only when all pass is the certificate kept and a secure
     * connector created.
     */
    protected void pair(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        PrintWriter writer = resp.getWriter();
        boolean paired = false;

        // Checked first, so a second pairing attempt never touches the trust store.
        if (getAgentManager().isPaired()) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            writer.write(ALREADY_PAIRED);
        } else if (!getAgentManager().isPairingEnabled()) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.write(PAIRING_NOT_ENABLED);
        } else if (!getAgentManager().pair(req.getInputStream())) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writer.write(PAIRING_ERROR);
        } else {
            resp.setStatus(HttpServletResponse.SC_OK);
            log("Paired with " + getProductName() + " server!");

            // If creating the secure connector fails, we must rollback the pairing process.
            try {
                // Create secure connector and send it to the user
                String url = createSecureConnector(req, resp);
                // The certificate was just stored and pairing is enabled, so createSecureConnector
                // delegates to the subclass. The body becomes OK, a space, and the connector URL.
                writer.write("OK " + url);
            } catch (Exception e) {
                try {
                    // Rollback deletes the alias and the trust store file, so isPaired reports
                    // false again.
                    getAgentManager().unpair();
                } catch (Exception e2) {
                    // A rollback failure is only logged, so the caller still receives the
                    // connector error.
                    log("Caught an exception while rolling back pairing process.", e2);
                }
                // Continue throwing the original exception
                throw e;
            }

            // If broadcasting is enabled on the agent manager
            stopAgentBroadcasting();
            // We then know we have to shutdown the unsecure connector.
            paired = true;
        }

        // Closing the writer completes the response before the unsecure connector goes down, so
        // the client gets its reply over the connection that is being retired.
        writer.close();

        // Shut down the unsecure connector only after the response is closed.
        if (paired) {
            // Runs only after a completed pairing; the default implementation does nothing.
            shutdownUnsecureConnector();
        }

    }

    /**
     * Does nothing when pairing is disabled. Otherwise the 200 response is closed first, so the
     * client gets its reply before the secure connector it is using is shut down.
     */
    protected void unpair(HttpServletResponse resp) throws Exception {
        if (!getAgentManager().isPairingEnabled()) {
            return;
        }

        log("Unpaired from " + getProductName() + " server!");

        resp.setStatus(HttpServletResponse.SC_OK);
        try {
            resp.getOutputStream().close();
        } catch (IOException e) {
            // A failure to close the response only shows at debug level and does not stop
            // unpairing.
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
        }

        doShutdownSecureConnector();
        // Removes the alias and deletes the trust store file, retrying up to 20 times at 500 ms
        // intervals (about 10 seconds) before throwing IOException.
        getAgentManager().unpair();

        // Announces again with a freshly built identifier, which now reports paired as false.
        startAgentBroadcasting();

    }

    /**
     * Implementation of this method must ensure that the HTTP connector is not receiving anymore requests before it
     * returns (it may be started on a separated thread if necessary, but it must be guaranteed to not receive anymore
     * requests when it returns).
     * 
     * @throws Exception
     */
    protected void shutdownUnsecureConnector() throws Exception {

    }

    protected AbstractAgentManager getAgentManager() {
        return this.manager;
    }

    protected abstract AbstractAgentManager createAgentManager();

    public void init() throws ServletException {
        try {
            log("Starting " + getProductName() + " Agent.");

            // The attribute is cast unchecked; a value of another type fails here with
            // ClassCastException, which is wrapped below.
            this.discoveryEngine = (DiscoveryEngine<ServerIdentifier>) getServletContext()
                    .getAttribute(DISCOVERY_ENGINE_ATTRIBUTE);
            if (this.discoveryEngine == null) {
                throw new IllegalArgumentException("Could not access attribute <"
                        + DISCOVERY_ENGINE_ATTRIBUTE + ">");
            }

            // Create agent manager according to the servlet type
            this.manager = createAgentManager();
            // The prefix must be set before initialize, because initialize reads system property
            // overrides named prefix plus key.
            this.manager.setSystemPropertyPrefix(getSystemPropertyPrefix());
            configureManager(this.manager);
            // A manager that is already marked initialised keeps its properties and locations;
            // otherwise it is loaded once and flagged.
            if (!this.manager.isAlreadyInitialised()) {
                this.manager.initialize(getServletContext());
                this.manager.setAlreadyInitialised(true);
            }
            // Hand the trust store to the console client-cert filter
            getServletContext().setAttribute(ATTRIBUTE_AGENT_TRUSTSTORE_PATH, this.manager.getTrustStoreLocation());
            getServletContext().setAttribute(ATTRIBUTE_AGENT_TRUSTSTORE_PASSWORD, this.manager.getTrustStorePassword());
            getServletContext().setAttribute(ATTRIBUTE_AGENT_TRUSTSTORE_ALIAS, this.manager.getCertificateAlias());

            // Create server ID
            this.instanceId = createInstanceId();
            // The default name is null, which leaves the identifier's name unset.
            this.instanceName = createInstanceName();
            log("Initialized " + this + " with ID " + this.instanceId);

            // With a null request and response, the subclass connector is created only when
            // pairing is enabled and the trust store already holds the alias, as when a paired
            // agent restarts.
            if (isSecureConnectorCreatedOnStartup()) {
                // Create secure connector using the stored connector properties
                createSecureConnector(null, null);
            }

            // Built after instanceId and instanceName exist, because createServerIdentifier copies
            // both.
            this.identifier = createServerIdentifier();

            // By default a paired agent stays silent at startup, since it is no longer waiting to
            // be paired.
            if (shouldBroadcastOnStartup()) {
                startAgentBroadcasting();
            }

        } catch (Exception ex) {
            // Any failure aborts servlet start as an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    protected boolean shouldBroadcastOnStartup() {
        return !getAgentManager().isPaired();
    }

    protected String createInstanceId() {
        return UUID.randomUUID().toString();
    }

    protected String createInstanceName() {
        return null;
    }

    /**
     * Subclasses can return false to skip creating the connector at startup.
     */
    protected boolean isSecureConnectorCreatedOnStartup() {
        return true;
    }

    protected abstract String getSystemPropertyPrefix();

    protected abstract void configureManager(AbstractAgentManager manager) throws ServletException;

    protected abstract void doShutdownSecureConnector() throws Exception;

    /**
     * Returns an empty string instead of a URL unless pairing is enabled and the alias is present
     * in the trust store.
     */
    protected String createSecureConnector(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only create the secure connector when pairing is enabled and the agent is paired
        if (getAgentManager().isPairingEnabled() && getAgentManager().isPaired()) {
            return doCreateSecureConnector(req, resp);
        }

        return "";
    }

    protected abstract String doCreateSecureConnector(HttpServletRequest req, HttpServletResponse resp) throws Exception;

    protected abstract Hashtable<String, String> getServiceMetadata();

    protected abstract int getPort();

    protected abstract String getProductName();

    protected abstract String getServiceType();

    /**
     * Adds paired and pairable flags to the subclass metadata table. For example, a paired agent
     * with pairing enabled gets paired=true and pairable=true.
     */
    protected ServerIdentifier createServerIdentifier() {
        ServerIdentifier identifier = new ServerIdentifier();

        Hashtable<String, String> props = getServiceMetadata();
        props.put(PAIRED, Boolean.toString(getAgentManager().isPaired()));
        props.put(PAIRABLE, String.valueOf(getAgentManager().isPairingEnabled()));
        identifier.setConfiguration(props);

        if (this.instanceName != null) {
            identifier.setName(this.instanceName);
        }

        identifier.setPort(getPort());
        identifier.setId(this.instanceId);

        return identifier;
    }

    /**
     * Announces this agent through the discovery engine, unless running in test mode or broadcasting is disabled.
     * 
     * @throws IOException if something goes wrong when announcing the service
     */
    protected synchronized void startAgentBroadcasting() throws IOException {
        // Test mode and disabled broadcasting return before the flag check, so in those cases
        // repeated calls never throw.
        if (isTestMode()) {
            return;
        }

        if (!getAgentManager().isBroadcastingEnabled()) {
            return;
        }

        if (this.isBroadcasting.get()) {
            throw new IllegalStateException("Agent broadcasting already started.");
        }

        // Announce the pairing state the agent has now, not the one it started with
        this.identifier = createServerIdentifier();
        // The flag is set only after announce returns, so a failed announce leaves the agent
        // marked as not broadcasting.
        discoveryEngine.announce(identifier);
        this.isBroadcasting.set(true);

    }

    /**
     * Removes the announcement of this agent from the discovery engine, unless running in test mode or broadcasting
     * is disabled.
     * 
     * @throws IOException on failure to remove agent broadcasting
     */
    protected synchronized void stopAgentBroadcasting() throws IOException {
        if (isTestMode()) {
            return;
        }

        if (!getAgentManager().isBroadcastingEnabled()) {
            return;
        }

        if (!this.isBroadcasting.get()) {
            throw new IllegalStateException("Agent broadcasting not started.");
        }

        // Unannounces the identifier from the last start, which is the one held by the engine.
        discoveryEngine.unannounce(identifier);
        this.isBroadcasting.set(false);
    }

    private boolean isTestMode() {
        // The test.mode property defaults to false; parseBoolean accepts only true, in any letter
        // case.
        return Boolean.parseBoolean(System.getProperty("test.mode", "false"));
    }

}
