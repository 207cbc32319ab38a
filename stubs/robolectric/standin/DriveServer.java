/*
 * Answers the app's Drive v3 file list and create calls from a list in memory, over loopback HTTP.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's server: a small Drive v3 server on loopback with its files in
 * memory. GET /drive/v3/files lists them by the parent and mimeType of the query q, pageSize
 * (by default the server's page size) at a time, with nextPageToken; POST /drive/v3/files creates one (name, parents,
 * mimeType) under a new id. A request without a bearer token is refused with 401.
 * While it runs, ShadowDefaultConnectionFactory sends https://www.googleapis.com/ here.
 */
public class DriveServer {
    static volatile String baseUrl;
    private final HttpServer server;
    private final List<JsonObject> files = new ArrayList<>();
    private final int defaultPageSize;

    public DriveServer(int defaultPageSize) throws IOException {
        this.defaultPageSize = defaultPageSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/v3/files", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops answering; the app's requests still come here, and are refused. */
    public void stop() {
        server.stop(0);
    }

    public synchronized String addFile(String name, String parent, String mimeType, boolean trashed) {
        JsonObject file = new JsonObject();
        file.addProperty("id", "id" + (files.size() + 1));
        file.addProperty("name", name);
        file.addProperty("mimeType", mimeType);
        file.addProperty("trashed", trashed);
        JsonArray parents = new JsonArray();
        parents.add(parent);
        file.add("parents", parents);
        files.add(file);
        return file.get("id").getAsString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject answer;
        int code = 200;
        // Unlike Drive, which validates the token, this accepts any header that starts with
        // "Bearer ".
        if (auth == null || !auth.startsWith("Bearer ")) {
            code = 401;
            answer = JsonParser.parseString("{\"error\":{\"code\":401,\"message\":\"Login Required\"}}").getAsJsonObject();
        } else if (exchange.getRequestMethod().equals("POST")) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            JsonObject body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            addFile(body.get("name").getAsString(), body.getAsJsonArray("parents").get(0).getAsString(),
                    body.get("mimeType").getAsString(), false);
            answer = files.get(files.size() - 1);
        } else {
            answer = list(query(exchange.getRequestURI().getRawQuery()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject list(Map<String, String> params) {
        String q = params.getOrDefault("q", "");
        // Only the parent and mimeType terms of q are applied. Other terms, such as "trashed =
        // false", which Drive honours, are ignored, so trashed files are listed too.
        String parent = find(q, "'([^']*)' in parents");
        String mimeType = find(q, "mimeType = '([^']*)'");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject file : files) {
            if ((parent == null || file.getAsJsonArray("parents").get(0).getAsString().equals(parent))
                    && (mimeType == null || file.get("mimeType").getAsString().equals(mimeType)))
                found.add(file);
        }
        // Page tokens here are plain offsets into the matches, unlike Drive's opaque tokens.
        int start = Integer.parseInt(params.getOrDefault("pageToken", "0"));
        int end = Math.min(found.size(), start + Integer.parseInt(params.getOrDefault("pageSize", String.valueOf(defaultPageSize))));
        JsonObject answer = new JsonObject();
        JsonArray page = new JsonArray();
        for (JsonObject file : found.subList(start, end)) page.add(file);
        answer.add("files", page);
        if (end < found.size()) answer.addProperty("nextPageToken", String.valueOf(end));
        return answer;
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
