// Stand-in for the Wear Engine's Message, which can't be had here: a payload and its description.
package com.huawei.wearengine.p2p;

public class Message {
    private final byte[] data;
    private final String description;

    private Message(byte[] data, String description) {
        this.data = data;
        this.description = description;
    }

    public byte[] getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private byte[] payload;
        private String description;

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Message build() {
            return new Message(payload, description);
        }
    }
}
