/*
 * Runs the library end to end in one Robolectric test. The steps go in order: message type
 * registration, CommunicateWizard over a bound NettyServiceStandIn, file operations through
 * SystemPermissionWizard, a chat round trip between two Netty pipelines on a loopback port, a file
 * upload to FileServerStandIn, and photo and video loading from MediaStoreStandIn. Each step
 * prints what it observed with an [example] prefix instead of asserting.
 */
package com.telvavo.lib.communicate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.belritia.xapp.medialoader.bean.AudioItem;
import com.belritia.xapp.medialoader.bean.PhotoItem;
import com.belritia.xapp.medialoader.extention.OnAudioLoaderCallBack;
import com.belritia.xapp.medialoader.extention.OnPhotoLoaderCallBack;
import com.belritia.xapp.medialoader.extention.PhotoCursorLoaderCallBack;
import com.belritia.xapp.medialoader.extention.VideoCursorLoaderCallBack;
import com.telvavo.lib.communicate.aidl.CommunicateWizard;
import com.telvavo.lib.communicate.aidl.SystemPermissionWizard;
import com.telvavo.lib.communicate.client.chat.ClientHandler;
import com.telvavo.lib.communicate.client.file.FileClient;
import com.telvavo.lib.communicate.core.message.Compatable;
import com.telvavo.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.OKMessage;
import com.telvavo.lib.communicate.core.message.transmit.file.TeachingVideoMessage;
import com.telvavo.lib.communicate.netty.bytemessage.Bytes2Message;
import com.telvavo.lib.communicate.netty.bytemessage.CommonHandler;
import com.telvavo.lib.communicate.netty.bytemessage.Message2Bytes;
import com.telvavo.stubs.FileServerStandIn;
import com.telvavo.stubs.MediaStoreStandIn;
import com.telvavo.stubs.NettyServiceStandIn;
import com.telvavo.stubs.SystemServerStandIn;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The example app: README's command 2 runs it under Robolectric, with the stand-ins from stubs/
 * in place of the server app, the classroom file server and the MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** The host's part: the server app's service answers the intent with the stand-in. */
    private void serve(String action, android.os.IBinder binder) {
        // ShadowApplication hands this binder to any bindService call whose intent matches both
        // the action and the package, and the component name reported on connect is built from the
        // same action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage("com.telvavo.vr.server"), new ComponentName("com.telvavo.vr.server", action), binder);
    }

    @Test
    public void run() throws Exception {
        // Fills the registry that getDataType reads on the next line and that combineBytes reads
        // for every message sent below.
        Compatable.initCompatable();
        print("OKMessage type: " + Compatable.getDataType(OKMessage.class).getType());

        serve("com.telvavo.aidl.godfeer.client.NettyService", new NettyServiceStandIn());
        CommunicateWizard<OKMessage> wizard = CommunicateWizard.getCommunicateWizard(app);
        wizard.setOnReceiveMessageListener((message, data) -> {
            print("CommunicateWizard received: " + message);
            return null;
        }, OKMessage.class);
        wizard.bindService();
        // The connection callback is posted to the main looper; idling runs it, so isBind is
        // printed after the connect.
        shadowOf(Looper.getMainLooper()).idle();
        print("CommunicateWizard bound: " + wizard.isBind());
        // The message travels as 20-byte packages through the bound service's sendMesage, as
        // WizardTest a2 checks.
        wizard.sendMessage(new OKMessage(new OKMessage.JsonData()));
        // Unbinding also drops the listener set above, as WizardTest a1 shows.
        wizard.unbindService();

        // The subject passed to SystemServerStandIn is what getCurrentSubject returns later.
        serve("com.telvavo.vr.server.modules.server.SystemServer", new SystemServerStandIn(app, "physics"));
        SystemPermissionWizard system = SystemPermissionWizard.getCommunicateWizard(app);
        system.bindService();
        shadowOf(Looper.getMainLooper()).idle();
        String note = new File(app.getFilesDir(), "note.txt").getPath();
        system.writeFile(note, "hello ".getBytes(), false);
        // The last argument is false and then true, so the second call appends and the read gets
        // hello headset, matching onetwo in WizardTest a4.
        system.writeFile(note, "headset".getBytes(), true);
        system.readFile(note, new ByteMessageListener.Stub() {
            @Override
            public void onReadBytes(byte[] data) {
                print("SystemPermissionWizard read back: " + new String(data));
            }
        });
        system.deleteFile(note);
        // Prints false for the file, since deleteFile removes it, along with the subject given to
        // the served SystemServerStandIn.
        print("file left after deleteFile: " + new File(note).exists() + ", subject: " + system.getCurrentSubject());

        // Two event-loop threads, shared by the server's and the client's channels.
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        CommonHandler<OKMessage> server = new CommonHandler<>(true);
        server.setOnReceiveMessageListener((message, data) -> {
            print("chat server received: " + message);
            // The returned message is sent back to the sender; the client below listens for
            // exactly this ErrorMessage type.
            return new ErrorMessage(new ErrorMessage.JsonData());
        }, OKMessage.class);
        Channel serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new Bytes2Message(), new Message2Bytes(), server);
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        // The client listener releases this latch; await has no timeout, so the test blocks until
        // the reply is decoded.
        CountDownLatch replied = new CountDownLatch(1);
        CommonHandler<ErrorMessage> client = new CommonHandler<>(false);
        client.setOnReceiveMessageListener((message, data) -> {
            print("chat client received the reply: " + message);
            replied.countDown();
            return null;
        }, ErrorMessage.class);
        Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new Bytes2Message(), new Message2Bytes(), client, new ClientHandler());
                    }
                }).connect(serverChannel.localAddress()).sync().channel();
        channel.writeAndFlush(new OKMessage(new OKMessage.JsonData()));
        replied.await();
        // Both channels close before the group shuts down, so the file step starts with no chat
        // connections open.
        channel.close().sync();
        serverChannel.close().sync();
        group.shutdownGracefully();

        File serverDir = Files.createTempDirectory("fileserver").toFile();
        FileServerStandIn fileServer = new FileServerStandIn(serverDir.getPath());
        FileClient fileClient = new FileClient(app, null);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // FileClient reacts to this connected-wifi broadcast; the wait below expects exactly one
        // client on the file server afterwards.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        Waits.until("file server connection", () -> fileServer.clientCount() == 1);
        print("FileClient connected to the file server");
        File video = new File(app.getFilesDir(), "lesson.mp4");
        // Writes 200000 zero bytes; only the stored length is compared.
        Files.write(video.toPath(), new byte[200_000]);
        fileClient.sendFile2Server(new TeachingVideoMessage(video.getPath(), video.length()));
        // The server keeps the sent file's name, so the upload is looked up as lesson.mp4 in its
        // directory.
        File stored = new File(serverDir, "lesson.mp4");
        // Polls because the server writes on its own threads; the loop stops when the lengths
        // match, that is, after the last bytes are written.
        Waits.until("stored video", () -> stored.length() == video.length());
        print("file server stored " + stored.getName() + ", " + stored.length() + " bytes");
        fileClient.close();
        fileServer.close();

        // Registers MediaStoreStandIn again for the media authority before the rows below are
        // inserted.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        for (String name : new String[]{"beach.jpg", "lesson.mp4"}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/" + name);
            row.put(MediaStore.MediaColumns.SIZE, 2048);
            row.put(MediaStore.MediaColumns.DURATION, 60_000);
            // Names ending in .jpg go to the images collection and the rest to video, so each
            // loader below finds one row.
            app.getContentResolver().insert(name.endsWith(".jpg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One count per loader callback.
        CountDownLatch loaded = new CountDownLatch(2);
        activity.getLoaderManager().initLoader(0, null, new PhotoCursorLoaderCallBack(activity, new OnPhotoLoaderCallBack() {
            @Override
            public void onResultList(List<PhotoItem> items) {
                print("photos: " + items);
                loaded.countDown();
            }
        }));
        // Uses a different id from the photo loader: LoaderManager keeps loaders by id, and
        // initLoader with an existing id reuses that loader instead of creating this one.
        activity.getLoaderManager().initLoader(1, null, new VideoCursorLoaderCallBack(activity, new OnAudioLoaderCallBack() {
            @Override
            public void onResultList(List<AudioItem> items) {
                print("videos: " + items);
                loaded.countDown();
            }
        }));
        // Uses Waits instead of loaded.await(), because results arrive on the main looper, which
        // only runs while Waits idles it.
        Waits.until("media", () -> loaded.getCount() == 0);
    }
}
