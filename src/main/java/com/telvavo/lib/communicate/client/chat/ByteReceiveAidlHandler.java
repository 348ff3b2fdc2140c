/*
 * Forwards each byte message that the inherited handler has processed to remote AIDL listeners on
 * a pool thread. disposeMessage lets the superclass handle the data, queues the result in the
 * shared CallbackRunnable and submits that same runnable to the pool. The runnable splits each
 * queued message with subpackage and sends every piece to every registered listener. The callback
 * list is shared by the pool thread, setByteMessageListener and cancelRemoteCallback, which all
 * lock on the runnable; it is created lazily and set back to null on cancel.
 */
package com.telvavo.lib.communicate.client.chat;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.OKMessage;
import com.telvavo.lib.communicate.core.utils.ThreadPool;
import com.telvavo.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class ByteReceiveAidlHandler extends ByteReceiveHandler {

    private static final String TAG = "ByteReceiveAidlHandler";
    private RemoteCallbackList<ByteMessageListener> mByteMessageRemoteCallbackList;

    /**Aidl字节监听回调的线程池*/
    private ExecutorService aidlCallbackThread = ThreadPool.getThreadPool().getExecutorService();

    /**Aidl字节监听回调的线程*/
    private CallbackRunnable mCallbackRunnable = new CallbackRunnable();

    /**消息入口*/
    private ByteMessage mByteMessage = new OKMessage();

    @Override
    protected byte[] disposeMessage(byte[] data, boolean gZip, boolean isBytesMsg, boolean isOnePacket, ChannelHandlerContext channelHandlerContext) {
        //super处理消息传递
        data =  super.disposeMessage(data, gZip, isBytesMsg, isOnePacket, channelHandlerContext);
        /**aidl回调*/
        mCallbackRunnable.putMessage(data);
        // The same runnable instance is submitted for every message; because run is synchronized
        // and drains the whole queue, a later run may find the queue already empty.
        aidlCallbackThread.execute(mCallbackRunnable);
        return data;
    }

    private class CallbackRunnable implements Runnable{

        /**
         * Copy-on-write lets the network thread add while run iterates; the for-each loop walks a
         * snapshot, so removing inside it is allowed, and messages added meanwhile wait for the
         * next run.
         */
        private List<byte[]> messageQueue = new CopyOnWriteArrayList<>();

        void putMessage(byte[] data){
            messageQueue.add(data);
        }

        // Synchronized with setByteMessageListener and cancelRemoteCallback, which swap the list.
        @Override
        public synchronized void run() {
            for (byte[] data : messageQueue) {

                List<byte[]> items = mByteMessage.subpackage(data);
                /**Aidl回调*/
                if(mByteMessageRemoteCallbackList != null){
                    // Each beginBroadcast is paired with the finishBroadcast below; N is the
                    // number of listeners alive at this moment.
                    int N = mByteMessageRemoteCallbackList.beginBroadcast();
                    for(int i =0; i < N; i++){
                        for(byte[] item : items){
                            try {
                                mByteMessageRemoteCallbackList.getBroadcastItem(i).onReadBytes(item);
                            } catch (RemoteException e) {
                                Log.e(TAG, "CallbackRunnable run: ", e);
                            }
                        }
                    }
                    mByteMessageRemoteCallbackList.finishBroadcast();
                }else {
                    // With no list yet, an empty one is created and the message is still removed
                    // below, so it is dropped without reaching any listener.
                    mByteMessageRemoteCallbackList = new RemoteCallbackList<>();
                }
                messageQueue.remove(data);
            }
        }
    }

    /**
     * 监听aidl传回的ByteMessage
     * @param byteMessageListener
     */
    public void setByteMessageListener(ByteMessageListener byteMessageListener){
        synchronized (mCallbackRunnable) {
            if(mByteMessageRemoteCallbackList == null){
                mByteMessageRemoteCallbackList = new RemoteCallbackList<>();
            }
            mByteMessageRemoteCallbackList.register(byteMessageListener);
        }
    }

    public void cancelRemoteCallback(){
        synchronized (mCallbackRunnable) {
            if(mByteMessageRemoteCallbackList != null){
                int N = mByteMessageRemoteCallbackList.getRegisteredCallbackCount();
                // Walking from the last index down keeps the remaining indexes valid while
                // unregister shrinks the list.
                for(int i = N - 1; i >= 0; i--){
                    mByteMessageRemoteCallbackList.unregister(mByteMessageRemoteCallbackList.getRegisteredCallbackItem(i));
                }
                mByteMessageRemoteCallbackList.kill();
                // Cleared so that the next setByteMessageListener or run builds a fresh list,
                // because a killed RemoteCallbackList accepts no new registrations.
                mByteMessageRemoteCallbackList = null;
            }
        }
    }

}
