/*
 * Process-wide proxy that forwards directory, file, brightness and subject calls to a remote
 * service over AIDL. bindService starts and binds the service, and the connection callback stores
 * its interface and notifies a ServiceConnectionListener. A failed connection or a disconnect
 * triggers a fresh bind. Each operation calls the stored interface directly; any exception,
 * including one from a call made before the connection exists, is logged and answered with another
 * bind attempt instead of being thrown.
 */
package com.telvavo.lib.communicate.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telvavo.vr.server.ByteMessageListener;
import com.telvavo.vr.server.SystemPermissionInterface;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 系统权限代理
 */

public class SystemPermissionWizard {

    private static final String TAG = "SystemPermissionWizard";
    private static Lock sLock = new ReentrantLock();
    private static SystemPermissionWizard sSystemPermissionWizard;

    /**
     * 获取SystemPermissionWizard单例
     */
    public static SystemPermissionWizard getCommunicateWizard(Context context) {

        //注意，这里一定要上锁
        sLock.lock();
        try {
            // Only the first caller's context is kept; contexts passed later are ignored.
            if (sSystemPermissionWizard == null) {
                sSystemPermissionWizard = new SystemPermissionWizard(context);
            }
            return sSystemPermissionWizard;
        } finally {
            sLock.unlock();
        }
    }

    //弱引用context
    private WeakReference<Context> mWeakContext;

    private SystemPermissionWizard(Context context) {
        // Reachable only through getCommunicateWizard under sLock; the guard throws if an instance
        // already exists.
        if (sSystemPermissionWizard != null) {
            throw new RuntimeException("CommunicateWizard only can ini 1 time.");
        }
        mWeakContext = new WeakReference<>(context);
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
        intent.setAction("com.telvavo.vr.server.modules.server.SystemServer");
        // The bind result arrives later in mServiceConnection, so operations called right after
        // this still see a null interface.
        getContext().startService(intent);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: ");
            try {
                // asInterface yields null for a null binder; the throw routes that case into the
                // catch, which marks the proxy unbound and binds again.
                mSystemPermissionInterface = SystemPermissionInterface.Stub.asInterface(iBinder);
                if (mSystemPermissionInterface == null) {
                    throw new NullPointerException();
                }
                //连接成功
                isBind = true;
                if (mServiceConnectionListener != null) {
                    mServiceConnectionListener.onServiceConnected();
                }
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected: ", e);
                isBind = false;
                bindService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected: ");
            // Clearing the interface makes later operations fail into their catch blocks, each of
            // which starts a new bind.
            mSystemPermissionInterface = null;
            isBind = false;

            if (mServiceConnectionListener != null) {
                mServiceConnectionListener.onServiceDisconnected();
            }
            //重新绑定服务
            bindService();
        }
    };

    private SystemPermissionInterface mSystemPermissionInterface;

    public void checkSDCardDir(String dir) {
        try {
            // With no connection the null interface throws NullPointerException, caught here like
            // a RemoteException, so the call is lost and only a rebind follows.
            mSystemPermissionInterface.checkSDCardDir(dir);
        } catch (Exception e) {
            Log.e(TAG, "checkSDCardDir: ", e);
            bindService();
        }
    }

    public void deleteFile(String file) {
        try {
            mSystemPermissionInterface.deleteFile(file);
        } catch (Exception e) {
            Log.e(TAG, "deleteFile: ", e);
            bindService();
        }
    }

    public void readFile(String path, ByteMessageListener.Stub listener) {
        try {
            // Data comes back through the passed listener stub, not through a return value.
            mSystemPermissionInterface.readFile(path, listener);
        } catch (Exception e) {
            Log.e(TAG, "readFile: ", e);
            bindService();
        }
    }

    public void writeFile(String path, byte[] bytes, boolean isAppend) {
        try {
            mSystemPermissionInterface.writeFile(path, bytes, isAppend);
        } catch (Exception e) {
            Log.e(TAG, "writeFile: ", e);
            bindService();
        }
    }

    public void setSystemBrightness(int brightness) {
        try {
            mSystemPermissionInterface.setSystemBrightness(brightness);
        } catch (Exception e) {
            Log.e(TAG, "setSystemBrightness: ", e);
            bindService();
        }
    }

    public String getCurrentSubject() {
        try {
            return mSystemPermissionInterface.getCurrentSubject();
        } catch (Exception e) {
            Log.e(TAG, "getCurrentSubject: ", e);
            bindService();
        }
        // Null is returned when the call fails or no service is bound, the same value the service
        // itself might return.
        return null;
    }

    private boolean isBind;
    private ServiceConnectionListener mServiceConnectionListener;


    public boolean isBind() {
        // True from a successful connection until the next disconnect or failed connect.
        return isBind;
    }

    /**
     * 服务绑定监听器注册
     */
    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        // Only one listener is kept; setting another replaces it.
        mServiceConnectionListener = listener;
    }
}
