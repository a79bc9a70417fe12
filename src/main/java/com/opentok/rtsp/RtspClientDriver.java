package com.opentok.rtsp;

import com.opentok.Stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * An RTSP client over TCP to a session's media server: RECORD publishes a stream, PLAY
 * subscribes to one, TEARDOWN ends either. Media frames follow the requests on the same
 * connection, interleaved: '$', the channel, the length as an int, the data.
 */
public class RtspClientDriver {
    public static final int VIDEO = 0;
    public static final int AUDIO = 1;
    public static final int AUDIO_SAMPLE_RATE = 8000;

    /**
     * The publisher or subscriber that owns the driver.
     */
    public interface Listener {
        void onStreamStarted();

        void onFrame(int channel, byte[] data);
    }

    private final String mediaServer;
    private final Stream stream;
    private final boolean record;
    private final Listener listener;
    private Socket socket;
    private DataOutputStream out;

    /**
     * @param mediaServer "host:port"
     * @param record true to publish the stream, false to play it
     */
    public RtspClientDriver(String mediaServer, Stream stream, boolean record, Listener listener) {
        this.mediaServer = mediaServer;
        this.stream = stream;
        this.record = record;
        this.listener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Sends RECORD or PLAY and tells the listener once the media server has answered 200; after
     * PLAY, a thread hands each received frame to the listener.
     *
     * @throws IOException when the media server can't be reached or answers anything but 200
     */
    public void connect() throws IOException {
        String[] server = mediaServer.split(":");
        socket = new Socket(server[0], Integer.parseInt(server[1]));
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        request(record ? "RECORD" : "PLAY");
        String status = in.readLine();
        for (String line = status; line != null && !line.isEmpty(); line = in.readLine()) {
        }
        if (status == null || !status.startsWith("RTSP/1.0 200")) {
            socket.close();
            throw new IOException("media server answered " + status);
        }
        listener.onStreamStarted();
        if (!record)
            new Thread(() -> receive(in), "rtsp-play-" + stream.getStreamId()).start();
    }

    public synchronized void send(int channel, byte[] data, int length) {
        try {
            out.writeByte('$');
            out.writeByte(channel);
            out.writeInt(length);
            out.write(data, 0, length);
        } catch (IOException e) {
            // The stream has ended; frames are dropped.
        }
    }

    public synchronized void disconnect() {
        try {
            request("TEARDOWN");
            socket.close();
        } catch (IOException e) {
            // The media server has closed the connection already.
        }
    }

    private void request(String method) throws IOException {
        out.write((method + " rtsp://" + mediaServer + "/" + stream.getStreamId() + " RTSP/1.0\r\nCSeq: 1\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void receive(DataInputStream in) {
        try {
            while (in.readByte() == '$') {
                int channel = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                listener.onFrame(channel, data);
            }
        } catch (IOException e) {
            // The stream has ended or the subscriber has disconnected.
        }
    }
}
