/*
 * Robolectric tests for CommunicateWizard and SystemPermissionWizard, bound through
 * ShadowApplication to NettyServiceStandIn and SystemServerStandIn. setUp registers message types
 * and nulls both wizards' singleton fields by reflection, so each test gets fresh instances.
 * nettyService records every packet before passing it on, and assertRebindRequested checks the
 * last start request the wizards made.
 */
package com.telvavo.lib.communicate.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.telvavo.lib.communicate.core.listener.CommonTransmitListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.core.message.Compatable;
import com.telvavo.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.OKMessage;
import com.telvavo.stubs.NettyServiceStandIn;
import com.telvavo.stubs.SystemServerStandIn;
import com.telvavo.vr.server.ByteMessageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private static final String NETTY_ACTION = "com.telvavo.aidl.godfeer.client.NettyService";
    private static final String SYSTEM_ACTION = "com.telvavo.vr.server.modules.server.SystemServer";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds one entry per sendMesage call, in order; a2 compares them byte for byte with
     * integrateMessage.
     */
    private final List<byte[]> sentPackets = new ArrayList<>();
    private final List<String> connectionEvents = new ArrayList<>();
    private final NettyServiceStandIn nettyService = new NettyServiceStandIn() {
        @Override
        public void sendMesage(byte[] data) throws android.os.RemoteException {
            sentPackets.add(data);
            // Passing the packet on lets the service deliver it, which is how messages and replies
            // reach the listeners in a3.
            super.sendMesage(data);
        }
    };

    @Before
    public void setUp() throws Exception {
        Compatable.initCompatable();
        for (Class<?> wizard : new Class<?>[]{CommunicateWizard.class, SystemPermissionWizard.class}) {
            // The names must match the private static fields exactly, or getDeclaredField throws
            // NoSuchFieldException. Without this reset, getCommunicateWizard would return the
            // previous test's instance with its bound state and listeners.
            Field single = wizard.getDeclaredField(wizard == CommunicateWizard.class ? "sCommunicateWizard" : "sSystemPermissionWizard");
            single.setAccessible(true);
            single.set(null, null);
        }
        // Robolectric otherwise calls onServiceDisconnected on unbind, which would take the
        // disconnect path that nullBinderAndDisconnectRebind shows requests a rebind.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The host's part: the server app's service answers the wizard's intent with this binder. */
    private void serve(String action, IBinder binder) {
        Intent intent = new Intent(action).setPackage("com.telvavo.vr.server");
        // Binding reaches this binder only when the wizard's intent matches both the action and
        // the package.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.telvavo.vr.server", action), binder);
    }

    private CommunicateWizard<ByteMessage> bindCommunicateWizard() {
        serve(NETTY_ACTION, nettyService);
        CommunicateWizard<ByteMessage> wizard = CommunicateWizard.getCommunicateWizard(app);
        wizard.setServiceConnectionListener(new ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                connectionEvents.add("connected");
            }

            @Override
            public void onServiceDisconnected() {
                connectionEvents.add("disconnected");
            }
        });
        wizard.bindService();
        // Runs the posted onServiceConnected, so the wizard is bound and connected has been
        // recorded when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    private void assertRebindRequested(String action) {
        Intent started = null;
        // getNextStartedService pops one request per call; the loop keeps the last, so earlier
        // requests do not affect the check.
        for (Intent next = shadowApp.getNextStartedService(); next != null; next = shadowApp.getNextStartedService()) {
            started = next;
        }
        assertEquals(action, started.getAction());
    }

    @Test
    public void a1BindAndUnbind() {
        CommunicateWizard<ByteMessage> wizard = bindCommunicateWizard();
        assertTrue(wizard.isBind());
        assertEquals("connected", connectionEvents.get(0));
        // Binding also issued a start request for the same action.
        assertRebindRequested(NETTY_ACTION);

        List<ByteMessage> got = new ArrayList<>();
        wizard.setOnReceiveMessageListener((message, data) -> {
            got.add(message);
            return null;
        }, (Class) OKMessage.class);
        wizard.unbindService();
        assertFalse(wizard.isBind());
        // Exactly one connection is unbound.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());

        // Listeners are dropped: after binding again the message reaches nobody.
        wizard.bindService();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.sendMessage(new OKMessage(new OKMessage.JsonData()));
        assertFalse(sentPackets.isEmpty());
        assertTrue(got.isEmpty());
    }

    @Test
    public void a2SendsPacketsOnlyWhileBound() {
        CommunicateWizard<ByteMessage> wizard = CommunicateWizard.getCommunicateWizard(app);
        OKMessage ok = new OKMessage(new OKMessage.JsonData());
        // The wizard is not bound yet, so nothing reaches the service.
        wizard.sendMessage(ok);
        assertTrue(sentPackets.isEmpty());

        bindCommunicateWizard();
        wizard.sendMessage(ok);
        // One packet per 20-byte package; integrateMessage rebuilds the same bytes on each call.
        assertEquals(ok.integrateMessage().size(), sentPackets.size());
        for (int i = 0; i < sentPackets.size(); i++) {
            assertArrayEquals(ok.integrateMessage().get(i), sentPackets.get(i));
        }

        wizard.unbindService();
        sentPackets.clear();
        wizard.sendMessage(ok);
        assertTrue(sentPackets.isEmpty());
    }

    @Test
    public void a3ReceivesDecodedMessagesAndSendsReplies() {
        CommunicateWizard<ByteMessage> wizard = bindCommunicateWizard();
        List<ByteMessage> got = new ArrayList<>();
        CommonTransmitListener<ByteMessage> okListener = (message, data) -> {
            got.add(message);
            // The returned ErrorMessage is sent back as a reply and comes in again, so one send
            // gives two entries: the OKMessage, then the ErrorMessage.
            return new ErrorMessage(new ErrorMessage.JsonData());
        };
        wizard.setOnReceiveMessageListener(okListener, (Class) OKMessage.class);
        wizard.setOnReceiveMessageListener((message, data) -> {
            got.add(message);
            return null;
        }, (Class) ErrorMessage.class);

        wizard.sendMessage(new OKMessage(new OKMessage.JsonData()));
        assertEquals(2, got.size());
        assertTrue(((OKMessage) got.get(0)).getJsonData().isOK());
        assertEquals("sending error...", ((ErrorMessage) got.get(1)).getJsonData().getError());

        // No listener is registered for heartbeats.
        wizard.sendMessage(new HeartbeatMessage(new HeartbeatMessage.JsonData()));
        assertEquals(2, got.size());

        // Removal goes by listener instance, which is why okListener is kept in a variable; the
        // next OKMessage reaches no one.
        wizard.removeReceiveMessageListener(okListener);
        wizard.sendMessage(new OKMessage(new OKMessage.JsonData()));
        assertEquals(2, got.size());
    }

    @Test
    public void a4SystemPermissionsThroughTheServerApp() throws Exception {
        serve(SYSTEM_ACTION, new SystemServerStandIn(app, "physics"));
        SystemPermissionWizard wizard = SystemPermissionWizard.getCommunicateWizard(app);
        wizard.bindService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isBind());

        File dir = new File(app.getFilesDir(), "notes");
        String path = new File(dir, "a.txt").getPath();
        // Called on the directory before the first write into it.
        wizard.checkSDCardDir(dir.getPath());
        wizard.writeFile(path, "one".getBytes(), false);
        // true appends after the first write's false, so the read returns onetwo.
        wizard.writeFile(path, "two".getBytes(), true);
        List<String> read = new ArrayList<>();
        wizard.readFile(path, new ByteMessageListener.Stub() {
            @Override
            public void onReadBytes(byte[] data) {
                read.add(new String(data));
            }
        });
        // The callback has already run by the time readFile returns.
        assertEquals("onetwo", read.get(0));
        wizard.deleteFile(path);
        assertFalse(new File(path).exists());

        wizard.setSystemBrightness(77);
        // Read back from the system settings, where the wizard's call stored the value.
        assertEquals(77, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("physics", wizard.getCurrentSubject());
    }

    @Test
    public void callsBeforeConnectAreLostAndRebind() {
        // No binder is served and bindService is never called in this test.
        SystemPermissionWizard wizard = SystemPermissionWizard.getCommunicateWizard(app);
        // A call made before any connection returns null, and the wizard asks for the service to
        // be started again.
        assertNull(wizard.getCurrentSubject());
        assertRebindRequested(SYSTEM_ACTION);
        assertFalse(wizard.isBind());
    }

    @Test
    public void nullBinderAndDisconnectRebind() {
        CommunicateWizard<ByteMessage> wizard = bindCommunicateWizard();
        // Takes the connection the wizard passed to bindService, so the test can drive its
        // callbacks.
        ServiceConnection connection = shadowApp.getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.telvavo.vr.server", NETTY_ACTION);
        // Drops the first bind's start request so the later assertions see only new ones.
        shadowApp.getNextStartedService();

        // A null binder leaves the wizard unbound and triggers a rebind request.
        connection.onServiceConnected(name, null);
        assertFalse(wizard.isBind());
        assertRebindRequested(NETTY_ACTION);

        connection.onServiceDisconnected(name);
        assertFalse(wizard.isBind());
        assertEquals("disconnected", connectionEvents.get(connectionEvents.size() - 1));
        assertRebindRequested(NETTY_ACTION);
        // Idling lets the rebind connect to the served binder, so the wizard is bound again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isBind());
    }
}
