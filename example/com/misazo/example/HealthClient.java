package com.misazo.example;

import com.misazo.common.v1.CredentialsManager;
import com.misazo.common.v1.GoogleCredentialsManager;
import com.misazo.common.v1.SDKClient;
import com.misazo.common.v1.SDKException;
import io.grpc.ManagedChannel;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthGrpc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An SDK client as a caller writes it: asks the back end for its health. The token endpoint is
 * the system property "audience", read when the client is built.
 */
public class HealthClient extends SDKClient<HealthGrpc.HealthBlockingStub> {

    public HealthClient(String host, InputStream serviceAccount) throws SDKException {
        super(host, serviceAccount);
    }

    @Override
    protected CredentialsManager getCredentialsManager(InputStream serviceAccount, String host) throws IOException {
        return new GoogleCredentialsManager(serviceAccount, System.getProperty("audience"), "health");
    }

    @Override
    protected HealthGrpc.HealthBlockingStub newBlockingStub(ManagedChannel channel) {
        return HealthGrpc.newBlockingStub(channel);
    }

    /** Usage: HealthClient HOST SERVICE_ACCOUNT_FILE */
    public static void main(String[] args) throws Exception {
        HealthClient client = new HealthClient(args[0], new FileInputStream(args[1]));
        System.out.println(client.blockingStub.check(HealthCheckRequest.getDefaultInstance()).getStatus());
        client.shutdown();
    }
}
