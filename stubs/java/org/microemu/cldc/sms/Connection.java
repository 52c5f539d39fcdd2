package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * STAND-IN for the phone's SMS sending (a device the emulator lacks). The emulator's Connector
 * finds it for "sms://" addresses. A sent message is printed and recorded in SENT as {number, text}
 * instead of going out.
 */
public final class Connection implements MessageConnection, ConnectionImplementation {
	public static final Vector SENT = new Vector();
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.number = name.substring(name.indexOf("//") + 2);
		return c;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type))
			throw new IllegalArgumentException(type);
		return new Text();
	}

	public void send(Message message) throws IOException {
		String text = ((Text) message).text;
		if (text == null)
			throw new IOException("empty message");
		SENT.addElement(new String[] { number, text });
		System.out.println("SMS stand-in: to " + number + ": " + text);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
