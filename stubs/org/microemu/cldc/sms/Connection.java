package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Billing stand-in for MicroEmulator's sms:// connection (Connector.open finds it by protocol
 * name): a send fails as unpaid unless a test calls setSent(true).
 */
public class Connection implements MessageConnection, ConnectionImplementation
{
	private static boolean sent = false;

	private String address;

	/**
	 * Sets what every later send answers: true sent, false not sent (the default).
	 */
	public static void setSent(boolean value)
	{
		sent = value;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		address = name;
		return this;
	}

	public Message newMessage(String type)
	{
		// Every type gives a text message; JSR-120 rejects unknown types.
		return new Text();
	}

	public void send(Message msg) throws IOException
	{
		if (!sent)
		{
			throw new IOException("not sent: " + address);
		}
	}

	public void close() throws IOException
	{
	}

	private static class Text implements TextMessage
	{
		public void setPayloadText(String data)
		{
		}
	}
}
