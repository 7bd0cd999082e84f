/*
 * Stand-in for the transfer server, which can't be had here. It keeps shared files in memory
 * under keys, answers the key search (404 for an unknown key) and the receive session (query,
 * then transfer with the device's file list), relays file bytes with Range and Last-Modified, and
 * takes uploads with Content-Range. In passive mode it plays the sender, which PUTs each file to
 * the url of the receiving device. It does not check the app key.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferServer {
	public static class SharedFile {
		final String name;
		volatile byte[] data;
		volatile long time;

		public SharedFile(String name, byte[] data, long timeMillis) {
			this.name = name;
			this.data = data;
			this.time = timeMillis;
		}

		public byte[] getData() {
			return data;
		}

		public long getTime() {
			return time;
		}
	}

	static class Share {
		final List<SharedFile> files;
		final boolean passive;
		volatile String state = "ready";

		Share(List<SharedFile> files, boolean passive) {
			this.files = files;
			this.passive = passive;
		}
	}

	private static final Pattern RANGE = Pattern.compile("bytes[ =](\\d+)-");
	private final Map<String, Share> keys = new ConcurrentHashMap<>();
	private final AtomicInteger nextKey = new AtomicInteger(100000);
	private final HttpServer http;
	private final String base;

	public TransferServer(URL endpoint) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.getPort()), 0);
		base = "http://127.0.0.1:" + endpoint.getPort() + "/";
		http.createContext(endpoint.getPath() + "key/search/", this::search);
		http.createContext("/session/", this::session);
		http.createContext("/file/", this::file);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	// Shares files under a new key, as a sending device does.
	public String share(boolean passive, SharedFile... files) {
		String key = String.valueOf(nextKey.incrementAndGet());
		keys.put(key, new Share(new ArrayList<>(Arrays.asList(files)), passive));
		return key;
	}

	// The last state the receiver reported for a key.
	public String getState(String key) {
		return keys.get(key).state;
	}

	private void search(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String key = path.substring(path.lastIndexOf('/') + 1);
		if (!keys.containsKey(key)) {
			reply(exchange, 404, new JsonObject());
			return;
		}
		JsonObject result = new JsonObject();
		result.addProperty("key", key);
		result.addProperty("server", base + "session/");
		reply(exchange, 200, result);
	}

	private void session(HttpExchange exchange) throws IOException {
		JsonObject request = new JsonParser().parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
		String key = request.get("key").getAsString();
		Share share = keys.get(key);
		if (share == null) {
			reply(exchange, 404, new JsonObject());
			return;
		}
		String state = request.get("state").getAsString();
		share.state = state;
		JsonObject result = new JsonObject();
		result.addProperty("key", key);
		result.addProperty("state", state);
		if (state.equals("query") || state.equals("transfer")) {
			JsonArray local = request.has("file") ? request.getAsJsonArray("file") : new JsonArray();
			String device = exchange.getRemoteAddress().getAddress().getHostAddress();
			String host = share.passive ? "http://" + device + ":" + request.get("local_port").getAsInt() + "/" : base;
			List<String> urls = new ArrayList<>();
			long[] sent = new long[share.files.size()];
			JsonArray files = new JsonArray();
			for (int i = 0; i < share.files.size(); i++) {
				SharedFile f = share.files.get(i);
				// What the device already holds of a file counts as sent, so it resumes from there.
				long held = i < local.size() ? local.get(i).getAsJsonObject().get("size").getAsLong() : -1;
				sent[i] = held >= 0 && held <= f.data.length ? held : 0;
				urls.add(host + "file/" + key + "/" + i);
				JsonObject file = new JsonObject();
				file.addProperty("name", f.name);
				file.addProperty("size", f.data.length);
				file.addProperty("time", f.time / 1000);
				file.addProperty("url", urls.get(i));
				file.addProperty("sent", sent[i]);
				files.add(file);
			}
			result.add("file", files);
			result.addProperty("passive", share.passive);
			if (share.passive && state.equals("transfer"))
				new Thread(() -> sendToDevice(share, urls, sent)).start();
		}
		reply(exchange, 200, result);
	}

	private void file(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		Share share = keys.get(parts[2]);
		int index = Integer.parseInt(parts[3]);
		if (share == null || index >= share.files.size()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		SharedFile f = share.files.get(index);
		if (exchange.getRequestMethod().equals("PUT")) {
			long start = rangeStart(exchange.getRequestHeaders().getFirst("Content-Range"));
			byte[] body = readAll(exchange.getRequestBody());
			byte[] data = Arrays.copyOf(f.data, (int) start + body.length);
			System.arraycopy(body, 0, data, (int) start, body.length);
			f.data = data;
			String modified = exchange.getRequestHeaders().getFirst("Last-Modified");
			if (modified != null)
				f.time = ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		byte[] data = f.data;
		int start = (int) rangeStart(exchange.getRequestHeaders().getFirst("Range"));
		exchange.getResponseHeaders().set("Last-Modified", httpDate(f.time));
		if (start > 0)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start > 0 ? data.length - start : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data, start, data.length - start);
		}
	}

	// The sender's side of passive mode: each file, from what the device holds, to its url.
	private void sendToDevice(Share share, List<String> urls, long[] sent) {
		try {
			for (int i = 0; i < urls.size(); i++) {
				SharedFile f = share.files.get(i);
				int start = (int) sent[i];
				for (int attempt = 0; ; attempt++) {
					HttpURLConnection conn = (HttpURLConnection) new URL(urls.get(i)).openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setFixedLengthStreamingMode(f.data.length - start);
					conn.setRequestProperty("Last-Modified", httpDate(f.time));
					// The device serves one request a connection.
					conn.setRequestProperty("Connection", "close");
					if (start > 0)
						conn.setRequestProperty("Content-Range", "bytes " + start + "-" + (f.data.length - 1) + "/" + f.data.length);
					try {
						try (OutputStream out = conn.getOutputStream()) {
							out.write(f.data, start, f.data.length - start);
						}
						conn.getResponseCode();
						break;
					} catch (ConnectException e) {
						// The device opens its port only once it is ready for this file.
						if (attempt == 200)
							throw e;
						Thread.sleep(50);
					} finally {
						conn.disconnect();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static long rangeStart(String header) {
		Matcher m = header == null ? null : RANGE.matcher(header);
		return m != null && m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	static String httpDate(long timeMillis) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneOffset.UTC));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int code, JsonElement json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
