/*
 * Tests the CLS source against the stub started by the support class. One test runs a parallel job
 * and collects its rows, and one checks that a partition added mid-run is found. The other two
 * drive a single SourceReader directly to check restore offsets and offset commits on completed
 * checkpoints. Logs are added to the stub before each source is built, and each test uses its own
 * group and topics so shared stub state does not leak between them.
 */
package com.pelravik.flink.connector.cls.source;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.pelravik.flink.connector.cls.source.table.ClsSource;
import com.tencentcloudapi.cls.consumer.Consumer;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.connector.testutils.source.reader.TestingReaderContext;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.formats.json.JsonRowDataDeserializationSchema;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * JUnit applies the 120-second limit to each test method, which bounds the blocking next() calls
 * below.
 */
@Timeout(120)
class ClsSourceTest extends ClsSourceTestSupport {

    /**
     * Builds a job of parallelism 2 that reads the source without watermarks, and returns an
     * iterator over the collected rows.
     */
    private static CloseableIterator<RowData> run(Config config) throws Exception {
        JsonRowDataDeserializationSchema schema = schema();
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.setParallelism(2);
        return env.fromSource(new ClsSource(config, schema), WatermarkStrategy.noWatermarks(), "cls", schema.getProducedType())
                .executeAndCollect();
    }

    @Test
    void jobReadsEveryLogOfEveryPartition() throws Exception {
        Set<String> expected = new HashSet<>();
        for (String topic : Arrays.asList("job-a", "job-b")) {
            for (int partition = 0; partition < 2; partition++) {
                for (int i = 0; i < 2; i++) {
                    String message = topic + "/" + partition + "/" + i;
                    addLog(topic, partition, message);
                    expected.add(message);
                }
            }
        }
        List<String> read = new ArrayList<>();
        try (CloseableIterator<RowData> rows = run(config("job-group", "job-a", "job-b"))) {
            // The loop stops after exactly the expected eight rows (two topics, two partitions,
            // two logs each), so a duplicate row would leave one message unread and fail the set
            // comparison.
            while (read.size() < expected.size()) {
                read.add(rows.next().getString(0).toString());
            }
        }
        assertEquals(expected, new HashSet<>(read));
    }

    @Test
    void partitionAddedLaterIsDiscoveredAndRead() throws Exception {
        addLog("discovery-a", 0, "first");
        try (CloseableIterator<RowData> rows = run(config("discovery-group", "discovery-a"))) {
            assertEquals("first", rows.next().getString(0).toString());
            // The new partition exists only after the job has started, so "later" can arrive only
            // through partition discovery.
            int partition = stub.addPartition("discovery-a");
            addLog("discovery-a", partition, "later");
            assertEquals("later", rows.next().getString(0).toString());
        }
    }

    @Test
    void restoredReaderGoesOnFromCheckpointedOffset() throws Exception {
        Config config = config("restore-group", "restore-a");
        for (String message : Arrays.asList("g0", "g1", "g2")) {
            addLog("restore-a", 0, message);
        }
        ClsSource source = new ClsSource(config, schema());
        SimpleVersionedSerializer<ClsSourceSplit> serializer = source.getSplitSerializer();
        // Offset 1 in the checkpointed split skips g0, the log group at offset 0. Passing the
        // split through the serializer mimics a restore from checkpoint bytes.
        byte[] checkpointed = serializer.serialize(new ClsSourceSplit(new TopicPartition("restore-a", 0), 1L, 0));

        try (SourceReader<RowData, ClsSourceSplit> reader = source.createReader(new TestingReaderContext())) {
            reader.start();
            reader.addSplits(Collections.singletonList(serializer.deserialize(serializer.getVersion(), checkpointed)));
            assertEquals(Arrays.asList("g1", "g2"), read(reader, 2));
            // The snapshot's starting offset is 3, one past g2 at offset 2, so a restore would
            // resume after the last emitted log.
            assertEquals(3L, reader.snapshotState(1).get(0).getStartingOffset());
        }
    }

    @Test
    void completedCheckpointCommitsResumeOffsets() throws Exception {
        Config config = config("commit-group", "commit-a");
        addLog("commit-a", 0, "c0");
        addLog("commit-a", 0, "c1");
        // A separate consumer in the same group reads the group's committed offsets, showing what
        // the reader has committed.
        Consumer consumer = new Consumer(config);
        TopicPartition tp = new TopicPartition("commit-a", 0);
        ClsSource source = new ClsSource(config, schema());

        try (SourceReader<RowData, ClsSourceSplit> reader = source.createReader(new TestingReaderContext())) {
            reader.start();
            reader.addSplits(Collections.singletonList(new ClsSourceSplit(tp, 0L, 0)));
            assertEquals(Arrays.asList("c0", "c1"), read(reader, 2));
            reader.snapshotState(5);
            // Taking a snapshot alone does not commit: the offset stays at 0, the value from the
            // "begin" start time.
            assertEquals(0L, consumer.getTopicPartitionOffsets().get(tp));
            reader.notifyCheckpointComplete(5);
        }
        // After checkpoint 5 completes, the committed offset is 2, the one after c1 at offset 1.
        assertEquals(2L, consumer.getTopicPartitionOffsets().get(tp));
    }
}
