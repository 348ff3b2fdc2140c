/*
 * Defines the plain acknowledgement of type 1 that a terminal sends as a direct reply; its
 * JsonData holds a single success flag that starts out true.
 */
package com.telvavo.lib.communicate.core.message.transmit.common;

import com.telvavo.lib.communicate.core.message.ByteMessage;

/**
 * 正常消息，用于终端直接回复
 *
 */
public class OKMessage extends ByteMessage {

    /**
     * Type code 1, distinct from ErrorMessage's 2 and HeartbeatMessage's 3.
     */
    public static final short TYPE = 1;

    public static class JsonData extends BusinessJson{
        /**
         * Starts true, so an OKMessage built with a fresh JsonData reports success unless
         * setOK(false) is called.
         */
        private boolean isOK = true;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean OK) {
            isOK = OK;
        }

        @Override
        protected Class<? extends BusinessJson> getClassType() {
            // Returns the runtime class, so a subclass reports its own type.
            return getClass();
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "isOK=" + isOK +
                    '}';
        }
    }

    private JsonData mJsonData;

    public OKMessage() {
    }

    public OKMessage(JsonData jsonData) {
        mJsonData = jsonData;
    }

    @Override
    protected String businessJson() {
        // Passes the message itself, not mJsonData, to toJson.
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
        return "OKMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
