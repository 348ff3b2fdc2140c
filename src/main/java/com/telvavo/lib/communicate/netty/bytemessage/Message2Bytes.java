/*
 * Encodes an outgoing ByteMessage by writing each chunk from integrateMessage, in order, into the
 * one output buffer.
 */
package com.telvavo.lib.communicate.netty.bytemessage;

import com.telvavo.lib.communicate.core.message.ByteMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * ByteMessage类型消息手动分包
 *
 */
public class Message2Bytes extends MessageToByteEncoder<ByteMessage> {
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteMessage byteMessage, ByteBuf out) throws Exception {
        for (byte[] bytes : byteMessage.integrateMessage()) {
            // All chunks share out, which MessageToByteEncoder passes downstream only after encode
            // returns.
            out.writeBytes(bytes);
            channelHandlerContext.flush();
        }
    }
}
