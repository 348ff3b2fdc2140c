package com.telvavo.lib.communicate.core.listener;

import io.netty.channel.ChannelHandlerContext;

/**
 * Called once for each received message, with the channel context needed to answer on it.
 */
public interface OnMessageReceivedListener {
    /**消息回调
     *
     * @param protocolVersion 协议版本
     * @param msgId 消息id
     * @param body 消息主体
     * @param ctx 通道
     */
    void onMessageReceived(short protocolVersion, String msgId, byte[] body, ChannelHandlerContext ctx);
}
