/*
 * Stand-in for the phone's SMS billing service, which is not rebuilt. MicroEmulator's Connector
 * opens "sms://" URLs through this class. It answers unpaid: every send fails unless a test's own
 * call sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * newMessage gives a TextMessage whose setters drop their arguments, whatever type is asked. A
 * JSR-120 connection throws IllegalArgumentException for an unknown type.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String addr) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if(!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
