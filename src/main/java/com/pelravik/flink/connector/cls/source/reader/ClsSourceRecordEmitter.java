/*
 * Turns one pulled ConsumerRecord into zero or more rows, one per log, then advances that split's
 * resume offset in the state passed in by the reader base.
 */
package com.pelravik.flink.connector.cls.source.reader;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplitState;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.table.data.RowData;

/**
 * Emits every log of a record through the schema, then moves the split state on to the offset
 * after the record.
 */
public class ClsSourceRecordEmitter implements RecordEmitter<ConsumerRecord, RowData, ClsSourceSplitState> {
    private final DeserializationSchema<RowData> schema;

    public ClsSourceRecordEmitter(DeserializationSchema<RowData> schema) {
        this.schema = schema;
    }

    @Override
    public void emitRecord(ConsumerRecord record, SourceOutput<RowData> output, ClsSourceSplitState splitState) throws Exception {
        for (byte[] log : record.logs()) {
            RowData row = schema.deserialize(log);
            // The schema returns null for input it skips, such as unparseable JSON when parse
            // errors are ignored; such logs are dropped but still count as consumed.
            if (row != null) {
                output.collect(row);
            }
        }
        // Set only after all logs are emitted, so a record at offset 41 leaves the state at 42 and
        // a later checkpoint resumes after that record instead of reading it again.
        splitState.setCurrentOffset(record.offset() + 1);
    }
}
