/*
 * Stand-in for the maker's discovery library, which no registry serves: it keeps the announced
 * identifiers in a set and logs each announce and unannounce, and sends nothing on the network.
 */
package com.garletia.discovery;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiscoveryEngine<T> {

    private final Log log = LogFactory.getLog(getClass());

    private final Set<T> announced = Collections.synchronizedSet(new HashSet<T>());

    public void announce(T identifier) throws IOException {
        announced.add(identifier);
        log.info("Announced " + identifier);
    }

    public void unannounce(T identifier) throws IOException {
        announced.remove(identifier);
        log.info("Unannounced " + identifier);
    }
}
