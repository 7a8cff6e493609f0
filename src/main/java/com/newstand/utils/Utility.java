package com.newstand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class Utility {

    /**
     * The setting for the app's server. It points at this machine, where stubs/server/AppServer.java
     * stands in for the server.
     */
    public static final String SERVER_URL = "http://127.0.0.1:8089/";

    /**
     * True only when the active network is connected and the app's server answers. Callers run it
     * on the main thread, so the request runs on a thread of its own and is waited for up to 5 s.
     */
    public static boolean isActiveNetworkConnectedAndWorking(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Without an active connected network the server is not asked.
        if (network == null || !network.isConnected()) {
            return false;
        }
        FutureTask<List<String>> ping = new FutureTask<>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws IOException {
                return callServer("ping", null);
            }
        });
        // Runs off the calling thread, so the caller only blocks for the wait below.
        new Thread(ping).start();
        try {
            // The reply lines are ignored, since any 200 answer counts. Timeout, IOException and
            // interruption all land in the catch.
            ping.get(5, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            // Interrupts the ping thread. A request already blocked still ends by its own 5 s
            // timeouts.
            ping.cancel(true);
            return false;
        }
    }

    /**
     * Sends a GET to the app's server, or a POST when a form is given, and returns the lines of the
     * reply. Any status but 200 throws. Not for the main thread.
     */
    public static List<String> callServer(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
        // Each limit is 5000 ms, for connecting and for each read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (form != null) {
                // Turns the request into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The form must already be URL-encoded, as form() returns it.
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // The first getResponseCode sends the request and waits for the status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + connection.getResponseCode());
            }
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Line terminators are dropped. An empty body gives an empty list.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            reader.close();
            return lines;
        } finally {
            // Runs on every path, the non-200 throw included.
            connection.disconnect();
        }
    }

    /**
     * URL-encodes name, value, name, value, ... as a query or form. A null value is sent empty.
     */
    public static String form(String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Needs an even count, or the last name's value index is out of bounds. Names are appended
        // unencoded, so they must already be URL-safe.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
            // For example, form("feedback", "Too many ads", "sku", "sub_annual") gives
            // "feedback=Too+many+ads&sku=sub_annual".
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }
}
