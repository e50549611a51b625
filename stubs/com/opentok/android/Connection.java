/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls:
 * one client's connection to a session, with the data its token carries.
 */
package com.opentok.android;

public class Connection {

    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
