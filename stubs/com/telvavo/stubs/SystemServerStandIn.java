package com.telvavo.stubs;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;

import com.telvavo.vr.server.ByteMessageListener;
import com.telvavo.vr.server.SystemPermissionInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the headset server app's SystemServer (com.telvavo.vr.server), a host program that
 * is not rebuilt here. It does the file work on this machine's files, keeps the brightness in
 * Settings.System and answers the subject it was given.
 */
public class SystemServerStandIn extends SystemPermissionInterface.Stub {
    private Context mContext;
    private String mSubject;

    public SystemServerStandIn(Context context, String subject) {
        mContext = context;
        mSubject = subject;
    }

    @Override
    public void checkSDCardDir(String dir) {
        new File(dir).mkdirs();
    }

    @Override
    public void deleteFile(String file) {
        new File(file).delete();
    }

    @Override
    public void readFile(String path, ByteMessageListener listener) throws RemoteException {
        try {
            listener.onReadBytes(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public void writeFile(String path, byte[] bytes, boolean isAppend) throws RemoteException {
        try (OutputStream out = new FileOutputStream(path, isAppend)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public void setSystemBrightness(int brightness) {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    @Override
    public String getCurrentSubject() {
        return mSubject;
    }
}
