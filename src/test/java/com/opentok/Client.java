/*
 * Records each listener call as a name and an argument in a queue, and await consumes that queue
 * in order until the wanted name appears. connect builds the Activity under Robolectric, makes a
 * session with the client as both context and listener, and starts connecting.
 */
package com.opentok;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * An app's Activity as the tests use it: it records each listener call.
 */
public class Client extends Activity implements Session.Listener, Publisher.Listener, Subscriber.Listener {
    /**
     * Unbounded, so listener calls from any thread are added without blocking.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    Session session;

    static Client connect(String token, String apiKey) {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        client.session = Session.newInstance(client, "session", token, apiKey, client);
        client.session.connect();
        return client;
    }

    /**
     * Waits for the named call, skipping others, and returns its argument.
     */
    @SuppressWarnings("unchecked")
    <T> T await(String name) throws InterruptedException {
        // Skipped calls are discarded for good, and the 10 s limit restarts with each call taken;
        // if the queue holds onSessionConnected then onPublisherStreamingStarted, awaiting the
        // second discards the first, and a later await for it times out.
        for (Object[] call; (call = calls.poll(10, TimeUnit.SECONDS)) != null; )
            if (call[0].equals(name))
                return (T) call[1];
        throw new AssertionError("no " + name);
    }

    private void record(String name, Object argument) {
        calls.add(new Object[] {name, argument});
    }

    public void onSessionConnected() { record("onSessionConnected", null); }
    public void onSessionDisconnected() { record("onSessionDisconnected", null); }
    /**
     * The message, not the exception, is kept so tests can compare strings.
     */
    public void onSessionError(Exception e) { record("onSessionError", e.getMessage()); }
    public void onSessionDidReceiveStream(Stream stream) { record("onSessionDidReceiveStream", stream); }
    public void onSessionDidDropStream(Stream stream) { record("onSessionDidDropStream", stream); }
    public void onPublisherStreamingStarted() { record("onPublisherStreamingStarted", null); }
    public void onPublisherFailed() { record("onPublisherFailed", null); }
    /**
     * A distinct name lets await tell this overload from the no-argument one.
     */
    public void onPublisherFailed(Exception exception) { record("onPublisherFailed(Exception)", exception); }
    public void onPublisherDisconnected() { record("onPublisherDisconnected", null); }
    public void onPublisherDidSwapCamera() { record("onPublisherDidSwapCamera", null); }
    /**
     * The Subscriber itself is kept so a test can check it is the one it created.
     */
    public void onSubscriberConnected(Subscriber subscriber) { record("onSubscriberConnected", subscriber); }
    public void onSubscriberFailed(Subscriber subscriber, Exception exception) { record("onSubscriberFailed", exception.getMessage()); }
}
