/*
 * Parses one raw log group message, which is a fixed 96-byte big-endian header followed by the
 * content bytes. Construct it with the raw bytes, call parseMessage, then read the fields; until
 * then the getters return zero or null.
 */
package com.tencentcloudapi.cls.consumer.model;

import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class Message {

    private static final int VERSION = 0x0082;
    /**
     * Header size: 4 bytes of version, 8 of timestamp, 8 of uin, 36 of logset ID, 36 of topic ID
     * and 4 of content length add up to 96.
     */
    private static final int MSGHEADERLEN = 96;

    private byte[] src;
    private int version;
    private long timestamp;
    private long uin;
    private String logsetId;
    private String topicId;
    private int contentLen;
    private byte[] data;

    public Message(byte[] src) {
        // A null input becomes an empty array, so parseMessage rejects it through the length check
        // instead of failing with a NullPointerException.
        this.src = src != null ? src : new byte[0];
    }

    public void parseMessage() throws TencentCloudSDKException {
        // Uses <=, so a message must carry at least one content byte past the header; an input of
        // exactly 96 bytes is rejected.
        if (src.length <= MSGHEADERLEN) {
            throw new TencentCloudSDKException("log group list is too short to parse, length: " + src.length);
        }

        // Use ByteBuffer to handle bytes
        ByteBuffer buffer = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);

        // Read version
        this.version = buffer.getInt();
        if (this.version != VERSION) {
            throw new TencentCloudSDKException("log group list version is not supported, version: " + this.version);
        }

        // Read timestamp
        this.timestamp = buffer.getLong();

        // Read uin
        this.uin = buffer.getLong();

        // Read logsetId (36 bytes)
        byte[] logsetIdBytes = new byte[36];
        buffer.get(logsetIdBytes);
        // trim drops leading and trailing characters up to and including space, which strips NUL
        // or space padding from the fixed 36-byte field.
        this.logsetId = new String(logsetIdBytes, StandardCharsets.US_ASCII).trim();

        // Read topicId (36 bytes)
        byte[] topicIdBytes = new byte[36];
        buffer.get(topicIdBytes);
        this.topicId = new String(topicIdBytes, StandardCharsets.US_ASCII).trim();

        // Read content length
        this.contentLen = buffer.getInt();
        int remaining = buffer.remaining();
        // The declared length must match the bytes left exactly: a 150-byte input leaves 54 bytes
        // after the header, so only a contentLen of 54 passes, and both extra and missing bytes
        // fail.
        if (this.contentLen != remaining) {
            throw new TencentCloudSDKException(String.format("declared log group content length (%d) is not equal to actual message length (%d)", this.contentLen, remaining));
        }

        // Read message content
        this.data = new byte[this.contentLen];
        buffer.get(this.data);
    }

    // Getter methods
    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUin() {
        return uin;
    }

    public String getLogsetId() {
        return logsetId;
    }

    public String getTopicId() {
        return topicId;
    }

    public int getContentLen() {
        return contentLen;
    }

    /**
     * Returns the internal array itself, so any change the caller makes alters this message.
     */
    public byte[] getData() {
        return data;
    }

    // Decodes the message content as UTF-8 text
    public String getDataAsString() {
        return this.data != null ? new String(this.data, StandardCharsets.UTF_8) : null;
    }

    @Override
    public String toString() {
        return String.format("Message{version=%d, timestamp=%d, uin=%d, logsetId='%s', topicId='%s', contentLen=%d, data.length=%d}", version, timestamp, uin, logsetId, topicId, contentLen, data != null ? data.length : 0);
    }
}
