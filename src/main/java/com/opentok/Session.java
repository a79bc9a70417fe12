package com.opentok;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opentok.api.SessionInfo;
import com.opentok.api.TokenCapabilities;
import com.opentok.client.DeviceInfo;
import com.opentok.impl.SessionImpl;
import com.opentok.runtime.Workers;
import com.tokbox.rumor.client.IOpentokRumorClientHandler;
import com.tokbox.rumor.client.OpentokRumorClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Session} is the opentok connection. It knows which streams are available and
 * keeps track of its publishers and subscribers.
 *
 */
public abstract class Session
{
	/**
     * Listener interface used to receive asynchronous events from
     * {@link Session} instances.
     * 
     */
    public interface Listener
    {
        /**
         * This method is called when your client has successfully connected to the session.
         * Before this is called, streams will not be passed between clients.
         */
    	void onSessionConnected();
        
        /**
         * This method is called when your client has disconnected from the session.
         */
        void onSessionDisconnected();
        
        /**
         * This method is called if an error occurs while trying to connect to OpenTok.
         * 
         * @param e the error arising as a result of the connect request
         */
        void onSessionError(Exception e);
        
        /**
         * This method is called when a new stream from another client becomes readily available
         * for viewing. You should set up a Subscriber for this stream as soon as it becomes 
         * available.
         * 
         * @param stream the Stream that was added
         */
        void onSessionDidReceiveStream(Stream stream);
        
        /**
         * This method is called when a stream from one of the other clients has concluded and is
         * no longer available for subscription. 
         * 
         * @param stream the Stream that was removed or dropped
         */
        void onSessionDidDropStream(Stream stream);
    }
    
    protected static Logger logger = LoggerFactory.getLogger("opentok-session");
    
    // The id of this session
    protected String sessionId;
    protected String token;
    protected String apiKey;
    protected Session.Listener listenerDelegate;
    protected SessionInfo sessionInfo;
    protected TokenCapabilities capabilities;
    protected String connectionId;
    protected String deviceId;
    protected ConcurrentHashMap<Stream, Subscriber> activeSubscribers;
    protected Set<Publisher> activePublishers;
    protected HashSet<String> activeStreamIds;
    protected Connection connection;
    protected IOpentokRumorClientHandler rumorClientHandler;
    protected OpentokRumorClient opentokRumorClient;
    
    /**
     * Creates a session. The listener must be an {@link Activity}.
     */
    public static Session newInstance(Context context, String sessionId, String token, String apiKey, Session.Listener delegate) {
        DeviceInfo.setApplicationContext(context.getApplicationContext());
        DeviceInfo.setActivity((Activity) delegate);
        return new SessionImpl(sessionId, token, apiKey, delegate);
    }
    
    protected Session(String sessionId, String token, String apiKey) {
        this.sessionId = sessionId;
        this.token = token;
        this.apiKey = apiKey;
        this.connectionId = UUID.randomUUID().toString();
        this.deviceId = DeviceInfo.getOpenTokDeviceIdentifier();
        this.activeSubscribers = new ConcurrentHashMap<Stream, Subscriber>();
        this.activePublishers = Collections.synchronizedSet(new HashSet<Publisher>());
        this.activeStreamIds = new HashSet<String>();
        
    }    
    
    /**
     * Fetches the session info and token capabilities, then connects to the
     * messaging server.
     *
     * <p>
     * If it fails, then {@link Listener#onSessionError(Exception)} will be
     * dispatched.
     * 
     */
    public void connect() {
    	try {
            // throws UnknownHostException
            sessionInfo = SessionInfo.fetch(sessionId, token);
        } catch (UnknownHostException uhe) {
        	logger.debug("unknown host: " + uhe.getMessage());
            listenerDelegate.onSessionError(new Exceptions("SessionErrorDomain", "UnknownServerError"));
            return;
        } catch (IOException e) {
        	logger.debug("get session info failed", e);
        }
    	
    	if (sessionInfo == null || !sessionInfo.partnerId.equals(apiKey)) {
    		listenerDelegate.onSessionError(new Exceptions("SessionErrorDomain", "AuthorizationFailure"));
    		return;
    	}
    	
    	try {
    		capabilities = TokenCapabilities.fetch(token);
    	} catch (IOException e) {
    		logger.debug("get token capabilities failed", e);
    	}
    	
    	List<String> messagingServerList = Arrays.asList(sessionInfo.messagingServerHostname);
    	opentokRumorClient = new OpentokRumorClient(rumorClientHandler, messagingServerList, connectionId, sessionInfo.mediaServerHostname);
    	opentokRumorClient.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
    	opentokRumorClient.setBindAddress(sessionInfo.mediaServerHostname);
    	
    	try {
			opentokRumorClient.connectRumorClient();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listenerDelegate.onSessionError(new Exceptions("SessionErrorDomain", "NoMessagingServer"));
		}
    }

    /**
     * Disconnects all publishers and subscribers and closes the messaging connection.
     */
    public void disconnect() {
    	// Disconnect all publishers
        final LinkedList<Publisher> publishersCopy = new LinkedList<Publisher>();
        synchronized(activePublishers) {
        	Iterator<Publisher> it = activePublishers.iterator();
            while (it.hasNext()) {
                Publisher pub = it.next();
                publishersCopy.add(pub);
            }
            activePublishers.clear();
        }        
        for (Publisher pub: publishersCopy) {
            pub.disconnect();
        }
        
        // Disconnect all subscribers
        final LinkedList<Subscriber> subscribersCopy = new LinkedList<Subscriber>();
        synchronized(activeSubscribers) {
            	Iterator<Entry<Stream, Subscriber>> it = activeSubscribers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Stream, Subscriber> pairs = it.next();
                    subscribersCopy.add(pairs.getValue());
                }
                activeSubscribers.clear();
            }
        for (Subscriber sub: subscribersCopy) {
            sub.disconnect();
        }
        if (opentokRumorClient != null) {
            opentokRumorClient.terminate();
            opentokRumorClient = null;
        }
        Workers.getScheduledExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                Session.this.listenerDelegate.onSessionDisconnected();
            }
        });
	}

    public abstract Publisher createPublisher(Camera camera, int cameraIndex, SurfaceHolder surfaceHolder);
    
    public abstract Subscriber createSubscriber(SurfaceView surfaceView, Stream stream);

    /**
     * Returns the identifier for this session
     * @return the session identifier
     */
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Returns the connection information to the session
     * @return connection info
     */
    public Connection getConnection()
    {
        return connection;
    }
}
