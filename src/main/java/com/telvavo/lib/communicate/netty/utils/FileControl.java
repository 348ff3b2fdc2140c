/*
 * Sends one file over a Netty channel as an info frame followed by chunk frames, each prefixed
 * with its type byte so the receiver can tell them apart. ChunkedFile supplies the chunks lazily,
 * as the channel can take them.
 */
package com.telvavo.lib.communicate.netty.utils;

import android.util.Log;

import com.telvavo.lib.communicate.core.ITransmitter;
import com.telvavo.lib.communicate.core.message.transmit.common.FileInfoMessage;
import com.telvavo.lib.communicate.core.utils.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.stream.ChunkedFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 文件发送：先发一帧文件信息(BYTE_MESSAGE_TYPE + FileInfoMessage的json)，再分块发文件内容(每帧
 * FILE_MESSAGE_TYPE + 数据)。通道的 pipeline 负责4字节长度帧与 ChunkedWriteHandler。
 */
public class FileControl {
    private static final String TAG = "FileControl";
    private static final int CHUNK_SIZE = 8192;

    private Channel mChannel;

    public FileControl(Channel channel) {
        mChannel = channel;
    }

    public void sendFile(String path) {
        File file = new File(path);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            // Opening and measuring the file happen before any write, so a missing or unreadable
            // file is only logged and nothing is sent.
            FileInfoMessage info = new FileInfoMessage(new FileInfoMessage.JsonData(file.getName(), raf.length(), false));
            byte[] json = GsonUtil.toJson(info).getBytes(StandardCharsets.UTF_8);
            // write without flush queues the info frame; the writeAndFlush below flushes it ahead
            // of the chunks, which keeps the frames in order.
            mChannel.write(Unpooled.wrappedBuffer(new byte[]{ITransmitter.BYTE_MESSAGE_TYPE}, json));
            mChannel.writeAndFlush(new ChunkedFile(raf, 0, raf.length(), CHUNK_SIZE) {
                @Override
                public ByteBuf readChunk(ByteBufAllocator allocator) throws Exception {
                    // super returns null once all bytes are read, which ends the transfer; that
                    // null is passed through unchanged.
                    ByteBuf chunk = super.readChunk(allocator);
                    if (chunk == null) {
                        return null;
                    }
                    // The type byte and the chunk are wrapped together without copying. Example: a
                    // 200000-byte file gives 24 chunks of 8192 bytes and one of 3392, each sent as
                    // 1 + chunk bytes.
                    return Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[]{ITransmitter.FILE_MESSAGE_TYPE}), chunk);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "sendFile: " + path, e);
        }
    }
}
