/*
 * Integration tests that run real receivers and senders against a local RabbitMQ broker. A
 * separate admin connection declares, inspects and deletes queues and exchanges. Each receiver
 * runs on its own thread. Tests register every queue, exchange, receiver and thread in lists, and
 * the after-each step tears them down in a fixed order. Listener and connection callbacks are
 * captured in blocking queues, so assertions wait with a timeout instead of sleeping.
 */
package com.zalvotor.mqclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against RabbitMQ on localhost:5672 with guest/guest.
 */
public class MQClientTest {

    private static final String HOST = "localhost";
    private static final int PORT = 5672;
    private static final String EXCHANGE = "amq.direct";

    /**
     * Opened fresh before each test and closed after it; used only for broker setup, consumer
     * counting and cleanup, never by the code under test.
     */
    private Connection admin;
    /**
     * These lists are appended to while a test runs and drained by cleanUp; a queue or exchange
     * that is not added here is left on the broker.
     */
    private final List<Thread> threads = new ArrayList<Thread>();
    private final List<MessageReceiver> receivers = new ArrayList<MessageReceiver>();
    private final List<String> queues = new ArrayList<String>();
    private final List<String> exchanges = new ArrayList<String>();

    /** Keeps what it is handed; throws after keeping it when asked to. */
    static class Recorder implements MessageListener {
        final BlockingQueue<RabbitMessage> got = new LinkedBlockingQueue<RabbitMessage>();
        final String type;
        final boolean fail;

        Recorder(String type, boolean fail) {
            this.type = type;
            this.fail = fail;
        }

        public boolean isInterested(String type) {
            // A null type makes the recorder accept every message, which the catch-all tests rely
            // on.
            return this.type == null || this.type.equals(type);
        }

        public void process(RabbitMessage rabbitMessage) {
            // The message is recorded before the throw, so a test can see that the failing
            // listener was called even though it threw.
            got.add(rabbitMessage);
            if (fail) {
                throw new IllegalStateException("listener failure");
            }
        }

        RabbitMessage next() throws InterruptedException {
            // Returns null if nothing arrives within 10 seconds, so callers that dereference the
            // result fail with a NullPointerException rather than hanging.
            return got.poll(10, TimeUnit.SECONDS);
        }
    }

    static class Events implements ConnectionListener {
        /**
         * Keeps events in arrival order, so a test can assert success-then-exception sequences by
         * polling twice.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        public void onConnectionException(Exception e) {
            seen.add("exception");
        }

        public void onConnectionSuccess() {
            seen.add("success");
        }
    }

    @BeforeEach
    public void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(HOST);
        factory.setPort(PORT);
        admin = factory.newConnection();
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // Receivers are disconnected and their threads joined before any queue is deleted, so
        // deletion does not race a live consumer or a reconnect that redeclares the queue.
        for (MessageReceiver receiver : receivers) {
            receiver.disconnect();
        }
        for (Thread thread : threads) {
            thread.join(10000);
        }
        Channel channel = admin.createChannel();
        for (String queue : queues) {
            channel.queueDelete(queue);
        }
        for (String exchange : exchanges) {
            channel.exchangeDelete(exchange);
        }
        admin.close();
    }

    private MessageReceiver receiver(String queue, String exchange, boolean isSSL, ConnectionListener events, MessageListener... listeners) throws Exception {
        // Recorded before anything else so the queue is deleted in cleanUp even if construction or
        // startup fails partway.
        queues.add(queue);
        MessageReceiver receiver = new MessageReceiver(HOST, PORT, isSSL, "guest", "guest", queue, exchange, "/", 300, queue);
        if (events != null) {
            receiver.addConnectionListener(events);
        }
        for (MessageListener listener : listeners) {
            receiver.addMessageListerner(listener);
        }
        receivers.add(receiver);
        Thread thread = new Thread(receiver, "receiver-" + queue);
        threads.add(thread);
        thread.start();
        return receiver;
    }

    /** A passive declare of a missing queue closes its channel, so each try takes a new one. */
    private int consumers(String queue) throws Exception {
        Channel channel = admin.createChannel();
        try {
            // Gives -1 when the queue does not exist yet, which callers treat the same as having
            // no consumer.
            return channel.queueDeclarePassive(queue).getConsumerCount();
        } catch (IOException notYet) {
            return -1;
        } finally {
            if (channel.isOpen()) {
                channel.close();
            }
        }
    }

    private void awaitConsumer(String queue) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 50 ms; both -1 (queue not declared yet) and 0 (declared but not consuming)
        // keep the loop going until the 15-second deadline fails the test.
        while (consumers(queue) < 1) {
            assertTrue(System.currentTimeMillis() < deadline, "no consumer on " + queue);
            Thread.sleep(50);
        }
    }

    private void send(String exchange, String queue, RabbitMessage rabbitMessage) throws Exception {
        // A fresh sender per message, closed right after, so no connection outlives the helper.
        MessageSender sender = new MessageSender(HOST, PORT, false, "guest", "guest", queue, exchange, "/", queue);
        sender.sendMessage(exchange, queue, rabbitMessage);
        sender.cleanupConnection();
    }

    private static RabbitMessage text(String type, String body) {
        return new RabbitMessage(type, "text/plain", body.getBytes());
    }

    @Test
    public void sendAndReceiveReachesOneInterestedListener() throws Exception {
        String queue = "mqclient.test.send";
        Recorder orders = new Recorder("order", false);
        Recorder moreOrders = new Recorder("order", false);
        Recorder others = new Recorder("other", false);
        Recorder failing = new Recorder("boom", true);
        Recorder removed = new Recorder("gone", false);
        Recorder last = new Recorder("end", false);
        // Two listeners share the type "order" so the test can check that a message goes to only
        // one interested listener, not to all of them.
        MessageReceiver receiver = receiver(queue, EXCHANGE, false, null, orders, moreOrders, others, failing, removed, last);
        // Removed before the consumer is up, so the removed recorder must never see the "gone"
        // message.
        receiver.removeMessageListerner(removed);
        awaitConsumer(queue);

        send(EXCHANGE, queue, new RabbitMessage("order", "application/json", "{\"id\":1}".getBytes()));
        send(EXCHANGE, queue, text("gone", "x"));
        send(EXCHANGE, queue, text("boom", "x"));
        // "end" goes last on purpose; its arrival is the signal that the earlier three have been
        // handled.
        send(EXCHANGE, queue, text("end", "x"));

        // Messages are handed on one at a time, so once the last has arrived the others are done.
        assertNotNull(last.next());
        // The failing listener saw its message, and the later "end" still arrived, so the
        // listener's exception did not stop delivery.
        assertEquals(1, failing.got.size());
        // Exactly one of the two "order" recorders got the message, whichever it was.
        assertEquals(1, orders.got.size() + moreOrders.got.size());
        RabbitMessage order = orders.got.isEmpty() ? moreOrders.got.peek() : orders.got.peek();
        assertEquals("order", order.getType());
        assertEquals("application/json", order.getContentType());
        assertArrayEquals("{\"id\":1}".getBytes(), order.getContent());
        assertTrue(others.got.isEmpty());
        assertTrue(removed.got.isEmpty());

        MessageSender refused = new MessageSender(HOST, PORT, false, "guest", "wrong", queue, EXCHANGE, "/", queue);
        // A wrong password must surface as an IOException from sendMessage rather than being
        // swallowed.
        assertThrows(IOException.class, () -> refused.sendMessage(EXCHANGE, queue, text("order", "lost")));
    }

    @Test
    public void oldFormatUsesBodyAsType() throws Exception {
        String queue = "mqclient.test.old";
        Recorder all = new Recorder(null, false);
        receiver(queue, EXCHANGE, false, null, all);
        awaitConsumer(queue);

        // With a null type and content type, the receiver hands on the body as the type and
        // text/plain as the content type.
        send(EXCHANGE, queue, new RabbitMessage(null, null, "refresh".getBytes()));
        RabbitMessage untyped = all.next();
        assertEquals("refresh", untyped.getType());
        assertEquals("text/plain", untyped.getContentType());
        assertArrayEquals("refresh".getBytes(), untyped.getContent());

        // An empty type is treated like a missing one: the body "reload" becomes the type, but the
        // sent content type is kept.
        send(EXCHANGE, queue, new RabbitMessage("", "application/json", "reload".getBytes()));
        RabbitMessage emptyType = all.next();
        assertEquals("reload", emptyType.getType());
        assertEquals("application/json", emptyType.getContentType());
    }

    @Test
    public void missingExchangeIsReportedAndRetried() throws Exception {
        String queue = "mqclient.test.retry";
        String exchange = "mqclient.test.retry.exchange";
        exchanges.add(exchange);
        Events events = new Events();
        Recorder all = new Recorder(null, false);
        // The exchange does not exist yet, so binding is expected to fail after the connection
        // succeeds.
        receiver(queue, exchange, false, events, all);

        assertEquals("success", events.seen.poll(10, TimeUnit.SECONDS));
        assertEquals("exception", events.seen.poll(10, TimeUnit.SECONDS));
        Channel channel = admin.createChannel();
        // Declaring the exchange only now means a consumer can appear only if the receiver keeps
        // retrying after the failure.
        channel.exchangeDeclare(exchange, "direct");
        channel.close();
        awaitConsumer(queue);

        send(exchange, queue, text("order", "retried"));
        assertArrayEquals("retried".getBytes(), all.next().getContent());
    }

    @Test
    public void queueDeclaredWithoutTtlIsStillConsumed() throws Exception {
        String queue = "mqclient.test.nottl";
        Channel channel = admin.createChannel();
        // The queue is declared with no arguments before the receiver starts, so the receiver has
        // to work with a queue it did not declare itself.
        channel.queueDeclare(queue, true, false, false, null);
        channel.close();
        Recorder all = new Recorder(null, false);
        receiver(queue, EXCHANGE, false, null, all);
        awaitConsumer(queue);

        send(EXCHANGE, queue, text("order", "kept"));
        assertArrayEquals("kept".getBytes(), all.next().getContent());
    }

    @Test
    public void disconnectEndsTheReceiver() throws Exception {
        String queue = "mqclient.test.stop";
        MessageReceiver receiver = receiver(queue, EXCHANGE, false, null);
        awaitConsumer(queue);

        receiver.disconnect();
        // This test starts only one receiver, so index 0 is its thread.
        threads.get(0).join(10000);
        assertFalse(threads.get(0).isAlive());
        // Zero, not -1: the queue still exists after disconnect, but it no longer has a consumer.
        assertEquals(0, consumers(queue));
    }

    @Test
    public void sslAgainstPlainPortFails() throws Exception {
        Events events = new Events();
        receiver("mqclient.test.ssl", EXCHANGE, true, events);

        // The 30-second wait allows for a slow TLS handshake failure against the plain AMQP port.
        assertEquals("exception", events.seen.poll(30, TimeUnit.SECONDS));
        // A success event must not appear even after the exception, so a failed connection is
        // never reported as successful.
        assertFalse(events.seen.contains("success"));
    }
}
