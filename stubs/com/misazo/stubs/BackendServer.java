/*
 * A stand-in, for tests and tries on this machine, of the back end that SDK clients call: a gRPC
 * server on port 443 with TLS for localhost (key and certificate from stubs/localhost.p12) that
 * serves the health service to calls bearing a token that the TokenServer stand-in issued.
 */
package com.misazo.stubs;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.services.HealthStatusManager;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class BackendServer implements ServerInterceptor {

    static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
    static final char[] PASSWORD = "changeit".toCharArray();

    private final TokenServer tokenServer;
    private final Server server;

    public BackendServer(TokenServer tokenServer) throws Exception {
        this.tokenServer = tokenServer;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            store.load(in, PASSWORD);
        }
        HealthStatusManager health = new HealthStatusManager();
        health.setStatus("", HealthCheckResponse.ServingStatus.SERVING);
        this.server = NettyServerBuilder.forPort(443)
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(
                        (PrivateKey) store.getKey("localhost", PASSWORD),
                        (X509Certificate) store.getCertificate("localhost"))).build())
                .addService(ServerInterceptors.intercept(health.getHealthService(), this))
                .build()
                .start();
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        String authorization = headers.get(AUTHORIZATION);
        if (tokenServer.tokens.stream().noneMatch(token -> ("Bearer " + token).equals(authorization))) {
            call.close(Status.UNAUTHENTICATED, new Metadata());
            return new ServerCall.Listener<ReqT>() {};
        }
        return next.startCall(call, headers);
    }

    public void stop() throws InterruptedException {
        server.shutdownNow().awaitTermination();
    }

    /** Starts both stand-ins: the token endpoint on port args[0], its tokens lasting args[1] seconds. */
    public static void main(String[] args) throws Exception {
        TokenServer tokens = new TokenServer(Integer.parseInt(args[0]), Long.parseLong(args[1]));
        new BackendServer(tokens);
        System.out.println("Token endpoint at " + tokens.uri() + ", back end at localhost:443");
    }
}
