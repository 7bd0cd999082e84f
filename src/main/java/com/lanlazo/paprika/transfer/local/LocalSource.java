/*
 * Finds a free port when it is built, by binding a ServerSocket to port 0, keeping the port the
 * system chose and closing the socket, then writes that number as local_port into the request it
 * modifies.
 */
package com.lanlazo.paprika.transfer.local;

import java.io.IOException;
import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server the port this device can listen on, so that in passive mode the sender can
 * connect to it at the address the server sees the device at.
 */
public final class LocalSource implements JsonModifier {
	private final int port;

	public LocalSource() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
	}

	@Override
	public void modify(JSONObject json) throws JSONException {
		json.put("local_port", port);
	}
}
