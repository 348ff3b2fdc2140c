/*
 * Writes incoming files into a directory and tracks one open file at a time in fields that persist
 * across calls. A BYTE_MESSAGE_TYPE frame carries the file's JSON info and opens the output;
 * FILE_MESSAGE_TYPE frames append their bytes and count down the remaining length; the stream is
 * closed once that count reaches zero.
 */
package com.telvavo.lib.communicate.netty.filemessage;

import android.util.Log;

import com.telvavo.lib.communicate.core.ITransmitter;
import com.telvavo.lib.communicate.core.message.transmit.common.FileInfoMessage;
import com.telvavo.lib.communicate.core.utils.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件接收：文件信息帧(BYTE_MESSAGE_TYPE)打开目录下同名文件，其后的文件帧(FILE_MESSAGE_TYPE)依次写入，
 * 写满文件长度后关闭，文件即完整。
 */
public class ReceiveFileHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final String TAG = "ReceiveFileHandler";

    private String mDir;
    private File mFile;
    private OutputStream mOutputStream;
    private long mRemaining;

    public ReceiveFileHandler(String dir) {
        mDir = dir;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
        byte type = frame.readByte();
        if (type == ITransmitter.BYTE_MESSAGE_TYPE) {
            // After readByte the reader index sits past the type byte, so toString decodes only
            // the JSON.
            FileInfoMessage.JsonData info = GsonUtil.parseJson(frame.toString(StandardCharsets.UTF_8),
                    FileInfoMessage.class).getJsonData();
            mFile = new File(mDir, info.getFileName());
            mOutputStream = new FileOutputStream(mFile);
            mRemaining = info.getFileLength();
        } else if (type == ITransmitter.FILE_MESSAGE_TYPE && mOutputStream != null) {
            // The subtraction comes before readBytes, because readBytes consumes the bytes and
            // leaves readableBytes at 0.
            mRemaining -= frame.readableBytes();
            frame.readBytes(mOutputStream, frame.readableBytes());
        }
        // This check runs after both branches, so a zero-length file is closed at its info frame.
        // If frames carry 8192 bytes each, a 200000-byte file reaches zero on frame 25, which
        // holds 3392 bytes.
        if (mOutputStream != null && mRemaining <= 0) {
            mOutputStream.close();
            mOutputStream = null;
            Log.i(TAG, "file received: " + mFile);
        }
    }
}
