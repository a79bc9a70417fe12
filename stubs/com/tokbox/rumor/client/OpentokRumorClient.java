/*
 * Stand-in for the messaging client library, which can't be had: connects over TCP to the first
 * messaging server ("host:port"), sends its connection id, message version and bind address, waits
 * for the server's "OK", then hands each event line to the handler.
 */
package com.tokbox.rumor.client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class OpentokRumorClient {
    public enum MessageVersion { Legacy }

    private final IOpentokRumorClientHandler handler;
    private final List<String> servers;
    private final String connectionId;
    private String bindAddress;
    private MessageVersion messageVersion;
    private final CountDownLatch acknowledged = new CountDownLatch(1);
    private volatile Socket socket;
    private volatile boolean terminated;

    public OpentokRumorClient(IOpentokRumorClientHandler handler, List<String> servers, String connectionId, String bindAddress) {
        this.handler = handler;
        this.servers = servers;
        this.connectionId = connectionId;
        this.bindAddress = bindAddress;
    }

    public void setMessageVersionMode(MessageVersion messageVersion) {
        this.messageVersion = messageVersion;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    /**
     * Connects and waits until the server has acknowledged the connection or failed.
     */
    public void connectRumorClient() throws InterruptedException {
        new Thread(this::run, "rumor-client").start();
        acknowledged.await();
    }

    public void terminate() {
        terminated = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // Closed already.
        }
    }

    private void run() {
        try {
            String[] server = servers.get(0).split(":");
            socket = new Socket(server[0], Integer.parseInt(server[1]));
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + connectionId + " " + messageVersion + " " + bindAddress + "\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            if (!"OK".equals(in.readLine()))
                throw new IOException("the messaging server did not acknowledge");
            acknowledged.countDown();
            handler.onConnected();
            for (String line = in.readLine(); line != null; line = in.readLine())
                handler.onMessage(line);
            throw new EOFException("the messaging server closed the connection");
        } catch (IOException e) {
            acknowledged.countDown();
            if (!terminated)
                handler.onError(e);
        }
    }
}
