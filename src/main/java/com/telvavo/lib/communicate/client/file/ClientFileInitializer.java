/*
 * Builds the pipeline of each client file channel. Inbound bytes are split into length-prefixed
 * frames, outbound messages get a 4-byte length prefix, and chunked writes stream file content.
 * ReceiveFileHandler stores incoming files, and ClientFileHandler reports connection state. A
 * fresh ClientFileHandler is made for each channel, and each one is given the same listener.
 */
package com.telvavo.lib.communicate.client.file;

import android.content.Context;

import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.netty.filemessage.ReceiveFileHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.stream.ChunkedWriteHandler;

public class ClientFileInitializer extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "ClientFileInitializer";

    private String tlsMode;

    private Context mContext;
    private ConnectionStateListener mConnectionStateListener;

    public ClientFileInitializer(String tlsMode, Context context, ConnectionStateListener connectionStateListener) {
        this.tlsMode = tlsMode;
        mContext = context;
        this.mConnectionStateListener = connectionStateListener;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // Reads a 4-byte length at offset 0, strips those 4 bytes and passes on the body; the
        // decoder rejects a frame whose length exceeds 2048576 bytes.
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(2048576, 0, 4, 0, 4));
        pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));

        // Outbound data travels toward the head, so each chunk this handler emits reaches
        // frameEncoder next and is sent as its own length-prefixed frame.
        pipeline.addLast(new ChunkedWriteHandler());
        // Received files are kept in the app's files folder.
        pipeline.addLast(new ReceiveFileHandler(mContext.getFilesDir().toString()));

        ClientFileHandler clientFileHandler = new ClientFileHandler();
        clientFileHandler.onConnectionStateChanged(mConnectionStateListener);
        pipeline.addLast(clientFileHandler);
    }
}
