/*
 * Serves as the base for messages that name a file to send: it keeps the file's path and length,
 * and presets the FILE_MESSAGE_TYPE marker byte.
 */
package com.telvavo.lib.communicate.core.message;

import com.telvavo.lib.communicate.core.ITransmitter;

/**
 * 文件消息基类，记录要传送的文件
 */
public abstract class FileMessage extends ByteMessage {
    protected byte fileType = ITransmitter.FILE_MESSAGE_TYPE;
    protected String filePath;
    protected long fileLength;

    public FileMessage(String filePath, long fileLength) {
        this.filePath = filePath;
        this.fileLength = fileLength;
    }

    public String getFilePath() {
        return filePath;
    }
}
