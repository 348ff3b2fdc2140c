/*
 * Netty inbound handler at the end of the client file pipeline that turns channel activation and
 * deactivation into ConnectionStateListener callbacks and logs the channel id and both socket
 * addresses. The listener must be set through onConnectionStateChanged before the channel becomes
 * active, as ClientFileInitializer does. With no listener set, only the logging happens. Errors
 * close the channel, and that close in turn leads to channelInactive.
 */
package com.telvavo.lib.communicate.client.file;

import android.util.Log;

import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

public class ClientFileHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "ClientFileHandler";

    private ConnectionStateListener mConnectionStateListener;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "ClientFileHandler.channelActive");
        if (mConnectionStateListener != null) {
            mConnectionStateListener.onConnected();
        }

        Channel incoming = ctx.channel();
        ChannelId channelId = incoming.id();
        Log.d(TAG, "channelActive channelId: " + channelId.asLongText());
        // The casts hold for the NioSocketChannel the client creates, whose addresses are
        // InetSocketAddress instances.
        InetSocketAddress localAddress = (InetSocketAddress) incoming.localAddress();
        Log.d(TAG, "channelActive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress) incoming.remoteAddress();
        Log.d(TAG, "channelActive remoteAddress: " + remoteAddress.toString());

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ctx.close();
        if (mConnectionStateListener != null) {
            // In FileClient this callback clears the connected flag and, while Wi-Fi is up,
            // restarts the reconnect loop.
            mConnectionStateListener.onDisconnected();
        }

        Channel incoming = ctx.channel();
        ChannelId channelId = incoming.id();
        Log.d(TAG, "channelInactive channelId: " + channelId.asLongText());
        InetSocketAddress localAddress = (InetSocketAddress) incoming.localAddress();
        Log.d(TAG, "channelInactive localAddress: " + localAddress.toString());
        InetSocketAddress remoteAddress = (InetSocketAddress) incoming.remoteAddress();
        Log.d(TAG, "channelInactive remoteAddress: " + remoteAddress.toString());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing an open channel makes Netty fire channelInactive, so an error ends up as an
        // onDisconnected callback and a new reconnect loop.
        ctx.close();
        cause.printStackTrace();
    }

    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {
        this.mConnectionStateListener = connectionStateListener;
    }
}
