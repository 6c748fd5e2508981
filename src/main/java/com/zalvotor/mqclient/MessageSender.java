/*
 * Publishes messages to a RabbitMQ exchange, opening a fresh connection and channel for every send
 * after closing the previous ones. The message's content type and type travel as AMQP properties.
 * The connection stays open after a send until the next send or a call to cleanupConnection.
 */
package com.zalvotor.mqclient;

import com.rabbitmq.client.AMQP;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class MessageSender extends AbstractMQAction {


    public MessageSender(String host, int port, boolean isSSL, String username, String passwd, String rKey, String exchange, String vhost, String queue) throws NoSuchAlgorithmException, KeyManagementException {

		  super(host, port, isSSL, username, passwd, rKey, exchange, vhost, queue);
    }

    /**
     * Uses the exchange and routing key passed in, not the fields set by the constructor.
     */
    public void sendMessage(String exchange, String routingKey, RabbitMessage rabbitMessage) throws IOException {
        cleanupConnection();   // clean up initial connection if present.
        logger.info("MQ -- Name of queue [" + routingKey + "]");
        try {
            logger.debug("MQ -- Preparing to create a connection and channel!");
            connection = factory.newConnection();
            channel = connection.createChannel();
            logger.debug("MQ -- After creation of connection and channel and preparing to publish rabbitMessage ");
            // Positional constructor: the first argument is contentType and the eleventh is type;
            // every other property, including delivery mode and headers, stays null.
            AMQP.BasicProperties basicProperties = new AMQP.BasicProperties(rabbitMessage.getContentType(),null,null,null,null,null,null,null,null,
                    null,rabbitMessage.getType(),null,null,null);
            // With no delivery mode set, the broker treats the message as non-persistent.
            channel.basicPublish(exchange, routingKey, basicProperties, rabbitMessage.getContent());
            logger.info("MQ -- After sending the rabbitMessage to the queue!");
        } catch (IOException e) {
            logger.error("MQ -- An io exception has been thrown while sending the rabbitMessage to queue!", e);
            throw e;
        } catch (Exception ex) {
            logger.error("MQ -- An exception has been thrown while sending the rabbitMessage to queue!", ex);
            throw ex;
        }
    }

    /**
     * Each close has its own try, so a failed channel close still lets the connection close;
     * failures are only logged and the fields are not cleared.
     */
    public void cleanupConnection() {
        logger.info("MQ -- Preparing to clean up connection");
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            logger.error("Error in cleaning up the channel !", e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            logger.error("Error in cleaning up the channel and cleaning up connection !", e);
        }
    }

}
