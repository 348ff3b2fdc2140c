package com.telvavo.stubs;

import android.os.RemoteException;

import com.telvavo.vr.server.ByteMessageListener;
import com.telvavo.vr.server.CommunicateAidl;

/**
 * Stand-in for the headset server app's NettyService (com.telvavo.vr.server), a host program that
 * is not rebuilt here. It keeps the ByteMessageListener it is given and hands every packet sent to
 * it straight back through onReadBytes; the real app passes packets to the classroom server and
 * brings back its answers.
 */
public class NettyServiceStandIn extends CommunicateAidl.Stub {
    private ByteMessageListener mListener;

    @Override
    public void setByteMessageListener(ByteMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void sendMesage(byte[] data) throws RemoteException {
        if (mListener != null) {
            mListener.onReadBytes(data);
        }
    }
}
