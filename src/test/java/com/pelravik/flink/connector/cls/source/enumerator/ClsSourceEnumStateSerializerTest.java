/*
 * Checks that the enumerator state serializer round-trips assigned and unassigned splits,
 * including a null starting offset and a nonzero end time. It also checks that deserialization
 * refuses input with extra bytes or an unknown assignment status.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClsSourceEnumStateSerializerTest {

    private final ClsSourceEnumStateSerializer serializer = new ClsSourceEnumStateSerializer();

    @Test
    void stateRoundTripsWithStatusesAndNullOffset() throws IOException {
        // The first list becomes ASSIGNED and the second UNASSIGNED, as the assertions below
        // check.
        ClsSourceEnumState state = new ClsSourceEnumState(
                Arrays.asList(new ClsSourceSplit(new TopicPartition("a", 0), 5L, 0),
                        new ClsSourceSplit(new TopicPartition("a", 1), null, 0)),
                Collections.singletonList(new ClsSourceSplit(new TopicPartition("b", 0), 7L, 1700000000L)));

        ClsSourceEnumState restored = serializer.deserialize(serializer.getVersion(), serializer.serialize(state));

        Map<TopicPartition, SplitAndAssignmentStatus> byPartition = new HashMap<>();
        // Indexing by TopicPartition makes the checks independent of the order in which splits are
        // restored.
        restored.splits().forEach(s -> byPartition.put(s.split().getTopicPartition(), s));
        assertEquals(3, byPartition.size());
        assertEquals(AssignmentStatus.ASSIGNED, byPartition.get(new TopicPartition("a", 0)).assignmentStatus());
        assertEquals(5L, byPartition.get(new TopicPartition("a", 0)).split().getStartingOffset());
        assertNull(byPartition.get(new TopicPartition("a", 1)).split().getStartingOffset());
        SplitAndAssignmentStatus unassigned = byPartition.get(new TopicPartition("b", 0));
        assertEquals(AssignmentStatus.UNASSIGNED, unassigned.assignmentStatus());
        assertEquals(7L, unassigned.split().getStartingOffset());
        assertEquals(1700000000L, unassigned.split().getEndTime());
    }

    @Test
    void trailingBytesAndUnknownStatusAreRefused() throws IOException {
        byte[] bytes = serializer.serialize(new ClsSourceEnumState(
                Collections.singletonList(new ClsSourceSplit(new TopicPartition("a", 0), 1L, 0)),
                Collections.emptyList()));

        // One extra zero byte after a valid state must be refused, so deserialization has to check
        // that all input was consumed.
        byte[] longer = Arrays.copyOf(bytes, bytes.length + 1);
        assertThrows(IOException.class, () -> serializer.deserialize(serializer.getVersion(), longer));

        // The status code is the last int of a one-split state.
        bytes[bytes.length - 1] = 9;
        // bytes is changed only after longer was copied, so the earlier case kept the valid status
        // while this one carries an unknown status value.
        assertThrows(IllegalArgumentException.class, () -> serializer.deserialize(serializer.getVersion(), bytes));
    }
}
