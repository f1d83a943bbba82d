/*
 * Checks that Config.Builder fills in default settings, derives the consumer-group timeout from
 * the heartbeat interval, and refuses missing required fields or out-of-range numbers.
 */
package com.tencentcloudapi.cls.consumer.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigTest {

    /**
     * Returns a builder with every required field set, so each test can change one setting or call
     * build() directly.
     */
    private static Config.Builder complete() {
        return new Config.Builder().region("ap-guangzhou").logsetId("logset").addTopicId("topic")
                .accessID("id").accessKey("key").consumerGroupName("group");
    }

    @Test
    void defaultsAndDerivedTimeout() {
        Config config = complete().build();
        assertEquals(3000, config.getHeartBeatIntervalMs());
        // The timeout is three heartbeat intervals: 3000 ms gives 9000 here, and 5000 ms gives
        // 15000 below.
        assertEquals(9000, config.getConsumerGroupTimeOutMs());
        assertEquals(1000, config.getDataFetchIntervalMs());
        assertEquals(10 * 1024 * 1024, config.getMaxFetchLogGroupSize());

        assertEquals(15000, complete().heartBeatIntervalMs(5000).build().getConsumerGroupTimeOutMs());
    }

    @Test
    void missingOrOutOfRangeValuesAreRefused() {
        // A missing region or consumer group name fails at build() with NullPointerException. A
        // build with no topic id at all fails with IllegalStateException instead.
        assertThrows(NullPointerException.class, () -> new Config.Builder().logsetId("l").addTopicId("t")
                .accessID("i").accessKey("k").consumerGroupName("g").build());
        assertThrows(NullPointerException.class, () -> new Config.Builder().region("r").logsetId("l")
                .addTopicId("t").accessID("i").accessKey("k").build());
        assertThrows(IllegalStateException.class, () -> new Config.Builder().region("r").logsetId("l")
                .accessID("i").accessKey("k").consumerGroupName("g").build());
        // The setters validate as soon as they are called, not at build(). A null key, a zero
        // heartbeat, a negative fetch interval, a zero group size and negative retries each throw
        // at the call.
        assertThrows(NullPointerException.class, () -> complete().accessKey(null));
        assertThrows(IllegalArgumentException.class, () -> complete().heartBeatIntervalMs(0));
        assertThrows(IllegalArgumentException.class, () -> complete().dataFetchIntervalMs(-1));
        assertThrows(IllegalArgumentException.class, () -> complete().maxFetchLogGroupSize(0));
        assertThrows(IllegalArgumentException.class, () -> complete().maxRetries(-1));
    }
}
