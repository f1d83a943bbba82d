/*
 * Shared fixture for the source tests. One stub per test class is started before its first test
 * and stopped after its last. The helpers give a config whose credentials match the stub, a JSON
 * schema that reads the message and timestamp, one-log groups, and a polling loop that drives a
 * SourceReader by hand.
 */
package com.pelravik.flink.connector.cls.source;

import com.pelravik.clsstub.ClsStubServer;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.PullLogResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.connector.testutils.source.reader.TestingReaderOutput;
import org.apache.flink.core.io.InputStatus;
import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonRowDataDeserializationSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the CLS stub on the port that the test run's endpoints name, and builds configs, the
 * schema and log groups for the connector tests.
 */
public abstract class ClsSourceTestSupport {
    protected static ClsStubServer stub;

    @BeforeAll
    protected static void startStub() throws Exception {
        stub = new ClsStubServer("test-id", "test-key");
        // The port comes from the stub.port system property, which the build must set;
        // Integer.getInteger gives null when it is absent.
        stub.start(Integer.getInteger("stub.port"));
    }

    @AfterAll
    protected static void stopStub() {
        stub.stop();
    }

    protected static Config config(String group, String... topics) {
        // The credentials must equal those given to the stub, and "begin" makes a new group with
        // no commits start at offset 0.
        return new Config.Builder().region("ap-test").logsetId("logset").topicIds(Arrays.asList(topics))
                .accessID("test-id").accessKey("test-key").consumerGroupName(group).offsetStartTime("begin")
                .heartBeatIntervalMs(300).dataFetchIntervalMs(50).build();
    }

    protected static JsonRowDataDeserializationSchema schema() {
        RowType rowType = RowType.of(new LogicalType[] {new VarCharType(VarCharType.MAX_LENGTH), new BigIntType()},
                new String[] {"message", PullLogResponse.TimestampKey});
        // With failOnMissingField false and ignoreParseErrors true, a log lacking a field yields
        // null in that column, and an unparseable log is skipped instead of failing the job.
        return new JsonRowDataDeserializationSchema(rowType, InternalTypeInfo.of(rowType), false, true, TimestampFormat.ISO_8601);
    }

    protected static void addLog(String topic, int partition, String message) {
        stub.addLogGroup(topic, partition, 1700000000L, Collections.singletonList(Collections.singletonMap("message", message)));
    }

    /** Polls the reader until it has emitted n rows, and gives their messages. */
    protected static List<String> read(SourceReader<RowData, ClsSourceSplit> reader, int n) throws Exception {
        TestingReaderOutput<RowData> output = new TestingReaderOutput<>();
        while (output.getEmittedRecords().size() < n) {
            // Waits only when the reader reports nothing more ready; the 30-second get throws
            // TimeoutException if no data arrives.
            if (reader.pollNext(output) != InputStatus.MORE_AVAILABLE) {
                reader.isAvailable().get(30, TimeUnit.SECONDS);
            }
        }
        // Returns every emitted row, which may be more than n if the last poll emitted several.
        return output.getEmittedRecords().stream().map(row -> row.getString(0).toString()).collect(Collectors.toList());
    }
}
