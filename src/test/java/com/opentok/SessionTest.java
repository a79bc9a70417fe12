/*
 * Checks the session lifecycle against a fresh StandInServer per test: a normal connect and
 * disconnect, then the error each failure maps to, from a refused token or key to a stopped server
 * and an API host that cannot be reached.
 */
package com.opentok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer("key", 0);
        // Every connect in the test reads this property, so it points at this test's server.
        System.setProperty("com.opentok.api.url", server.getApiUrl());
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        Client client = Client.connect("token", "key");
        client.await("onSessionConnected");
        assertNotNull(client.session.getConnection().getConnectionId());
        client.session.disconnect();
        client.await("onSessionDisconnected");
        server.stop();
    }

    @Test
    public void reportsConnectErrors() throws Exception {
        // An empty token is refused, yet disconnecting afterwards still yields
        // onSessionDisconnected.
        Client refused = Client.connect("", "key");
        assertEquals("SessionErrorDomain AuthorizationFailure", refused.await("onSessionError"));
        refused.session.disconnect();
        refused.await("onSessionDisconnected");
        assertEquals("SessionErrorDomain AuthorizationFailure", Client.connect("token", "other key").await("onSessionError"));
        Client client = Client.connect("token", "key");
        client.await("onSessionConnected");
        server.stop();
        // Stopping the server drops the messaging connection, which SessionImpl reports as
        // NoMessagingServer.
        assertEquals("SessionErrorDomain NoMessagingServer", client.await("onSessionError"));
        // A host that cannot be resolved makes the API request itself fail.
        System.setProperty("com.opentok.api.url", "http://unknown-host.invalid");
        assertEquals("SessionErrorDomain UnknownServerError", Client.connect("token", "key").await("onSessionError"));
    }
}
