/*
 * Stand-in for the service's servers, which can't be had: the API (HTTP), messaging and media
 * (RTSP over TCP) servers in one program, on loopback.
 *
 * Run: java -cp target/classes standin.StandInServer API_KEY API_PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private interface Connection {
        void serve(Socket socket) throws IOException;
    }

    private final String apiKey;
    private final HttpServer api;
    private final ServerSocket messaging;
    private final ServerSocket media;
    private final String mediaAddress;
    /** Each messaging client and the address it is bound to. */
    private final Map<Socket, String> clients = new ConcurrentHashMap<>();
    /** Each stream being recorded and the connections that play it. */
    private final Map<String, List<Socket>> players = new ConcurrentHashMap<>();

    public StandInServer(String apiKey, int apiPort) throws IOException {
        this.apiKey = apiKey;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        messaging = new ServerSocket(0, 50, loopback);
        media = new ServerSocket(0, 50, loopback);
        mediaAddress = "localhost:" + media.getLocalPort();
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.createContext("/", this::answer);
        api.start();
        accept(messaging, this::serveMessaging);
        accept(media, this::serveMedia);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API at " + new StandInServer(args[0], Integer.parseInt(args[1])).getApiUrl());
    }

    public String getApiUrl() {
        return "http://localhost:" + api.getAddress().getPort();
    }

    public void stop() throws IOException {
        api.stop(0);
        messaging.close();
        media.close();
        for (Socket client : clients.keySet())
            client.close();
    }

    private void accept(ServerSocket server, Connection connection) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            // A connection that a closing server still accepted is refused.
                            if (!server.isClosed())
                                connection.serve(socket);
                        } catch (IOException e) {
                            // The peer has gone.
                        }
                    }).start();
                } catch (IOException e) {
                    // The server has stopped.
                }
            }
        }).start();
    }

    /** GET /session/ID and GET /token, each with ?token=TOKEN; an empty token is refused. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String reply = path.startsWith("/session/")
                ? "partnerId=" + apiKey + "\nmessagingServerHostname=localhost:" + messaging.getLocalPort() + "\nmediaServerHostname=" + mediaAddress + "\n"
                : path.equals("/token") ? "publish=true\nsubscribe=true\n" : null;
        int status = reply == null ? 404 : query == null || !query.startsWith("token=") || query.length() == 6 ? 403 : 200;
        byte[] body = status == 200 ? reply.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** "CONNECT CONNECTION_ID MESSAGE_VERSION BIND_ADDRESS", answered "OK"; then events until the client closes. */
    private void serveMessaging(Socket socket) throws IOException {
        String[] hello = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ");
        synchronized (socket) {
            clients.put(socket, hello[3]);
            socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
        }
        try {
            while (socket.getInputStream().read() >= 0) {
            }
        } finally {
            clients.remove(socket);
        }
    }

    private void announce(String event) {
        for (Map.Entry<Socket, String> client : clients.entrySet()) {
            if (client.getValue().equals(mediaAddress)) {
                try {
                    synchronized (client.getKey()) {
                        client.getKey().getOutputStream().write((event + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // The client has gone.
                }
            }
        }
    }

    /**
     * "RECORD|PLAY rtsp://HOST:PORT/STREAM_ID RTSP/1.0" and its headers. A RECORD adds the stream
     * and its frames ('$', channel, int length, data) go to the players until a TEARDOWN or the
     * end of the connection; a PLAY of a stream being recorded answers 200, of any other 404.
     */
    private void serveMedia(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // RECORD and PLAY are served as the first request with no SETUP before them, unlike RTSP,
        // where PLAY and RECORD need a session that SETUP made first.
        String[] request = in.readLine().split(" ");
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        String streamId = request[1].substring(request[1].lastIndexOf('/') + 1);
        List<Socket> streamPlayers = players.get(streamId);
        if (request[0].equals("RECORD") && streamPlayers == null) {
            streamPlayers = new CopyOnWriteArrayList<>();
            players.put(streamId, streamPlayers);
            // Every reply here carries CSeq 1 whatever the request sent, unlike RTSP, where a
            // reply repeats the CSeq of its request.
            out.write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            String creationTime = " " + System.currentTimeMillis();
            announce("streamAdded " + streamId + creationTime);
            try {
                while (in.readByte() == '$') {
                    byte channel = in.readByte();
                    // readInt takes a four-byte length, unlike RTSP interleaved framing, where the
                    // length after '$' and the channel is two bytes.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    byte[] frame = ByteBuffer.allocate(6 + data.length).put((byte) '$').put(channel).putInt(data.length).put(data).array();
                    for (Socket player : streamPlayers) {
                        try {
                            player.getOutputStream().write(frame);
                        } catch (IOException e) {
                            streamPlayers.remove(player);
                        }
                    }
                }
            } finally {
                players.remove(streamId);
                for (Socket player : streamPlayers)
                    player.close();
                announce("streamRemoved " + streamId + creationTime);
            }
        } else if (request[0].equals("PLAY") && streamPlayers != null) {
            out.write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            streamPlayers.add(socket);
            while (in.read() >= 0) {
            }
            streamPlayers.remove(socket);
        } else {
            out.write("RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }
}
