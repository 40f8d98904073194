/*
 * Guards agent requests using the trust store that AbstractAgentServlet.init publishes as context
 * attributes. On secure requests, doFilter checks the client certificate array, reads the three
 * attributes lazily, and calls getTrustStore. getTrustStore refreshes both the trustStore and
 * consoleCert fields; doFilter then compares the single client certificate against consoleCert.
 * Requests that are not secure fall through to the final 503.
 */
package com.garletia.common.agent.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ConsoleClientCertFilter</code> ensures that an incoming HTTP management agent request is authorized by the
 * console. The filter obtains the client certificate from a secure HTTP request and compares it to the console
 * certificate stored in the agent's truststore under the configured alias. If both certificates are equal, the request
 * is accepted, otherwise it is rejected with a 403 Forbidden error. If the request is not secure, a 503 error is
 * returned. The truststore path, password and alias are read from the servlet context once and then cached; the
 * truststore itself is reloaded at most every 30 seconds.
 */
public class ConsoleClientCertFilter implements Filter {

    protected final Log log = LogFactory.getLog(getClass());

    // minimum time to wait between 2 successive truststore load operations in ms
    private static final int TRUST_STORE_RELOAD_TIMEOUT = 30000;

    private FilterConfig filterConfig;
    private String trustStorePath = null;
    private String trustStorePassword = null;
    private String trustStoreAlias = null;
    /**
     * Zero makes the first getTrustStore call always load, since any current time exceeds 0 plus
     * 30000.
     */
    private long lastTrustStoreLoadTime = 0;
    /**
     * Shared by doFilter and getTrustStore; the same KeyStore object is reloaded in place on each
     * refresh.
     */
    private KeyStore trustStore = null;
    /**
     * Changes only on a successful load, so it keeps the previous certificate between reloads and
     * while the file is unreadable.
     */
    private Certificate consoleCert;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        try {
            // Plain HTTP requests skip this whole block and end in the 503 at the bottom.
            if (httpRequest.isSecure()) {
                // Standard servlet attribute holding the client certificate chain presented during
                // the TLS handshake.
                X509Certificate[] certificates = (X509Certificate[]) request
                        .getAttribute("javax.servlet.request.X509Certificate");
                if (certificates == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unauthorized HTTP request to the agent from IP address "
                                + httpRequest.getRemoteAddr());
                    }
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Not Authorized: Client certificate is missing.");
                    return;
                }
                // Exactly one certificate is required, so a chain that also carries an issuer
                // certificate is rejected too.
                if (certificates.length != 1) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unauthorized HTTP request to the agent from IP address "
                                + httpRequest.getRemoteAddr());
                    }
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                            "Not Authorized: Too many client certificates.");
                    return;
                }

                ServletContext servletContext = this.filterConfig.getServletContext();
                // Read the trust store location, only once
                if (this.trustStorePath == null) {
                    // A value that is still null is read again on every request until the servlet
                    // publishes it; once read, it is never refreshed.
                    this.trustStorePath = (String) servletContext
                            .getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_PATH);
                }
                // Read the trust store password, only once
                if (this.trustStorePassword == null) {
                    this.trustStorePassword = (String) servletContext
                            .getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_PASSWORD);
                }
                // Read the client certificate alias, only once
                if (this.trustStoreAlias == null) {
                    this.trustStoreAlias = (String) servletContext
                            .getAttribute(AbstractAgentServlet.ATTRIBUTE_AGENT_TRUSTSTORE_ALIAS);
                }

                // Missing or empty configuration gives 503 rather than 500, for example when
                // requests arrive before the servlet's init has published the attributes.
                if (this.trustStorePath == null || this.trustStorePath.length() == 0 || this.trustStorePassword == null
                        || this.trustStorePassword.length() == 0 || this.trustStoreAlias == null
                        || this.trustStoreAlias.length() == 0) {
                    httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Service unavailable at this time.");
                    return;
                }

                try {
                    // Within 30 seconds of the last load this returns the cached store without
                    // reading the file.
                    this.trustStore = getTrustStore(this.trustStorePath, this.trustStorePassword, this.trustStoreAlias);
                    // Null when no load has succeeded yet or when the alias is absent from the
                    // store.
                    if (this.consoleCert == null) {
                        log.error("Could not read console certificate from trust store " + this.trustStorePath
                                + ", alias: " + this.trustStoreAlias);
                        httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "Internal server error: Could not read console certificate from trust store.");
                        return;
                    }

                    Certificate clientCert = certificates[0];
                    // Verify if client certificate matches console certificate
                    if (!clientCert.equals(this.consoleCert)) {
                        if (log.isWarnEnabled()) {
                            log.warn("Unauthorized HTTP request to the agent from IP address "
                                    + httpRequest.getRemoteAddr());
                        }
                        httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                                "Not Authorized: The certificate provided is unauthorized.");
                        return;
                    }

                    // certificates are equal, accept request
                    chain.doFilter(request, response);
                    return;
                } catch (GeneralSecurityException e) {
                    // Keystore format or password errors give 500 without exposing the cause to
                    // the client.
                    log.error(e.getMessage(), e);
                    httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "Internal server error, please try again.");
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an IOException while reading the trust store file, also
            // gives 500.
            log.error(e.getMessage(), e);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error, please try again.");
            return;
        }

        // Reached only for requests that are not secure.
        if (log.isWarnEnabled()) {
            log.warn("Unauthorized HTTP request to the agent from IP address " + httpRequest.getRemoteAddr());
        }
        httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service unavailable at this time.");
    }

    @Override
    public void destroy() {
    }

    /**
     * Reloads at most once per window. For example, a load at 1000 ms serves the cached store
     * until 31000 ms, and the first call after that reloads it. Returns null while the file has
     * never been readable.
     */
    protected KeyStore getTrustStore(String trustStoreLocation, String trustStorePassword, String trustStoreAlias)
            throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        if (now > this.lastTrustStoreLoadTime + TRUST_STORE_RELOAD_TIMEOUT) {
            // The timestamp is updated before the load, so an unreadable file or a failed load is
            // not retried until the next window.
            this.lastTrustStoreLoadTime = now;
            File loc = new File(trustStoreLocation);
            if (loc.exists() && loc.canRead()) {
                if (this.trustStore == null) {
                    // Created lazily, on the first readable file.
                    this.trustStore = KeyStore.getInstance("JKS");
                }
                FileInputStream stream = new FileInputStream(loc);
                try {
                    this.trustStore.load(stream, trustStorePassword.toCharArray());
                } finally {
                    IOUtils.closeQuietly(stream);
                }
                // getCertificate returns null for an unknown alias, which doFilter reports as 500.
                this.consoleCert = this.trustStore.getCertificate(trustStoreAlias);
            } else {
                log.warn("Cannot read agent trust store file " + loc.getAbsolutePath());
            }
        }
        return this.trustStore;
    }

}
