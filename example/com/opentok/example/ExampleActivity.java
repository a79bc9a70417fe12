/*
 * Drives one session from start to end. onCreate builds the session and starts its connect on a
 * separate thread. onSessionConnected opens camera 0 and publishes it, and each announced stream
 * gets a subscriber on the shared subscriber view. Every callback appends a line to log, which
 * RunExample polls by prefix to pace its steps and prints at the end. Camera, publisher and
 * session are package-visible so RunExample can feed preview frames, swap the camera and
 * disconnect.
 */
package com.opentok.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's Activity: it connects a session, publishes its camera when connected, subscribes to
 * each stream it receives and logs every callback.
 */
public class ExampleActivity extends Activity implements Session.Listener, Publisher.Listener, Subscriber.Listener {
    /**
     * Callbacks arrive on library threads while RunExample streams over this list, so a
     * copy-on-write list lets both proceed without locking.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    Session session;
    Camera camera;
    Publisher publisher;
    private SurfaceView publisherView;
    private SurfaceView subscriberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publisherView = new SurfaceView(this);
        subscriberView = new SurfaceView(this);
        session = Session.newInstance(this, "example-session", "example-token", "example-key", this);
        // onCreate returns without waiting for connect; every later step happens in callbacks.
        new Thread(session::connect).start();
    }

    @Override
    public void onSessionConnected() {
        // getConnection is usable here because SessionImpl builds the Connection before it calls
        // onSessionConnected.
        log.add("session connected: " + session.getConnection().getConnectionId());
        camera = Camera.open(0);
        // The index 0 must match the camera just opened, since swapCamera steps onward from it.
        publisher = session.createPublisher(camera, 0, publisherView.getHolder());
        publisher.setListener(this);
        publisher.connect();
    }

    @Override
    public void onSessionDisconnected() {
        log.add("session disconnected");
    }

    @Override
    public void onSessionError(Exception e) {
        log.add("session error: " + e.getMessage());
    }

    @Override
    public void onSessionDidReceiveStream(Stream stream) {
        log.add("stream received: " + stream.getStreamId());
        // Every stream shares subscriberView, so a second stream draws on the same surface.
        Subscriber subscriber = session.createSubscriber(subscriberView, stream);
        subscriber.setListener(this);
        subscriber.connect();
    }

    @Override
    public void onSessionDidDropStream(Stream stream) {
        log.add("stream dropped: " + stream.getStreamId());
    }

    @Override
    public void onPublisherStreamingStarted() {
        log.add("publisher streaming: " + publisher.getStreamId());
    }

    @Override
    public void onPublisherFailed() {
        log.add("publisher failed");
    }

    @Override
    public void onPublisherFailed(Exception exception) {
        log.add("publisher failed: " + exception.getMessage());
    }

    @Override
    public void onPublisherDisconnected() {
        log.add("publisher disconnected");
    }

    @Override
    public void onPublisherDidSwapCamera() {
        log.add("camera swapped");
    }

    @Override
    public void onSubscriberConnected(Subscriber subscriber) {
        log.add("subscriber connected: " + subscriber.getStream().getStreamId());
    }

    @Override
    public void onSubscriberFailed(Subscriber subscriber, Exception exception) {
        log.add("subscriber failed: " + exception.getMessage());
    }
}
