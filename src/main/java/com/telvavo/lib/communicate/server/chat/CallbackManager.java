/*
 * Acts as the server-side variant of the client CallbackManager and feeds every received package
 * to its own ByteReceiveHandler, whose decoded messages go to the inherited received-message
 * listener.
 */
package com.telvavo.lib.communicate.server.chat;

import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.telvavo.lib.communicate.netty.bytemessage.CommonHandler;

import io.netty.channel.ChannelHandlerContext;

/**
 * desc   :服务器端回调管理器
 * <p>
 * Decodes and dispatches like the client's CallbackManager, through a plain ByteReceiveHandler
 * with no AIDL relay.
 */
public class CallbackManager<T extends ByteMessage> extends com.telvavo.lib.communicate.client.chat.CallbackManager<T> {

    private ByteReceiveHandler mByteReceiveHandler = new ByteReceiveHandler();

    public CallbackManager(CommonHandler commonHandler) {
        super(commonHandler);
        // Field initializers run after super(...) returns, so the handler exists at this point and
        // can take the listener.
        mByteReceiveHandler.setOnMessageReceivedListener(mReceivedListener);
    }

    @Override
    public void analyze(byte[] apackage, ChannelHandlerContext channelHandlerContext) {
        mByteReceiveHandler.analyze(apackage, channelHandlerContext);
    }
}
