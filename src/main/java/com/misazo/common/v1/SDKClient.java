package com.misazo.common.v1;

import io.grpc.Attributes;
import io.grpc.CallCredentials;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.stub.AbstractStub;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Holds one channel to host on port 443 and a blocking stub that attaches credentials to every
 * call and waits for the channel to be ready.
 */
public abstract class SDKClient<T extends AbstractStub<T>> {

    static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final int port = 443;

    private final String host;
    private ManagedChannel channel;

    protected T blockingStub;

    /**
     * Every failure here, including one from the subclass hooks, is rethrown as SDKException.
     */
    public SDKClient(String host, InputStream serviceAccount) throws SDKException {
        this.host = host;
        try {
            // Create a communication channel to the server, known as a Channel. Channels are thread-safe
            // and reusable. It is common to create channels at the beginning of your application and reuse
            // them until the application shuts down.
            this.channel = ManagedChannelBuilder.forAddress(this.host, port)
                    .build();

            // Create whatever credentials manager is associated with the implementation
            CredentialsManager credentialsManager = getCredentialsManager(serviceAccount, host);

            // Attach header credentials which is an implementation of CallCredentials
            T authenticatedBlockingStub = newBlockingStub(channel)
                    .withCallCredentials(new OAuthCallCredentials(credentialsManager));

            // Specifies that the call should be buffered until the TRANSIENT_FAILURE and SHUTDOWN states are changed to IDLE or READY.
            this.blockingStub = authenticatedBlockingStub.withWaitForReady();

        } catch (Exception e) {
            if (channel != null) {
                channel.shutdownNow();
            }
            throw(new SDKException(e));
        }
    }


    public void shutdown() throws SDKException {
        try {
            // This waits up to 5 seconds and returns even if calls are still running.
            channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw(new SDKException("Error shutting down channel", e));
        }
    }

    /** Passes the authorization from the credentials manager in the header of every RPC made with the blocking stub.
     */
    private class OAuthCallCredentials implements CallCredentials {

        private CredentialsManager credentialsManager;

        OAuthCallCredentials(CredentialsManager credentialsManager) {
            this.credentialsManager = credentialsManager;
        }

        @Override
        public void applyRequestMetadata(final MethodDescriptor<?, ?> methodDescriptor, final Attributes attributes,
                                         final Executor executor, final MetadataApplier metadataApplier) {

            // getAuthorization may make a blocking HTTP request, so it runs on the supplied
            // executor instead of the calling thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Metadata headers = new Metadata();
                        headers.put(AUTHORIZATION, credentialsManager.getAuthorization());
                        metadataApplier.apply(headers);
                    } catch (Throwable e) {
                        metadataApplier.fail(Status.UNAUTHENTICATED.withCause(e));
                    }
                }
            });
        }
    }

    /** SDK Clients should include this method to instantiate the type of credentials manager they want */
    protected abstract CredentialsManager getCredentialsManager(InputStream serviceAccount, String host) throws IOException;

    protected abstract T newBlockingStub(ManagedChannel channel);

}
