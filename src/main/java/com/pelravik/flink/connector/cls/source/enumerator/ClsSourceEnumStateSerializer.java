/*
 * Turns the enumerator's checkpoint state into a byte array and reads it back. The layout is the
 * split count, then the split serializer's version, then for each split a length-prefixed blob
 * from ClsSourceSplitSerializer followed by that split's assignment status code. deserialize reads
 * the fields in exactly the order serialize writes them and hands the stored split version to the
 * split serializer. It rejects any bytes left over after the last split.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplitSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.flink.core.io.SimpleVersionedSerializer;

public class ClsSourceEnumStateSerializer
        implements SimpleVersionedSerializer<ClsSourceEnumState> {

    private static final int CURRENT_VERSION = 0;

    private static final ClsSourceSplitSerializer SPLIT_SERIALIZER =
            new ClsSourceSplitSerializer();

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(ClsSourceEnumState state) throws IOException {
        Set<SplitAndAssignmentStatus> splits = state.splits();
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {

            out.writeInt(splits.size());
            // The split format version is written once, ahead of all splits, so deserialize hands
            // the split serializer the version the blobs were written with instead of assuming the
            // current one.
            out.writeInt(SPLIT_SERIALIZER.getVersion());
            for (SplitAndAssignmentStatus split : splits) {
                final byte[] splitBytes = SPLIT_SERIALIZER.serialize(split.split());
                // The length prefix lets deserialize read exactly this split's bytes with
                // readFully before it reads the status int that follows them.
                out.writeInt(splitBytes.length);
                out.write(splitBytes);
                // The status goes in as its integer code right after the split bytes, and
                // AssignmentStatus.ofStatusCode maps it back on read.
                out.writeInt(split.assignmentStatus().getStatusCode());
            }
            out.flush();

            return baos.toByteArray();
        }
    }

    @Override
    public ClsSourceEnumState deserialize(int version, byte[] serialized) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
             DataInputStream in = new DataInputStream(bais)) {

            // The count read here sets how many split records the loop expects, and so how far
            // into the buffer it reads.
            final int numPartitions = in.readInt();
            int splitVersion = in.readInt();
            Set<SplitAndAssignmentStatus> partitions = new HashSet<>(numPartitions);
            for (int i = 0; i < numPartitions; i++) {
                int length = in.readInt();
                byte[] data = new byte[length];
                in.readFully(data);
                ClsSourceSplit split = SPLIT_SERIALIZER.deserialize(splitVersion, data);
                int statusCode = in.readInt();
                partitions.add(
                        new SplitAndAssignmentStatus(
                                split, AssignmentStatus.ofStatusCode(statusCode)));
            }
            // Bytes left after the declared number of records mean the buffer does not match this
            // layout, so restore fails instead of returning partial state.
            if (in.available() > 0) {
                throw new IOException("Unexpected trailing bytes in serialized topic partitions");
            }

            return new ClsSourceEnumState(partitions);
        }
    }
}
