package com.garletia.common.agent.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * Abstract base class for all agent managers. Implements common pair / unpair workflow.
 */
public abstract class AbstractAgentManager {

    public static final int DEFAULT_SECURE_PORT = 51443;

    private Properties properties;
    private String propertiesFile;
    private String trustStoreLocation;
    private String keystoreLocation;
    private File storeDirectory;
    private InputStream propertiesStream;
    private String systemPropertyPrefix;
    // Broadcasting is enabled unless configured otherwise
    private boolean broadcastingEnabled = true;
    private boolean alreadyInitialised = false;

    public static final String TRUSTSTORE_LOCATION = "truststoreFile";
    public static final String TRUSTSTORE_PASSWORD = "truststorePassword";
    public static final String TRUSTSTORE_TYPE = "truststoreType";
    public static final String CERTIFICATE_ALIAS = "alias";
    public static final String SECURE_ADDRESS = "secureAddress";
    public static final String SECURE_PORT = "securePort";
    public static final String PAIRING_ENABLED = "pairingEnabled";
    public static final String AGENT_VERSION = "agentVersion";
    public static final String BROADCASTING_ENABLED = "broadcastingEnabled";

    public boolean pair(InputStream stream) throws IOException, GeneralSecurityException {
        KeyStore trustStore = getTrustStore();
        String alias = getCertificateAlias();
        if (trustStore.containsAlias(alias)) {
            return false;
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate cert = certificateFactory.generateCertificate(stream);

        trustStore.setCertificateEntry(alias, cert);

        save(trustStore);

        return true;
    }

    public void unpair() throws IOException, GeneralSecurityException {
        KeyStore trustStore = getTrustStore();
        String alias = getCertificateAlias();
        if (trustStore.containsAlias(alias)) {
            trustStore.deleteEntry(alias);
        }

        // Delete trust store file
        File file = new File(getTrustStoreLocation());
        // Retry the deletion a few times, waiting between attempts
        for (int i = 0; i < 20; i++) {
            if (!file.exists() || file.delete()) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        if (file.exists()) {
            throw new IOException("Could not delete trust store! Please delete manually.");
        }

    }

    protected KeyStore getTrustStore() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        File loc = new File(getTrustStoreLocation());
        if (loc.exists()) {
            FileInputStream stream = new FileInputStream(loc);
            try {
                trustStore.load(stream, getTrustStorePassword().toCharArray());
            } finally {
                IOUtils.closeQuietly(stream);
            }
        } else {
            trustStore.load(null);
        }
        return trustStore;
    }

    private void save(KeyStore store) throws GeneralSecurityException, IOException {

        File file = new File(getTrustStoreLocation());
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream output = new FileOutputStream(file);
        try {
            store.store(output, getTrustStorePassword().toCharArray());
        } finally {
            output.close();
        }

    }

    public Object getProperty(String property) {
        return properties.get(property);
    }

    /**
     * Sets the name of the file used to read the configuration properties
     * 
     * @param fileName The name of the properties file
     */
    public void setPropertiesFile(String fileName) {
        this.propertiesFile = fileName;
    }

    /**
     * Initialises this agent manager
     * 
     * @param servletContext The servlet context where the agent servlet is being executed
     * @throws IOException If an I/O error occurs
     */
    public void initialize(ServletContext servletContext) throws IOException {
        this.properties = new Properties();

        // Load the agent's configuration properties
        InputStream in;
        if (this.propertiesStream == null) {
            // If the properties stream is not set we load the properties from a file
            if (this.propertiesFile == null) {
                // If no properties file name is set, use the default
                this.propertiesFile = "agent.properties";
            }

            File file = new File(this.propertiesFile);
            in = new FileInputStream(file);
            this.storeDirectory = file.getParentFile();
        } else {
            // The properties stream is already set
            PushbackInputStream stream = new PushbackInputStream(this.propertiesStream);
            int first = stream.read();
            in = stream;
            if (first < 0) {
                // As the input stream may be empty, default it to the classpath agent.properties resource
                stream.close();
                in = getClass().getResourceAsStream("/agent.properties");
            } else {
                stream.unread(first);
            }
            this.storeDirectory = new File(".");
        }
        try {
            this.properties.load(in);
        } finally {
            in.close();
        }

        if (this.trustStoreLocation == null) {
            // Compute the trust store location if it hasn't been set
            if (servletContext != null) {
                this.trustStoreLocation = servletContext.getRealPath("WEB-INF/" + getProperty(TRUSTSTORE_LOCATION));
            } else {
                this.trustStoreLocation = new File(this.storeDirectory, (String) getProperty(TRUSTSTORE_LOCATION))
                        .getAbsolutePath();
            }
        }

        if (this.keystoreLocation == null) {
            // Compute the keystore location if it hasn't been set
            if (servletContext != null) {
                this.keystoreLocation = servletContext.getRealPath("WEB-INF/keystore.jks");
            } else {
                this.keystoreLocation = new File(this.storeDirectory, "keystore.jks").getAbsolutePath();
            }
        }

        // Load configuration overrides from system properties
        String secureAddress = System.getProperty(getSystemPropertyPrefix() + SECURE_ADDRESS);
        if (secureAddress != null) {
            this.properties.setProperty(SECURE_ADDRESS, secureAddress);
        }

        String securePort = System.getProperty(getSystemPropertyPrefix() + SECURE_PORT);
        if (securePort != null) {
            this.properties.setProperty(SECURE_PORT, securePort);
        }

        String agentVersion = System.getProperty(getSystemPropertyPrefix() + AGENT_VERSION);
        if (agentVersion != null) {
            this.properties.setProperty(AGENT_VERSION, agentVersion);
        }

        String broadcastingEnabledString = System.getProperty(getSystemPropertyPrefix() + BROADCASTING_ENABLED);
        if (broadcastingEnabledString == null) {
            broadcastingEnabledString = (String) getProperty(BROADCASTING_ENABLED);
        }

        if (broadcastingEnabledString != null) {
            this.broadcastingEnabled = BooleanUtils.toBoolean(broadcastingEnabledString);
        }
    }

    /**
     * Stores the agent's cached properties in the specified location
     * 
     * @param agentLocation The location where the agent properties will be stored
     */
    public abstract void storeAgentProperties(String agentLocation);

    /**
     * Indicates if this agent has its pairing mode enabled
     * 
     * @return true if pairing is enabled; false otherwise
     */
    public boolean isPairingEnabled() {
        Object o = getProperty(PAIRING_ENABLED);
        if (o == null) {
            return false;
        }
        return Boolean.valueOf(o.toString());
    }

    /**
     * Returns the secure address to which this agent listens for secure connections
     * 
     * @return String
     */
    public String getSecureAddress() {
        String address = (String) getProperty(SECURE_ADDRESS);
        if (address == null || address.length() < 1 || address.equals("null")) {
            return null;
        }
        return address;
    }

    /**
     * Returns the secure port that this agent listens on after pairing
     * 
     * @return the secure port
     */
    public int getSecurePort() {
        Object o = getProperty(SECURE_PORT);
        if (o == null) {
            return DEFAULT_SECURE_PORT;
        }
        return Integer.valueOf(o.toString());
    }

    public String getKeystoreLocation() {
        return this.keystoreLocation;
    }

    /**
     * Returns the location of the trust store holding the public certificate for adding to the trusted certificates of
     * the agent servlet container When the MMC pairs with the agent it transfers its own public certificate. The agent
     * servlet container uses this public certificate to authenticate the MMC's web service clients. This is how only
     * one MMC is allowed to interact with each agent.
     * 
     * @return String
     */
    public String getTrustStoreLocation() {
        return this.trustStoreLocation;
    }

    /**
     * Returns the trust store type
     * 
     * @return String
     */
    public String getTrustStoreType() {
        return (String) getProperty(TRUSTSTORE_TYPE);
    }

    /**
     * Returns the trust store password required to access the trust store
     * 
     * @return String
     */
    public String getTrustStorePassword() {
        return (String) getProperty(TRUSTSTORE_PASSWORD);
    }

    /**
     * Returns the alias entry of the certificate received in the pairing process. This certificate can be found in the
     * trust store.
     * 
     * @return String
     */
    public String getCertificateAlias() {
        return (String) getProperty(CERTIFICATE_ALIAS);
    }

    public boolean isBroadcastingEnabled() {
        return this.broadcastingEnabled;
    }

    public String getSystemPropertyPrefix() {
        return this.systemPropertyPrefix;
    }

    /**
     * Sets a prefix that will be used for getting configurations that may come from system properties. If it is
     * "com.my.prefix.", then the value for "securePort" will be read from the system property
     * "com.my.prefix.securePort". Make sure this value is set before calling initialize or overridden properties will
     * not be loaded correctly.
     * 
     * @param systemPropertyPrefix the prefix
     */
    public void setSystemPropertyPrefix(String systemPropertyPrefix) {
        this.systemPropertyPrefix = systemPropertyPrefix;
    }

    /**
     * Sets the trust store location
     * 
     * @param trustStoreLocation The trust store location to set
     */
    public void setTrustStoreLocation(String trustStoreLocation) {
        this.trustStoreLocation = trustStoreLocation;
    }

    public boolean isPaired() {
        try {
            return getTrustStore().containsAlias(getCertificateAlias());
        } catch (Exception ex) {
            return false;
        }
    }

    protected abstract String getDefaultAgentVersion();

    public String getAgentVersion() {
        String agentVersion = (String) getProperty(AGENT_VERSION);
        if (agentVersion == null || agentVersion.length() < 1) {
            agentVersion = getDefaultAgentVersion();
        }
        return agentVersion;
    }

    public void setPropertiesStream(InputStream resource) {
        this.propertiesStream = resource;
    }

    public void setKeyStoreLocation(String keystoreLocation) {
        this.keystoreLocation = keystoreLocation;
    }

    /**
     * @return the properties
     */
    public Properties getProperties() {
        return this.properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the alreadyInitialised
     */
    public boolean isAlreadyInitialised() {
        return this.alreadyInitialised;
    }

    /**
     * @param alreadyInitialised the alreadyInitialised to set
     */
    public void setAlreadyInitialised(boolean alreadyInitialised) {
        this.alreadyInitialised = alreadyInitialised;
    }

}
