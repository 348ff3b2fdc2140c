/*
 * Netty inbound handler that passes each received byte[] chunk to a Callback for reassembly and
 * dispatch. It also keeps a map of message listeners that callers can read back, and it sends
 * outgoing messages through the channel. The isServer flag given at construction decides whether
 * the server or the client CallbackManager does the decoding; both are constructed with this
 * handler.
 */
package com.telvavo.lib.communicate.netty.bytemessage;

import com.telvavo.lib.communicate.core.ITransmitter;
import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.netty.Callback;
import com.telvavo.lib.communicate.server.chat.CallbackManager;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于解析，分发 ByteMessage类型消息
 *
 *
 */
public class CommonHandler<T extends ByteMessage> extends SimpleChannelInboundHandler implements ITransmitter<T> {

    private Callback<T> mCallbackManager;
    public CommonHandler(boolean isServer) {
        if (isServer) {
            mCallbackManager = new CallbackManager<>(this);
        } else {
            mCallbackManager = new com.telvavo.lib.communicate.client.chat.CallbackManager<>(this);
        }
    }

    /**
     * The cast requires an earlier handler to have turned the bytes into byte[] chunks, as
     * Bytes2Message does; any other message type fails with ClassCastException.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
        // 进行解析并分发
        mCallbackManager.analyze((byte[]) msg, channelHandlerContext);
    }

       @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
            // Flushes at once any replies written while this batch of reads was handled.
            ctx.flush();
    }

    /**
     * Maps each listener to the message class it wants. A ConcurrentHashMap lets other threads
     * register and read without extra locking, but it rejects a null listener or a null class.
     */
    private Map<CommonTransmitListener<T>, Class<T>> mListenerClassMap = new ConcurrentHashMap<>();

    @Override
    public void setOnReceiveMessageListener(CommonTransmitListener<T> commonTransmitListener, Class<T> clazzType) {
        // Registering the same listener again replaces its class rather than adding a second
        // entry.
        mListenerClassMap.put(commonTransmitListener, clazzType);
    }

    @Override
    public void sendMessage(ChannelHandlerContext channelHandlerContext, T message) {
        // Writes through the channel rather than through ctx, so the message passes the whole
        // outbound pipeline, encoders included, and is flushed straight away.
        channelHandlerContext.channel().writeAndFlush(message);
    }

    @Override
    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {

    }

    public Map<CommonTransmitListener<T>, Class<T>> getListenerClassMap() {
        // Returns the live map, not a copy, so changes made through it alter this handler's
        // registrations.
        return mListenerClassMap;
    }

    public Callback<T> getCallbackManager() {
        return mCallbackManager;
    }

    public void setByteMessageListener(ByteMessageListener listener) {
        this.mCallbackManager.setByteMessageListener(listener);
    }

    public void cancelRemoteCallback(){
        mCallbackManager.cancelRemoteCallback();

    }
}
