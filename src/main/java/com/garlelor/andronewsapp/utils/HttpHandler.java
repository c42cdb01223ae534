package com.garlelor.andronewsapp.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP client of the fetch classes. The response body is returned as text; a failure is
 * returned as text too, starting with the step that failed ("HttpResponse:", "InputStreamReader:"
 * or "BufferedReader:"), which is how the callers tell it from JSON. Never returns null.
 */
public class HttpHandler {
    private static final String TAG = "HttpHandler";

    public String execute(String url, String method, String body) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return "HttpResponse: status " + status;
            }
        } catch (IOException e) {
            Log.e(TAG, url, e);
            return "HttpResponse: " + e;
        }

        InputStreamReader reader;
        try {
            reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        } catch (IOException e) {
            connection.disconnect();
            return "InputStreamReader: " + e;
        }

        StringBuilder result = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (IOException e) {
            return "BufferedReader: " + e;
        } finally {
            connection.disconnect();
        }
        return result.toString();
    }
}
