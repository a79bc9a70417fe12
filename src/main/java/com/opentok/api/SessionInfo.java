/*
 * Asks the API server for a session's partner and server host names and parses the reply as Java
 * properties. load builds the request URL from the system property, falling back to a local
 * default, then adds the path and the URL-encoded token; TokenCapabilities shares it.
 */
package com.opentok.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * A session's servers as the API server gives them. The API server's base URL is the system
 * property com.opentok.api.url.
 */
public class SessionInfo {
    public String partnerId;
    public String messagingServerHostname;
    public String mediaServerHostname;

    public static SessionInfo fetch(String sessionId, String token) throws IOException {
        Properties reply = new Properties();
        // The id is form-encoded, so a space becomes '+', as "a b" becomes "a+b".
        load("/session/" + URLEncoder.encode(sessionId, "UTF-8"), token, reply);
        SessionInfo info = new SessionInfo();
        // A key missing from the reply leaves its field null.
        info.partnerId = reply.getProperty("partnerId");
        info.messagingServerHostname = reply.getProperty("messagingServerHostname");
        info.mediaServerHostname = reply.getProperty("mediaServerHostname");
        return info;
    }

    static void load(String path, String token, Properties reply) throws IOException {
        URL url = new URL(System.getProperty("com.opentok.api.url", "http://localhost:8080") + path
                + "?token=" + URLEncoder.encode(token, "UTF-8"));
        try (InputStream in = url.openStream()) {
            reply.load(in);
        }
    }
}
