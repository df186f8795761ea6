package com.zentalia.lpvr.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for Login with Amazon, the sign-in service (which can't be had here), on this machine.
 * It serves the token address /auth/O2/token: grant_type=authorization_code exchanges a code that
 * its consent step issued, grant_type=refresh_token a refresh token that it issued; either gives
 * access_token, refresh_token, token_type and expires_in. Anything else is refused with 400.
 * Every form it receives is kept for the caller to read.
 */
public class LoginServer {
    private final HttpServer server;
    private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public LoginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/auth/O2/token", this::token);
        server.start();
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth/O2/token";
    }

    /**
     * The consent step: the user allowed access, so a code is issued for the redirect.
     */
    public String consent() {
        String code = "code-" + UUID.randomUUID();
        codes.add(code);
        return code;
    }

    /**
     * A refresh token as an earlier sign-in would have left it.
     */
    public String issueRefreshToken() {
        String token = "refresh-" + UUID.randomUUID();
        refreshTokens.add(token);
        return token;
    }

    public boolean isAccessToken(String token) {
        return accessTokens.contains(token);
    }

    public List<Map<String, String>> forms() {
        return new ArrayList<>(forms);
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        forms.add(form);
        String grant = form.get("grant_type");
        // Only grant_type and the code or refresh token decide the answer here: client_id and
        // client_secret are never checked, while Login with Amazon refuses a token request that
        // does not name a valid client.
        boolean known = "authorization_code".equals(grant) && codes.remove(form.get("code"))
                || "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"));
        if (!known || !"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "access-" + UUID.randomUUID();
        accessTokens.add(access);
        respond(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + issueRefreshToken()
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
