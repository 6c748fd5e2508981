package com.zalvotor.mqclient;

/**
 * Held in a set, and at most one interested listener receives each message.
 */
public interface MessageListener {
    /**
     * Invoked on all listeners. If the listener is interested in the message, it will funnel the message along and stop processing further
     *
     * @param type - type of RabbitMessage
     */
    boolean isInterested(String type);

    /**
     * process the message
     *
     * @param rabbitMessage - payload object
     */
    void process(RabbitMessage rabbitMessage);
}
