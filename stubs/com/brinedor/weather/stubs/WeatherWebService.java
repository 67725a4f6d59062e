/*
 * Reads the data file once and answers every path with the entry nearest by plain distance in
 * degrees, taking the first on a tie. An empty array gives the body null, and a missing lat or
 * lon, or an entry without them, gives 400.
 */
package com.brinedor.weather.stubs;

import android.content.Context;
import android.net.Uri;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the weather web service that WeatherRequestBuilder asks: an HTTP server on
 * 127.0.0.1, at the port of the widget's weather_api_url, that answers a GET with the entry of
 * its data file (a JSON array of answers, each with its lat and lon) nearest to the requested lat
 * and lon, and refuses a request without them.
 */
public class WeatherWebService implements AutoCloseable {
    private final HttpServer server;
    private final JSONArray places;

    public WeatherWebService(Context context, String dataFile) throws IOException, JSONException {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        int port = Uri.parse(context.getString(R.string.weather_api_url)).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        int status = 200;
        String body;
        try {
            double lat = Double.parseDouble(uri.getQueryParameter("lat"));
            double lon = Double.parseDouble(uri.getQueryParameter("lon"));
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                double distance = Math.hypot(place.getDouble("lat") - lat, place.getDouble("lon") - lon);
                if (distance < best) {
                    best = distance;
                    nearest = place;
                }
            }
            body = String.valueOf(nearest);
        } catch (NullPointerException | NumberFormatException | JSONException e) {
            status = 400;
            body = "lat and lon are required";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
