/*
 * Encodes a list of already split chunks by joining them, in list order, into one output buffer,
 * then flushes once.
 */
package com.telvavo.lib.communicate.netty.bytemessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

/**
 * ByteMessage类型消息分包后的包，最后进行编码整合的方法
 *
 */
public class MessageListBytes2Bytes extends MessageToByteEncoder<List<byte[]>> {
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, List<byte[]> listBytes, ByteBuf out) throws Exception {
        // An empty list writes nothing, and MessageToByteEncoder then passes on an empty buffer.
        for (byte[] bytes : listBytes) {
            out.writeBytes(bytes);
        }
        channelHandlerContext.flush();
    }
}
