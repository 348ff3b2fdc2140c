/*
 * Defines the keep-alive message of type 3 that holds a long connection open. Its JsonData carries
 * only a fixed text, so what the message conveys is its type rather than any data.
 */
package com.telvavo.lib.communicate.core.message.transmit.common;

import com.telvavo.lib.communicate.core.message.ByteMessage;

/**
 * 心跳消息，用于保持长连接可用状态
 *
 */
public class HeartbeatMessage extends ByteMessage {
    /**
     * 消息类型
     */
    public static final short TYPE = 3;

    public static class JsonData extends BusinessJson{
        /**
         * No setter exists, so every heartbeat payload carries this same text.
         */
        private String heartbeat = "keep connection.";

        @Override
        protected Class<? extends BusinessJson> getClassType() {
            // Returns the runtime class, so a subclass reports its own type.
            return getClass();
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "heartbeat='" + heartbeat + '\'' +
                    '}';
        }
    }

    private JsonData mJsonData;

    public HeartbeatMessage() {
    }

    public HeartbeatMessage(JsonData jsonData) {
        mJsonData = jsonData;
    }

    @Override
    protected String businessJson() {
        // Serialises the message itself, with its JsonData as a field.
        return toJson(this);
    }

    public JsonData getJsonData() {
        return mJsonData;
    }

    public void setJsonData(JsonData jsonData) {
        mJsonData = jsonData;
    }

    @Override
    public String toString() {
        return "HeartbeatMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
