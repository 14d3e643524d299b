/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface GameScreen names. No served package
 * carries it; only the members GameScreen calls are here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120's version also has receive, numberOfSegments and a two-argument newMessage.
 */
public interface MessageConnection extends Connection {

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
