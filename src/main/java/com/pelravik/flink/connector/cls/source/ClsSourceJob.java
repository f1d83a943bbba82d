/*
 * Builds a consumer config from eight command-line arguments and a row type in which each named
 * log key is a string column, with the timestamp key added last as a BIGINT column. It then runs a
 * Flink stream that reads through ClsSource, decodes each log as JSON into RowData with that row
 * type, and prints every row.
 */
package com.pelravik.flink.connector.cls.source;

import com.pelravik.flink.connector.cls.source.table.ClsSource;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.PullLogResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.formats.common.TimestampFormat;
import org.apache.flink.formats.json.JsonRowDataDeserializationSchema;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;

/**
 * Reads a consumer group's logs into a local Flink environment and prints them as rows.
 *
 * <p>Arguments: region logsetId topicIds(comma-separated) accessId accessKey consumerGroup
 * startTime("begin", "end" or Unix seconds) fields(comma-separated log keys).
 */
public class ClsSourceJob {

    public static void main(String[] args) throws Exception {
        // Any other argument count exits with status 1 before the arguments are read, so indexes 0
        // to 7 below are always present.
        if (args.length != 8) {
            System.err.println("Usage: ClsSourceJob region logsetId topicIds accessId accessKey consumerGroup startTime fields");
            System.exit(1);
        }
        Config config = new Config.Builder()
                .region(args[0])
                .logsetId(args[1])
                .topicIds(Arrays.asList(args[2].split(",")))
                .accessID(args[3])
                .accessKey(args[4])
                .consumerGroupName(args[5])
                .offsetStartTime(args[6])
                .build();

        // Copied into an ArrayList because Arrays.asList is fixed-size and the timestamp key is
        // appended below; for example "a,b" becomes [a, b, TimestampKey].
        List<String> names = new ArrayList<>(Arrays.asList(args[7].split(",")));
        List<LogicalType> types = new ArrayList<>();
        // One VARCHAR of maximum length per log key, so names and types keep the same length and
        // match by index.
        names.forEach(name -> types.add(new VarCharType(VarCharType.MAX_LENGTH)));
        // The timestamp column goes last, after every log key, matched by the BIGINT type added
        // next.
        names.add(PullLogResponse.TimestampKey);
        types.add(new BigIntType());
        RowType rowType = RowType.of(types.toArray(new LogicalType[0]), names.toArray(new String[0]));
        // The flags are failOnMissingField=false and ignoreParseErrors=true: a missing key becomes
        // a null column, and a log that is not valid JSON yields a null row, which the record
        // emitter drops.
        JsonRowDataDeserializationSchema schema = new JsonRowDataDeserializationSchema(
                rowType, InternalTypeInfo.of(rowType), false, true, TimestampFormat.ISO_8601);

        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Offsets are committed to the group when a checkpoint completes.
        env.enableCheckpointing(10_000);
        // The produced type from the schema tells Flink the type of the stream's RowData elements.
        env.fromSource(new ClsSource(config, schema), WatermarkStrategy.<RowData>noWatermarks(), "cls-source", schema.getProducedType())
                .print();
        env.execute("cls-source");
    }
}
