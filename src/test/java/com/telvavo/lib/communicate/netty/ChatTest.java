/*
 * Tests of the byte-message protocol: the table that maps type numbers to message classes, the
 * wire layout of one message, its split into 20-byte packets marked by a first byte, and how
 * ByteReceiveHandler puts the packets back together. Tests range from pure byte checks, through
 * EmbeddedChannel pipelines of Bytes2Message and Message2Bytes, to a real loopback chat between
 * two CommonHandlers. Every received message lands in the shared received list as type, JSON and
 * body. The type table is reset before each test, so types a test registers do not leak into other
 * tests.
 */
package com.telvavo.lib.communicate.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvavo.lib.communicate.Waits;
import com.telvavo.lib.communicate.client.chat.ClientHandler;
import com.telvavo.lib.communicate.core.listener.ConnectionStateListener;
import com.telvavo.lib.communicate.core.message.ByteMessage;
import com.telvavo.lib.communicate.core.message.Compatable;
import com.telvavo.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.OKMessage;
import com.telvavo.lib.communicate.netty.bytemessage.ByteReceiveHandler;
import com.telvavo.lib.communicate.netty.bytemessage.Bytes2Message;
import com.telvavo.lib.communicate.netty.bytemessage.CommonHandler;
import com.telvavo.lib.communicate.netty.bytemessage.Message2Bytes;
import com.telvavo.lib.communicate.netty.bytemessage.MessageListBytes2Bytes;
import com.telvavo.vr.server.ByteMessageListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** A message type that the tests register themselves. */
    public static class NoteMessage extends ByteMessage {
        String text;

        NoteMessage(String text) {
            this.text = text;
        }

        @Override
        protected String businessJson() {
            return toJson(this);
        }
    }

    /**
     * Each entry is {type, json, body}, in the order the listener gets them; tests read index 0 as
     * a short type and index 1 as the JSON string.
     */
    private final List<Object[]> received = new ArrayList<>();
    private final ByteReceiveHandler receiveHandler = new ByteReceiveHandler();

    @Before
    public void setUp() {
        // The type table is shared and tests add entries with addTab, so it is reset first; n1
        // shows that initCompatable drops added types.
        Compatable.initCompatable();
        receiveHandler.setOnMessageReceivedListener((type, json, body, ctx) -> received.add(new Object[]{type, json, body}));
    }

    private static ErrorMessage error(String text) {
        ErrorMessage.JsonData data = new ErrorMessage.JsonData();
        data.setError(text);
        return new ErrorMessage(data);
    }

    private static ChannelHandler[] pipeline(ChannelHandler... last) {
        // The codec handlers come first and the test's own handlers last, so inbound bytes are
        // turned into packets and messages before they reach them.
        List<ChannelHandler> handlers = new ArrayList<>(Arrays.asList(new Bytes2Message(), new Message2Bytes()));
        handlers.addAll(Arrays.asList(last));
        return handlers.toArray(new ChannelHandler[0]);
    }

    private static List<byte[]> packets(ByteBuf out) {
        List<byte[]> packets = new ArrayList<>();
        // The buffer is cut into 20-byte packets; fewer than 20 leftover bytes are ignored. The
        // buffer from readOutbound belongs to the caller, so it is released here.
        while (out.readableBytes() >= 20) {
            byte[] p = new byte[20];
            out.readBytes(p);
            packets.add(p);
        }
        out.release();
        return packets;
    }

    @Test
    public void n1MessageTypesMapBothWays() {
        // The built-in types have fixed numbers: OK is 1, Error is 2 and Heartbeat is 3, and the
        // lookup works from class to number and from number to class.
        assertEquals(1, Compatable.getDataType(OKMessage.class).getType());
        assertEquals(2, Compatable.getDataType(ErrorMessage.class).getType());
        assertSame(HeartbeatMessage.class, Compatable.getDataType((short) 3));

        Compatable.getCompatable().addTab((short) 7, NoteMessage.class);
        assertSame(NoteMessage.class, Compatable.getDataType((short) 7));
        Compatable.initCompatable();
        assertNull(Compatable.getDataType(NoteMessage.class));
    }

    @Test
    public void n2WireFormatGoesThroughPacketsAndBack() {
        OKMessage ok = new OKMessage(new OKMessage.JsonData());
        // This is the JSON a default OKMessage.JsonData serializes to: 27 bytes.
        byte[] json = "{\"mJsonData\":{\"isOK\":true}}".getBytes();
        byte[] whole = ok.combineBytes();
        // The header is a 2-byte type (0, 1 gives type 1) and a 4-byte big-endian JSON length (0,
        // 0, 0, 27). The JSON follows, then 4 zero bytes, so 6 + 27 + 4 = 37 bytes in all.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0, (byte) json.length}, Arrays.copyOf(whole, 6));
        assertArrayEquals(json, Arrays.copyOfRange(whole, 6, 6 + json.length));
        assertArrayEquals(new byte[4], Arrays.copyOfRange(whole, 6 + json.length, whole.length));

        EmbeddedChannel channel = new EmbeddedChannel(new Message2Bytes());
        channel.writeOutbound(ok);
        // The 37 bytes fill exactly two 20-byte packets. The first is marked -1 and the last 1.
        List<byte[]> packets = packets(channel.readOutbound());
        assertEquals(2, packets.size());
        assertEquals(-1, packets.get(0)[0]);
        assertEquals(1, packets.get(1)[0]);

        // Outbound, MessageListBytes2Bytes turns the packet list into one buffer. Inbound,
        // Bytes2Message cuts it back into packets, and analyze then joins them into a single
        // message.
        EmbeddedChannel listChannel = new EmbeddedChannel(new MessageListBytes2Bytes(), new Bytes2Message());
        listChannel.writeOutbound(packets);
        ByteBuf encoded = listChannel.readOutbound();
        listChannel.writeInbound(encoded);
        for (byte[] packet = listChannel.readInbound(); packet != null; packet = listChannel.readInbound()) {
            receiveHandler.analyze(packet, null);
        }
        assertEquals(1, received.size());
        assertEquals((short) 1, received.get(0)[0]);
        assertEquals(new String(json), received.get(0)[1]);
    }

    @Test
    public void n3AndN4ChatOverLoopback() throws Exception {
        // One thread serves the server side and one the client side.
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        try {
            List<ByteMessage> serverGot = new CopyOnWriteArrayList<>();
            // The exchange is a chain. The client sends OK; the server's callback records it and
            // its return value, Error("answer"), goes back to the client. The client records that
            // and answers with a Heartbeat. The server records the Heartbeat and returns null, so
            // nothing more is sent and serverGot stops at two.
            CommonHandler<ByteMessage> server = new CommonHandler<>(true);
            server.getCallbackManager().addMessageCallback((m, b) -> {
                serverGot.add(m);
                return error("answer");
            }, (Class) OKMessage.class);
            server.setOnReceiveMessageListener((m, b) -> {
                serverGot.add(m);
                return null;
            }, (Class) HeartbeatMessage.class);
            Channel serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ch.pipeline().addLast(pipeline(server));
                        }
                    }).bind("127.0.0.1", 0).sync().channel();

            List<String> events = new CopyOnWriteArrayList<>();
            List<ByteMessage> clientGot = new CopyOnWriteArrayList<>();
            CommonHandler<ErrorMessage> client = new CommonHandler<>(false);
            client.setOnReceiveMessageListener((m, b) -> {
                clientGot.add(m);
                return new HeartbeatMessage(new HeartbeatMessage.JsonData());
            }, ErrorMessage.class);
            // ClientHandler is expected to report connect and disconnect to this listener, in that
            // order.
            ClientHandler clientHandler = new ClientHandler();
            clientHandler.onConnectionStateChanged(new ConnectionStateListener() {
                @Override
                public void onConnected() {
                    events.add("connected");
                }

                @Override
                public void onDisconnected() {
                    events.add("disconnected");
                }
            });
            Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ch.pipeline().addLast(pipeline(client, clientHandler));
                        }
                    }).connect(serverChannel.localAddress()).sync().channel();

            channel.writeAndFlush(new OKMessage(new OKMessage.JsonData())).sync();
            Waits.until("heartbeat at the server", () -> serverGot.size() == 2);
            assertTrue(((OKMessage) serverGot.get(0)).getJsonData().isOK());
            assertTrue(serverGot.get(1) instanceof HeartbeatMessage);
            assertEquals("answer", ((ErrorMessage) clientGot.get(0)).getJsonData().getError());
            // These static fields hold the addresses of the last connection. Being static, they
            // are shared by every test in the run.
            assertEquals(channel.localAddress().toString(), ByteMessage.CLIENT_SOCKET_ADDRESS);
            assertEquals(((InetSocketAddress) serverChannel.localAddress()).toString(), ByteMessage.SERVER_SOCKET_ADDRESS);

            channel.close().sync();
            Waits.until("disconnect", () -> events.size() == 2);
            assertEquals(Arrays.asList("connected", "disconnected"), events);
            serverChannel.close().sync();
        } finally {
            // A zero quiet period and a 1 s timeout end the threads quickly, and the finally block
            // stops them even when an assertion fails.
            group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).sync();
        }
    }

    @Test
    public void n5ClientRelaysPacketsToRemoteListenersUntilCancelled() throws Exception {
        List<byte[]> relayed = new CopyOnWriteArrayList<>();
        // ByteMessageListener.Stub is the listener type a separate process would receive; here it
        // just collects the packets.
        ByteMessageListener remote = new ByteMessageListener.Stub() {
            @Override
            public void onReadBytes(byte[] data) {
                relayed.add(data);
            }
        };
        CommonHandler<OKMessage> client = new CommonHandler<>(false);
        client.setByteMessageListener(remote);
        EmbeddedChannel channel = new EmbeddedChannel(pipeline(client));
        ErrorMessage message = error("a longer error text that needs several packets");
        List<byte[]> sent = message.integrateMessage();
        // All packets go in as one buffer; Bytes2Message cuts it into packets before the client
        // handler relays them.
        channel.writeInbound(Unpooled.wrappedBuffer(sent.toArray(new byte[0][])));
        // Relaying may happen on another thread, so the test waits before comparing packets in
        // order and unchanged.
        Waits.until("relayed packets", () -> relayed.size() == sent.size());
        for (int i = 0; i < sent.size(); i++) {
            assertArrayEquals(sent.get(i), relayed.get(i));
        }

        // After cancelling, the same packets are sent again; the sleep gives a wrong relay time to
        // arrive, and the count must stay unchanged.
        client.cancelRemoteCallback();
        channel.writeInbound(Unpooled.wrappedBuffer(sent.toArray(new byte[0][])));
        Thread.sleep(300);
        assertEquals(sent.size(), relayed.size());
    }

    @Test
    public void packetRulesOfTheReceiver() throws Exception {
        // A message spread over first, middle and last packets is put together.
        ErrorMessage long1 = error("x".repeat(100));
        List<byte[]> packets = long1.integrateMessage();
        // A 100-character error text needs more than three packets, so the middle packets, marked
        // 0, are exercised too.
        assertTrue(packets.size() > 3);
        assertEquals(0, packets.get(1)[0]);
        packets.forEach(p -> receiveHandler.analyze(p, null));
        // Each section removes what it checked, so the next section starts from an empty list and
        // can read index 0 or call isEmpty.
        assertTrue(((String) received.remove(0)[1]).contains("x".repeat(100)));

        // A gzip first packet (-2) is unzipped before it is read.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(long1.combineBytes());
        }
        // The gzip bytes of the whole combined message are split like a normal message, and only
        // the first packet's marker is changed.
        List<byte[]> gzipPackets = long1.subpackage(zipped.toByteArray());
        gzipPackets.get(0)[0] = -2;
        gzipPackets.forEach(p -> receiveHandler.analyze(p, null));
        assertEquals((short) 2, received.get(0)[0]);
        assertTrue(((String) received.remove(0)[1]).contains("x".repeat(100)));

        // A bytes-only message (-3) reaches no listener.
        List<byte[]> bytesOnly = long1.integrateMessage();
        // Only the first packet's marker changes, and the assertion expects no call to the
        // listener at all.
        bytesOnly.get(0)[0] = -3;
        bytesOnly.forEach(p -> receiveHandler.analyze(p, null));
        assertTrue(received.isEmpty());

        // A JSON length past the data is reported with no JSON.
        byte[] bad = new byte[20];
        bad[0] = -5;
        // Bytes 1 and 2 make type 1. Byte 3, 0x7f, is the top byte of the 4-byte JSON length,
        // which makes it 0x7f000000 = 2130706432, far past the 20-byte packet.
        bad[2] = 1;
        bad[3] = 0x7f;
        receiveHandler.analyze(bad, null);
        assertEquals((short) 1, received.get(0)[0]);
        assertEquals("", received.get(0)[1]);
    }

    @Test
    public void typeWithNoRegisteredClassReachesNoListener() {
        // Type 9 is registered only while the packets are built, so their header carries 9. The
        // reset then leaves the receiver with no class for that number.
        Compatable.getCompatable().addTab((short) 9, NoteMessage.class);
        List<byte[]> packets = new NoteMessage("hello").integrateMessage();
        Compatable.initCompatable();
        List<ByteMessage> got = new ArrayList<>();
        CommonHandler<OKMessage> server = new CommonHandler<>(true);
        server.setOnReceiveMessageListener((m, b) -> {
            got.add(m);
            return null;
        }, OKMessage.class);
        EmbeddedChannel channel = new EmbeddedChannel(pipeline(server));
        channel.writeInbound(Unpooled.wrappedBuffer(packets.toArray(new byte[0][])));
        // An OK message sent after the unknown one shows the channel still delivers messages; got
        // holds only that one.
        channel.writeInbound(Unpooled.wrappedBuffer(new OKMessage(new OKMessage.JsonData()).integrateMessage().toArray(new byte[0][])));
        assertEquals(1, got.size());
        // finish() returning false means no inbound or outbound message is left over, so the
        // unknown type produced no reply and passed nothing down the pipeline.
        assertFalse(channel.finish());
    }
}
