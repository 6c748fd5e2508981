/*
 * Holds the broker settings shared by senders and receivers, builds a RabbitMQ ConnectionFactory
 * from them once at construction, and offers createQueue to open a fresh connection and channel
 * and declare the queue with a one-day message TTL. Subclasses use the connection and channel
 * fields that createQueue fills in. createQueue overwrites those fields without closing the
 * earlier ones, so callers close them before calling it again.
 */
package com.zalvotor.mqclient;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractMQAction {

    final protected static Logger logger = LoggerFactory.getLogger(AbstractMQAction.class);
    /**
     * Requested heartbeat interval, in seconds as the client library takes it.
     */
    final static protected int QUEUE_HEART_BEAT = 5;
    /**
     * Connection timeout in milliseconds.
     */
    final static protected int QUEUE_TIMEOUT = 20000;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used as the queue's message TTL value.
     */
    final static protected int QUEUE_TTL_TIME = 1000 * 60 * 60 * 24;
    final static protected String X_MESSAGE_TTL_CUSTOM = "x-rabbitMessage-ttl";
    final static protected String X_MESSAGE_TTL = "x-message-ttl";
    protected String routingKey = null;
    protected String queue = null;

    protected ConnectionFactory factory;
    protected Connection connection;
    protected Channel channel;

    protected String host;
    protected int port;
    protected String username;
    protected String passwd;
    protected String exchange;
    protected String vhost;
    protected boolean isSSL = false;


    /**
     * Stores every setting before building the factory, so SSL setup failures surface at
     * construction as the declared checked exceptions.
     */
    public AbstractMQAction(String host, int port, boolean isSSL, String username, String passwd, String rKey, String exchange, String vhost, String queue) throws NoSuchAlgorithmException, KeyManagementException {
        this.host = host;
        this.port = port;
        this.username = username;
        this.passwd = passwd;
        this.routingKey = rKey;
        this.exchange = exchange;
        this.vhost = vhost;
        this.isSSL = isSSL;
        this.queue = queue;

        initFactory();
    }

    /**
     * Must run after the fields are set, since the factory takes their values now; changing host
     * or credentials later needs another call. Passing nulls to SSLContext.init uses the default
     * key managers, trust managers and random source.
     */
    public void initFactory() throws NoSuchAlgorithmException, KeyManagementException {
        factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(passwd);
        factory.setVirtualHost(vhost);
        factory.setConnectionTimeout(QUEUE_TIMEOUT);
        factory.setRequestedHeartbeat(QUEUE_HEART_BEAT);
        if (isSSL) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            factory.useSslProtocol(sslContext);
        }

    }

    /**
     * Each call opens a new connection and channel and replaces the fields; the queue is declared
     * durable, not exclusive and not auto-deleted.
     */
    protected void createQueue() throws IOException {
        logger.info("MQ --Preparing to create the queue");
        connection = factory.newConnection();
        channel = connection.createChannel();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put(X_MESSAGE_TTL, QUEUE_TTL_TIME);

        logger.info("Preparing to declare the queue");

        // Declare with the standard TTL argument first; if the broker rejects it,
        // retry on a fresh channel with the custom TTL argument.
        try {
        	channel.queueDeclare(queue, true, false, false, args);
        }
        catch (IOException ioe){
        	logger.warn("Exception while declaring queue with std TTL param. Retrying with custom TTL param.", ioe);
        	// A failed declare leads the broker to close the channel, so the retry needs a new one
        	// on the same connection.
        	channel = connection.createChannel();
        	
        	// Removing the standard key means only the custom TTL argument goes out on the retry;
        	// an IOException from this second declare propagates to the caller.
        	args.remove(X_MESSAGE_TTL);
        	args.put(X_MESSAGE_TTL_CUSTOM, QUEUE_TTL_TIME);
        	
            channel.queueDeclare(queue, true, false, false, args);
        }

    }
}
