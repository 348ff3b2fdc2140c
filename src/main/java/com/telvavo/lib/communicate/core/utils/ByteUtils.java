/*
 * Joins byte arrays and converts short and int values to and from big-endian bytes.
 */
package com.telvavo.lib.communicate.core.utils;

/**
 * 字节工具，多字节数值按大端序读写
 */
public class ByteUtils {

    public static byte[] combine2Bytes(byte[] first, byte[] second) {
        byte[] bytes = new byte[first.length + second.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);
        return bytes;
    }

    public static byte[] shortToBytes(short value) {
        // The high byte comes first: 258 as a short gives {1, 2}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static short byteToShort(byte[] bytes) {
        // Masking with 0xff stops negative bytes from sign-extending: {1, -1} gives 0x01FF = 511
        // instead of -1.
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    public static int byteToInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }
}
