/*
 * Turns a split into bytes and back with DataOutputStream and DataInputStream. deserialize reads
 * fields in exactly the order serialize writes them, so the two methods must change together.
 */
package com.pelravik.flink.connector.cls.source.split;

import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * Binary layout: topic, partition, a flag telling whether a starting offset follows, the offset,
 * then the end time.
 */
public class ClsSourceSplitSerializer implements SimpleVersionedSerializer<ClsSourceSplit> {

    /**
     * deserialize ignores the version it is given, so every byte array is read with the current
     * layout.
     */
    private static final int CURRENT_VERSION = 0;

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(ClsSourceSplit split) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            // writeUTF stores modified UTF-8 behind a two-byte length, so a topic whose encoding
            // exceeds 65535 bytes makes serialize throw.
            out.writeUTF(split.getTopicPartition().topic());
            out.writeInt(split.getTopicPartition().partition());
            // The flag lets a null offset survive the round trip: a split with offset 7 takes 1 +
            // 8 bytes here, one without an offset takes 1.
            out.writeBoolean(split.getStartingOffset() != null);
            if (split.getStartingOffset() != null) {
                out.writeLong(split.getStartingOffset());
            }
            out.writeLong(split.getEndTime());
            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public ClsSourceSplit deserialize(int version, byte[] serialized) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
            TopicPartition tp = new TopicPartition(in.readUTF(), in.readInt());
            // The flag is read before the offset, matching the write order.
            Long startingOffset = in.readBoolean() ? in.readLong() : null;
            // The end time is the last field and is read last.
            return new ClsSourceSplit(tp, startingOffset, in.readLong());
        }
    }
}
