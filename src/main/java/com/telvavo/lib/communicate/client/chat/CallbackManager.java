/*
 * Connects received server messages to the listeners registered on a CommonHandler. The
 * constructor builds a ByteReceiveAidlHandler and hooks mReceivedListener into it, so packets
 * passed to analyze are decoded there, forwarded to AIDL listeners and reported back through
 * onMessageReceived. That callback looks up the message class for the data type, parses the JSON
 * text into it for each listener registered with that class, and sends any reply the listener
 * returns over the same channel. AIDL listener registration and cancellation go straight to the
 * ByteReceiveAidlHandler.
 */
package com.telvavo.lib.communicate.client.chat;

import android.util.Log;

import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.listener.OnMessageReceivedListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.core.message.Compatable;
import com.telvavo.lib.communicate.core.utils.GsonUtil;
import com.telvavo.lib.communicate.netty.Callback;
import com.telvavo.lib.communicate.netty.bytemessage.CommonHandler;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

/**
 * desc   :服务器回调管理器
 */
public class CallbackManager<T extends ByteMessage> extends Callback<T> {

    private static final String TAG = "CallbackManager";
    private CommonHandler mCommonHandler;
    private ByteReceiveAidlHandler mByteReceiveAidlHandler;

    public CallbackManager(CommonHandler commonHandler){
        mCommonHandler = commonHandler;
        mByteReceiveAidlHandler = new ByteReceiveAidlHandler();
        // mReceivedListener is already set here because field initializers run before the
        // constructor body.
        mByteReceiveAidlHandler.setOnMessageReceivedListener(mReceivedListener);
        addDefaultCallback();
    }

    private void addDefaultCallback(){

    }

    /**
     * 添加客户端回调方法
     * @param callback
     * @param clazz
     */
    @Override
    public void addMessageCallback(CommonTransmitListener<T> callback, Class<T> clazz){
        mCommonHandler.setOnReceiveMessageListener(callback, clazz);
    }

    protected OnMessageReceivedListener mReceivedListener = new OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(short dataType, String data, byte[] bytes, ChannelHandlerContext channelHandlerContext) {
            T message = null;
            Class<T> clazz = null;
            try {
                 // If the lookup throws, clazz stays null and only listeners registered with a
                 // null class match below.
                 clazz =  (Class<T>)Compatable.getDataType(dataType);
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: ", e);
            }

            Map<CommonTransmitListener<T>, Class<T>> maps = mCommonHandler.getListenerClassMap();
            for (Map.Entry<CommonTransmitListener<T>, Class<T>> entry : maps.entrySet()) {
                // Classes are compared by identity, so a listener registered for a supertype of
                // the resolved class is not called.
                if (entry.getValue() != clazz) {
                    continue;
                }
                try {
                    if(clazz != null){
                        // The text is parsed again for each matching listener; if parsing fails,
                        // message keeps its previous value (null on the first match) and the
                        // listener is still called.
                        message = GsonUtil.parseJson(data, clazz);
                    }else {
                        Log.w(TAG, "onMessageReceived: not find suitable message class type");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived: ", e);
                }
                ByteMessage result = entry.getKey().onReadData(message, bytes);
                if (result != null) {
                    // A non-null result is the reply, written back on the channel the message came
                    // in on.
                    mCommonHandler.sendMessage(channelHandlerContext, result);
                }
            }
        }
    };

    @Override
    public void analyze(byte[] apackage, ChannelHandlerContext channelHandlerContext) {
        mByteReceiveAidlHandler.analyze(apackage, channelHandlerContext);
    }

    /**
     * 监听aidl传回的ByteMessage
     * @param byteMessageListener
     */
    @Override
    public void setByteMessageListener(ByteMessageListener byteMessageListener){
        mByteReceiveAidlHandler.setByteMessageListener(byteMessageListener);
    }

    @Override
    public void cancelRemoteCallback(){
        mByteReceiveAidlHandler.cancelRemoteCallback();
    }

}
