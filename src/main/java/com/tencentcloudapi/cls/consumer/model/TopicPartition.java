/*
 * Immutable key naming one partition of one topic, used in sets and maps by the consumer and the
 * connector. equals and hashCode both use topic and partition, so they stay consistent, and
 * toString gives forms such as "a-0".
 */
package com.tencentcloudapi.cls.consumer.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One partition of a topic. Equal topic and partition make equal keys.
 */
public final class TopicPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String topic;
    private final int partition;

    public TopicPartition(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition that = (TopicPartition) o;
        // Objects.equals lets a null topic compare equal to another null topic instead of
        // throwing.
        return partition == that.partition && Objects.equals(topic, that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        return topic + "-" + partition;
    }
}
