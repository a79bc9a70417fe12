package com.opentok;

import android.view.SurfaceView;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Subscriber} is the component that plays a stream on the screen. A subscriber
 * is associated to a view object
 */
public abstract class Subscriber {

	/**
     * @see Subscriber#setListener(Listener)
     */
    public interface Listener {
    	
        /**
         * Called when the {@link Subscriber} has completed connecting to the publisher stream
         *
         */
        public abstract void onSubscriberConnected(Subscriber subscriber);   
        
        /**
         * Called when the {@link Subscriber} fails to connect to the publisher stream
         *
         */
        public abstract void onSubscriberFailed(Subscriber subscriber, Exception exception);   
    }
	
    protected SurfaceView subscriberView;
    protected Stream stream;
    protected String instanceId;
    protected RtspClientDriver rtspClientDriver;
    protected SessionImpl session;
    protected Subscriber.Listener listener;

    
    protected Subscriber(SurfaceView subscriberView, Stream stream) {
        this.subscriberView = subscriberView;
        this.stream = stream;
        this.instanceId = UUID.randomUUID().toString();
    }
    
    /**
     * Asynchronously connect the Subscriber with the service by the
     * specified session. The subscriber shall become active and start
     * subscribing a Stream from the Session.
     * 
     * <p>
     * If the connection succeed,
     * {@link Listener#onSubscriberConnected(Subscriber)} will be
     * called on the listened {@link Listener} instance. If it fails,
     * {@link Listener#onSubscriberFailed(Subscriber, Exception)} will be
     * called on the listened {@link Listener} instance.
     */
    public void connect() {    	
    	// Delay before connecting, capped at 3 seconds
		long connectionDelay = System.currentTimeMillis() - this.stream.getCreationTime();
		connectionDelay = Math.max(0, 3000 - connectionDelay);
		connectionDelay = Math.min(connectionDelay, 3000);
		
		Workers.getScheduledExecutorService().schedule(new Runnable() {
			@Override
			public void run() {
		    	try {
					rtspClientDriver.connect();			
				} catch (IOException e) {
					e.printStackTrace();
					Subscriber.this.listener.onSubscriberFailed(Subscriber.this, new Exceptions("SubscriberErrorCode", "FailedToConnect"));
				}
			}
		}, connectionDelay, TimeUnit.MILLISECONDS);
    	
    }
    
    /**
     * Disconnect this {@link Subscriber} instance.
     */
    public abstract void disconnect();
    
    /**
     * Set the {@link Listener} for this subscriber.   
     * @param listener the listener instance.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns the {@link Listener} for this subscriber. 
     * @return the listener instance, if previously set.
     */
    public Listener getListener()
    {
        return listener;
    }
    
    /**
     * Returns the {@link Session} instance associated with this
     * subscriber.
     * 
     * @return {@link Session} to which the client is subscribing.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Returns the {@link Stream} being associated to the Subscriber instance.
     * 
     * @return the {@link Stream} being used by this subscriber.
     */
    public Stream getStream() {
        return stream;
    }
}
