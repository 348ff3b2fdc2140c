/*
 * Serializes a message into the byte layout from the class comment and splits it into fixed
 * 20-byte packages. combineBytes takes the type registered in Compatable for the concrete class
 * and the subclass's businessJson, subpackage cuts any byte array into flagged packages, and
 * integrateMessage chains the two. The two public socket-address strings are shared mutable static
 * state.
 */
package com.telvavo.lib.communicate.core.message;

import com.telvavo.lib.communicate.core.utils.ByteUtils;
import com.telvavo.lib.communicate.core.utils.GsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 字节消息基类
 * <p>
 * 协议格式：消息类型=2字节，json长度=4字节，json字符串=json长度字节，附加数据长度=4字节，附加数据=附加数据长度字节。
 * 发送时分成20字节的包：1字节标记 + 19字节数据，标记与 ByteReceiveHandler.analyze 所读的一致。
 * Only static state lives here, so Gson leaves it out of the subclasses' JSON.
 */
public abstract class ByteMessage {
    public static String CLIENT_SOCKET_ADDRESS;
    public static String SERVER_SOCKET_ADDRESS;

    private static final int PACKAGE_LENGTH = 20;
    /**
     * Each package has 19 payload bytes after its 1-byte flag.
     */
    private static final int PACKAGE_DATA_LENGTH = PACKAGE_LENGTH - 1;

    private static final byte SINGLE_PACKAGE = -5;
    private static final byte FIRST_PACKAGE = -1;
    private static final byte MIDDLE_PACKAGE = 0;
    private static final byte LAST_PACKAGE = 1;

    /**
     * 业务json
     */
    protected abstract String businessJson();

    protected String toJson(Object src) {
        return GsonUtil.toJson(src);
    }

    /**
     * 按协议格式组合消息；消息类型来自 Compatable 中为该类登记的类型
     */
    public byte[] combineBytes() {
        // Looks up the type registered for the concrete class; the tests call
        // Compatable.initCompatable before any message is combined.
        short type = Compatable.getDataType(getClass()).getType();
        byte[] json = businessJson().getBytes(StandardCharsets.UTF_8);
        // The additional-data section is empty here, so its 4-byte length is written as 0.
        // Example: a 10-byte json gives 2 + 4 + 10 + 4 + 0 = 20 bytes.
        byte[] data = new byte[0];

        byte[] bytes = ByteUtils.combine2Bytes(ByteUtils.shortToBytes(type), ByteUtils.intToBytes(json.length));
        bytes = ByteUtils.combine2Bytes(bytes, json);
        bytes = ByteUtils.combine2Bytes(bytes, ByteUtils.intToBytes(data.length));
        return ByteUtils.combine2Bytes(bytes, data);
    }

    /**
     * 分包：每包20字节，末包不足时补0
     */
    public List<byte[]> subpackage(byte[] data) {
        List<byte[]> packages = new ArrayList<>();
        // Ceiling division with a floor of one: the 20-byte example gives (20 + 18) / 19 = 2
        // packages, and 0 bytes give 1 package whose payload is all zeros.
        int count = Math.max(1, (data.length + PACKAGE_DATA_LENGTH - 1) / PACKAGE_DATA_LENGTH);
        for (int i = 0; i < count; i++) {
            byte[] apackage = new byte[PACKAGE_LENGTH];
            // A lone package is flagged SINGLE; otherwise the index picks first, last or middle.
            if (count == 1) {
                apackage[0] = SINGLE_PACKAGE;
            } else if (i == 0) {
                apackage[0] = FIRST_PACKAGE;
            } else if (i == count - 1) {
                apackage[0] = LAST_PACKAGE;
            } else {
                apackage[0] = MIDDLE_PACKAGE;
            }
            int from = i * PACKAGE_DATA_LENGTH;
            // Copies at most 19 bytes; the last package takes the remainder and keeps its zero
            // padding, so a 20-byte input ends with 1 data byte followed by 18 zeros.
            System.arraycopy(data, from, apackage, 1, Math.min(PACKAGE_DATA_LENGTH, data.length - from));
            packages.add(apackage);
        }
        return packages;
    }

    /**
     * 组合并分包后的完整消息
     */
    public List<byte[]> integrateMessage() {
        return subpackage(combineBytes());
    }

    /**
     * 消息中的业务json数据
     */
    public abstract static class BusinessJson {
        protected abstract Class<? extends BusinessJson> getClassType();
    }
}
