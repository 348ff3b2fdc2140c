/*
 * Callbacks the service proxies use to report binding and losing their remote service.
 */
package com.telvavo.lib.communicate.aidl;

public interface ServiceConnectionListener {

    /**
     * 服务连接成功
     */
    void onServiceConnected();

    /**
     * 服务连接断开
     */
    void onServiceDisconnected();
}
