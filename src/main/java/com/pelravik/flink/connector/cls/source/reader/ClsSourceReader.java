/*
 * Runs in each Flink source subtask: the base class drives fetching and emitting, and this class
 * converts splits to mutable ClsSourceSplitState and back. snapshotState records, per checkpoint
 * id, the partition offsets found in the snapshot. notifyCheckpointComplete commits them through a
 * second consumer that is never used for pulling, then drops that entry and older ones. close
 * stops the base reader before that consumer.
 */
package com.pelravik.flink.connector.cls.source.reader;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplitState;
import com.tencentcloudapi.cls.consumer.Consumer;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads its splits through one fetcher and keeps each split's resume offset in its state. When a
 * checkpoint completes, the offsets snapshotted for it are committed to the consumer group.
 */
public class ClsSourceReader extends SingleThreadMultiplexSourceReaderBase<ConsumerRecord, RowData, ClsSourceSplit, ClsSourceSplitState> {
    private static final Logger LOG = LoggerFactory.getLogger(ClsSourceReader.class);
    private final Consumer consumer;
    /**
     * Sorted by checkpoint id so headMap can drop every entry up to a completed checkpoint; an
     * entry whose checkpoint never completes stays until a later one does.
     */
    private final SortedMap<Long, Map<TopicPartition, Long>> offsetsToCommit = new TreeMap<>();

    public ClsSourceReader(
            SourceReaderContext context,
            Config config,
            FutureCompletingBlockingQueue<RecordsWithSplitIds<ConsumerRecord>> elementsQueue,
            ClsSourceFetcherManager fetcherManager,
            ClsSourceRecordEmitter recordEmitter) throws TencentCloudSDKException {
        super(elementsQueue, fetcherManager, recordEmitter, context.getConfiguration(), context);
        this.consumer = new Consumer(config, false);
    }

    /**
     * Nothing is needed here: offsetsToCommit is fed only by snapshotState, not by finished
     * splits.
     */
    @Override
    protected void onSplitFinished(Map<String, ClsSourceSplitState> finishedSplitIds) {
    }

    @Override
    protected ClsSourceSplitState initializedState(ClsSourceSplit split) {
        // The state starts at the split's starting offset, which may be null.
        return new ClsSourceSplitState(split);
    }

    @Override
    protected ClsSourceSplit toSplitType(String splitId, ClsSourceSplitState splitState) {
        // Rebuilds an immutable split at the current offset; the base snapshotState returns these
        // for the reader's splits.
        return splitState.toClsSourceSplit();
    }

    @Override
    public List<ClsSourceSplit> snapshotState(long checkpointId) {
        // Each starting offset here is a state's current offset, that is, the offset after the
        // last emitted record.
        List<ClsSourceSplit> splits = super.snapshotState(checkpointId);
        Map<TopicPartition, Long> offsets = new HashMap<>();
        for (ClsSourceSplit split : splits) {
            // Partitions with no known offset are left out rather than committed as null, for
            // example a new split with no group offset and nothing emitted yet.
            if (split.getStartingOffset() != null) {
                offsets.put(split.getTopicPartition(), split.getStartingOffset());
            }
        }
        // Stored even when empty; an empty map is still passed to commitOffset when the checkpoint
        // completes.
        offsetsToCommit.put(checkpointId, offsets);
        return splits;
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        Map<TopicPartition, Long> offsets = offsetsToCommit.get(checkpointId);
        // No entry means a later completed checkpoint already cleared it, or this reader never
        // snapshotted that id.
        if (offsets == null) {
            return;
        }
        LOG.info("Checkpoint {} complete, committing offsets {}.", checkpointId, offsets);
        // If the commit throws, the entries are not cleared and the exception propagates to the
        // caller.
        consumer.commitOffset(offsets);
        // Offsets of this and of older checkpoints are no longer needed.
        offsetsToCommit.headMap(checkpointId + 1).clear();
    }

    @Override
    public void close() throws Exception {
        // The base reader is closed first, so its fetcher stops before the committing consumer is
        // closed.
        super.close();
        consumer.close();
    }
}
