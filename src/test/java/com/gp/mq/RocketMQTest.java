/*
 * Starts a RocketMQ name server and broker inside the JVM once for the class, storing their files
 * under a temp directory and binding ports found free at run time. startServers must finish before
 * any test runs. It waits for the broker's first registration, adds two topics, registers again
 * and waits until the name server returns routes for both. One test publishes to both topics and
 * checks that each subscriber receives its own payloads. The other checks that MQManager hands out
 * the rocket adapters and that publishing without bind yields a failed future. stopServers shuts
 * both servers down in parallel under a time limit.
 */
package com.gp.mq;

import static org.junit.jupiter.api.Assertions.*;

import com.gp.mq.adapter.RocketConsumer;
import com.gp.mq.adapter.RocketProducer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publishes and consumes through the rocketmq adapters on an in-process name server and broker
 * listening on 127.0.0.1.
 */
public class RocketMQTest {

    static final String TOPIC = "test_topic";
    static final String OTHER = "other_topic";
    static final String TAG = "test_tag";

    @TempDir
    static Path dir;

    static NamesrvController namesrv;
    static BrokerController broker;
    static String nameServer;

    @BeforeAll
    static void startServers() throws Exception {
        // RemotingCommand reads this system property for the version it puts on requests, so it is
        // set before any server or client is created.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

        NamesrvConfig nsConfig = new NamesrvConfig();
        nsConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
        nsConfig.setConfigStorePath(dir.resolve("namesrv.properties").toString());
        NettyServerConfig nsNetty = new NettyServerConfig();
        // freePort binds port 0, reads the port the OS picked and closes the socket before
        // returning.
        nsNetty.setListenPort(freePort());
        namesrv = new NamesrvController(nsConfig, nsNetty);
        assertTrue(namesrv.initialize());
        namesrv.start();
        nameServer = "127.0.0.1:" + nsNetty.getListenPort();

        // brokerPort also checks port - 2 and port + 1, because the broker binds those as well;
        // the HA listener below takes port + 1.
        int port = brokerPort();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("test-broker");
        brokerConfig.setBrokerClusterName("test-cluster");
        brokerConfig.setNamesrvAddr(nameServer);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.resolve("store").toString());
        store.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
        store.setHaListenPort(port + 1);
        // Small mapped files and index limits keep the temp store small: 8 * 1024 * 1024 is 8 MiB
        // per commit log file.
        store.setMappedFileSizeCommitLog(8 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(200_000);
        store.setMaxHashSlotNum(10_000);
        store.setMaxIndexNum(40_000);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        assertTrue(broker.initialize());
        broker.start();

        // TBW102 is the topic a broker with auto topic creation registers by default, so its
        // presence on the name server shows that the broker's first registration arrived.
        waitFor(() -> namesrv.getRouteInfoManager().getAllTopicList().getTopicList().contains("TBW102"));
        // Each topic gets four read and four write queues; the last argument is RocketMQ's
        // permission bits, where 6 is read plus write.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 4, 4, 6));
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(OTHER, 4, 4, 6));
        // Registering at once, rather than waiting for the broker's periodic registration, sends
        // the two new topics to the name server; the wait that follows ends when both have route
        // data.
        broker.registerBrokerAll(false, false, true);
        waitFor(() -> namesrv.getRouteInfoManager().pickupTopicRouteData(TOPIC) != null
                && namesrv.getRouteInfoManager().pickupTopicRouteData(OTHER) != null);
    }

    @AfterAll
    static void stopServers() throws Exception {
        // Both shutdowns run concurrently and the 30 second bound makes a hung shutdown fail
        // instead of blocking; the null checks cover a startServers that failed partway.
        CompletableFuture.allOf(
                CompletableFuture.runAsync(() -> { if (broker != null) broker.shutdown(); }),
                CompletableFuture.runAsync(() -> { if (namesrv != null) namesrv.shutdown(); }))
            .get(30, TimeUnit.SECONDS);
    }

    @Test
    void publishedMessagesReachTheSubscriberAndFuturesHoldSendResults() throws Exception {
        RocketConsumer consumer = new RocketConsumer("test-consumer", "");
        consumer.setNameServer(nameServer);
        RocketProducer producer = new RocketProducer("test-producer", "");
        producer.setNameServer(nameServer);
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        BlockingQueue<Object> other = new LinkedBlockingQueue<>();
        try {
            // Both subscriptions are made before bind is called on the consumer.
            consumer.subscribe(TOPIC, TAG, mesg -> received.add(mesg.getPayload()));
            // each topic's messages go to its own handler
            consumer.subscribe(OTHER, TAG, mesg -> other.add(mesg.getPayload()));
            consumer.bind();
            producer.bind();
            // Waiting on this first send confirms the producer reaches the broker before the TOPIC
            // sends are checked.
            producer.publish(OTHER, TAG, new MQMesg("third")).get(15, TimeUnit.SECONDS);

            for (String payload : new String[] {"first", "second"}) {
                // The future returned by publish completes with RocketMQ's SendResult, which the
                // next lines check for status, topic and message id.
                Object result = producer.publish(TOPIC, TAG, new MQMesg(payload)).get(15, TimeUnit.SECONDS);
                SendResult sent = assertInstanceOf(SendResult.class, result);
                assertEquals(SendStatus.SEND_OK, sent.getSendStatus());
                assertEquals(TOPIC, sent.getMessageQueue().getTopic());
                assertNotNull(sent.getMsgId());
            }

            // A set is used because messages spread over the topic's four queues may be consumed
            // in either order.
            Set<Object> payloads = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // poll returns null after 30 seconds without a message, which assertNotNull turns
                // into a readable failure.
                Object payload = received.poll(30, TimeUnit.SECONDS);
                assertNotNull(payload, "message not received in time");
                payloads.add(payload);
            }
            assertEquals(Set.of("first", "second"), payloads);
            assertEquals("third", other.poll(30, TimeUnit.SECONDS));
        }
        finally {
            // Unbinding in finally keeps a failed assertion from leaving the clients running when
            // stopServers stops the servers.
            producer.unbind();
            consumer.unbind();
        }
    }

    @Test
    void managerAdaptersAndPublishOnUnboundProducerFails() {
        // The producer taken from the manager is never bound, so the publish below has no
        // connection to use.
        MQManager manager = MQManager.instance();
        assertInstanceOf(RocketConsumer.class, manager.getConsumer(MQManager.TYPE_ROCKET));
        IProducer<?> producer = manager.getProducer(MQManager.TYPE_ROCKET);
        assertInstanceOf(RocketProducer.class, producer);

        Future<?> future = producer.publish(TOPIC, TAG, new MQMesg("never sent"));
        // The future is already done when publish returns: the failure is held in it rather than
        // thrown, and get rethrows it as an ExecutionException whose cause is MQClientException.
        assertTrue(future.isDone());
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        assertInstanceOf(MQClientException.class, e.getCause());
    }

    /**
     * A condition that may throw, so waitFor can poll name server lookups directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // The 20 second deadline uses nanoTime, which does not jump when the wall clock is
        // changed; the condition is polled every 100 ms until then.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!check.ok()) {
            assertTrue(System.nanoTime() < end, "server not ready in time");
            Thread.sleep(100);
        }
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free ephemeral port; try-with-resources releases it
        // so the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The broker binds port, port - 2 and port + 1. */
    static int brokerPort() throws IOException {
        // Up to 50 candidates are tried; the range check keeps port - 2 at 1025 or above and port
        // + 1 at 65534 or below, so for 50000 the ports 49998 and 50001 must also be free.
        for (int i = 0; i < 50; i++) {
            int port = freePort();
            if (port > 1026 && port < 65534 && isFree(port - 2) && isFree(port + 1)) {
                return port;
            }
        }
        throw new IOException("no free broker port");
    }

    /**
     * True only if a socket could bind the port at that moment; the socket is closed at once.
     */
    static boolean isFree(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
