/*
 * Base for the objects that turn received byte chunks into messages. Only analyze must be
 * implemented; the three listener hooks default to doing nothing, so subclasses override just the
 * ones they support.
 */
package com.telvavo.lib.communicate.netty;

import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

public abstract class Callback<T extends ByteMessage> {


    /**
     * Called by CommonHandler with each chunk a channel delivers, together with the context used
     * for replies.
     */
    public abstract void analyze(byte[] value, ChannelHandlerContext channelHandlerContext);

    public void setByteMessageListener(ByteMessageListener listener){}

    public void cancelRemoteCallback(){}

    public void addMessageCallback(CommonTransmitListener<T> listener, Class<T> clazz) {}
}
