/*
 * Contract for transmitters of one ByteMessage subtype. A listener and the message class are
 * registered for incoming data, messages go out through a Netty context, and connection changes
 * reach a ConnectionStateListener.
 */
package com.telvavo.lib.communicate.core;

import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;

import io.netty.channel.ChannelHandlerContext;

public interface ITransmitter<T extends ByteMessage> {

    byte BYTE_MESSAGE_TYPE = -1;
    byte FILE_MESSAGE_TYPE = -2;

    void setOnReceiveMessageListener(CommonTransmitListener<T> transmitListener, Class<T> clazz);

    void sendMessage(ChannelHandlerContext ctx, T message);

    void onConnectionStateChanged(ConnectionStateListener connectionStateListener);
}
