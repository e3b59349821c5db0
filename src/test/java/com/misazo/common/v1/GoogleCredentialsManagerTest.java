/*
 * Checks that GoogleCredentialsManager trades a signed JWT for a token at a local TokenServer,
 * caches that token, fetches a new one after invalidation or expiry, and turns a bad audience into
 * a CredentialsException. Each test builds its own TokenServer, whose assertions and tokens lists
 * let the test count and inspect every exchange, and the @After method stops it. Managers read the
 * key file stubs/service-account.json and ask for the scope "health".
 */
package com.misazo.common.v1;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.auth.oauth2.ServiceAccountJwtAccessCredentials;
import com.misazo.stubs.TokenServer;
import org.junit.After;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class GoogleCredentialsManagerTest {

    private TokenServer tokenServer;

    @After
    public void stop() {
        tokenServer.stop();
    }

    private GoogleCredentialsManager manager(long lifetimeSeconds) throws Exception {
        // Port 0 takes a free port, so the server's URI, and with it the audience, differs from
        // run to run.
        tokenServer = new TokenServer(0, lifetimeSeconds);
        return manager(tokenServer.uri());
    }

    private static GoogleCredentialsManager manager(String audience) throws IOException {
        // The stream is closed as soon as the constructor returns.
        try (InputStream in = new FileInputStream("stubs/service-account.json")) {
            return new GoogleCredentialsManager(in, audience, "health");
        }
    }

    @Test
    public void getAuthorizationExchangesASignedJwtAndCachesTheToken() throws Exception {
        GoogleCredentialsManager manager = manager(3600);
        String authorization = manager.getAuthorization();
        assertEquals(1, tokenServer.tokens.size());
        assertEquals("Bearer " + tokenServer.tokens.get(0), authorization);

        ServiceAccountJwtAccessCredentials account =
                ServiceAccountJwtAccessCredentials.fromStream(new FileInputStream("stubs/service-account.json"));
        // The public key is rebuilt from the private CRT key's modulus and public exponent, so the
        // assertion's signature can be checked against the same service account.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) account.getPrivateKey();
        JsonWebSignature assertion =
                JsonWebSignature.parse(JacksonFactory.getDefaultInstance(), tokenServer.assertions.get(0));
        assertTrue(assertion.verifySignature(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()))));
        assertEquals(account.getPrivateKeyId(), assertion.getHeader().getKeyId());
        assertEquals(account.getClientEmail(), assertion.getPayload().getIssuer());
        assertEquals(account.getClientEmail(), assertion.getPayload().getSubject());
        assertEquals(tokenServer.uri(), assertion.getPayload().getAudience());
        assertEquals("health", assertion.getPayload().get("scope"));

        // A second call gives back the same string without a new assertion reaching the server,
        // which shows the token is cached.
        assertEquals(authorization, manager.getAuthorization());
        assertEquals(1, tokenServer.assertions.size());
    }

    @Test
    public void invalidateAuthorizationFetchesANewToken() throws Exception {
        GoogleCredentialsManager manager = manager(3600);
        manager.getAuthorization();
        manager.invalidateAuthorization();
        String renewed = manager.getAuthorization();
        assertEquals(2, tokenServer.tokens.size());
        assertEquals("Bearer " + tokenServer.tokens.get(1), renewed);
    }

    @Test
    public void expiredTokenIsRenewedOnEachCall() throws Exception {
        // A lifetime of -60 makes each token expire a minute before it is issued, so the cached
        // token is already stale and the second call has to fetch again.
        GoogleCredentialsManager manager = manager(-60);
        manager.getAuthorization();
        String renewed = manager.getAuthorization();
        assertEquals(2, tokenServer.tokens.size());
        assertEquals("Bearer " + tokenServer.tokens.get(1), renewed);
    }

    @Test
    public void malformedAudienceFailsWithCredentialsException() throws Exception {
        // The field is set here rather than through manager(long), so that stop() still has a
        // server to shut down.
        tokenServer = new TokenServer(0, 3600);
        // The space in the appended text makes the audience an invalid URI.
        assertThrows(CredentialsException.class, () -> manager(tokenServer.uri() + " ?").getAuthorization());
    }
}
