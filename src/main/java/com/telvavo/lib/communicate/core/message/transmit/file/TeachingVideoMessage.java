/*
 * Wraps a teaching video file for transfer as a FileMessage, adding a file name to the path and
 * length that the base class keeps.
 */
package com.telvavo.lib.communicate.core.message.transmit.file;

import com.telvavo.lib.communicate.core.message.FileMessage;

/**
 * 教学视频消息，用于传输视频
 *
 *
 */
public class TeachingVideoMessage extends FileMessage {
    private String fileName;

    /**
     * The file name is not taken here; it stays null until setFileName is called.
     */
    public TeachingVideoMessage(String filePath, long fileLength) {
        super(filePath, fileLength);
    }

    @Override
    public String businessJson() {
        // Public here, unlike in the common messages, and passes the message itself to toJson.
        return toJson(this);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "TeachingVideoMessage{" +
                "fileName='" + fileName + '\'' +
                ", fileType=" + fileType +
                ", filePath='" + filePath + '\'' +
                ", fileLength=" + fileLength +
                '}';
    }
}
