package com.opentok;

/**
 * A stream published in a session, as announced by the messaging server.
 */
public class Stream {
    private final String streamId;
    private final long creationTime;

    public Stream(String streamId, long creationTime) {
        this.streamId = streamId;
        this.creationTime = creationTime;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * @return when the media server started recording the stream, in milliseconds since the epoch
     */
    public long getCreationTime() {
        return creationTime;
    }
}
