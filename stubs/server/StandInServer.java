package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather and geocoding servers that the app asks, which are out of reach here:
 * one HTTP server on loopback answering the five requests the app makes from a places file (a JSON
 * array of places, each with its name, lat, lon, address parts and current weather in metric
 * units; see places.json). Weather is that of the nearest place, converted to the asked units;
 * forecast entries repeat it, daily ones a day apart from now, hourly ones three hours apart from
 * the next three-hour slot after now.
 */
public class StandInServer {

    private static final long DAY = 86400;
    private static final long SLOT = 3 * 3600;

    private final JsonArray places;
    private final HttpServer server;

    public StandInServer(Path placesFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(placesFile, StandardCharsets.UTF_8)) {
            places = JsonParser.parseReader(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its weather.server and location.server. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            // No API key is checked here, whereas the real weather service refuses a request
            // without an appid key with status 401.
            body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            if (body == null) {
                status = 404;
                body = "{}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> query) {
        switch (path) {
            case "/search":
                JsonArray found = new JsonArray();
                // Only places whose name equals q, ignoring case, are found, whereas the real
                // geocoder's search also matches free text and partial names.
                int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
                for (JsonElement place : places)
                    if (found.size() < limit && place.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(query.get("q")))
                        found.add(place(place.getAsJsonObject()));
                return found.toString();
            case "/reverse":
                return place(nearest(query)).toString();
            case "/data/2.5/weather":
                return current(nearest(query), query, "temp", "temp_min", "temp_max").toString();
            case "/data/2.5/forecast/daily":
                return forecast(query, DAY, System.currentTimeMillis() / 1000, true).toString();
            case "/data/2.5/forecast":
                return forecast(query, SLOT, (System.currentTimeMillis() / 1000 / SLOT + 1) * SLOT, false).toString();
            default:
                return null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private JsonObject nearest(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat);
            double dLon = Math.toRadians(place.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    private static JsonObject place(JsonObject place) {
        JsonObject address = place.getAsJsonObject("address");
        StringBuilder displayName = new StringBuilder();
        for (Map.Entry<String, JsonElement> part : address.entrySet())
            displayName.append(displayName.length() > 0 ? ", " : "").append(part.getValue().getAsString());
        JsonObject reply = new JsonObject();
        reply.add("lat", place.get("lat"));
        reply.add("lon", place.get("lon"));
        reply.addProperty("display_name", displayName.toString());
        reply.add("address", address);
        return reply;
    }

    /** The current weather, or an hourly entry, with these temperatures in "main". */
    private static JsonObject current(JsonObject place, Map<String, String> query, String... temperatures) {
        JsonObject weather = place.getAsJsonObject("weather");
        JsonObject main = new JsonObject();
        for (String name : temperatures)
            main.addProperty(name, temperature(weather, name, query));
        main.add("pressure", weather.get("pressure"));
        main.add("humidity", weather.get("humidity"));
        JsonObject reply = new JsonObject();
        reply.add("main", main);
        reply.add("wind", wind(weather, query));
        JsonObject clouds = new JsonObject();
        clouds.add("all", weather.get("clouds"));
        reply.add("clouds", clouds);
        reply.add("weather", conditions(weather));
        return reply;
    }

    private JsonObject forecast(Map<String, String> query, long step, long first, boolean daily) {
        JsonObject place = nearest(query);
        JsonArray list = new JsonArray();
        // Both forecasts default to 7 entries here, whereas the real three-hourly forecast returns
        // all forty of its entries when cnt is missing.
        int count = Integer.parseInt(query.getOrDefault("cnt", "7"));
        for (int i = 0; i < count; i++) {
            JsonObject entry = daily ? daily(place, query) : current(place, query, "temp");
            entry.addProperty("dt", first + i * step);
            list.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("list", list);
        return reply;
    }

    private static JsonObject daily(JsonObject place, Map<String, String> query) {
        JsonObject weather = place.getAsJsonObject("weather");
        JsonObject temp = new JsonObject();
        temp.addProperty("min", temperature(weather, "temp_min", query));
        temp.addProperty("max", temperature(weather, "temp_max", query));
        JsonObject wind = wind(weather, query);
        JsonObject entry = new JsonObject();
        entry.add("temp", temp);
        entry.add("pressure", weather.get("pressure"));
        entry.add("humidity", weather.get("humidity"));
        entry.add("weather", conditions(weather));
        entry.add("speed", wind.get("speed"));
        entry.add("deg", wind.get("deg"));
        entry.add("clouds", weather.get("clouds"));
        return entry;
    }

    private static boolean imperial(Map<String, String> query) {
        return "imperial".equals(query.get("units"));
    }

    /** Degrees Celsius, or Fahrenheit in imperial units. */
    private static double temperature(JsonObject weather, String name, Map<String, String> query) {
        double celsius = weather.get(name).getAsDouble();
        // Any units value other than imperial, including none at all, leaves Celsius here, whereas
        // the real weather service gives Kelvin when units is absent.
        return imperial(query) ? celsius * 9 / 5 + 32 : celsius;
    }

    /** Speed in metres a second, or miles an hour in imperial units. */
    private static JsonObject wind(JsonObject weather, Map<String, String> query) {
        double speed = weather.get("speed").getAsDouble();
        JsonObject wind = new JsonObject();
        wind.addProperty("speed", imperial(query) ? speed * 3600 / 1609.344 : speed);
        wind.add("deg", weather.get("deg"));
        return wind;
    }

    private static JsonArray conditions(JsonObject weather) {
        JsonObject condition = new JsonObject();
        // Each condition carries only id and description, without the main and icon fields that
        // the real weather service also sends.
        condition.add("id", weather.get("id"));
        condition.add("description", weather.get("description"));
        JsonArray conditions = new JsonArray();
        conditions.add(condition);
        return conditions;
    }
}
