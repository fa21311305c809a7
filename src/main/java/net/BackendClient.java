package net;

import android.content.Context;

import app.gateway.outbox.DeviceGateway;

import http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON requests to the gateway backend. Every request carries the user's token as a bearer token.
 * The base URL is https://gateway.example/api unless the gateway preferences hold api_base_url.
 */
public final class BackendClient {

  public static final String DEFAULT_BASE_URL = "https://gateway.example/api";

  private BackendClient() {
  }

  /** The backend base URL, without a trailing slash. */
  public static String baseUrl(final Context context) {
    String base = context == null ? null
        : DeviceGateway.getGatewayPrefs(context).getString("api_base_url", null);
    if (base == null || base.trim().isEmpty()) {
      base = DEFAULT_BASE_URL;
    }
    base = base.trim();
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return base;
  }

  /**
   * Sends one request to baseUrl + path (path starts with "/"), with body as JSON when it is not
   * null, and returns the status, the body (of the error stream for 4xx/5xx) and Retry-After.
   * Throws IOException when the backend cannot be reached.
   */
  public static HttpResponse request(final Context context, final String method,
      final String token, final String path, final JSONObject body) throws IOException {
    final URL url = new URL(baseUrl(context) + path);
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(bytes);
        }
      }
      final int code = connection.getResponseCode();
      final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      final String text = in == null ? "" : readAll(in);
      return new HttpResponse(code, text, parseRetryAfter(connection.getHeaderField("Retry-After")));
    } finally {
      connection.disconnect();
    }
  }

  /** Retry-After in seconds; an HTTP date or a malformed value gives null. */
  static Long parseRetryAfter(final String value) {
    if (value == null) {
      return null;
    }
    try {
      final long seconds = Long.parseLong(value.trim());
      return seconds >= 0 ? Long.valueOf(seconds) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static String readAll(final InputStream in) throws IOException {
    try (InputStream stream = in) {
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      final byte[] chunk = new byte[8192];
      int n;
      while ((n = stream.read(chunk)) != -1) {
        buffer.write(chunk, 0, n);
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
