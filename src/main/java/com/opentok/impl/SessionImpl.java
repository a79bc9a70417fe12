/*
 * Turns messaging-client events into Session.Listener calls. A connect builds the Connection and
 * reports it, stream messages update the active stream ids and are reported only when they change
 * them, and every messaging error is reported as NoMessagingServer. Publishers and subscribers it
 * creates use the session's media server and are kept in its active collections.
 */
package com.opentok.impl;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opentok.Connection;
import com.opentok.Exceptions;
import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;
import com.tokbox.rumor.client.IOpentokRumorClientHandler;

/**
 * A {@link Session} whose messaging events, "streamAdded ID CREATION_TIME" and
 * "streamRemoved ID CREATION_TIME", become listener calls.
 */
public class SessionImpl extends Session {

    public SessionImpl(String sessionId, String token, String apiKey, Session.Listener delegate) {
        super(sessionId, token, apiKey);
        this.listenerDelegate = delegate;
        this.rumorClientHandler = new IOpentokRumorClientHandler() {
            @Override
            public void onConnected() {
                // Built before the delegate is told, so getConnection works inside
                // onSessionConnected.
                connection = new Connection(connectionId);
                listenerDelegate.onSessionConnected();
            }

            @Override
            public void onMessage(String message) {
                String[] event = message.split(" ");
                // The Stream is built before the event name is checked, so every message needs
                // three space-separated fields with a numeric third, or this throws.
                Stream stream = new Stream(event[1], Long.parseLong(event[2]));
                // A streamAdded is reported only if add reports the id as new, and a streamRemoved
                // only if the id was present, so removing an unknown id is dropped.
                if (event[0].equals("streamAdded") && activeStreamIds.add(stream.getStreamId()))
                    listenerDelegate.onSessionDidReceiveStream(stream);
                else if (event[0].equals("streamRemoved") && activeStreamIds.remove(stream.getStreamId()))
                    listenerDelegate.onSessionDidDropStream(stream);
            }

            @Override
            public void onError(Exception e) {
                logger.debug("messaging failed", e);
                // The cause is only logged; the delegate gets the same domain and code whatever
                // failed.
                listenerDelegate.onSessionError(new Exceptions("SessionErrorDomain", "NoMessagingServer"));
            }
        };
    }

    @Override
    public Publisher createPublisher(Camera camera, int cameraIndex, SurfaceHolder surfaceHolder) {
        Publisher publisher = new PublisherImpl(this, sessionInfo.mediaServerHostname, camera, cameraIndex, surfaceHolder);
        activePublishers.add(publisher);
        return publisher;
    }

    @Override
    public Subscriber createSubscriber(SurfaceView surfaceView, Stream stream) {
        Subscriber subscriber = new SubscriberImpl(this, sessionInfo.mediaServerHostname, surfaceView, stream);
        // Stream defines no equals, so the key is the Stream object itself; a second subscriber
        // for the same object replaces the first entry.
        activeSubscribers.put(stream, subscriber);
        return subscriber;
    }
}
