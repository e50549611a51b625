/*
 * Stand-in for the OpenTok video SDK (com.opentok.android), with only the members this tree calls:
 * a stream published on a connection.
 */
package com.opentok.android;

public class Stream {

    private final String streamId;
    private final Connection connection;

    Stream(String streamId, Connection connection) {
        this.streamId = streamId;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
