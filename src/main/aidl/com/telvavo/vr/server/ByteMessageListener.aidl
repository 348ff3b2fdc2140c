package com.telvavo.vr.server;

interface ByteMessageListener {
    void onReadBytes(in byte[] data);
}
