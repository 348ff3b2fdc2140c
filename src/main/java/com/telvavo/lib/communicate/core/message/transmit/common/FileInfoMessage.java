/*
 * Carries what server and client exchange before a file is sent: its name, its length and a 3D
 * flag. Unlike the other common messages it declares no TYPE constant. Its JsonData has no
 * no-argument constructor, so code that builds one must supply all three values.
 */
package com.telvavo.lib.communicate.core.message.transmit.common;

import com.telvavo.lib.communicate.core.message.ByteMessage;

/**
 * 文件信息消息，用于传送文件前服务器与客服端传递信息
 *
 *
 */
public class FileInfoMessage extends ByteMessage {
    public static class JsonData extends BusinessJson{
        private String fileName;
        /**
         * Held as a long, so file lengths beyond the int range fit.
         */
        private long fileLength;
        private boolean is3D;

        public JsonData(String fileName, long fileLength, boolean is3D) {
            this.fileName = fileName;
            this.fileLength = fileLength;
            this.is3D = is3D;
        }

        public String getFileName() {
            return fileName;
        }


        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileLength() {
            return fileLength;
        }

        public void setFileLength(long fileLength) {
            this.fileLength = fileLength;
        }

        /**
         * Getter for the is3D field; the doubled prefix comes from the field name starting with
         * "is".
         */
        public boolean isIs3D() {
            return is3D;
        }

        public void setIs3D(boolean is3D) {
            this.is3D = is3D;
        }

        @Override
        protected Class<? extends BusinessJson> getClassType() {
            // Returns the runtime class, so a subclass reports its own type.
            return getClass();
        }
    }
    private JsonData mJsonData;

    public FileInfoMessage() {
    }

    public FileInfoMessage(JsonData jsonData) {
        mJsonData = jsonData;
    }

    @Override
    protected String businessJson() {
        // Hands the whole message, not only its JsonData, to toJson.
        return toJson(this);
    }

    public FileInfoMessage.JsonData getJsonData() {
        return mJsonData;
    }

    public void setJsonData(FileInfoMessage.JsonData jsonData) {
        mJsonData = jsonData;
    }
}
