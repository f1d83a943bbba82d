/*
 * Hands CLS topic partitions out as splits to Flink source readers and pushes each split to one
 * owner reader. A periodic discovery job asks the CLS consumer for its subscribed partitions and
 * keeps those not already assigned or pending. It builds splits for them from the consumer's
 * current offsets. On the coordinator thread those splits are recorded as unassigned, bucketed by
 * owner reader, and sent to registered readers. Three maps hold the shared state, and delivering a
 * split moves it from unassigned to assigned. Checkpoints store both maps, and a restore re-queues
 * the unassigned splits so their stored offsets are kept.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.tencentcloudapi.cls.consumer.Consumer;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.TopicPartition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.connector.source.SplitsAssignment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClsSourceEnumerator
        implements SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> {
    private static final Logger LOG = LoggerFactory.getLogger(ClsSourceEnumerator.class);
    private final Config config;
    private final Consumer consumer;
    private final SplitEnumeratorContext<ClsSourceSplit> context;
    /**
     * Splits already sent to a reader, keyed by partition. They are snapshotted as ASSIGNED, and
     * discovery treats their partitions as known.
     */
    private final Map<TopicPartition, ClsSourceSplit> assignedSplits;
    /**
     * Splits known but not yet delivered. Every entry is also queued in pendingSplitAssignment,
     * and entries leave this map when they are delivered.
     */
    private final Map<TopicPartition, ClsSourceSplit> unassignedSplits;
    /**
     * Maps a reader subtask id to the splits waiting for it. A reader's whole bucket is removed at
     * once when that reader is served.
     */
    private final Map<Integer, Set<ClsSourceSplit>> pendingSplitAssignment;

    public ClsSourceEnumerator(SplitEnumeratorContext<ClsSourceSplit> context, Config config) throws
            TencentCloudSDKException {
        this(context, config, new ClsSourceEnumState(Collections.emptySet()));
    }

    public ClsSourceEnumerator(
            SplitEnumeratorContext<ClsSourceSplit> context,
            Config config,
            ClsSourceEnumState state) throws TencentCloudSDKException {
        this.context = context;
        this.config = config;
        this.consumer = new Consumer(config);

        // groupingBy creates no key for a status that has no splits, so the get calls below can
        // return null, which toAssignment turns into an empty map.
        Map<AssignmentStatus, List<ClsSourceSplit>> assignmentSplits =
                state.splits().stream().collect(Collectors.groupingBy(SplitAndAssignmentStatus::assignmentStatus, Collectors.mapping(SplitAndAssignmentStatus::split, Collectors.toList())));

        this.assignedSplits = toAssignment(assignmentSplits.get(AssignmentStatus.ASSIGNED));
        this.unassignedSplits = toAssignment(assignmentSplits.get(AssignmentStatus.UNASSIGNED));
        this.pendingSplitAssignment = new HashMap<>();
        // Restored unassigned splits wait for their owner reader, so discovery keeps their offsets.
        addPartitionSplitChangeToPendingAssignments(unassignedSplits.values());
        LOG.info("Enumerator restored from checkpoint, current parallelism: {}, assigned splits: {}, unassigned splits: {}",
                context.currentParallelism(), assignedSplits.size(), unassignedSplits.size());
    }

    /**
     * If two splits share a partition, toMap throws IllegalStateException, so restored state must
     * hold each partition at most once per status.
     */
    private Map<TopicPartition, ClsSourceSplit> toAssignment(List<ClsSourceSplit> splits) {
        if (splits == null) {
            return new HashMap<>();
        }
        return splits.stream().collect(Collectors.toMap(ClsSourceSplit::getTopicPartition, split -> split));
    }

    @Override
    public void start() {
        LOG.info("Starting the ClsSourceEnumerator for consumer group {} with partition discovery interval of {} ms.",
                config.getConsumerGroupName(), config.getHeartBeatIntervalMs());
        // Discovery runs at once (initial delay 0) and then every heartbeat interval.
        // findNewSplits runs on a worker thread and handleSplitChanges on the coordinator thread,
        // so the methods that read or change the split maps from either thread are synchronized.
        context.callAsync(this::findNewSplits, this::handleSplitChanges, 0, config.getHeartBeatIntervalMs());
    }

    /**
     * Runs on the async worker thread and returns null when nothing is new, which
     * handleSplitChanges treats as no work. Offsets are fetched only when there is at least one
     * new partition. A partition missing from the offset map gets a null starting offset.
     */
    public Collection<ClsSourceSplit> findNewSplits() throws TencentCloudSDKException {
        LOG.info("Generating ClsSourceEnumerator split.");
        // getPartitionChange removes known partitions from this set in place, so what remains
        // afterwards is exactly the new partitions.
        Set<TopicPartition> fetchedPartitions = consumer.getSubscribedTopicPartitions();
        PartitionChange partitionChange = getPartitionChange(fetchedPartitions);
        if (partitionChange.getNewPartitions().isEmpty()) {
            return null;
        }
        Map<TopicPartition, Long> startingOffsets = consumer.getTopicPartitionOffsets();
        return partitionChange.getNewPartitions().stream()
                .map(tp -> {
                    Long startingOffset = startingOffsets.get(tp);
                    LOG.info("Topic {} partition {} initial offset is {}.", tp.topic(), tp.partition(), startingOffset);
                    return new ClsSourceSplit(tp, startingOffset, config.getOffsetEndTime());
                })
                .collect(Collectors.toList());
    }

    /**
     * Runs on the coordinator thread with the result of findNewSplits. On error it logs and
     * returns without touching state. Otherwise it records the splits as unassigned, buckets them,
     * and delivers buckets to readers already registered. Buckets for other readers wait until
     * those readers call addReader.
     */
    public synchronized void handleSplitChanges(Collection<ClsSourceSplit> splits, Throwable error) {
        if (error != null) {
            LOG.error("Error while generating splits.", error);
            return;
        }

        if (splits == null || splits.isEmpty()) {
            LOG.info("No new splits found.");
            return;
        }

        for (ClsSourceSplit split : splits) {
            unassignedSplits.put(split.getTopicPartition(), split);
        }
        addPartitionSplitChangeToPendingAssignments(splits);
        // Only registered reader ids are passed, so checkReaderRegistered cannot throw here.
        assignPendingPartitionSplits(context.registeredReaders().keySet());
    }

    /**
     * Example: fetched {A,B,C}, assigned {A}, pending {B,D} gives new {C} and removed {D}.
     * Unassigned splits need no separate pass because each one is also pending. The removed
     * partitions are only logged, and findNewSplits acts on the new ones alone.
     */
    synchronized PartitionChange getPartitionChange(Set<TopicPartition> fetchedPartitions) {
        Set<TopicPartition> removedPartitions = new HashSet<>();
        java.util.function.Consumer<TopicPartition> dedupOrMarkAsRemoved =
                (tp) -> {
                    if (!fetchedPartitions.remove(tp)) {
                        removedPartitions.add(tp);
                    }
                };

        assignedSplits.keySet().forEach(dedupOrMarkAsRemoved);
        pendingSplitAssignment.forEach(
                (reader, splits) ->
                        splits.forEach(split -> dedupOrMarkAsRemoved.accept(split.getTopicPartition())));

        if (!fetchedPartitions.isEmpty()) {
            LOG.info("Discovered new partitions: {}", fetchedPartitions);
        }
        if (!removedPartitions.isEmpty()) {
            LOG.info("Discovered removed partitions: {}", removedPartitions);
        }

        return new PartitionChange(fetchedPartitions, removedPartitions);
    }

    private void addPartitionSplitChangeToPendingAssignments(Collection<ClsSourceSplit> splits) {
        // Owners are computed against the configured parallelism, not the set of registered
        // readers, so a split can be queued for a reader that has not registered yet.
        int numReaders = context.currentParallelism();
        LOG.info("Adding {} splits to pending assignments, current parallelism: {}", splits.size(), numReaders);
        for (ClsSourceSplit split : splits) {
            int ownerReader = getSplitOwner(split.getTopicPartition(), numReaders);
            LOG.info("Split {} assigned to reader {}", split.getTopicPartition(), ownerReader);
            pendingSplitAssignment
                    .computeIfAbsent(ownerReader, r -> new HashSet<>())
                    .add(split);
        }
        LOG.info("Pending split assignment state: {}", pendingSplitAssignment.keySet());
    }

    /**
     * Every id must be a registered reader, otherwise IllegalStateException is thrown. Each
     * reader's pending bucket is sent in a single assignSplits call covering all readers.
     */
    private void assignPendingPartitionSplits(Set<Integer> pendingReaders) {
        Map<Integer, List<ClsSourceSplit>> incrementalAssignment = new HashMap<>();

        for (int reader : pendingReaders) {
            checkReaderRegistered(reader);

            // remove takes the bucket out of the map, so the same splits are not delivered again
            // on a later call.
            Set<ClsSourceSplit> pendingAssignmentForReader =
                    pendingSplitAssignment.remove(reader);

            if (pendingAssignmentForReader != null && !pendingAssignmentForReader.isEmpty()) {
                incrementalAssignment
                        .computeIfAbsent(reader, ignored -> new ArrayList<>())
                        .addAll(pendingAssignmentForReader);

                pendingAssignmentForReader.forEach(
                        split -> {
                            assignedSplits.put(split.getTopicPartition(), split);
                            unassignedSplits.remove(split.getTopicPartition());
                        });
            }
        }

        if (!incrementalAssignment.isEmpty()) {
            LOG.info("Assigning splits to readers {}", incrementalAssignment);
            context.assignSplits(new SplitsAssignment<>(incrementalAssignment));
        }
    }

    /**
     * The topic hash times 31 may overflow, and masking with MAX_VALUE clears the sign bit so the
     * modulo is never negative. Partitions of one topic then spread round-robin from that start.
     * Example: startIndex 3, partition 2 and 4 readers give (3+2)%4 = 1. A numReaders of zero
     * throws ArithmeticException.
     */
    static int getSplitOwner(TopicPartition tp, int numReaders) {
        int startIndex = ((tp.topic().hashCode() * 31) & Integer.MAX_VALUE) % numReaders;
        // the partition id is used as the offset clockwise from the start index
        return (startIndex + tp.partition()) % numReaders;
    }

    @Override
    public void handleSplitRequest(int subtaskId, @Nullable String requestedHostname) {
        LOG.info("Received split request from subtask: {}.", subtaskId);
    }

    @Override
    public synchronized void addSplitsBack(List<ClsSourceSplit> splits, int subtaskId) {
        LOG.info(
                "Adding splits back from subtask: {}, splits: {}, registered readers: {}",
                subtaskId,
                splits,
                context.registeredReaders().keySet());
        for (ClsSourceSplit split : splits) {
            unassignedSplits.put(split.getTopicPartition(), split);
        }
        addPartitionSplitChangeToPendingAssignments(splits);

        if (context.registeredReaders().containsKey(subtaskId)) {
            LOG.info("Reader {} is already registered, assigning splits immediately.", subtaskId);
            // reader already registered
            assignPendingPartitionSplits(Collections.singleton(subtaskId));
        } else {
            LOG.info("Reader {} is not registered yet, splits will be assigned when reader registers.", subtaskId);
        }
    }

    @Override
    public synchronized void addReader(int subtaskId) {
        LOG.info(
                "Adding reader {} to ClsSourceEnumerator for consumer group {}, registered readers: {}, pending assignments: {}",
                subtaskId,
                config.getConsumerGroupName(),
                context.registeredReaders().keySet(),
                pendingSplitAssignment.keySet());
        assignPendingPartitionSplits(Collections.singleton(subtaskId));
    }

    @Override
    public ClsSourceEnumState snapshotState(long checkpointId) throws Exception {
        LOG.info("Enumerator checkpoint {} begin, assigned splits {}, unassigned splits {}.", checkpointId, assignedSplits.size(), unassignedSplits.size());
        return new ClsSourceEnumState(assignedSplits.values(), unassignedSplits.values());
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        LOG.info("Enumerator checkpoint {} finished.", checkpointId);
    }

    @Override
    public void close() {
        LOG.info("Closing ClsSourceEnumerator.");
        consumer.close();
    }

    private void checkReaderRegistered(int readerId) {
        if (!context.registeredReaders().containsKey(readerId)) {
            throw new IllegalStateException(
                    String.format("Reader %d is not registered to source coordinator", readerId));
        }
    }

    /**
     * Result of getPartitionChange. newPartitions is the caller's fetched set itself, left holding
     * only the unknown partitions.
     */
    static class PartitionChange {
        private final Set<TopicPartition> newPartitions;
        private final Set<TopicPartition> removedPartitions;

        PartitionChange(Set<TopicPartition> newPartitions, Set<TopicPartition> removedPartitions) {
            this.newPartitions = newPartitions;
            this.removedPartitions = removedPartitions;
        }

        public Set<TopicPartition> getNewPartitions() {
            return newPartitions;
        }

        public Set<TopicPartition> getRemovedPartitions() {
            return removedPartitions;
        }

        public boolean isEmpty() {
            return newPartitions.isEmpty() && removedPartitions.isEmpty();
        }
    }
}
