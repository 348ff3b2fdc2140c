/*
 * Callback pair for a connection becoming usable and being lost.
 */
package com.telvavo.lib.communicate.core.listener;

public interface ConnectionStateListener {
    void onConnected();

    void onDisconnected();
}
