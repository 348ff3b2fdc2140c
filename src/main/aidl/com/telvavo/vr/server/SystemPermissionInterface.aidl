package com.telvavo.vr.server;

import com.telvavo.vr.server.ByteMessageListener;

interface SystemPermissionInterface {
    void checkSDCardDir(String dir);

    void deleteFile(String file);

    void readFile(String path, ByteMessageListener listener);

    void writeFile(String path, in byte[] bytes, boolean isAppend);

    void setSystemBrightness(int brightness);

    String getCurrentSubject();
}
