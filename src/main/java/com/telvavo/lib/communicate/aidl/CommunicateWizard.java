/*
 * Process-wide proxy that binds to a remote service over AIDL and exchanges ByteMessage objects
 * with it. The connection callback stores the remote interface, registers mByteMessageListener and
 * notifies a ServiceConnectionListener; a failed connect or a disconnect triggers bindService
 * again. Incoming bytes pass through ByteReceiveHandler to mOnMessageReceivedListener, which
 * parses each message for the listeners registered with its class and sends back any reply they
 * return. Outgoing messages are combined into bytes, passed through subpackage, and each resulting
 * array is sent in order.
 */
package com.telvavo.lib.communicate.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telvavo.lib.communicate.core.ITransmitter;
import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.listener.OnMessageReceivedListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.core.message.Compatable;
import com.telvavo.lib.communicate.core.utils.GsonUtil;
import com.telvavo.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.telvavo.vr.server.ByteMessageListener;
import com.telvavo.vr.server.CommunicateAidl;

import io.netty.channel.ChannelHandlerContext;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 通信服务代理类
 */
 public class CommunicateWizard<T extends ByteMessage> implements ITransmitter<T> {

    private static final String TAG = "CommunicateWizard";

    private static Lock sLock = new ReentrantLock();
    //单例对象
    private static CommunicateWizard sCommunicateWizard;

    //弱引用context
    private WeakReference<Context> mWeakContext;
    /**
     * Receives the raw bytes from mByteMessageListener; its decoded results arrive at
     * mOnMessageReceivedListener.
     */
    private ByteReceiveHandler mByteReceiveHandler;

    private CommunicateWizard(Context context) {
        // Only getCommunicateWizard calls this, under sLock; the check throws if an instance
        // already exists.
        if (sCommunicateWizard != null) {
            throw new RuntimeException("CommunicateWizard only can ini 1 time.");
        }
        mWeakContext = new WeakReference<>(context);
        mByteReceiveHandler = new ByteReceiveHandler();
        // Field initializers run before the constructor body, so mOnMessageReceivedListener is
        // already set here although it is declared further down.
        mByteReceiveHandler.setOnMessageReceivedListener(mOnMessageReceivedListener);
    }

    /**
     * 获取CommunicateWizard单例
     */
    public static CommunicateWizard getCommunicateWizard(Context context) {

        //注意，这里一定要上锁
        sLock.lock();
        try {
            // Only the first caller's context is kept; contexts passed on later calls are ignored.
            if (sCommunicateWizard == null) {
                sCommunicateWizard = new CommunicateWizard(context);
            }
            return sCommunicateWizard;
        } finally {
            sLock.unlock();
        }
    }

    private Context getContext() {
        return mWeakContext.get();
    }

    /**
     * 绑定服务
     */
    public void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.telvavo.vr.server");
        intent.setAction("com.telvavo.aidl.godfeer.client.NettyService");
        // The connection result arrives later in mServiceConnection, so mCommunicateAidl is still
        // null right after this call.
        getContext().startService(intent);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Both failure paths call bindService again, so the proxy keeps trying to reconnect on its
     * own.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: ");
            try {
                mCommunicateAidl = CommunicateAidl.Stub.asInterface(iBinder);
                // asInterface returns null for a null binder; throwing here sends that case into
                // the catch, which marks the proxy unbound and rebinds.
                if (mCommunicateAidl == null) {
                    throw new NullPointerException();
                }
                mCommunicateAidl.setByteMessageListener(mByteMessageListener);
                //连接成功
                isBind = true;
                if (mServiceConnectionListener != null) {
                    mServiceConnectionListener.onServiceConnected();
                }
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected: ", e);
                isBind = false;
                //重新绑定服务
                bindService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected: ");
            // Clearing the interface stops sendMessage from using the dead binder.
            mCommunicateAidl = null;
            isBind = false;

            if (mServiceConnectionListener != null) {
                mServiceConnectionListener.onServiceDisconnected();
            }
            //重新绑定服务
            bindService();
        }
    };

    private CommunicateAidl mCommunicateAidl;
    private ByteMessageListener mByteMessageListener = new ByteMessageListener.Stub() {
        @Override
        public void onReadBytes(byte[] data) throws RemoteException {
            // Called from the remote side; there is no channel here, so null is passed where a
            // channel context would go.
            mByteReceiveHandler.analyze(data, null);
        }
    };

    private OnMessageReceivedListener mOnMessageReceivedListener = new OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(short messageType, String msgString, byte[] msgBytes, ChannelHandlerContext channelHandlerContext) {

            //获取消息解析的Class
            Class<T> dataType = null;
            try {
                // If the lookup fails, the error is logged and dataType stays null;
                // ConcurrentHashMap holds no null values, so no entry then matches and nobody
                // receives the message.
                dataType = (Class<T>) Compatable.getDataType(messageType);
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: ", e);
            }
            for (Map.Entry<CommonTransmitListener<T>, Class<T>> entry :
                    mListenerClassMap.entrySet()) {
                // Classes are compared by identity, so a listener registered with a superclass of
                // the message class is not called.
                if (entry.getValue() == dataType) {
                    //转换为实体对象
                    T byteMessage = null;
                    try {
                        if (dataType != null) {
                            // A parse failure is logged and the listener is still called, with a
                            // null object but the raw bytes.
                            byteMessage = GsonUtil.parseJson(msgString, dataType);
                        } else {
                            Log.w(TAG, "onMessageReceived: not find suitable message class type");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageReceived: ", e);
                    }
                    // Each matching listener may return a reply, so one incoming message can lead
                    // to several outgoing ones.
                    ByteMessage reply = entry.getKey().onReadData(byteMessage, msgBytes);
                    if (reply != null) {
                        sendMessage(reply);
                    }
                }
            }
        }
    };

    /**
     * Class中间层 用来区分所监听消息的类型 免得其他类也强转
     */
    private Map<CommonTransmitListener<T>, Class<T>> mListenerClassMap = new ConcurrentHashMap<>();

    /**
     * 设置接收消息的数据监听器
     *
     * @param listener 监听器实例
     */
    @Override
    public void setOnReceiveMessageListener(CommonTransmitListener<T> listener, Class<T> clazzType) {
        // Registering the same listener again replaces its class; a null listener or class makes
        // ConcurrentHashMap throw.
        mListenerClassMap.put(listener, clazzType);
    }

    @Override
    public void onConnectionStateChanged(ConnectionStateListener connectionStateListener) {
    }

    /**
     * 发送数据消息
     */
    @Override
    public void sendMessage(ChannelHandlerContext ctx, T t) {
        //转成字节数据
        sendMessage(t);
    }

    /**
     * 发送封装好的字节数据
     */
    public void sendMessage(ByteMessage byteMessage) {
        // Messages are dropped while no service is connected. The field is read once, as the main
        // thread may clear it while a binder thread sends a reply.
        CommunicateAidl communicateAidl = mCommunicateAidl;
        if (communicateAidl != null) {
            byte[] bytesData = byteMessage.combineBytes();
            for (byte[] bytes : byteMessage.subpackage(bytesData)) {
                //send message
                try {
                    communicateAidl.sendMesage(bytes);
                } catch (RemoteException e) {
                    Log.e(TAG, "sendMessage: ", e);
                    // A failed packet triggers a rebind, yet the loop keeps sending the remaining
                    // packets through the same interface.
                    bindService();
                }
            }
        }
    }

    /**
     * 移除接收消息的数据监听器
     */
    public void removeReceiveMessageListener(CommonTransmitListener... listeners) {
        for (CommonTransmitListener listener : listeners) {
            if (mListenerClassMap.containsKey(listener)) {
                mListenerClassMap.remove(listener);
            }
        }
    }

    /**
     * 移除所有已注册的监听器
     */
    public void removeAllListener() {
        mListenerClassMap.clear();
    }

    private boolean isBind;
    private ServiceConnectionListener mServiceConnectionListener;

    /**
     * 取消绑定服务
     */
    public void unbindService() {
        // An explicit unbind does not fire onServiceDisconnected, so no automatic rebind follows;
        // listeners are dropped and must be registered again.
        getContext().unbindService(mServiceConnection);
        //解除绑定后 清除所有引用
        mCommunicateAidl = null;
        removeAllListener();
        //取消绑定
        isBind = false;
    }


    /**
     * True only after the remote listener was registered, and false again after a disconnect, a
     * failed connect or unbindService.
     */
    public boolean isBind() {
        return isBind;
    }

    /**
     * 服务绑定监听器注册
     */
    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        // One listener is held; a new one replaces the old and null stops notifications.
        mServiceConnectionListener = listener;
    }
}
