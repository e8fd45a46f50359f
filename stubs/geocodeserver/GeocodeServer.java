// Stand-in for the reverse-geocoding web service (not reachable here): a small HTTP server that
// answers GET ...?latlng=LAT,LNG in the service's JSON shape from the table of places below. The
// nearest place within MAX_KM wins; farther than that, the answer has no results.
// Start: mvn -q compile exec:java -Dexec.mainClass=geocodeserver.GeocodeServer -Dexec.arguments=PORT
package geocodeserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeocodeServer {
    static final double MAX_KM = 50;
    private static final Pattern LATLNG = Pattern.compile("latlng=(-?[\\d.]+),(-?[\\d.]+)");

    /** locality, administrative area (level 2), latitude, longitude */
    private static final Object[][] PLACES = {
            {"Mecca", "Makkah Province", 21.4225, 39.8262},
            {"Medina", "Al Madinah Province", 24.4686, 39.6142},
            {"Cairo", "Cairo Governorate", 30.0444, 31.2357},
            {"Istanbul", "Fatih", 41.0082, 28.9784},
            {"London", "Greater London", 51.5074, -0.1278},
            {"New York", "New York County", 40.7128, -74.0060},
            {"Jakarta", "Central Jakarta", -6.2088, 106.8456},
            {"Kuala Lumpur", "Kuala Lumpur", 3.1390, 101.6869},
    };

    private GeocodeServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GeocodeServer::answer);
        server.start();
        return server;
    }

    /**
     * Only latlng is read; any other query parameter, such as the key or language that the real
     * Geocoding API takes, is ignored.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        Matcher m = LATLNG.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        byte[] body;
        if (m.find()) {
            body = new Gson().toJson(lookUp(Double.parseDouble(m.group(1)),
                    Double.parseDouble(m.group(2)))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Unlike the Geocoding API, which resolves points worldwide, this answers only within MAX_KM
     * of the eight PLACES. It gives at most one result, whose components lack short_name and which
     * has no formatted_address, geometry or place_id.
     */
    static Map<String, Object> lookUp(double lat, double lng) {
        Object[] nearest = null;
        double nearestKm = MAX_KM;
        for (Object[] place : PLACES) {
            double km = distanceKm(lat, lng, (Double) place[2], (Double) place[3]);
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            return Map.of("results", Collections.emptyList(), "status", "ZERO_RESULTS");
        }
        List<Map<String, Object>> components = List.of(
                Map.of("long_name", nearest[0], "types", List.of("locality", "political")),
                Map.of("long_name", nearest[1],
                        "types", List.of("administrative_area_level_2", "political")));
        return Map.of("results", List.of(Map.of("address_components", components,
                "types", List.of("locality", "political"))), "status", "OK");
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Reverse-geocoding stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/maps/api/geocode/json");
    }
}
