/*
 * A stand-in, for tests and tries on this machine, of the sign-in service behind the audience URI
 * that GoogleCredentialsManager posts its JWT bearer grant to. It issues id_tokens signed with a
 * key of its own and keeps the assertions it received and the tokens it issued.
 */
package com.misazo.stubs;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenServer {

    public final List<String> assertions = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final long lifetimeSeconds;
    private final PrivateKey key;

    /** Listens on port of localhost (0 takes a free one); tokens expire lifetimeSeconds after issue. */
    public TokenServer(int port, long lifetimeSeconds) throws IOException, GeneralSecurityException {
        this.lifetimeSeconds = lifetimeSeconds;
        this.key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String uri() {
        return "http://localhost:" + server.getAddress().getPort() + "/token";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
        while (in.hasNext()) {
            String[] pair = in.next().split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String assertion = form.get("assertion");
        byte[] answer = {};
        if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) && assertion != null) {
            assertions.add(assertion);
            try {
                String token = issue(JsonWebSignature.parse(JacksonFactory.getDefaultInstance(), assertion).getPayload());
                tokens.add(token);
                answer = ("{\"id_token\": \"" + token + "\"}").getBytes("UTF-8");
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                // An assertion that is no JWT is answered 400 too.
            }
        }
        exchange.sendResponseHeaders(answer.length > 0 ? 200 : 400, answer.length > 0 ? answer.length : -1);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String issue(JsonWebToken.Payload grant) throws GeneralSecurityException, IOException {
        JsonWebSignature.Header header = new JsonWebSignature.Header();
        header.setAlgorithm("RS256");
        header.setType("JWT");
        JsonWebToken.Payload claims = new JsonWebToken.Payload();
        long now = System.currentTimeMillis() / 1000;
        claims.setSubject(grant.getSubject());
        claims.setAudience(grant.getAudience());
        claims.setIssuedAtTimeSeconds(now);
        claims.setExpirationTimeSeconds(now + lifetimeSeconds);
        // A serial, so that no two tokens are alike.
        claims.setJwtId(Integer.toString(tokens.size() + 1));
        return JsonWebSignature.signUsingRsaSha256(key, JacksonFactory.getDefaultInstance(), header, claims);
    }
}
