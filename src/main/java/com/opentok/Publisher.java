package com.opentok;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Publisher can publish a single stream for a connected 
 * {@link Session}. Create a Publisher with
 * {@link Session#createPublisher(Camera, int, SurfaceHolder)}. 
 */
public abstract class Publisher {
    
    /**
     * @see Publisher#setListener(Listener)
     */
    public interface Listener {
        
        /**
         * Called when the Publisher starts streaming.
         */
        public abstract void onPublisherStreamingStarted();
        
        /**
         * Called when the Publisher fails to connect.
         */
        public abstract void onPublisherFailed();
        
        /**
         * Called when the Publisher fails to connect.
         */
        public abstract void onPublisherFailed(Exception exception);
        
        /**
         * Called when the Publisher disconnects.
         */
        public abstract void onPublisherDisconnected();
        
        /**
         * Called when the Publisher swaps camera.
         */
        public abstract void onPublisherDidSwapCamera();
    }
    protected static Logger logger = LoggerFactory.getLogger("opentok-publisher");
    protected String instanceId;
    protected RtspClientDriver rtspClientDriver;
    protected SessionImpl session;
    protected Publisher.Listener publisherListener;

    protected Publisher (Camera camera, SurfaceHolder surface) {
        this.instanceId = UUID.randomUUID().toString();
    }

    /**
     * Asynchronously connect the Publisher with the service by the
     * specified session. The Publisher becomes active and starts
     * publishing a Stream to the session.
     * 
     * <p>
     * If the connection succeed,
     * {@link Listener#onPublisherStreamingStarted()} will be
     * called. If it fails,
     * {@link Listener#onPublisherFailed()} will be
     * called on the listened {@link Listener} instance.
     */
    public abstract void connect(); 
    
    /**
     * Swap the camera used by the Publisher, typically from the
     * front-facing camera to the rear-facing camera or vice
     * versa. Not all devices have more than one camera.
     * 
     * @return the index of the chosen camera in this device's hardware
     * See 
     * {@link android.hardware.Camera#open(int)}
     */
    public abstract int swapCamera();

    /**
     * Disconnect this Publisher from the service if it is
     * connected. The Publisher does nothing if it is not connected.
     */
    public abstract void disconnect();
    
    /**
     * Set the {@link Listener} for this object.  
     * 
     * <p>
     * The purpose of the listener is to get notified when the Publisher connection succeeded or
     * it's process failed.
     * 
     * @param listener the listener instance.
     */
    public void setListener(Listener listener) {
        this.publisherListener = listener;
    }
    
    /**
     * Returns the {@link Listener} for this object.
     * @return the listener instance, if previously set.
     */
    public Listener getListener()
    {
        return publisherListener;
    }
    
    /**
     * Returns the stream id associated with this {@link Publisher
     * Publisher} instance.
     * 
     * @return the stream id of the published stream.
     */
    public String getStreamId() {
        return rtspClientDriver.getStream().getStreamId();
    }
    
    /**
     * Gets the session to which this Publisher object is publishing
     * @return The session that the publisher is attached to and publishing to
     */
    public Session getSession() {
        return session;
    }
    
    /**
     * Gets the current publish video transmission state.
     * @return Boolean value.
     */
    public abstract boolean getPublishVideo();
    
    /**
     * Gets the current publish audio transmission state.
     * @return Boolean value.
     */
    public abstract boolean getPublishAudio();
    
    /**
     * Sets whether the video should be transmitted or not
     * @param publishVideo Set the boolean value.
     */
    public abstract void setPublishVideo(boolean publishVideo);
    
    /**
     * Sets whether the audio should be transmitted or not
     * @param publishAudio Set the boolean value.
     */
    public abstract void setPublishAudio(boolean publishAudio);
}
