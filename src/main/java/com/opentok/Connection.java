package com.opentok;

/**
 * This client's connection to a session.
 */
public class Connection {
    private final String connectionId;

    public Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
