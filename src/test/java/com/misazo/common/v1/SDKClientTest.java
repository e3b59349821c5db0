/*
 * Runs HealthClient end to end, over TLS, against a TokenServer and a BackendServer that are
 * started once and shared by all tests. The tests cover token reuse, an unreachable token
 * endpoint, a failing constructor, a back end that starts late, and calls made after shutdown. The
 * "audience" system property is set before each client is built, because HealthClient reads it
 * while it is being constructed.
 */
package com.misazo.common.v1;

import com.misazo.example.HealthClient;
import com.misazo.stubs.BackendServer;
import com.misazo.stubs.TokenServer;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.netty.handler.ssl.OpenSsl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

public class SDKClientTest {

    private static TokenServer tokenServer;
    private static BackendServer backend;

    @BeforeClass
    public static void start() throws Exception {
        // When this assumption fails, the whole class is skipped and neither server is started.
        assumeTrue("TLS needs tcnative's native code, which this machine lacks", OpenSsl.isAvailable());
        tokenServer = new TokenServer(0, 3600);
        backend = new BackendServer(tokenServer);
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        // backend is null only when the class was skipped, and in that case tokenServer is null
        // too.
        if (backend != null) {
            backend.stop();
            tokenServer.stop();
        }
    }

    private static HealthClient client(String audience) throws Exception {
        System.setProperty("audience", audience);
        // The host "localhost" matches the name the back end's TLS certificate is issued for.
        return new HealthClient("localhost", new FileInputStream("stubs/service-account.json"));
    }

    private static ServingStatus check(HealthClient client) {
        // The deadline keeps a call that never completes from stalling the suite.
        return client.blockingStub.withDeadlineAfter(10, TimeUnit.SECONDS)
                .check(HealthCheckRequest.getDefaultInstance()).getStatus();
    }

    @Test
    public void callsCarryTheIssuedBearerTokenAndReuseIt() throws Exception {
        HealthClient client = client(tokenServer.uri());
        // The count is taken first because the shared server still holds tokens from earlier
        // tests.
        int issued = tokenServer.tokens.size();
        // The back end answers only calls that bear a token the token stand-in issued.
        assertEquals(ServingStatus.SERVING, check(client));
        assertEquals(ServingStatus.SERVING, check(client));
        // Two calls add only one token, so the second call reused the first token.
        assertEquals(issued + 1, tokenServer.tokens.size());
        client.shutdown();
    }

    @Test
    public void unreachableTokenEndpointFailsTheCallUnauthenticated() throws Exception {
        // Starting a server and stopping it at once yields a port on which nothing listens.
        TokenServer gone = new TokenServer(0, 3600);
        gone.stop();
        HealthClient client = client(gone.uri());
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> check(client));
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
        // The token failure comes through as the cause of the UNAUTHENTICATED status.
        assertTrue(e.getCause() instanceof CredentialsException);
        client.shutdown();
    }

    @Test
    public void failureInTheConstructorComesOutAsSDKException() {
        IOException cause = new IOException("no credentials");
        // This anonymous subclass throws from getCredentialsManager, so the null stream is never
        // read.
        SDKException e = assertThrows(SDKException.class, () -> new HealthClient("localhost", null) {
            @Override
            protected CredentialsManager getCredentialsManager(InputStream serviceAccount, String host) throws IOException {
                throw cause;
            }
        });
        // The constructor wraps the very same IOException instance rather than a copy.
        assertSame(cause, e.getCause());
    }

    @Test
    public void callWaitsForTheBackEndToBeReady() throws Exception {
        // The client is built while nothing is serving the back end.
        backend.stop();
        HealthClient client = client(tokenServer.uri());
        FutureTask<ServingStatus> call = new FutureTask<>(() -> check(client));
        new Thread(call).start();
        // The pause lets the call start against the missing back end, which has to wait rather
        // than fail, all within its ten-second deadline.
        Thread.sleep(500);
        // The static field is reassigned so that the @AfterClass method stops the new server.
        backend = new BackendServer(tokenServer);
        assertEquals(ServingStatus.SERVING, call.get());
        client.shutdown();
    }

    @Test
    public void noCallGetsThroughAfterShutdown() throws Exception {
        HealthClient client = client(tokenServer.uri());
        client.shutdown();
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> check(client));
        // After shutdown, a call fails with UNAVAILABLE instead of reaching the back end.
        assertEquals(Status.Code.UNAVAILABLE, e.getStatus().getCode());
    }
}
