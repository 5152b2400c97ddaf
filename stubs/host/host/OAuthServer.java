package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the directory's OAuth 2.0 / OpenID Connect sign-in service (not rebuilt), for the
 * agent's AD enrolment (DeviceAuthenticationUsingAD, through AppAuth). https on loopback
 * ({@link LoopbackTls}).
 * <ul>
 * <li>GET /authorize: the browser step. The user is {@link #signedInUser}; with none it answers
 * error=access_denied. Otherwise it issues a one-time code bound to the request's client_id,
 * redirect_uri, nonce and PKCE challenge, and redirects (302) to redirect_uri?code=…&amp;state=….</li>
 * <li>POST /token (grant_type=authorization_code): checks code, client_id, redirect_uri and
 * code_verifier, and answers access_token and an unsigned id_token whose claims are iss, sub,
 * aud, iat, exp, nonce and upn (the user).</li>
 * </ul>
 */
public class OAuthServer {

    private static class Grant {
        String clientId, redirectUri, nonce, challenge, user;
    }

    /** The user the browser step signs in (a user principal name), or null for a refused sign-in. */
    public volatile String signedInUser;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private HttpServer server;

    public static OAuthServer start() throws Exception {
        OAuthServer oauth = new OAuthServer();
        oauth.server = LoopbackTls.createServer();
        oauth.server.createContext("/authorize", oauth::authorize);
        oauth.server.createContext("/token", oauth::token);
        oauth.server.start();
        return oauth;
    }

    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        String state = q.get("state") == null ? "" : "&state=" + enc(q.get("state"));
        if (redirect == null || !"code".equals(q.get("response_type"))) {
            answer(exchange, 400, "text/plain", "bad request");
            return;
        }
        String location;
        if (signedInUser == null) {
            location = redirect + "?error=access_denied" + state;
        } else {
            Grant grant = new Grant();
            grant.clientId = q.get("client_id");
            grant.redirectUri = redirect;
            grant.nonce = q.get("nonce");
            grant.challenge = q.get("code_challenge");
            grant.user = signedInUser;
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, grant);
            location = redirect + "?code=" + code + state;
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Grant grant = codes.remove(String.valueOf(f.get("code")));
        if (grant == null || !"authorization_code".equals(f.get("grant_type"))
                || !grant.clientId.equals(f.get("client_id")) || !grant.redirectUri.equals(f.get("redirect_uri"))
                || (grant.challenge != null && !grant.challenge.equals(s256(f.get("code_verifier"))))) {
            answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String idToken = idToken(grant, now);
        answer(exchange, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":3600,\"id_token\":\"" + idToken + "\"}");
    }

    private String idToken(Grant grant, long now) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(("{\"iss\":\"" + base() + "\",\"sub\":\"" + grant.user + "\",\"aud\":\"" + grant.clientId
                + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600)
                + (grant.nonce == null ? "" : ",\"nonce\":\"" + grant.nonce + "\"")
                + ",\"upn\":\"" + grant.user + "\",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + ".";
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
