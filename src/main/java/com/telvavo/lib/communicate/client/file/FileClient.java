/*
 * Keeps a Netty TCP connection to the file server up while Wi-Fi is connected, and sends files
 * over it. The Wi-Fi broadcast receiver and the connection listener passed into each pipeline both
 * start a retry loop that calls connect every 10 seconds until a channel is up. Wi-Fi disabling, a
 * successful connect and close stop that loop. The fields isConnect, isWifiConnect, mChannel and
 * autoConnectService are shared by the receiver, the retry task and Netty callbacks. close must be
 * called to unregister the receiver and release the event loop group.
 */
package com.telvavo.lib.communicate.client.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.message.FileMessage;
import com.telvavo.lib.communicate.core.utils.ThreadPool;
import com.telvavo.lib.communicate.netty.utils.FileControl;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileClient {
    private static final String TAG = "FileClient";

    // The system property "fileserver.host" points the client at another server.
    private static final String HOST = System.getProperty("fileserver.host", "192.168.31.150");
    private static final int PORT = 9199;

    /**
     * Set only from NETWORK_STATE_CHANGED broadcasts and cleared by close; it gates both the
     * connect calls of the retry loop and the restart in onDisconnected.
     */
    private boolean isWifiConnect;

    private String tlsMode;
    private Context mContext;

    private ScheduledExecutorService autoConnectService;
    // 传文件相关变量
    private NioEventLoopGroup mGroup;
    private Bootstrap mBootstrap;
    private ChannelFuture mFuture;

    private Channel mChannel;
    /**
     * True from a successful connect or onConnected until the next onDisconnected or failed
     * attempt; sendFile2Server and the retry loop read it.
     */
    private boolean isConnect;


    public FileClient(Context context, String tlsMode) {
        this.tlsMode = tlsMode;
        mContext = context;
        IntentFilter f = new IntentFilter();
        f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mNetworkBroadcastReceiver, f);

        // Field initializers have already run before this body, so the listener handed to
        // ClientFileInitializer in init is not null.
        init();
    }

    private void init() {
        mGroup = new NioEventLoopGroup();
        mBootstrap = new Bootstrap();
        // The bootstrap is built once per FileClient; every retry reuses it and the same event
        // loop group.
        mBootstrap.group(mGroup).option(ChannelOption.SO_KEEPALIVE, true)
                .channel(NioSocketChannel.class)
                .handler(new ClientFileInitializer(tlsMode, mContext, mConnectionStateListener));
    }

    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    // Only the disabling state stops the retry loop; every other Wi-Fi state is
                    // ignored here.
                    case WifiManager.WIFI_STATE_DISABLING:
                        if (autoConnectService != null) {
                            autoConnectService.shutdownNow();
                            autoConnectService = null;
                        }
                        break;
                }

            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo) {
                    State state = networkInfo.getState();
                    // Any state other than CONNECTED clears the flag. Later disconnects then no
                    // longer restart the loop, and a running loop skips its connect calls.
                    isWifiConnect = state == State.CONNECTED;
                    if (isWifiConnect) {
                        autoConnect();
                    }
                }
            }
        }
    };

    /* 连接服务器 */
    private void connect(final String host, final int port) {
        Log.i(TAG, "connect: ... file server ...");
        try {
            // sync blocks the retry thread until the attempt finishes. On failure the listener
            // first sets isConnect to false, then sync rethrows the cause, which the catch below
            // only logs.
            mFuture = mBootstrap.connect(host, port).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        mChannel = channelFuture.channel();
                        isConnect = true;
                    } else {
                        isConnect = false;
                        Log.w(TAG, "connect file server false");
                    }
                }
            }).sync();
        } catch (Exception e) {
            Log.e(TAG, "connect file server exception: ", e);
        }
    }

    /* 断开连接 */
    private void shutdown() {
        // mFuture belongs to the most recent connect attempt, so only that channel is closed.
        if (mFuture != null) {
            try {
                // Closes the current channel and waits for it before the event loop group is shut
                // down.
                mFuture.channel().close().sync();
            } catch (Exception e) {
                Log.e(TAG, "close: file server", e);
            }
        }
        if (mGroup != null) {
            // Nothing in this class rebuilds mGroup, so after close this instance cannot connect
            // again.
            mGroup.shutdownGracefully();
        }
    }

    public void close() {
        Log.i(TAG, "close: file server");
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        // Without Wi-Fi the disconnect that shutdown causes starts no new retry loop.
        isWifiConnect = false;
        if (autoConnectService != null) {
            autoConnectService.shutdownNow();
            autoConnectService = null;
        }
        shutdown();
    }

    /**
     * 自动连接，发现连接断开自动重连 10s检测一次
     */
    private void autoConnect() {
        Log.i(TAG, "autoConnect: ... file server ...");
        if (autoConnectService != null) {
            autoConnectService.shutdownNow();
            autoConnectService = null;
        }
        // The executor is stored in the field before scheduling, so a later autoConnect,
        // onConnected or Wi-Fi disabling can shut it down.
        final ScheduledExecutorService service = ThreadPool.getThreadPool().getScheduledExecutorService();
        autoConnectService = service;
        // The first run is immediate, then each next run starts 10 s after the previous one ends.
        // A connect that blocks for 3 s therefore makes runs start about 13 s apart.
        service.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: autoConnectService connecting file server...");
                // Once connected, the loop stops itself, not a newer one that replaced it.
                if (isConnect) {
                    service.shutdownNow();
                    autoConnectService = null;
                }
                if (!isConnect && isWifiConnect) {
                    // 去连接
                    connect(HOST, PORT);
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Every ClientFileHandler gets this listener. While Wi-Fi is up onDisconnected restarts the
     * retry loop, so a dropped connection reconnects without waiting for a Wi-Fi broadcast.
     */
    private ConnectionStateListener mConnectionStateListener = new ConnectionStateListener() {
        @Override
        public void onConnected() {
            isConnect = true;
            // The field is null once Wi-Fi disabling or close() has stopped the loop.
            ScheduledExecutorService service = autoConnectService;
            if (service != null) {
                // The field is left set here; a later autoConnect or Wi-Fi disabling shuts the
                // same executor down again and clears it.
                service.shutdownNow();
            }
        }

        @Override
        public void onDisconnected() {
            Log.w(TAG, "onDisconnected: auto connect file server");
            isConnect = false;

            // After close() or without Wi-Fi no retry loop is started.
            if (isWifiConnect) {
                autoConnect();
            }
        }
    };

    public void sendFile2Server(FileMessage fileMessage) {
        // Without a connected channel the file is dropped, and the caller gets no signal that
        // nothing was sent.
        if (mChannel != null && isConnect) {
            final FileControl fileControl = new FileControl(mChannel);
            fileControl.sendFile(fileMessage.getFilePath());
        }
    }

}
