/*
 * Obtains and caches a bearer ID token for a Google service account. The synchronized
 * getAuthorization refreshes the token when none is cached or the cached one is past its expiry.
 * refreshToken signs a one-hour RS256 JWT assertion from the stored service-account JSON, posts it
 * to the audience URL, and reads id_token from the JSON reply. The expiry comes from the returned
 * token's own exp claim, and both fields are written only after that parse succeeds.
 * invalidateAuthorization clears the token so the next call fetches a new one.
 */
package com.misazo.common.v1;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.GenericData;
import com.google.auth.oauth2.ServiceAccountJwtAccessCredentials;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class GoogleCredentialsManager implements CredentialsManager {


    /**
     * Raw service-account JSON text, re-parsed into credentials on every refresh.
     */
    private String serviceAccount;
    private String audience;
    private String scope;

    /**
     * Already carries the "Bearer " prefix; null before the first refresh and after invalidation.
     */
    private String currentToken;
    /**
     * Taken from the issued token's exp claim, not from the assertion's one-hour lifetime.
     */
    private Date currentTokenExpiry;

    /**
     * The stream is read completely here, but no network call happens until the first
     * getAuthorization.
     */
    public GoogleCredentialsManager(InputStream serviceAccount, String audience, String scope) throws IOException {
        this.serviceAccount = CharStreams.toString(new InputStreamReader(serviceAccount, Charsets.UTF_8));
        this.audience = audience;
        this.scope = scope;
        this.currentTokenExpiry = null;
        this.currentToken = null;
    }

    public synchronized String getAuthorization() throws CredentialsException {
        Date currentTime = new Date();
        // Strictly after: with expiry 12:00:00, a call at 12:00:01 refreshes, while a call at
        // exactly 12:00:00 reuses the token.
        if(currentTokenExpiry != null && currentTime.after(this.currentTokenExpiry)) {
            refreshToken();
        }

        // Covers the first call and calls after invalidation; once the expiry branch has
        // refreshed, the token is non-null and no second request is sent.
        if(this.currentToken == null) {
            refreshToken();
        }

        return this.currentToken;
    }

    private void refreshToken() throws CredentialsException {
        String jwtAccess;
        URI audienceUri;
        try {
            jwtAccess = getJWTAccessFromServiceAccount();
            // The audience string is both the token endpoint URL and the aud claim of the signed
            // assertion.
            audienceUri = new URI(this.audience);
        } catch (URISyntaxException e) {
            throw new CredentialsException("Malformed URI prevented acquisition of a JWT", e);
        } catch (IOException e) {
            throw new CredentialsException("Something went wrong with reading credentials back", e);
        }
        GenericData tokenRequest = new GenericData();
        tokenRequest.set("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
        tokenRequest.set("assertion", jwtAccess);
        UrlEncodedContent content = new UrlEncodedContent(tokenRequest);
        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        HttpRequest request;
        try {
            request = requestFactory.buildPostRequest(new GenericUrl(audienceUri), content);
        } catch (IOException e) {
            throw new CredentialsException("Error building credentials request", e);
        }
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Lets parseAs below decode the JSON response body.
        request.setParser(new JsonObjectParser(jsonFactory));
        HttpResponse response;
        try {
            response = request.execute();
        } catch (IOException e) {
            throw new CredentialsException("Error getting access token for service account", e);
        }

        try {
            GenericData responseData = response.parseAs(GenericData.class);
            String jwtToken = (String)responseData.get("id_token");
            // Decode the claims section of the JWT to read its expiry
            String[] tokens = jwtToken.split("\\.");
            // Index 1 is the claims segment of the header.claims.signature form.
            String claims = Base64Decode(tokens[1]);
            JsonWebToken.Payload payload = new JsonWebToken.Payload();
            JsonParser parser = JacksonFactory.getDefaultInstance().createJsonParser(claims);
            parser.parse(payload);
            System.out.println(payload);

            // Only set the token and expiry if it was successful
            this.currentToken = "Bearer " + jwtToken;
            // exp is in seconds and Date takes milliseconds, so exp 3600 becomes 3600000.
            this.currentTokenExpiry = new Date(payload.getExpirationTimeSeconds() * 1000);

        } catch (IOException e) {
            throw new CredentialsException("Error parsing JSON response from google Credentials Server", e);
        }
    }

    /**
     * Builds an assertion signed with the service account's own private key, using its client
     * email as issuer and subject.
     */
    private String getJWTAccessFromServiceAccount() throws URISyntaxException, IOException {
        InputStream is = new ByteArrayInputStream(this.serviceAccount.getBytes(Charsets.UTF_8));
        ServiceAccountJwtAccessCredentials creds = ServiceAccountJwtAccessCredentials.fromStream(is);
        URI audienceUri = new URI(audience);

        JsonWebSignature.Header header = new JsonWebSignature.Header();
        // Must match signUsingRsaSha256 below; the key id tells the server which public key
        // verifies it.
        header.setAlgorithm("RS256"); //Using RSA as opposed to HMAC for signing
        header.setType("JWT");
        header.setKeyId(creds.getPrivateKeyId());

        JsonWebToken.Payload payload = new JsonWebToken.Payload();
        long currentTime = System.currentTimeMillis();
        payload.setIssuer(creds.getClientEmail());
        payload.setSubject(creds.getClientEmail());
        payload.setAudience(audienceUri.toString());
        payload.setIssuedAtTimeSeconds(currentTime / 1000);
        // One-hour lifetime: currentTime 1000000 ms gives iat 1000 and exp 4600.
        payload.setExpirationTimeSeconds(currentTime / 1000 + 3600);
        payload.put("scope", this.scope);
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        try {
            return JsonWebSignature.signUsingRsaSha256(creds.getPrivateKey(), jsonFactory, header, payload);
        } catch (GeneralSecurityException e) {
            // Rewrapped so that refreshToken's IOException branch reports signing failures.
            throw new IOException("Error signing service account JWT access header with private key:", e);
        }
    }

    /**
     * The expiry is left in place, but the null token alone forces a refresh, and the refresh
     * overwrites the expiry.
     */
    public synchronized void invalidateAuthorization() {
        this.currentToken = null;
    }

    /**
     * The decoded bytes are read as UTF-8 JSON text for the claims parser.
     */
    private String Base64Decode(String data) throws UnsupportedEncodingException {
        byte[] decoded = Base64.decodeBase64(data.getBytes("UTF-8"));
        return new String(decoded, "UTF-8");
    }
}
