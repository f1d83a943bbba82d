/*
 * Plugs a CLS log consumer into Flink's split-based source API, turning consumer records into
 * RowData through a caller-supplied deserialization schema. The enumerator is built fresh, or from
 * checkpointed enumerator state on restore. Each reader gets a fetcher manager whose split readers
 * push fetched batches into a queue. The reader drains that queue and hands the records to the
 * record emitter for decoding. Splits and enumerator state are checkpointed through the two
 * serializers returned here.
 */
package com.pelravik.flink.connector.cls.source.table;

import com.pelravik.flink.connector.cls.source.enumerator.ClsSourceEnumState;
import com.pelravik.flink.connector.cls.source.enumerator.ClsSourceEnumStateSerializer;
import com.pelravik.flink.connector.cls.source.enumerator.ClsSourceEnumerator;
import com.pelravik.flink.connector.cls.source.reader.ClsSourceFetcherManager;
import com.pelravik.flink.connector.cls.source.reader.ClsSourceReader;
import com.pelravik.flink.connector.cls.source.reader.ClsSourceRecordEmitter;
import com.pelravik.flink.connector.cls.source.reader.ClsSourceSplitReader;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.pelravik.flink.connector.cls.source.split.ClsSourceSplitSerializer;
import com.tencentcloudapi.cls.consumer.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.cls.consumer.config.Config;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.UserCodeClassLoader;

/**
 * The config and schema are the only state, and every enumerator and reader this source creates
 * shares them.
 */
public class ClsSource implements Source<RowData, ClsSourceSplit, ClsSourceEnumState> {
    private final Config config;
    private final DeserializationSchema<RowData> schema;

    public ClsSource(Config config, DeserializationSchema<RowData> schema) {
        this.config = config;
        this.schema = schema;
    }

    @Override
    public Boundedness getBoundedness() {
        // Marking the source unbounded makes Flink treat it as a streaming source that never
        // reports end of input, so jobs using it run until cancelled.
        return Boundedness.CONTINUOUS_UNBOUNDED;
    }

    @Override
    public SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> createEnumerator(SplitEnumeratorContext<ClsSourceSplit> context) throws Exception {
        return new ClsSourceEnumerator(context, config);
    }

    @Override
    public SplitEnumerator<ClsSourceSplit, ClsSourceEnumState> restoreEnumerator(SplitEnumeratorContext<ClsSourceSplit> context, ClsSourceEnumState enumState) throws Exception {
        // Restoring passes the checkpointed enumerator state so the enumerator resumes from it
        // instead of starting over.
        return new ClsSourceEnumerator(context, config, enumState);
    }

    @Override
    public SourceReader<RowData, ClsSourceSplit> createReader(SourceReaderContext context) throws Exception {
        // This one queue goes to both the fetcher manager, whose split readers add fetched
        // batches, and the reader, which takes them out, so both must receive the same instance.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<ConsumerRecord>> elementsQueue
                = new FutureCompletingBlockingQueue<>();

        // initialize the schema with metric group and user code classloader for later use
        this.schema.open(new DeserializationSchema.InitializationContext() {
            @Override
            public MetricGroup getMetricGroup() {
                return context.metricGroup().addGroup("deserializer");
            }

            @Override
            public UserCodeClassLoader getUserCodeClassLoader() {
                return context.getUserCodeClassLoader();
            }
        });
        // The schema has to be opened before the emitter decodes any record, which is why open
        // runs here ahead of building the reader.
        ClsSourceRecordEmitter recordEmitter = new ClsSourceRecordEmitter(schema);
        return new ClsSourceReader(
                context,
                config,
                elementsQueue,
                new ClsSourceFetcherManager(
                        elementsQueue,
                        () -> {
                            // The fetcher manager calls this supplier to build each split reader.
                            // A supplier cannot throw checked exceptions, so an SDK failure while
                            // constructing one is rethrown as an unchecked exception carrying the
                            // cause.
                            try {
                                return new ClsSourceSplitReader(context, config);
                            } catch (TencentCloudSDKException e) {
                                throw new RuntimeException("Failed to create ClsSourceSplitReader", e);
                            }
                        }
                ),
                recordEmitter);
    }

    @Override
    public SimpleVersionedSerializer<ClsSourceSplit> getSplitSerializer() {
        return new ClsSourceSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<ClsSourceEnumState> getEnumeratorCheckpointSerializer() {
        return new ClsSourceEnumStateSerializer();
    }
}
