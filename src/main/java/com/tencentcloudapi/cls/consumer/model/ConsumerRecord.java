package com.tencentcloudapi.cls.consumer.model;

import java.util.List;

/**
 * One pulled result for a topic partition. All fields are final and set only by the constructor.
 */
public class ConsumerRecord {

    private final String topic;
    private final int partition;
    private final long initOffset;
    private final long offset;
    private final long timestamp;
    private final List<byte[]> logs;

    /**
     * Creates a record
     *
     * @param topic     The topic this record is received from
     * @param partition The partition of the topic this record is received from
     * @param initOffset   The position of this record at the partition that was used for pulling
     * @param offset    The position of this record at the partition
     * @param timestamp The timestamp of the record
     * @param logs      The CLS log list
     */
    public ConsumerRecord(String topic,
                          int partition,
                          long initOffset,
                          long offset,
                          long timestamp,
                          List<byte[]> logs) {
        // Only topic is checked. Logs may be null, and then ConsumerRecords.logCount() fails on
        // this record.
        if (topic == null) {
            throw new IllegalArgumentException("Topic cannot be null");
        }
        this.topic = topic;
        this.partition = partition;
        this.initOffset = initOffset;
        this.offset = offset;
        this.timestamp = timestamp;
        // The list is kept as given and not copied, so later changes by the caller show through
        // logs().
        this.logs = logs;
    }

    /**
     * The topic this record is received from
     */
    public String topic() {
        return this.topic;
    }

    /**
     * The partition from which this record is received
     */
    public int partition() {
        return this.partition;
    }

    /**
     * The position at the partition that was used for pulling this record
     */
    public long initOffset() {
        return this.initOffset;
    }

    /**
     * The position of this record at the partition
     */
    public long offset() {
        return this.offset;
    }

    /**
     * The timestamp of the record.
     */
    public long timestamp() {
        return this.timestamp;
    }

    /**
     * The CLS log list.
     */
    public List<byte[]> logs() {
        return this.logs;
    }
}
