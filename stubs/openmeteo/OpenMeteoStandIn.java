/*
 * Stand-in for the Open-Meteo forecast and air-quality APIs, which can't be reached here. Written
 * from the three requests that Tahmin.yenile makes, not from Open-Meteo's code: it answers
 * /v1/forecast (one point, or comma-separated points as an array) and /v1/air-quality with unixtime
 * hourly series over forecast_days, daily local midnights and a zone picked from the longitude.
 * Each hourly variable takes its values from the scenario (cycled hour by hour, NaN for null);
 * a variable the scenario lacks is null throughout. status answers every request with that code.
 *
 * By itself: java stubs/openmeteo/OpenMeteoStandIn.java 8080 cloud_cover_mid=40 precipitation=0,0,2
 * then run the app with -Daltinsaat.openmeteo=http://127.0.0.1:8080
 */
package openmeteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenMeteoStandIn implements AutoCloseable {

    /** Hourly values per variable, repeated over the hours. */
    public final Map<String, double[]> scenario = new ConcurrentHashMap<>();
    /** Path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;

    private final HttpServer server;

    public OpenMeteoStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::answer);
        server.start();
    }

    public OpenMeteoStandIn set(String variable, double... values) {
        scenario.put(variable, values);
        return this;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI().getPath() + "?" + query);
        Map<String, String> q = new HashMap<>();
        for (String part : (query == null ? "" : query).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body;
        int code = status;
        if (code != 200) {
            body = "{\"error\":true,\"reason\":\"stand-in answers " + code + "\"}";
        } else if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
            code = 400;
            body = "{\"error\":true,\"reason\":\"latitude and longitude are required\"}";
        } else {
            String[] lats = q.get("latitude").split(","), lngs = q.get("longitude").split(",");
            List<String> points = new ArrayList<>();
            for (int i = 0; i < lats.length; i++) {
                points.add(point(Double.parseDouble(lats[i]), Double.parseDouble(lngs[i]), q));
            }
            body = points.size() == 1 ? points.get(0) : "[" + String.join(",", points) + "]";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String point(double lat, double lng, Map<String, String> q) {
        // timezone=auto picks a whole-hour zone from the longitude; without it times are GMT.
        int hours = (int) Math.round(lng / 15);
        // Open-Meteo resolves timezone=auto to the real zone at the coordinates, daylight saving
        // included, whereas this stub takes a fixed whole-hour Etc/GMT offset from the longitude
        // alone, so longitude 29 gives 29/15 ≈ 1.93, rounded to 2, and Etc/GMT-2 all year.
        String zone = !"auto".equals(q.get("timezone")) || hours == 0 ? "GMT"
            : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        ZoneId id = ZoneId.of(zone);
        LocalDate today = LocalDate.now(id);
        long start = today.atStartOfDay(id).toEpochSecond();

        // Open-Meteo's response also carries fields such as utc_offset_seconds and hourly_units,
        // which this stub never writes.
        StringBuilder json = new StringBuilder("{\"latitude\":").append(lat)
            .append(",\"longitude\":").append(lng)
            .append(",\"timezone\":\"").append(zone).append('"');
        if (q.containsKey("hourly")) {
            json.append(",\"hourly\":{\"time\":[");
            for (int h = 0; h < days * 24; h++) json.append(h == 0 ? "" : ",").append(start + h * 3600L);
            json.append(']');
            for (String variable : q.get("hourly").split(",")) {
                double[] values = scenario.get(variable);
                json.append(",\"").append(variable).append("\":[");
                for (int h = 0; h < days * 24; h++) {
                    // Open-Meteo answers an hourly variable name it does not know with a 400
                    // error, while this stub returns a series of nulls for any name.
                    double v = values == null ? Double.NaN : values[h % values.length];
                    json.append(h == 0 ? "" : ",").append(Double.isNaN(v) ? "null" : String.valueOf(v));
                }
                json.append(']');
            }
            json.append('}');
        }
        if (q.containsKey("daily")) {
            json.append(",\"daily\":{\"time\":[");
            for (int d = 0; d < days; d++) {
                json.append(d == 0 ? "" : ",").append(today.plusDays(d).atStartOfDay(id).toEpochSecond());
            }
            // Daily variables named in the request are ignored and only the time array is written,
            // whereas Open-Meteo returns a series for each one.
            json.append("]}");
        }
        return json.append('}').toString();
    }

    public static void main(String[] args) throws IOException {
        OpenMeteoStandIn standIn = new OpenMeteoStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            standIn.set(kv[0], Arrays.stream(kv[1].split(",")).mapToDouble(Double::parseDouble).toArray());
        }
        System.out.println("Open-Meteo stand-in at " + standIn.address() + " (" + Instant.now() + ")");
    }
}
