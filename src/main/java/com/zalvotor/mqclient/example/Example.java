/*
 * A command-line round trip through the client: a receiver thread listens on one queue bound to
 * amq.direct, and once it reports a connection the main thread sends each argument through a
 * MessageSender and counts the messages the receiver hands back. Two latches carry the shared
 * state between the threads. The connection latch gates sending, and the received latch decides
 * success. One 10-second deadline covers both waits, and the exit code reports whether every
 * message arrived.
 */
package com.zalvotor.mqclient.example;

import com.zalvotor.mqclient.ConnectionListener;
import com.zalvotor.mqclient.MessageListener;
import com.zalvotor.mqclient.MessageReceiver;
import com.zalvotor.mqclient.MessageSender;
import com.zalvotor.mqclient.RabbitMessage;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each argument ("type:body", or a bare body in the old format with no type) and prints it
 * as the receiver hands it back. Settings come from the system properties mq.host, mq.port,
 * mq.ssl, mq.user and mq.password. Exits 0 when every message came back within 10 seconds.
 */
public class Example {

    private static final String QUEUE = "mqclient.example";
    private static final String EXCHANGE = "amq.direct";

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("mq.host", "localhost");
        int port = Integer.parseInt(System.getProperty("mq.port", "5672"));
        boolean isSSL = Boolean.parseBoolean(System.getProperty("mq.ssl", "false"));
        String username = System.getProperty("mq.user", "guest");
        String passwd = System.getProperty("mq.password", "guest");
        // Single deadline shared by the connection wait and the receive wait, so the whole run is
        // bounded by 10 seconds rather than 10 seconds per phase.
        long deadline = System.currentTimeMillis() + 10000;

        final CountDownLatch connected = new CountDownLatch(1);
        // One count per argument; with no arguments the count is already zero, so the later await
        // returns true at once and the run succeeds as soon as the receiver connects.
        final CountDownLatch received = new CountDownLatch(args.length);
        MessageReceiver receiver = new MessageReceiver(host, port, isSSL, username, passwd, QUEUE, EXCHANGE, "/", 5000, QUEUE);
        receiver.addConnectionListener(new ConnectionListener() {
            public void onConnectionException(Exception e) {
                System.out.println("connection failed: " + e);
            }

            public void onConnectionSuccess() {
                System.out.println("connected to " + host + ":" + port);
                connected.countDown();
            }
        });
        // Interested in every type, so each message on the queue is printed and counted exactly
        // once by this listener.
        receiver.addMessageListerner(new MessageListener() {
            public boolean isInterested(String type) {
                return true;
            }

            public void process(RabbitMessage rabbitMessage) {
                System.out.println("received type=" + rabbitMessage.getType() + " content-type=" + rabbitMessage.getContentType()
                        + " body=" + new String(rabbitMessage.getContent()));
                received.countDown();
            }
        });
        new Thread(receiver, "mqclient-example-receiver").start();

        MessageSender sender = new MessageSender(host, port, isSSL, username, passwd, QUEUE, EXCHANGE, "/", QUEUE);
        boolean allBack = false;
        // If the receiver never reports success before the deadline, nothing is sent and allBack
        // stays false, giving exit code 1.
        if (connected.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            // Bind and consume follow onConnectionSuccess.
            Thread.sleep(500);
            for (String arg : args) {
                int colon = arg.indexOf(':');
                // Only the first colon splits: "order:a:b" gives type "order" and body "a:b"; an
                // argument with no colon is sent with null type and null content type.
                RabbitMessage rabbitMessage = colon < 0 ? new RabbitMessage(null, null, arg.getBytes())
                        : new RabbitMessage(arg.substring(0, colon), "text/plain", arg.substring(colon + 1).getBytes());
                System.out.println("sending " + arg);
                // A failed send is only printed, so its message is never counted down and the run
                // ends with exit code 1 after the deadline.
                try {
                    sender.sendMessage(EXCHANGE, QUEUE, rabbitMessage);
                } catch (IOException e) {
                    System.out.println("send failed: " + e);
                }
            }
            // The remaining time can already be negative after slow sends; it is clamped to zero
            // so the await just checks the current count.
            allBack = received.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
        System.out.println(allBack ? "all messages came back" : "not all messages came back within 10 seconds");
        receiver.disconnect();
        sender.cleanupConnection();
        // The receiver thread is a non-daemon thread, so System.exit ends the JVM even if that
        // thread has not yet left its run loop after disconnect.
        System.exit(allBack ? 0 : 1);
    }
}
