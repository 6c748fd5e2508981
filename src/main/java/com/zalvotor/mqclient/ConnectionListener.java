/*
 * Callbacks a receiver fires when its connection setup fails or succeeds.
 */
package com.zalvotor.mqclient;

public interface ConnectionListener {

    public void onConnectionException(Exception e);

    public void onConnectionSuccess();


}
