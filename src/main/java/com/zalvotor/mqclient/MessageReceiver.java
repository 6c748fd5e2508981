/*
 * Consumes messages from one queue on its own thread and hands each to the first interested
 * MessageListener, reconnecting after a delay whenever the connection drops. run loops over
 * listen, which closes any earlier connection, declares and binds the queue, tells
 * ConnectionListeners about success or failure, then blocks on deliveries until the channel closes
 * or the thread is interrupted. disconnect, called from another thread, sets a volatile flag,
 * interrupts the receiver thread and closes the channel and connection, which together end both
 * loops. Listener collections are copy-on-write so they can change while deliveries are
 * dispatched.
 */
package com.zalvotor.mqclient;

import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiver extends AbstractMQAction implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MessageReceiver.class);
    private static final String CONTENT_TYPE = "text/plain";

    /**
     * Copy-on-write, so listeners may be added or removed while the receiver iterates.
     */
    private volatile Set<MessageListener> messageListeners;
    /**
     * Copy-on-write list notified in insertion order; adding the same listener twice makes it
     * notified twice.
     */
    private volatile List<ConnectionListener> connectionListeners;
    /**
     * Milliseconds waited between reconnect attempts; the constructor always replaces this
     * 20-second default.
     */
    private int retryDelay = 20 * 1000;
    /**
     * Set by run so that disconnect can interrupt the thread while it blocks in nextDelivery or
     * sleeps.
     */
    private Thread receiverThread;
    /**
     * Volatile because disconnect writes it from another thread while both loops read it.
     */
    private volatile boolean interrupted = false;

    public MessageReceiver(String host, int port, boolean isSSL, String username, String passwd, String rKey, String exchange, String vhost, int retryDelay, String queue) throws NoSuchAlgorithmException, KeyManagementException {
        super(host, port, isSSL, username, passwd, rKey, exchange, vhost, queue);

        this.retryDelay = retryDelay;
        messageListeners = new CopyOnWriteArraySet<MessageListener>();
        connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    }

    /**
     * Returns normally when setup fails, when the channel is found closed, or on interrupt,
     * leaving reconnection to run. An exception from a listener's onConnectionSuccess, or a bind
     * or consume failure after it, lands in the same catch, so a ConnectionListener may see
     * success followed by an exception.
     */
    public void listen() throws IOException {
        logger.info("starting MQ receiver!");
        // Closes the previous attempt's channel and connection, since createQueue replaces the
        // fields without closing them.
        disconnectConnection();
        QueueingConsumer consumer;
        try {
            createQueue();
            onConnectionSuccess();
            channel.queueBind(queue, exchange, routingKey);
            consumer = new QueueingConsumer(channel);
            // Auto-acknowledge is on, so a message counts as delivered once sent; one that no
            // listener wants, or whose listener throws, is not redelivered.
            channel.basicConsume(queue, true, consumer);
            // Returning here sends control back to run, which waits retryDelay and reconnects.
            if (channel == null || channel.isOpen() == false) {
                return;
            }
        } catch (Exception e) {
            onConnectionException(e);
            logger.error("MQ --Preparing to delete and reinstall the queue", e);
            return;
        }

        while (true) {
            logger.info("MQ -- Listening for the incoming messages....");
            QueueingConsumer.Delivery delivery = null;
            // Thread senses as interrupted but throws out only after breaking from while loop
            if (interrupted) {
                logger.error("Current thread has interrupted, exit from thread");
                break;
            }
            try {

                // Once the channel is closed, breaking out ends listen so run can reconnect.
                if (consumer.getChannel().isOpen()) {
                    // Blocks until a message arrives; throws InterruptedException when the thread
                    // is interrupted and ShutdownSignalException when the channel shuts down.
                    delivery = consumer.nextDelivery();
                    byte[] body = delivery.getBody();

                    logger.info("RabbitMessage arrived:" + new String(body, "UTF-8"));
                    RabbitMessage rabbitMessage = null;
                    // Only a non-null, non-empty type property selects the typed format; a null or
                    // empty type falls to the old-format branch.
                    if (delivery.getProperties() != null && delivery.getProperties().getType() != null && !delivery.getProperties().getType().isEmpty()) {
                        String type = delivery.getProperties().getType();
                        logger.debug("RabbitMessage arrived with type [" + type + "], content-type " + delivery.getProperties().getContentType());
                        rabbitMessage = new RabbitMessage(type, delivery.getProperties().getContentType(), body);
                    } else {
                        logger.info("Message arrived without a type. This is old format but i can still process this...");
                        String contentType = null;
                        if (delivery.getProperties() != null) {
                            contentType = delivery.getProperties().getContentType();
                            logger.debug("Type [" + delivery.getProperties().getType() + "], content-type " + delivery.getProperties().getContentType());
                        }
                        // Decoded and re-encoded with the platform default charset; the text fills
                        // the argument where the typed branch passes the type, and the content
                        // type defaults to text/plain when absent.
                        String message = new String(delivery.getBody());
                        rabbitMessage = new RabbitMessage(message, contentType == null ? CONTENT_TYPE : contentType, message.getBytes());
                    }

                    logger.info("Firing message to the listeners");
                    // The first interested listener in the order they were added gets
                    // the message and ends the search. A listener exception is logged and still
                    // counts as handled.
                    for (MessageListener messageListener : messageListeners) {
                        if (messageListener.isInterested(rabbitMessage.getType())) {
                            try {
                                messageListener.process(rabbitMessage);
                            } catch (Exception e) {
                                logger.error("Error while processing message at listener " + messageListener, e);
                            }
                            break;
                        }
                    }


                } else {
                    break;
                }
            } catch (InterruptedException e) {
                logger.error("Error while listening - " + e.getMessage(), e);
                break;
            } catch (ShutdownSignalException e) {
                logger.error("Error while listening " + e.getMessage(), e);
            }
        }
    }

    /**
     * Setting the flag before interrupting means whichever loop wakes next sees it and exits;
     * close errors are logged, not thrown.
     */
    public void disconnect() {
        logger.info("Close the channel and interrupt thread if already opened.");
        try {
            logger.info("Interrupt thread : " + receiverThread);
            interrupted = true;

            if (receiverThread != null) {
                receiverThread.interrupt();
            }
            disconnectConnection();
        } catch (Exception e) {
            logger.error("Error while closing channel or interrupting thread", e);
        }
    }

    /**
     * Each close is tried separately, so a failed channel close still lets the connection close;
     * errors are only logged and the fields keep the closed objects.
     */
    private void disconnectConnection() {
        logger.info("Close the channel if already opened.");
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                logger.error("Channel close error ", e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                logger.error("Connection close error ", e);
            }
        }
    }

    /**
     * CopyOnWriteArraySet ignores a listener that is already present.
     */
    public void addMessageListerner(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public void removeMessageListerner(MessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    /**
     * Clearing the flag at start lets a receiver run again after disconnect. On the flag paths the
     * loop re-sets the thread's interrupt status before leaving, so code after run can still see
     * the interrupt.
     */
    public void run() {
        receiverThread = Thread.currentThread();
        logger.info("Start message receiver at : " + receiverThread);
        interrupted = false;

        while (true) {
            if (interrupted) {
                logger.info("Breaking from MQ loop : interrupted : " + interrupted);
                // Restore interrupted state...
                Thread.currentThread().interrupt();
                break;
            }
            try {
                listen();
                // A normal return from listen without the flag means setup failed or the
                // connection dropped, so wait before the next attempt.
                if (!interrupted) {
                    logger.info("MQ--waiting before retrying the dropped connection");
                    Thread.sleep(retryDelay);
                    logger.info("Thread interrupted : " + interrupted);
                } else {
                    logger.info("Breaking from MQ loop : interrupted : " + interrupted);
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                break;
            } catch (Throwable t) {
                // Catch all and retry after a delay
                logger.error(t.getMessage(), t);
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Runs on the caller's thread in insertion order; an exception from one ConnectionListener
     * stops the rest and propagates to the caller.
     */
    public void onConnectionException(Exception e) {

        logger.info("Notifying exception to connection listeners ", e);
        if (connectionListeners.isEmpty()) {
            return;
        }

        for (ConnectionListener connectionListener : connectionListeners) {
            connectionListener.onConnectionException(e);
        }
    }


    /**
     * Same ordering and propagation; inside listen an exception here is treated as a setup failure
     * and reported through onConnectionException.
     */
    public void onConnectionSuccess() {
        logger.info("Notifying connection success to connection listeners ");
        if (connectionListeners.isEmpty()) {
            return;
        }

        for (ConnectionListener connectionListener : connectionListeners) {
            connectionListener.onConnectionSuccess();
        }
    }
}
