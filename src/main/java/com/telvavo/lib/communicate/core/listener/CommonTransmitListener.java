/*
 * Callback for a decoded incoming message and its extra bytes, returning a ByteMessage.
 */
package com.telvavo.lib.communicate.core.listener;

import com.telvavo.lib.communicate.core.message.ByteMessage;

public interface CommonTransmitListener<T extends ByteMessage> {
    ByteMessage onReadData(T message, byte[] data);
}
