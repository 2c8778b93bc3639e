/*
 * Stand-in for the servers the app talks to, which can't be had here: the region's data server
 * (OAApi, R.string.api_url), the map tile server behind MyOSMMapView's tile URLs, the routing
 * server (R.string.routing_url) and the media file host. One JDK HTTP server on port 80 answers
 * every request from the data file stubs/server/region.json. Tests and the start launch it.
 */
package regionserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers with fixed content rather than live data. A route is always the straight great-circle
 * line between its two end points, with a duration from one fixed walking speed. Map tiles are
 * blank coloured squares and icons are coloured dots. Media answers carry the string stored under
 * that name as bytes, labelled audio/mpeg, and any unmatched path gets an empty 404.
 */
public class RegionServer {

	private static HttpServer server;
	private static JsonObject data;

	/** Starts the server unless it runs already (also in another class loader of this JVM). */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		data = JsonParser.parseReader(new FileReader("stubs/server/region.json", StandardCharsets.UTF_8)).getAsJsonObject();
		try {
			server = HttpServer.create(new InetSocketAddress(80), 50);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", RegionServer::handle);
		server.start();
	}

	/** Takes the server down, as when the network is gone. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		if (path.matches("/(mobile/map|winter/partner|ch/topo)/\\d+/\\d+/\\d+\\.png")) {
			body = tile(path);
			type = "image/png";
		} else if (path.startsWith("/icons/")) {
			body = icon(path);
			type = "image/png";
		} else if (path.startsWith("/media/") && data.getAsJsonObject("media").has(path.substring(7))) {
			body = data.getAsJsonObject("media").get(path.substring(7)).getAsString().getBytes(StandardCharsets.UTF_8);
			type = "audio/mpeg";
		} else if (path.equals("/route")) {
			body = route(query.get("from").split(","), query.get("to").split(","));
		} else if (path.startsWith("/api/")) {
			JsonElement answer = api(path.substring(5), query);
			body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static JsonElement api(String path, Map<String, String> query) {
		switch (path) {
		case "tree/poi":
			return data.get("poiTree");
		case "tree/tour":
			return data.get("tourTree");
		case "toptipps":
			return data.get("topTipps");
		case "regions":
			return data.get("regions");
		case "objects":
			if (query.containsKey("ids")) {
				return objects(query.get("ids").split(","), query.get("region"));
			}
			JsonArray inCategory = new JsonArray();
			for (JsonElement object : data.getAsJsonArray("objects")) {
				if (field(object, "categoryid").equals(query.get("category")) && inRegion(object, query.get("region"))) {
					inCategory.add(object);
				}
			}
			return inCategory;
		}
		if (path.startsWith("topic/") && data.getAsJsonObject("topics").has(path.substring(6))) {
			JsonArray ids = data.getAsJsonObject("topics").getAsJsonArray(path.substring(6));
			String[] idList = new String[ids.size()];
			for (int i = 0; i < idList.length; i++) {
				idList[i] = ids.get(i).getAsString();
			}
			return objects(idList, query.get("region"));
		}
		if (path.startsWith("object/")) {
			JsonArray found = objects(new String[] { path.substring(7) }, null);
			return found.size() == 0 ? null : found.get(0);
		}
		return null;
	}

	/** The objects with the given ids, in that order. */
	private static JsonArray objects(String[] ids, String region) {
		JsonArray found = new JsonArray();
		for (String id : ids) {
			for (JsonElement object : data.getAsJsonArray("objects")) {
				if (field(object, "id").equals(id) && inRegion(object, region)) {
					found.add(object);
				}
			}
		}
		return found;
	}

	private static boolean inRegion(JsonElement object, String region) {
		return region == null || field(object, "regionid").equals(region);
	}

	private static String field(JsonElement object, String name) {
		return object.getAsJsonObject().get(name).getAsString();
	}

	/** A straight leg: great-circle distance in km, duration in minutes at the walking speed. */
	private static byte[] route(String[] from, String[] to) {
		double lat1 = Math.toRadians(Double.parseDouble(from[0])), lon1 = Math.toRadians(Double.parseDouble(from[1]));
		double lat2 = Math.toRadians(Double.parseDouble(to[0])), lon2 = Math.toRadians(Double.parseDouble(to[1]));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		double distance = 6371.0 * 2 * Math.asin(Math.sqrt(a));
		JsonObject leg = new JsonObject();
		leg.addProperty("distance", distance);
		leg.addProperty("duration", distance / data.get("walkingSpeedKmh").getAsDouble() * 60);
		leg.addProperty("geometry", from[1] + "," + from[0] + " " + to[1] + "," + to[0]);
		return leg.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A plain 256 px tile with a border: green for summer, pale blue for winter, beige for Swiss topo. */
	private static byte[] tile(String path) throws IOException {
		Color fill = path.startsWith("/mobile") ? new Color(200, 230, 190)
				: path.startsWith("/winter") ? new Color(225, 238, 250) : new Color(240, 228, 200);
		return png(256, fill, Color.GRAY, false);
	}

	/** A round icon whose colour comes from its name. */
	private static byte[] icon(String path) throws IOException {
		return png(24, Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.7f, 0.8f), Color.WHITE, true);
	}

	private static byte[] png(int size, Color fill, Color line, boolean round) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(fill);
		if (round) {
			g.fillOval(0, 0, size - 1, size - 1);
		} else {
			g.fillRect(0, 0, size, size);
		}
		g.setColor(line);
		if (round) {
			g.drawOval(0, 0, size - 1, size - 1);
		} else {
			g.drawRect(0, 0, size - 1, size - 1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
