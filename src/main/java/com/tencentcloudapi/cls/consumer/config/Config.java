/*
 * Holds the immutable settings for a log consumer: where to read (region, logset, topics),
 * credentials, group identity, query and time range, and timing and size limits. Values are
 * gathered on the nested Builder, whose setters reject nulls and out-of-range numbers as soon as
 * they are called. build() then checks that every required field was set before the private
 * constructor copies them over. Each build() also generates a fresh consumer name, so two Configs
 * built from the same builder name different consumers.
 */
package com.tencentcloudapi.cls.consumer.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Config implements Serializable{

    private static final long serialVersionUID = 1L;

    private final String region;
    private final String logsetId;
    private final List<String> topicIds;
    private final String accessID;
    private final String accessKey;
    private final String consumerGroupName;
    /**
     * This consumer's own name within its group, unique per built Config, so that the service can
     * tell the group's consumers apart.
     */
    private final String consumerName;
    private final boolean internal;
    private final String query;
    private final String offsetStartTime;
    /**
     * Unlike the start time, which is held as a string, the end time is a number; it stays 0 when
     * the builder never sets it.
     */
    private final long offsetEndTime;
    private final boolean exitAfterFinish;
    private final int maxRetries;
    private final long heartBeatIntervalMs;
    /**
     * Always three heartbeat intervals: the Builder recomputes it whenever the interval is set and
     * offers no setter of its own, so a 5000 ms heartbeat gives 15000.
     */
    private final long consumerGroupTimeOutMs;
    private final long dataFetchIntervalMs;
    /**
     * Defaults to 10 * 1024 * 1024 = 10485760 and must be positive.
     */
    private final int maxFetchLogGroupSize;

    private Config(Builder builder) {
        this.region = builder.region;
        this.logsetId = builder.logsetId;
        // Copied so that later changes to the Builder's list, such as addTopicId after build(), do
        // not reach this Config.
        this.topicIds = new ArrayList<>(builder.topicIds);
        this.accessID = builder.accessID;
        this.accessKey = builder.accessKey;
        this.consumerGroupName = builder.consumerGroupName;
        // Group name plus a random UUID, for example "grp-" followed by 36 UUID characters; a new
        // UUID is drawn on each construction, so rebuilding yields a different consumer identity.
        this.consumerName = builder.consumerGroupName + "-" + UUID.randomUUID();
        this.internal = builder.internal;
        this.query = builder.query;
        this.offsetStartTime = builder.offsetStartTime;
        this.offsetEndTime = builder.offsetEndTime;
        this.exitAfterFinish = builder.exitAfterFinish;
        this.maxRetries = builder.maxRetries;
        this.heartBeatIntervalMs = builder.heartBeatIntervalMs;
        this.consumerGroupTimeOutMs = builder.consumerGroupTimeOutMs;
        this.dataFetchIntervalMs = builder.dataFetchIntervalMs;
        this.maxFetchLogGroupSize = builder.maxFetchLogGroupSize;
    }

    public static class Builder {
        private String region;
        private String logsetId;
        /**
         * Starts empty and must hold at least one entry by build(); duplicates are kept as given.
         */
        private List<String> topicIds = new ArrayList<>();
        private String accessID;
        private String accessKey;
        private String consumerGroupName;
        private boolean internal = false;
        private String query;
        private String offsetStartTime;
        private long offsetEndTime;
        private boolean exitAfterFinish = false;
        private int maxRetries = 3;
        private long heartBeatIntervalMs = 3000;
        /**
         * Field initializers run top to bottom, so this reads the 3000 default above and yields
         * 9000.
         */
        private long consumerGroupTimeOutMs = 3 * heartBeatIntervalMs;
        private long dataFetchIntervalMs = 1000;
        private int maxFetchLogGroupSize = 10 * 1024 * 1024;

        public Builder region(String region) {
            this.region = Objects.requireNonNull(region, "region cannot be null");
            return this;
        }

        public Builder logsetId(String logsetId) {
            this.logsetId = Objects.requireNonNull(logsetId, "logsetId cannot be null");
            return this;
        }

        public Builder topicIds(List<String> topicIds) {
            // Replaces any IDs added earlier with a copy of the given list; a null list throws,
            // but null elements inside it are not checked.
            this.topicIds = new ArrayList<>(Objects.requireNonNull(topicIds, "topicIds cannot be null"));
            return this;
        }

        public Builder addTopicId(String topicId) {
            // Appends to whatever list is current, so addTopicId after topicIds adds to the
            // replaced list.
            this.topicIds.add(Objects.requireNonNull(topicId, "topicId cannot be null"));
            return this;
        }

        public Builder accessID(String accessID) {
            this.accessID = Objects.requireNonNull(accessID, "accessID cannot be null");
            return this;
        }

        public Builder accessKey(String accessKey) {
            this.accessKey = Objects.requireNonNull(accessKey, "accessKey cannot be null");
            return this;
        }

        public Builder consumerGroupName(String consumerGroupName) {
            this.consumerGroupName = Objects.requireNonNull(consumerGroupName, "consumerGroupName cannot be null");
            return this;
        }

        public Builder internal(boolean internal) {
            this.internal = internal;
            return this;
        }

        /**
         * Left null when unset; build() does not require it, nor the start time below.
         */
        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder offsetStartTime(String offsetStartTime) {
            this.offsetStartTime = offsetStartTime;
            return this;
        }

        public Builder offsetEndTime(long offsetEndTime) {
            this.offsetEndTime = offsetEndTime;
            return this;
        }

        public Builder exitAfterFinish(boolean exitAfterFinish) {
            this.exitAfterFinish = exitAfterFinish;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            // Zero passes this check; only negative counts are rejected.
            if (maxRetries < 0) {
                throw new IllegalArgumentException("maxRetries must be non-negative");
            }
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder heartBeatIntervalMs(long heartBeatIntervalMs) {
            if (heartBeatIntervalMs <= 0) {
                throw new IllegalArgumentException("heartBeatIntervalMs must be positive");
            }
            this.heartBeatIntervalMs = heartBeatIntervalMs;
            // Keeps the group timeout tied to the interval and overwrites any earlier value, so
            // the timeout cannot be set independently.
            this.consumerGroupTimeOutMs = 3 * heartBeatIntervalMs;
            return this;
        }

        public Builder dataFetchIntervalMs(long dataFetchIntervalMs) {
            // Zero passes this check, so a zero fetch interval is allowed; only negatives throw.
            if (dataFetchIntervalMs < 0) {
                throw new IllegalArgumentException("dataFetchIntervalMs must be positive");
            }
            this.dataFetchIntervalMs = dataFetchIntervalMs;
            return this;
        }

        public Builder maxFetchLogGroupSize(int maxFetchLogGroupSize) {
            if (maxFetchLogGroupSize <= 0) {
                throw new IllegalArgumentException("maxFetchLogGroupSize must be positive");
            }
            this.maxFetchLogGroupSize = maxFetchLogGroupSize;
            return this;
        }

        public Config build() {
            // Required values are checked here as well as in their setters, because a setter that
            // was never called leaves its field null. These checks throw NullPointerException,
            // while an empty topic list throws IllegalStateException.
            Objects.requireNonNull(region, "region must be set");
            Objects.requireNonNull(logsetId, "logsetId must be set");
            if (topicIds.isEmpty()) {
                throw new IllegalStateException("At least one topicId must be set");
            }
            Objects.requireNonNull(accessID, "accessID must be set");
            Objects.requireNonNull(accessKey, "accessKey must be set");
            Objects.requireNonNull(consumerGroupName, "consumerGroupName must be set");
            return new Config(this);
        }
    }

    // Getter methods
    public String getRegion() { return region; }
    public String getLogsetId() { return logsetId; }
    /**
     * Returns a copy, so callers can modify the list without changing this Config.
     */
    public List<String> getTopicIds() { return new ArrayList<>(topicIds); }
    public String getAccessID() { return accessID; }
    public String getAccessKey() { return accessKey; }
    public String getConsumerGroupName() { return consumerGroupName; }
    public String getConsumerName() { return consumerName; }
    public boolean isInternal() { return internal; }
    public String getQuery() { return query; }
    public String getOffsetStartTime() { return offsetStartTime; }
    public long getOffsetEndTime() { return offsetEndTime; }
    public boolean isExitAfterFinish() { return exitAfterFinish; }
    public int getMaxRetries() { return maxRetries; }
    public long getHeartBeatIntervalMs() {return heartBeatIntervalMs; }
    public long getConsumerGroupTimeOutMs() {return consumerGroupTimeOutMs; }
    public long getDataFetchIntervalMs() {return dataFetchIntervalMs; }
    public int getMaxFetchLogGroupSize() {return maxFetchLogGroupSize; }

    @Override
    public String toString() {
        // accessKey and consumerName are left out of the string, while accessID is included.
        final StringBuilder sb = new StringBuilder();
        sb.append("Config{");
        sb.append("region='").append(region).append('\'');
        sb.append(", logsetId='").append(logsetId).append('\'');
        sb.append(", topicIds=").append(topicIds);
        sb.append(", accessID='").append(accessID).append('\'');
        sb.append(", consumerGroupName='").append(consumerGroupName).append('\'');
        sb.append(", internal=").append(internal);
        sb.append(", query='").append(query).append('\'');
        sb.append(", offsetStartTime='").append(offsetStartTime).append('\'');
        sb.append(", offsetEndTime=").append(offsetEndTime);
        sb.append(", exitAfterFinish=").append(exitAfterFinish);
        sb.append(", maxRetries=").append(maxRetries);
        sb.append(", heartBeatIntervalMs=").append(heartBeatIntervalMs);
        sb.append(", consumerGroupTimeOutMs=").append(consumerGroupTimeOutMs);
        sb.append(", dataFetchIntervalMs=").append(dataFetchIntervalMs);
        sb.append(", maxFetchLogGroupSize=").append(maxFetchLogGroupSize);
        sb.append('}');
        return sb.toString();
    }
}
