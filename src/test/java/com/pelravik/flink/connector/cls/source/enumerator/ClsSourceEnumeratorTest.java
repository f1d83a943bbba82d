/*
 * Tests the split enumerator with Flink's testing context and the stub. Split owners follow a
 * topic hash plus the partition, modulo the reader count. Splits wait for readers that register
 * late or are added back, and a restored state is kept without handing out splits already held.
 * Restored unassigned splits keep their offsets, and partition discovery may run on another thread
 * while splits are added back.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.ClsSourceTestSupport;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.pelravik.flink.connector.cls.source.table.ClsSource;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.connector.testutils.source.reader.TestingSplitEnumeratorContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClsSourceEnumeratorTest extends ClsSourceTestSupport {

    /**
     * Returns the splits the context has sent to a reader so far, or an empty list when it has had
     * none, since getSplitAssignments has no entry for such a reader.
     */
    private static List<ClsSourceSplit> assigned(TestingSplitEnumeratorContext<ClsSourceSplit> context, int reader) {
        return context.getSplitAssignments().containsKey(reader)
                ? context.getSplitAssignments().get(reader).getAssignedSplits() : Collections.emptyList();
    }

    @Test
    void splitOwnerStartsFromTopicHashAndWraps() {
        // "topic-a" hashes negative once multiplied by 31, so the sign bit must be masked.
        assertEquals(1, ClsSourceEnumerator.getSplitOwner(new TopicPartition("topic-a", 0), 4));
        // The three cases follow (start + partition) mod 4 with start 1 for this topic: partition
        // 2 goes to reader 3, and partition 3 wraps from 4 to 0.
        assertEquals(3, ClsSourceEnumerator.getSplitOwner(new TopicPartition("topic-a", 2), 4));
        assertEquals(0, ClsSourceEnumerator.getSplitOwner(new TopicPartition("topic-a", 3), 4));
    }

    @Test
    void lateReaderAndSplitsAddedBackGetTheirPendingSplits() throws Exception {
        addLog("enum-a", 0, "a0");
        addLog("enum-a", 1, "a1");
        // The context has room for two readers, but only reader 0 registers at first, so the split
        // owned by reader 1 must be held back.
        TestingSplitEnumeratorContext<ClsSourceSplit> context = new TestingSplitEnumeratorContext<>(2);
        ClsSource source = new ClsSource(config("enum-group", "enum-a"), schema());
        SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> enumerator = source.createEnumerator(context);
        context.registerReader(0, "localhost");
        enumerator.addReader(0);
        enumerator.start();
        // triggerAllActions runs the discovery work queued by start.
        context.triggerAllActions();

        List<ClsSourceSplit> first = new ArrayList<>(assigned(context, 0));
        assertEquals(1, first.size());
        assertEquals(0, ClsSourceEnumerator.getSplitOwner(first.get(0).getTopicPartition(), 2));
        // Offset 0 comes from the "begin" start time in the shared config.
        assertEquals(0L, first.get(0).getStartingOffset());
        assertTrue(assigned(context, 1).isEmpty());

        enumerator.addSplitsBack(first, 0);
        // The context keeps every split sent to a reader, so the split added back and sent again
        // to the registered reader 0 makes two.
        assertEquals(2, assigned(context, 0).size());

        context.registerReader(1, "localhost");
        enumerator.addReader(1);
        // Registering reader 1 hands it the split that was waiting for its owner.
        assertEquals(1, assigned(context, 1).size());
        assertEquals(1, ClsSourceEnumerator.getSplitOwner(assigned(context, 1).get(0).getTopicPartition(), 2));
    }

    @Test
    void restoredEnumeratorKeepsCheckpointedSplitsAndOffsets() throws Exception {
        addLog("restore-enum", 0, "r0");
        addLog("restore-enum", 1, "r1");
        ClsSource source = new ClsSource(config("restore-enum-group", "restore-enum"), schema());
        ClsSourceEnumState state = new ClsSourceEnumState(Arrays.asList(
                new ClsSourceSplit(new TopicPartition("restore-enum", 0), 1L, 0),
                new ClsSourceSplit(new TopicPartition("restore-enum", 1), 1L, 0)), Collections.emptyList());
        ClsSourceEnumStateSerializer serializer = new ClsSourceEnumStateSerializer();
        ClsSourceEnumState checkpoint = serializer.deserialize(serializer.getVersion(), serializer.serialize(state));

        TestingSplitEnumeratorContext<ClsSourceSplit> context = new TestingSplitEnumeratorContext<>(2);
        // Both checkpointed splits are in the assigned list, and the round trip through the
        // serializer mimics a real restore.
        SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> enumerator = source.restoreEnumerator(context, checkpoint);
        context.registerReader(0, "localhost");
        context.registerReader(1, "localhost");
        enumerator.start();
        context.triggerAllActions();
        enumerator.addReader(0);
        enumerator.addReader(1);

        // Readers restore assigned splits from their own state, so none is handed out again.
        assertTrue(context.getSplitAssignments().isEmpty());
        Map<TopicPartition, Long> offsets = new HashMap<>();
        enumerator.snapshotState(1).splits().forEach(s -> offsets.put(s.split().getTopicPartition(), s.split().getStartingOffset()));
        // The offsets stay at the checkpointed 1 although the group would start at 0, so discovery
        // did not replace the restored splits.
        assertEquals(1L, offsets.get(new TopicPartition("restore-enum", 0)));
        assertEquals(1L, offsets.get(new TopicPartition("restore-enum", 1)));
    }

    @Test
    void restoredUnassignedSplitIsAssignedWithItsOffset() throws Exception {
        addLog("restore-unassigned", 0, "u0");
        addLog("restore-unassigned", 0, "u1");
        ClsSource source = new ClsSource(config("restore-unassigned-group", "restore-unassigned"), schema());
        ClsSourceEnumState state = new ClsSourceEnumState(Collections.emptyList(),
                Collections.singletonList(new ClsSourceSplit(new TopicPartition("restore-unassigned", 0), 1L, 0)));
        TestingSplitEnumeratorContext<ClsSourceSplit> context = new TestingSplitEnumeratorContext<>(1);
        SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> enumerator = source.restoreEnumerator(context, state);
        context.registerReader(0, "localhost");
        enumerator.start();
        context.triggerAllActions();
        enumerator.addReader(0);

        assertEquals(1, assigned(context, 0).size());
        // The restored offset 1 wins over the "begin" offset 0, so u0 is not read again.
        assertEquals(1L, assigned(context, 0).get(0).getStartingOffset());
    }

    @Test
    void discoveryRunsSafelyBesideSplitsAddedBack() throws Exception {
        TestingSplitEnumeratorContext<ClsSourceSplit> context = new TestingSplitEnumeratorContext<>(1);
        ClsSourceEnumerator enumerator = (ClsSourceEnumerator) new ClsSource(config("race-group", "race"), schema())
                .createEnumerator(context);
        context.registerReader(0, "localhost");
        // Discovery runs 50000 times on a pool thread while the main thread keeps adding back
        // splits for partitions 0 to 9 to reader 0. Any exception on the pool thread comes out of
        // discovery.get() wrapped in ExecutionException and fails the test.
        CompletableFuture<Void> discovery = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 50000; i++) {
                enumerator.getPartitionChange(new HashSet<>());
            }
        });
        for (int p = 0; !discovery.isDone(); p++) {
            enumerator.addSplitsBack(Collections.singletonList(new ClsSourceSplit(new TopicPartition("race", p % 10), 0L, 0)), 0);
        }
        discovery.get();
    }
}
