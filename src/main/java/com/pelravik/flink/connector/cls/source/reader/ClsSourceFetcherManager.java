/*
 * Adds nothing to Flink's SingleThreadFetcherManager; it only fixes the record type to
 * ConsumerRecord and the split type to ClsSourceSplit.
 */
package com.pelravik.flink.connector.cls.source.reader;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;
import com.tencentcloudapi.cls.consumer.model.ConsumerRecord;

import java.util.function.Supplier;

import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.fetcher.SingleThreadFetcherManager;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;

/**
 * One fetcher thread, running one split reader over all the reader's splits, filling the queue
 * that the reader drains.
 */
public class ClsSourceFetcherManager extends SingleThreadFetcherManager<ConsumerRecord, ClsSourceSplit> {

    public ClsSourceFetcherManager(
            FutureCompletingBlockingQueue<RecordsWithSplitIds<ConsumerRecord>> elementsQueue,
            Supplier<SplitReader<ConsumerRecord, ClsSourceSplit>> splitReaderSupplier) {
        // The same queue has to be the one given to ClsSourceReader, which drains what the fetcher
        // puts in it.
        super(elementsQueue, splitReaderSupplier);
    }
}
