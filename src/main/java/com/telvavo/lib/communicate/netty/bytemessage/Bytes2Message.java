/*
 * Cuts the inbound byte stream into fixed 20-byte chunks and passes each on as a byte[], the form
 * CommonHandler.channelRead0 casts its messages to.
 */
package com.telvavo.lib.communicate.netty.bytemessage;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 字节转消息模型
 */
public class Bytes2Message extends ByteToMessageDecoder {
    private static final String TAG = "Bytes2Message";
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> list) throws Exception {
        // With fewer than 20 readable bytes the input is left untouched until more arrive.
        // ByteToMessageDecoder keeps calling decode while it yields chunks, so 45 readable bytes
        // give two chunks and leave 5 behind.
        if (in.readableBytes() >= 20) {
            Log.d(TAG, "decode: ");
            byte[] apackage = new byte[20];
            in.readBytes(apackage,  0, 20);
            // 将合法的包添加至传递列表
            list.add(apackage);
        }
    }
}
