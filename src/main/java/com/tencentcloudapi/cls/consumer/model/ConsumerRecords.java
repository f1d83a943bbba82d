/*
 * Groups polled consumer records by topic partition, along with the next offset to pull from each
 * partition. Callers read records per partition, the set of partitions or totals, and merge folds
 * another batch in key by key.
 */
package com.tencentcloudapi.cls.consumer.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsumerRecords {

    /**
     * A shared instance whose maps cannot be changed; empty() gives each caller its own instance
     * instead, which can be merged into.
     */
    public final static ConsumerRecords EMPTY = new ConsumerRecords(Collections.emptyMap(), Collections.emptyMap());

    private final Map<TopicPartition, List<ConsumerRecord>> records;
    private final Map<TopicPartition, Long> nextOffsets;

    public ConsumerRecords() {
        this.records = new HashMap<>();
        this.nextOffsets = new HashMap<>();
    }

    /**
     * Stores the given maps as they are without copying, so merge writes into them; with
     * unmodifiable maps, merging a non-empty batch throws.
     */
    public ConsumerRecords(Map<TopicPartition, List<ConsumerRecord>> records, Map<TopicPartition, Long> nextOffsets) {
        this.records = records;
        this.nextOffsets = nextOffsets;
    }

    public List<ConsumerRecord> records(TopicPartition partition) {
        List<ConsumerRecord> recs = this.records.get(partition);
        if (recs == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(recs);
    }

    public Map<TopicPartition, Long> nextOffsets() {
        return this.nextOffsets;
    }

    /**
     * Unboxes the stored Long, so a partition with no entry here throws NullPointerException
     * instead of returning a default.
     */
    public long nextOffsets(TopicPartition topicPartition) {
        return this.nextOffsets.get(topicPartition);
    }

    /**
     * Taken from the records map only, so a partition that appears only in nextOffsets is not
     * listed.
     */
    public Set<TopicPartition> topicPartitions() {
        return Collections.unmodifiableSet(this.records.keySet());
    }

    /**
     * Replaces per key instead of appending: if this holds p0 with [a] and other holds p0 with
     * [b], p0 ends up with [b] only.
     */
    public void merge(ConsumerRecords other) {
        this.records.putAll(other.records);
        this.nextOffsets.putAll(other.nextOffsets);
    }

    public int recordCount() {
        int count = 0;
        for (List<ConsumerRecord> recs : this.records.values()) {
            count += recs.size();
        }
        return count;
    }

    public int logCount() {
        int count = 0;
        for (List<ConsumerRecord> recs : this.records.values()) {
            for (ConsumerRecord rec : recs) {
                count += rec.logs().size();
            }
        }
        return count;
    }

    public static ConsumerRecords empty() {
        return new ConsumerRecords();
    }
}
