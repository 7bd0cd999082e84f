/*
 * Stand-in for the shop API server, which can't be had here: the six calls of SendShopService,
 * with shops, items, requests and transactions kept in memory. It also plays the shop owner's
 * device, which is not in this code: for a request it shares the item's file (its fname) with
 * the transfer stand-in, and the key it gets is the request's transaction.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopApiServer {
	private final Map<String, JsonObject> shops = new ConcurrentSkipListMap<>();
	private final Map<String, JsonObject> items = new ConcurrentSkipListMap<>();
	private final Map<String, String> transactions = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1000);
	private final TransferServer transfer;
	private final HttpServer http;

	public ShopApiServer(URL apiUrl, TransferServer transfer) throws IOException {
		this.transfer = transfer;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiUrl.getPort()), 0);
		http.createContext(apiUrl.getPath() + "/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String addShop(String ssuid, String name) {
		JsonObject shop = new JsonObject();
		shop.addProperty("sssid", String.valueOf(nextId.incrementAndGet()));
		shop.addProperty("ssuid", ssuid);
		shop.addProperty("name", name);
		shops.put(shop.get("sssid").getAsString(), shop);
		return shop.get("sssid").getAsString();
	}

	// Adds an item to its shop; null when the shop is unknown.
	public String addItem(JsonObject item) {
		if (!item.has("sssid") || !shops.containsKey(item.get("sssid").getAsString()))
			return null;
		String sstid = String.valueOf(nextId.incrementAndGet());
		item.addProperty("sstid", sstid);
		items.put(sstid, item);
		return sstid;
	}

	// Adds a file the owner shared earlier, as the app would describe it.
	public String addItem(String sssid, File file) {
		JsonObject item = new JsonObject();
		item.addProperty("sssid", sssid);
		item.addProperty("fname", file.getPath());
		item.addProperty("name", file.getName().replaceAll("\\.[^.]*$", ""));
		item.addProperty("fsize", file.length() + " Bytes");
		item.addProperty("ftype", file.getName().replaceAll(".*\\.", ""));
		return addItem(item);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		JsonObject request = new JsonParser().parse(new String(TransferServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject result = new JsonObject();
		result.addProperty("state", 0);
		switch (call) {
		case "getShops":
			if (text(request, "ssuid") != null) {
				result.add("shops", select("ssuid", text(request, "ssuid"), shops));
				result.addProperty("state", 1);
			}
			break;
		case "addShop":
			if (text(request, "ssuid") != null && text(request, "name") != null) {
				result.addProperty("sssid", addShop(text(request, "ssuid"), text(request, "name")));
				result.addProperty("name", text(request, "name"));
				result.addProperty("state", 1);
			}
			break;
		case "getItems":
			String sssid = text(request, "sssid");
			if ("all".equals(sssid) || shops.containsKey(String.valueOf(sssid))) {
				result.add("items", select("sssid", "all".equals(sssid) ? null : sssid, items));
				result.addProperty("state", 1);
			}
			break;
		case "addItem":
			String sstid = addItem(request);
			if (sstid != null) {
				result.addProperty("sstid", sstid);
				result.addProperty("name", text(request, "name"));
				result.addProperty("state", 1);
			}
			break;
		case "addItemRequest":
			JsonObject item = items.get(String.valueOf(text(request, "sstid")));
			if (item != null && text(request, "ssuid") != null) {
				// The owner's device shares the item's file and tells the server its key.
				File file = new File(text(item, "fname"));
				if (file.isFile()) {
					String key = transfer.share(false, new TransferServer.SharedFile(file.getName(), Files.readAllBytes(file.toPath()), file.lastModified()));
					String sspid = String.valueOf(nextId.incrementAndGet());
					transactions.put(sspid, key);
					result.addProperty("sspid", sspid);
					result.addProperty("state", 1);
				}
			}
			break;
		case "getTransactionStatus":
			String key = transactions.get(String.valueOf(text(request, "sspid")));
			if (key != null) {
				JsonObject transaction = new JsonObject();
				transaction.addProperty("key", key);
				result.add("transaction", transaction);
				result.addProperty("state", 1);
			}
			break;
		default:
			TransferServer.reply(exchange, 404, result);
			return;
		}
		TransferServer.reply(exchange, 200, result);
	}

	// The rows whose field has the value; every row when the value is null.
	private static JsonArray select(String field, String value, Map<String, JsonObject> rows) {
		JsonArray result = new JsonArray();
		for (JsonObject row : rows.values()) {
			if (value == null || value.equals(text(row, field)))
				result.add(row);
		}
		return result;
	}

	private static String text(JsonObject json, String field) {
		JsonElement value = json.get(field);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
