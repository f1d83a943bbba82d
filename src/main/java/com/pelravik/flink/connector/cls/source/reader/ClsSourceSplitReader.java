/*
 * Runs on the fetcher thread. handleSplitsChanges records each added split's partition and seeds
 * the consumer with its starting offset. Each fetch pulls once per held partition, in insertion
 * order, and collects the records under their split id. When a whole round yields nothing, the
 * reader sleeps for the configured fetch interval; wakeUp, called from another thread, cuts that
 * sleep short through the shared lock and flag.
 */
package com.pelravik.flink.connector.cls.source.reader;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.tencentcloudapi.cls.consumer.Consumer;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls every partition it holds through its own consumer. The enumerator sets the consumer group
 * up, so this consumer does not create it.
 */
public class ClsSourceSplitReader implements SplitReader<ConsumerRecord, ClsSourceSplit> {
    private static final Logger LOG = LoggerFactory.getLogger(ClsSourceSplitReader.class);
    private final SourceReaderContext context;
    private final Config config;
    private final Consumer consumer;
    /**
     * Maps split id to partition; LinkedHashMap keeps the pull order stable, and re-adding a split
     * id replaces its entry.
     */
    private final Map<String, TopicPartition> splits = new LinkedHashMap<>();
    private final Object lock = new Object();
    /**
     * Guarded by lock. wakeUp sets it, and it is cleared only after an empty round, so one wake-up
     * skips at most one wait.
     */
    private boolean wokenUp;

    public ClsSourceSplitReader(SourceReaderContext context, Config config) throws TencentCloudSDKException {
        this.context = context;
        this.config = config;
        this.consumer = new Consumer(config, false);
    }

    @Override
    public RecordsWithSplitIds<ConsumerRecord> fetch() throws IOException {
        RecordsBySplits.Builder<ConsumerRecord> builder = new RecordsBySplits.Builder<>();
        int count = 0;
        // One pull per partition on each call; if any partition fails, the records already
        // gathered in this round are discarded and the fetch fails.
        for (Map.Entry<String, TopicPartition> split : splits.entrySet()) {
            try {
                for (ConsumerRecord record : consumer.pullLog(split.getValue()).records(split.getValue())) {
                    builder.add(split.getKey(), record);
                    count++;
                }
            } catch (TencentCloudSDKException e) {
                // Wrapped because fetch may throw only IOException; the message names the failing
                // split.
                throw new IOException("Pull log failed for " + split.getKey(), e);
            }
        }
        // For example, with a 1000 ms interval an empty round blocks up to one second, ending
        // early on wakeUp.
        if (count == 0) {
            // Nothing came, so wait before the next pull unless woken up.
            synchronized (lock) {
                // A zero or negative interval means no wait, so empty rounds repeat at once; a
                // pending wake-up also skips the wait.
                if (!wokenUp && config.getDataFetchIntervalMs() > 0) {
                    try {
                        lock.wait(config.getDataFetchIntervalMs());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the fetcher thread; the empty batch is
                        // still returned.
                        Thread.currentThread().interrupt();
                    }
                }
                wokenUp = false;
            }
        }
        // No split is marked finished in the batch, so every split stays open.
        return builder.build();
    }

    @Override
    public void handleSplitsChanges(SplitsChange<ClsSourceSplit> splitsChange) {
        // Only additions are handled; any other kind of change is ignored, and the splits already
        // held keep being pulled.
        if (!(splitsChange instanceof SplitsAddition)) {
            return;
        }
        for (ClsSourceSplit split : splitsChange.splits()) {
            LOG.info("Reader {} adds split {}.", context.getIndexOfSubtask(), split);
            splits.put(split.splitId(), split.getTopicPartition());
            // Without a starting offset, the consumer's own position for that partition is left
            // unchanged.
            if (split.getStartingOffset() != null) {
                consumer.setOffset(split.getTopicPartition(), split.getStartingOffset());
            }
        }
    }

    @Override
    public void wakeUp() {
        synchronized (lock) {
            wokenUp = true;
            // notifyAll wakes a fetch blocked in lock.wait; if no fetch is waiting, the flag makes
            // the next idle wait be skipped.
            lock.notifyAll();
        }
    }

    @Override
    public void close() {
        consumer.close();
    }
}
