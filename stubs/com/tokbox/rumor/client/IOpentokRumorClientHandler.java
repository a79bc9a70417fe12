/*
 * Stand-in for the messaging client library, which can't be had: the events that
 * OpentokRumorClient hands on.
 */
package com.tokbox.rumor.client;

public interface IOpentokRumorClientHandler {
    /** The messaging server acknowledged the connection. */
    void onConnected();

    /** An event line from the messaging server. */
    void onMessage(String message);

    /** The messaging server can't be reached, or it dropped the connection. */
    void onError(Exception e);
}
