/*
 * Describes the error reply a terminal sends: an ErrorMessage holds a JsonData with one error
 * text, is registered under message type 2, and produces its business JSON through the inherited
 * toJson.
 */
package com.telvavo.lib.communicate.core.message.transmit.common;

import com.telvavo.lib.communicate.core.message.ByteMessage;

/**
 * 错误消息，用于终端报告错误
 *
 */
public class ErrorMessage extends ByteMessage {
    /**
     * 消息类别
     */
    public static final short TYPE = 2;

    public static class JsonData extends BusinessJson{
        /**
         * Defaults to a generic sending-error text, so a JsonData made without calling setError
         * still reports something.
         */
        private String error = "sending error...";

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }


        @Override
        protected Class<? extends BusinessJson> getClassType() {
            // getClass() gives the runtime class, so a subclass of JsonData reports its own type
            // rather than JsonData.
            return getClass();
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "error='" + error + '\'' +
                    '}';
        }
    }

    /**
     * Stays null after the no-argument constructor until setJsonData is called.
     */
    private JsonData mJsonData;

    public ErrorMessage() {
    }

    public ErrorMessage(JsonData jsonData) {
        mJsonData = jsonData;
    }

    @Override
    protected String businessJson() {
        // Passes the message itself to toJson, not mJsonData.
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
        return "ErrorMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
