package com.telvavo.lib.communicate.core.listener;

import io.netty.channel.ChannelHandlerContext;

/**
 * Called once for each received message, with the channel context needed to answer on it.
 */
public interface OnMessageReceivedListener {
    /**消息回调
     *
     * @param messageType 消息类型
     * @param json 消息json
     * @param data 附加数据
     * @param ctx 通道
     */
    void onMessageReceived(short messageType, String json, byte[] data, ChannelHandlerContext ctx);
}
