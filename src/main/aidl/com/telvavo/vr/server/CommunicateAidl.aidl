package com.telvavo.vr.server;

import com.telvavo.vr.server.ByteMessageListener;

interface CommunicateAidl {
    void setByteMessageListener(ByteMessageListener listener);

    void sendMesage(in byte[] data);
}
