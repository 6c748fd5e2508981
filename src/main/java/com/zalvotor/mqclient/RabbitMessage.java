/*
 * A plain holder for one message's type, content type and body; the constructor keeps the byte
 * array it is given and getContent returns that same array, uncopied.
 */
package com.zalvotor.mqclient;

/**
 * What MessageSender publishes and MessageReceiver hands to its listeners: the AMQP type and
 * content type properties and the body.
 */
public class RabbitMessage {

    private String type;
    private String contentType;
    private byte[] content;

    public RabbitMessage(String type, String contentType, byte[] content) {
        this.type = type;
        this.contentType = contentType;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
