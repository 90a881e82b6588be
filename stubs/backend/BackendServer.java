/*
 * Stands in for the app's server www.appserver.example (util/URLBuilder, util/MapManager), which can't
 * be had: the REST calls get-cities, get-city, get-trip, set-paid, trip-planning, resourcesUpdated and
 * getAllResources, the images they point at and /maps/city_N.mbtiles. Every answer is computed from
 * the files in stubs/backend/data (read relative to the project root) and the request; set-paid and
 * trip-planning change the trips held in memory only. Listens on port 80 of the loopback address; the
 * JVM option -Djdk.net.hosts.file=stubs/hosts points the app's host name at it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class BackendServer {

	static final String DATA = "stubs/backend/data/";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	static class City { int id; JsonElement name; int version; String timezone, currency; double tripPrice; }
	static class Type { int id; JsonElement name; boolean tripsOnly; }
	static class Sub { long id; int type; JsonElement name; String icon; int duration; boolean tripsOnly; }
	static class Place { int id, city; long sub; String name, address, description, updatedOn; double lat, lon; int duration; String[] images; boolean tripsOnly; }
	static class Plan { String code, from, to, date, types; boolean paid; double price; int city, start, days; }
	static class Trip { String id; boolean paid; double price; City city; LocalDate first; List<List<Visit>> days = new ArrayList<>(); }
	record Visit(Place place, int arrival, int duration) {}

	static HttpServer server;
	static Map<Integer, City> cities = new LinkedHashMap<>();
	static List<Type> types;
	static Map<Long, Sub> subs = new LinkedHashMap<>();
	static Map<Integer, Place> places = new LinkedHashMap<>();
	static Map<String, Trip> trips = new HashMap<>();
	static JsonObject resources;

	public static void main(String[] args) {
		System.out.println("backend listening on " + start().getAddress());
	}

	/** Loads the data files and starts serving; a running server is returned as it is. */
	public static synchronized HttpServer start() {
		if (server != null)
			return server;
		try {
			cities.clear(); subs.clear(); places.clear(); trips.clear();
			for (City c : read("cities.json", City[].class)) cities.put(c.id, c);
			types = List.of(read("types.json", Type[].class));
			for (Sub s : read("subtypes.json", Sub[].class)) subs.put(s.id, s);
			for (Place p : read("places.json", Place[].class)) places.put(p.id, p);
			resources = read("resources.json", JsonObject.class);
			for (Plan p : read("trips.json", Plan[].class)) {
				Trip t = plan(p.code, p.city, p.start, p.from, p.to, p.date, p.days, p.types);
				t.paid = p.paid;
				t.price = p.price;
				trips.put(t.id, t);
			}
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", BackendServer::handle);
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	static <T> T read(String name, Class<T> type) throws IOException {
		return GSON.fromJson(Files.readString(new File(DATA + name).toPath()), type);
	}

	static void handle(HttpExchange ex) throws IOException {
		// path /{loc}/rest/{action}/{key}/{value}/... or /img/{file} or /maps/{file}; query pairs join the keys
		String[] s = ex.getRequestURI().getPath().split("/", -1);
		String loc = s[1], base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String action = s.length > 3 && s[2].equals("rest") ? s[3] : s[1];
		int status = 200;
		String type = "application/json; charset=utf-8";
		Object body;
		try {
			Map<String, String> q = new HashMap<>();
			for (int i = 4; i + 1 < s.length; i += 2) q.put(s[i], s[i + 1]);
			if (ex.getRequestURI().getQuery() != null)
				for (String kv : ex.getRequestURI().getQuery().split("&")) q.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
			switch (action) {
			case "get-cities" -> body = cities(loc);
			case "get-city" -> body = city(Integer.parseInt(q.get("cityid")), base, loc);
			case "get-trip" -> body = trips.containsKey(q.get("hash")) ? trip(trips.get(q.get("hash")), base, loc) : new JsonObject();
			case "set-paid" -> {
				Trip t = trips.get(q.get("hash"));
				if (t != null)
					t.paid = true;
				body = String.valueOf(t != null);
				type = "text/plain; charset=utf-8";
			}
			case "trip-planning" -> {
				Trip t = plan(UUID.randomUUID().toString().substring(0, 8), Integer.parseInt(q.get("cityid")), Integer.parseInt(q.get("startid")),
						q.get("starttime"), q.get("endtime"), q.get("arrivaldate"), Integer.parseInt(q.get("days")), q.get("types"));
				if (t != null)
					trips.put(t.id, t);
				body = t != null ? trip(t, base, loc) : new JsonObject();
			}
			case "resourcesUpdated" -> {
				JsonObject r = new JsonObject(), o = new JsonObject();
				long last = 0;
				for (Map.Entry<String, JsonElement> e : resources.entrySet())
					if (e.getValue().isJsonArray())
						for (JsonElement i : e.getValue().getAsJsonArray()) last = Math.max(last, i.getAsJsonObject().get("last_updated").getAsLong());
				r.addProperty("last_updated", last);
				o.add("result", r);
				body = o;
			}
			case "getAllResources" -> {
				JsonObject o = resources.deepCopy();
				for (Map.Entry<String, JsonElement> e : o.entrySet())
					if (e.getValue().isJsonArray())
						for (JsonElement i : e.getValue().getAsJsonArray())
							for (Map.Entry<String, JsonElement> f : i.getAsJsonObject().entrySet())
								if (f.getKey().startsWith("url"))
									f.setValue(new JsonPrimitive(base + "/img/" + f.getValue().getAsString()));
				body = o;
			}
			case "img", "maps" -> {
				File f = new File(DATA + action, new File(s[s.length - 1]).getName());
				body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				status = f.isFile() ? 200 : 404;
				type = action.equals("img") ? "image/png" : "application/vnd.sqlite3";
			}
			default -> {
				body = new byte[0];
				status = 404;
			}
			}
		} catch (RuntimeException e) {
			body = new JsonObject();
			status = 400;
		}
		byte[] bytes = body instanceof byte[] b ? b : (body instanceof String t ? t : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** a plain string, or an object of locale to string (falling back to "en") */
	static String text(JsonElement e, String loc) {
		if (!e.isJsonObject())
			return e.getAsString();
		JsonObject o = e.getAsJsonObject();
		return (o.has(loc) ? o.get(loc) : o.get("en")).getAsString();
	}

	static JsonArray images(Place p, String base) {
		JsonArray a = new JsonArray();
		for (String i : p.images) a.add(base + "/img/" + i);
		return a;
	}

	static JsonArray cities(String loc) {
		JsonArray a = new JsonArray();
		for (City c : cities.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("name", text(c.name, loc));
			o.addProperty("lastUpdate", String.valueOf(c.version));
			a.add(o);
		}
		return a;
	}

	/** the city's places, and the subtypes and types those places belong to */
	static JsonObject city(int id, String base, String loc) {
		JsonArray ta = new JsonArray(), sa = new JsonArray(), pa = new JsonArray();
		TreeSet<Long> subIds = new TreeSet<>();
		TreeSet<Integer> typeIds = new TreeSet<>();
		for (Place p : places.values()) {
			if (p.city != id)
				continue;
			subIds.add(p.sub);
			JsonObject o = new JsonObject();
			o.addProperty("id", p.id);
			o.addProperty("name", p.name);
			o.addProperty("subtypeid", p.sub);
			o.addProperty("typeid", subs.get(p.sub).type);
			o.addProperty("lat", p.lat);
			o.addProperty("lon", p.lon);
			o.addProperty("description", p.description);
			o.addProperty("address", p.address);
			o.addProperty("updatedOn", p.updatedOn);
			o.add("images", images(p, base));
			o.addProperty("tripsOnly", p.tripsOnly);
			o.addProperty("city_id", String.valueOf(p.city));
			pa.add(o);
		}
		for (long i : subIds) {
			Sub s = subs.get(i);
			typeIds.add(s.type);
			JsonObject o = new JsonObject();
			o.addProperty("subTypeId", s.id);
			o.addProperty("name", text(s.name, loc));
			o.addProperty("typeId", s.type);
			o.addProperty("tripsOnly", s.tripsOnly);
			o.addProperty("markerIcon", base + "/img/" + s.icon);
			sa.add(o);
		}
		for (Type t : types) {
			if (!typeIds.contains(t.id))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", t.id);
			o.addProperty("tripsOnly", t.tripsOnly);
			o.addProperty("name", text(t.name, loc));
			ta.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("types", ta);
		o.add("subTypes", sa);
		o.add("pois", pa);
		return o;
	}

	static int minutes(String hhmm) {
		String[] a = hhmm.split(":");
		return Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]);
	}

	/** walking time in minutes at 5 km/h */
	static int walk(Place a, Place b) {
		double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat), dla = la2 - la1, dlo = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return (int) Math.ceil(2 * 6371 * Math.asin(Math.sqrt(h)) / 5 * 60);
	}

	/**
	 * Plans a trip: the city's type-2 places whose subtype has a weight above 0 ("sub|weight" pairs),
	 * each day from the start place at the start time, heaviest weight first and nearest among equal
	 * weights, as long as walking there and the visit end by the end time. Null when nothing fits.
	 */
	static Trip plan(String code, int cityId, int start, String from, String to, String date, int days, String weights) {
		Map<Long, Integer> w = new HashMap<>();
		for (String tw : weights.trim().split("[ +]+"))
			if (!tw.isEmpty())
				w.put(Long.parseLong(tw.split("\\|")[0]), Integer.parseInt(tw.split("\\|")[1]));
		Place origin = places.get(start);
		City city = cities.get(cityId);
		if (city == null || origin == null || origin.city != cityId)
			return null;
		List<Place> left = new ArrayList<>();
		for (Place p : places.values())
			if (p.city == cityId && p.id != start && subs.get(p.sub).type == 2 && w.getOrDefault(p.sub, 0) > 0)
				left.add(p);
		Trip t = new Trip();
		t.id = code;
		t.city = city;
		t.price = city.tripPrice;
		t.first = LocalDate.parse(date, DateTimeFormatter.ofPattern("MM-dd-yyyy"));
		int end = minutes(to), visits = 0;
		for (int d = 0; d < days; d++) {
			List<Visit> day = new ArrayList<>();
			Place at = origin;
			int time = minutes(from);
			while (true) {
				Place best = null;
				int bestArrival = 0;
				for (Place p : left) {
					int arrival = time + walk(at, p), weight = w.get(p.sub);
					if (arrival + duration(p) <= end && (best == null || weight > w.get(best.sub) || weight == w.get(best.sub) && arrival < bestArrival)) {
						best = p;
						bestArrival = arrival;
					}
				}
				if (best == null)
					break;
				left.remove(best);
				day.add(new Visit(best, bestArrival, duration(best)));
				time = bestArrival + duration(best);
				at = best;
			}
			visits += day.size();
			t.days.add(day);
		}
		return visits > 0 ? t : null;
	}

	static int duration(Place p) {
		return p.duration > 0 ? p.duration : subs.get(p.sub).duration;
	}

	static JsonObject trip(Trip t, String base, String loc) {
		JsonObject o = new JsonObject();
		o.addProperty("id", t.id);
		o.addProperty("paid", t.paid);
		o.addProperty("cityname", text(t.city.name, loc));
		o.addProperty("price", t.price);
		o.addProperty("currency", t.city.currency);
		o.addProperty("cityid", t.city.id);
		JsonArray days = new JsonArray();
		for (int d = 0; d < t.days.size(); d++) {
			String dayId = t.id + "-" + (d + 1);
			JsonObject date = new JsonObject();
			date.addProperty("date", t.first.plusDays(d) + " 00:00:00");
			date.addProperty("timezone_type", 3);
			date.addProperty("timezone", t.city.timezone);
			JsonArray visits = new JsonArray();
			for (Visit v : t.days.get(d)) {
				Place p = v.place();
				JsonObject j = new JsonObject();
				j.addProperty("id", dayId + "-" + (visits.size() + 1));
				j.addProperty("poiid", p.id);
				j.addProperty("name", p.name);
				j.addProperty("typeId", subs.get(p.sub).type);
				j.addProperty("subTypeId", p.sub);
				j.addProperty("description", p.description);
				j.add("images", images(p, base));
				j.addProperty("lat", p.lat);
				j.addProperty("lon", p.lon);
				j.addProperty("arrival_time", v.arrival());
				j.addProperty("start_time", v.arrival());
				j.addProperty("visiting_duration", v.duration());
				j.addProperty("leave_time", v.arrival() + v.duration());
				visits.add(j);
			}
			JsonObject day = new JsonObject();
			day.addProperty("id", dayId);
			day.add("date", date);
			day.add("visits", visits);
			days.add(day);
		}
		o.add("tripdays", days);
		return o;
	}
}
