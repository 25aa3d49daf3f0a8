/*
 * The constructor builds a jclouds "transient" blob store, serves it through S3Proxy with AWS V4
 * signing and the fixed key pair, and blocks until the proxy reports STARTED. endpoint gives the
 * URL with the port actually bound. setting wraps that URL, the key pair and a default bucket as a
 * MINIO StorageSetting. close stops the proxy before closing the blob store.
 */
package com.gp.oss;

import com.gp.common.Storages;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * A real S3 server in this JVM on 127.0.0.1, keeping its blobs in memory.
 */
public class S3Server implements AutoCloseable {

    /**
     * Clients must sign requests with these; the identity and credential given to the blob store
     * below are separate from them.
     */
    public static final String KEY = "gp-access", SECRET = "gp-secret-0123456789";

    private final BlobStoreContext context;
    private final S3Proxy proxy;

    public S3Server() throws Exception {
        context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class);
        // Port 0 lets the OS choose the port, so endpoint() reads the bound port from the proxy
        // after start.
        proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V4, KEY, SECRET).build();
        proxy.start();
        // The state is polled every 20 ms, and the constructor fails if STARTED is not reached
        // within 10 seconds.
        long until = System.currentTimeMillis() + 10_000;
        while (!"STARTED".equals(proxy.getState())) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("s3proxy did not start: " + proxy.getState());
            }
            Thread.sleep(20);
        }
    }

    public String endpoint() {
        return "http://127.0.0.1:" + proxy.getPort();
    }

    /** A MINIO storage setting on this server, with the given default bucket. */
    public StorageSetting setting(String bucket) {
        Map<String, Object> map = new HashMap<>();
        map.put(Storages.SettingKeys.Endpoint, endpoint());
        map.put(Storages.SettingKeys.AccessKey, KEY);
        map.put(Storages.SettingKeys.AccessSecret, SECRET);
        map.put(Storages.SettingKeys.DefaultBucket, bucket);
        return new StorageSetting(Storages.StorageType.MINIO, map);
    }

    @Override
    public void close() throws Exception {
        // The proxy is stopped before the blob store it serves is closed.
        proxy.stop();
        context.close();
    }
}
