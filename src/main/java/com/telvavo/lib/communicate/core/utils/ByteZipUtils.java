/*
 * Inflates a whole gzip byte array in memory, copying 1024 bytes at a time until the stream
 * reports its end.
 */
package com.telvavo.lib.communicate.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip解压，用于压缩包(-2/-4)
 */
public class ByteZipUtils {

    public static byte[] unGZip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Bad or truncated gzip input surfaces as an unchecked IllegalArgumentException that
            // keeps the cause.
            throw new IllegalArgumentException("not gzip data", e);
        }
    }
}
