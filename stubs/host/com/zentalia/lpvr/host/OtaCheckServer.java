package com.zentalia.lpvr.host;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.lpvrbean.OtaEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OTA check service (the vendor's server can't be had here), on 127.0.0.1 with
 * an ephemeral port. It knows the latest firmware of each project and answers
 * GET ?project=&mainversion=&subversion= with an OtaEntity JSON: status 0 and hasUpdate when the
 * asked version is older than the latest, status 1 for a project it doesn't know, 400 when a
 * parameter is missing. Like the service it replaces, it answers 403 to a request that is not
 * signed with AWS Signature Version 4 by its key pair. It records each request's query and
 * headers.
 */
public class OtaCheckServer {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    public final List<Headers> headers = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> latest = new HashMap<>();
    private final HttpServer server;
    private final String accessKey;
    private final String secretKey;

    public OtaCheckServer(String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::check);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apiv1/bt/checkota";
    }

    /**
     * The latest version of a project and the names of its firmware files.
     */
    public void latest(String project, String mainVersion, String subVersion, String... files) {
        String[] entry = new String[files.length + 2];
        entry[0] = mainVersion;
        entry[1] = subVersion;
        System.arraycopy(files, 0, entry, 2, files.length);
        latest.put(project, entry);
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        queries.add(uri.getRawQuery());
        headers.add(exchange.getRequestHeaders());
        Map<String, String> query = new HashMap<>();
        for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!signed(exchange, query)) {
            reply(exchange, 403, "{\"message\":\"The request signature does not match\"}");
            return;
        }
        String project = query.get("project");
        String main = query.get("mainversion");
        String sub = query.get("subversion");
        if (project == null || main == null || sub == null) {
            reply(exchange, 400, "{\"status\":2}");
            return;
        }
        OtaEntity entity = new OtaEntity();
        entity.setProject(project);
        String[] known = latest.get(project);
        if (known == null) {
            entity.setStatus(1);
        } else {
            int compare = known[0].compareToIgnoreCase(main);
            entity.setHasUpdate(compare > 0 || compare == 0 && known[1].compareToIgnoreCase(sub) > 0);
            entity.setRemoteMainVersion(known[0]);
            entity.setRemoteSubVersion(known[1]);
            List<String> urls = new ArrayList<>();
            for (String file : Arrays.asList(known).subList(2, known.length)) {
                urls.add("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware/" + project + "/" + file);
            }
            entity.setFirmwareUrl(urls);
        }
        reply(exchange, 200, new Gson().toJson(entity));
    }

    /**
     * Recomputes the request's signature from its Authorization header's scope and signed headers.
     */
    private boolean signed(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        Headers received = exchange.getRequestHeaders();
        String authorization = received.getFirst("Authorization");
        String prefix = "AWS4-HMAC-SHA256 Credential=" + accessKey + "/";
        // X-Amz-Date only has to be present. Its time is never compared with the clock, and the
        // scope's date is not matched against it, whereas AWS refuses a signature more than 15
        // minutes off or with a mismatched scope date.
        if (authorization == null || !authorization.startsWith(prefix) || received.getFirst("X-Amz-Date") == null) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : authorization.substring(prefix.length()).split(", ")) {
            int eq = field.indexOf('=');
            fields.put(eq < 0 ? "Scope" : field.substring(0, eq), field.substring(eq + 1));
        }
        String scope = fields.get("Scope");
        String signedHeaders = fields.get("SignedHeaders");
        if (scope == null || signedHeaders == null || scope.split("/").length != 4) {
            return false;
        }
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new TreeMap<>();
        // The parameters come from a map that keeps one value per name, so a repeated query
        // parameter is signed once with its last value, whereas Signature Version 4 signs every
        // value, sorted.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            query.put(encode(parameter.getKey()), encode(parameter.getValue()));
        }
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(uri.getRawPath()).append('\n');
        String separator = "";
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            canonical.append(separator).append(parameter.getKey()).append('=').append(parameter.getValue());
            separator = "&";
        }
        canonical.append('\n');
        // Any list of signed headers is accepted here, even one without host, which AWS requires.
        // Names are also used in the order and case they were sent, where AWS lowercases and sorts
        // them.
        for (String name : signedHeaders.split(";")) {
            String value = received.getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(read(exchange.getRequestBody()))));
        String toSign = "AWS4-HMAC-SHA256\n" + received.getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes("UTF-8")));
        byte[] key = ("AWS4" + secretKey).getBytes("UTF-8");
        for (String part : scope.split("/")) {
            key = hmac(key, part);
        }
        return hex(hmac(key, toSign)).equals(fields.get("Signature"));
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
