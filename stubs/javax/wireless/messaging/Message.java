/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface GameScreen names. No served package
 * carries it; only the members GameScreen calls are here.
 */
package javax.wireless.messaging;

/**
 * JSR-120's Message also declares getAddress and getTimestamp.
 */
public interface Message {

    public void setAddress(String addr);
}
