/*
 * Reports the client connection's state changes to a single ConnectionStateListener and closes the
 * channel on errors. When the channel becomes active, the listener is told first, then the local
 * and remote socket addresses are stored in static ByteMessage fields and logged. When it goes
 * inactive, the channel is closed before the listener is told. The listener is set with
 * onConnectionStateChanged and may be null, in which case only logging and closing happen.
 */
package com.telvavo.lib.communicate.client.chat;

import android.util.Log;

import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

/**
 * desc   : 客户端消息处理器
 */
public class ClientHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "ClientHandler";
    private ConnectionStateListener mConnectionStateListener;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "ClientHandler.channelActive");
        if (null != mConnectionStateListener) {
            mConnectionStateListener.onConnected();
        }
        Channel channel = ctx.channel();
        /**获取客户端channelId不保证每次都相等，请勿把该id写死*/
        ChannelId channelId = channel.id();
        Log.d(TAG, "channelActive channelId: " + channelId.asLongText());
        InetSocketAddress localAddress = (InetSocketAddress)channel.localAddress();
        // These are static fields, so the values are shared by all ByteMessage users and
        // overwritten by each new connection.
        ByteMessage.CLIENT_SOCKET_ADDRESS = localAddress.toString();
        Log.d(TAG, "channelActive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress)channel.remoteAddress();
        ByteMessage.SERVER_SOCKET_ADDRESS = remoteAddress.toString();
        Log.d(TAG, "channelActive remoteAddress: " + remoteAddress.toString());
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ctx.close();

        if (null != mConnectionStateListener) {
            // The listener is notified after the close has been requested, so it sees the
            // disconnect with the channel already closing.
            mConnectionStateListener.onDisconnected();
        }
        Channel channel = ctx.channel();
		ChannelId channelId = channel.id();
        Log.d(TAG, "channelInactive channelId: " + channelId.asLongText());
		InetSocketAddress localAddress = (InetSocketAddress)channel.localAddress();
        Log.d(TAG, "channelInactive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress)channel.remoteAddress();
        Log.d(TAG, "channelInactive remoteAddress: " + remoteAddress.toString());
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // 当出现异常就关闭连接
        cause.printStackTrace();
        // Closing an active channel makes Netty call channelInactive, which in turn notifies the
        // listener of the disconnect.
        ctx.close();
    }

    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {
        // Replaces any earlier listener; only one is kept at a time.
        this.mConnectionStateListener = connectionStateListener;
    }
}
