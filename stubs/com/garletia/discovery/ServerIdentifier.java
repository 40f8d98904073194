/*
 * Stand-in for the maker's discovery library, which no registry serves: the identity of an announced
 * server, shown by toString for the discovery engine's log.
 */
package com.garletia.discovery;

import java.util.Hashtable;

public class ServerIdentifier {

    private String id;
    private String name;
    private int port;
    private Hashtable<String, String> configuration;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConfiguration(Hashtable<String, String> configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "ServerIdentifier[id=" + id + ", name=" + name + ", port=" + port + ", configuration="
                + configuration + "]";
    }
}
