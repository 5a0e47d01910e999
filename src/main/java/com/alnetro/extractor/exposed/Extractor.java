package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.InputStream;

/**
 * What the driver calls on an extractor for one request: list partitions (or files), extract one
 * of them, expand credentials, and read and write the pipeline state (cookie).
 */
public interface Extractor {

    /**
     * One unit of work in a listing. The offsets bound what can be read of it; a whole file is 0,
     * 1, 1. extraArgs is handed back to the extractor when the partition is extracted.
     */
    class Partition {
        public String name;
        public long lowestAvailableOffset;
        public long highestAvailableOffset;
        public long futureAvailableOffset;
        public String extraArgs;

        public Partition(String name, long lowestAvailableOffset, long highestAvailableOffset,
                         long futureAvailableOffset, String extraArgs) {
            this.name = name;
            this.lowestAvailableOffset = lowestAvailableOffset;
            this.highestAvailableOffset = highestAvailableOffset;
            this.futureAvailableOffset = futureAvailableOffset;
            this.extraArgs = extraArgs;
        }

        // a whole file
        public Partition(String name, String extraArgs) {
            this(name, 0, 1, 1, extraArgs);
        }
    }

    void expandCredentials(PartitionInfo partitionInfo, boolean standalone);

    InputStream extractFile(PartitionInfo partitionInfo) throws Exception;

    byte[] getCookie() throws Exception;

    Iterable<Partition> makeListPartitionsIterator(PartitionInfo partitionInfo) throws Exception;

    void parseCookie(PartitionInfo partitionInfo);

    Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo) throws Exception;
}
