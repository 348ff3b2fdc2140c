package com.telvavo.stubs;

import com.telvavo.lib.communicate.netty.filemessage.ReceiveFileHandler;
import com.telvavo.lib.communicate.netty.utils.FileControl;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * Stand-in for the classroom file server, which commands the headsets and is not rebuilt here: a
 * Netty server on 127.0.0.1:9199 with the client's framing, the project's own ReceiveFileHandler
 * (storing into its own folder) and FileControl to send a file to the connected clients.
 */
public class FileServerStandIn {
    public static final int PORT = 9199;

    private final NioEventLoopGroup mGroup = new NioEventLoopGroup(1);
    private final ChannelGroup mClients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Channel mServerChannel;

    public FileServerStandIn(final String folder) throws InterruptedException {
        mServerChannel = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        mClients.add(ch);
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(2048576, 0, 4, 0, 4),
                                new LengthFieldPrepender(4), new ChunkedWriteHandler(), new ReceiveFileHandler(folder));
                    }
                }).bind("127.0.0.1", PORT).sync().channel();
    }

    public int clientCount() {
        return mClients.size();
    }

    public void sendFile(String path) {
        for (Channel client : mClients) {
            new FileControl(client).sendFile(path);
        }
    }

    /**
     * Drops every client connection, as a server restart would.
     */
    public void dropClients() {
        mClients.close().syncUninterruptibly();
    }

    public void close() {
        mClients.close().syncUninterruptibly();
        mServerChannel.close().syncUninterruptibly();
        mGroup.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }
}
