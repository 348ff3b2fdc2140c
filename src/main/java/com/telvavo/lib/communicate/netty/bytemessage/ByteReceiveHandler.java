/*
 * Reassembles messages that arrive split into chunks and decodes each one into a message type, a
 * JSON string and an optional byte array. The first byte of each chunk tells analyze whether the
 * chunk starts a message (and whether that message is gzip-compressed or raw bytes), continues it,
 * ends it, or holds it whole. The rest of the chunk is appended to a buffer kept between calls.
 * When a message is complete, disposeMessage unzips it if needed, parses it and passes the parts
 * to the registered listener. The chunks of one message must arrive in order on the same instance.
 */
package com.telvavo.lib.communicate.netty.bytemessage;

import android.util.Log;

import com.telvavo.lib.communicate.core.listener.OnMessageReceivedListener;
import com.telvavo.lib.communicate.core.utils.ByteUtils;
import com.telvavo.lib.communicate.core.utils.ByteZipUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

/**
 * 用于接收字节消息，并进行解析。
 * <p>
 * 解析完成后交个会调类来处理
 * 协议格式：消息类型=2字节，json长度=4字节，json字符串=json长度字节，附加数据长度=4字节，附加数据=附加数据长度字节
 */
public class ByteReceiveHandler {

    private static final String TAG = "ByteReceiveHandler";

    /**
     * Holds the bytes of the message being assembled, without the marker bytes; it is reset at
     * each start chunk and after each end chunk.
     */
    private byte[] buffer = new byte[0];
    /**
     * The start chunk sets these compression and raw-bytes flags; they are read when the end chunk
     * arrives.
     */
    private boolean isGzip;
    private boolean isBytesMsg;

    private OnMessageReceivedListener mOnMessageReceivedListener;

    public void analyze(byte[] value, ChannelHandlerContext channelHandlerContext) {
        Log.d(TAG, "analyze: " + Arrays.toString(value));
        //判断包是否合法
        if (value == null || value.length == 0) {
            return;
        }
        Log.d(TAG, "analyze: " + value.length);
        // Each branch drops the marker with copyOfRange(value, 1, ...). Any start marker discards
        // whatever an unfinished earlier message left in the buffer, and a first byte that matches
        // no branch drops the whole chunk.
        if (value[0] == -1) {
            //第一个包  非压缩
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            // A start chunk may already carry payload after its marker, so that payload is
            // appended rather than skipped.
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
        } else if (value[0] == -2) {
            //压缩包   第一个包   只支持json
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isGzip = true;

        } else if (value[0] == -3) {
            //纯二进制包  第一个包
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isBytesMsg = true;
        } else if (value[0] == -4) {
            //纯二进制压缩包 第一个包
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            isBytesMsg = true;
            isGzip = true;
        } else if (value[0] == -5) {
            //不分包
            buffer = new byte[0];
            // A single chunk is always decoded as uncompressed JSON: both flags stay false and
            // disposeMessage runs at once.
            isGzip = false;
            isBytesMsg = false;
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            // 不分包处理
            disposeMessage(buffer, isGzip, isBytesMsg, true, channelHandlerContext);
        } else if (value[0] == 1) {
            //分包结尾包
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
            // 合并包处理
            disposeMessage(buffer, isGzip, isBytesMsg, false, channelHandlerContext);

            // Cleared after dispatch so the next message starts from empty state. A middle or end
            // chunk that arrives without a start chunk builds on this empty buffer with both flags
            // false.
            buffer = new byte[0];
            isGzip = false;
            isBytesMsg = false;
        } else if (value[0] == 0) {
            //分包中间包
            buffer = ByteUtils.combine2Bytes(buffer, Arrays.copyOfRange(value, 1, value.length));
        }
    }

    /**
     * 消息处理(接受消息，并进行解析)
     *
     * @param datas
     * @param isGzip       是否为压缩包
     * @param isByteMsg    是否为字节数组
     * @param isOnePackage 是否一个总包
     *                     <p>
     *                     协议格式：2 = 消息类型，4 = json数据长度， x=  json数据（不定），4=附加数据长度，x = 附加数据（不定）
     */
    protected byte[] disposeMessage(byte[] datas, boolean isGzip, boolean isByteMsg, boolean isOnePackage, ChannelHandlerContext channelHandlerContext) {
        Log.d(TAG, "disposeMessage: isGzip = " + isGzip + " isBytesMsg = " + isByteMsg + " isOnePackage = " + isOnePackage);
        // An empty buffer dispatches nothing, for example when a start chunk and an end chunk each
        // hold only their marker.
        if (datas == null || datas.length == 0) {
            Log.d(TAG, "disposeMessage: datas is null");
            return new byte[0];
        }
        if (isGzip) {
            // Decompression works on the whole reassembled buffer, so a compressed message is
            // readable only after its end chunk.
            datas = ByteZipUtils.unGZip(datas);
        }
        // Raw-bytes messages are unzipped if flagged but are neither parsed nor dispatched; only
        // the returned array carries them.
        if (!isByteMsg) {
            short messageType = ByteUtils.byteToShort(Arrays.copyOfRange(datas, 0, 2));
            int jsonLen = ByteUtils.byteToInt(Arrays.copyOfRange(datas, 2, 6));
            String json = "";   //json消息
            byte[] arr = new byte[0];  //数组消息
            try {
                // Rejects a length that would read past the buffer. The catch below logs it, and
                // the listener still gets the type with an empty JSON string and an empty array.
                if (jsonLen < 0 || jsonLen > datas.length - 6) {
                    throw new IllegalArgumentException("json length out of range: " + jsonLen);
                }
                byte[] jsonArray = Arrays.copyOfRange(datas, 6, 6 + jsonLen);
                json = new String(jsonArray, "UTF-8");

                // Example: a 20-byte buffer with jsonLen 5 holds the JSON at 6..10 and the array
                // length at 11..14. If that length is 5, the array sits at 15..19, because 5 <= 20
                // - 15.
                int arrLength = ByteUtils.byteToInt(Arrays.copyOfRange(datas, 6 + jsonLen, 6 + jsonLen + 4));
                // A zero, negative or too-large array length leaves arr empty instead of failing.
                if (arrLength > 0 && arrLength <= datas.length - (6 + jsonLen + 4)) {
                    arr = Arrays.copyOfRange(datas, 6 + jsonLen + 4, 6 + jsonLen + 4 + arrLength);
                }

            } catch (Exception e) {
                Log.e(TAG, "disposeMessage: " + e);
            }
            Log.i(TAG, "disposeMessage: " + messageType);
            Log.i(TAG, "disposeMessage: " + json);
            Log.i(TAG, "disposeMessage: " + Arrays.toString(arr));

            // 回调给上层解析
            if (mOnMessageReceivedListener != null) {
                mOnMessageReceivedListener.onMessageReceived(messageType, json, arr, channelHandlerContext);
            }
        }
        // Returns the buffer after any unzipping, including raw-bytes content that was not
        // dispatched.
        return datas;
    }

    public void setOnMessageReceivedListener(OnMessageReceivedListener l) {
        // Only one listener is kept: a later call replaces the earlier one, and null stops
        // dispatch.
        mOnMessageReceivedListener = l;
    }
}
