/*
 * Streams one Iceberg file scan task as a new Parquet byte stream. read parses the pipeline and
 * task JSON, builds a column projection, and starts a writer thread. That thread opens the task's
 * Parquet data file, drops deleted rows and rows failing the residual, and rewrites the remaining
 * records into a pipe. The caller reads the pipe's input end, and closing it blocks until the
 * writer thread has finished. flush moves bytes buffered in a StreamingOutputFile into the pipe,
 * and createS3FileIO builds a FileIO for S3 reads.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.ScanTaskParser;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.data.DeleteFilter;
import org.apache.iceberg.data.GenericDeleteFilter;
import org.apache.iceberg.data.IdentityPartitionConverters;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.util.PartitionUtil;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.schema.MessageType;

public class IcebergFileReader {
    /**
     * Row group size for the rewritten Parquet output, 8 MiB, kept as a string because writer
     * properties take string values; the out-of-memory message in read points at this size.
     */
    private static final String ROW_GROUP_SIZE_BYTES_STR = Integer.toString(8 * 1024 * 1024);
    private static final String PAGE_SIZE_BYTES_STR = Integer.toString(1024 * 1024);

    /**
     * Builds an S3FileIO from only the entries whose keys start with "s3." or "client.", so for
     * example {"s3.endpoint": x, "format": y} initializes it with {"s3.endpoint": x}; the null
     * check is an assert, so with assertions off a null map fails at entrySet instead.
     */
    public static S3FileIO createS3FileIO(Map<String, String> extraProperties) {
        S3FileIO s3FileIO = new S3FileIO();
        Map<String, String> ioProperties = new HashMap<>();

        assert (extraProperties != null);
        for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
            // copy any properties that start with "s3." or "client."
            if (entry.getKey().startsWith("s3.") || entry.getKey().startsWith("client.")) {
                ioProperties.put(entry.getKey(), entry.getValue());
            }
        }

        s3FileIO.initialize(ioProperties);
        return s3FileIO;
    }

    // Apply the residual filter if needed.
    private static CloseableIterable<Record> applyResidual(
            CloseableIterable<Record> records, Schema recordSchema, Expression residual) {
        assert (residual == null || residual == Expressions.alwaysTrue());

        if (residual != null && residual != Expressions.alwaysTrue()) {
            // The wrapper converts each record to the internal value representations the Evaluator
            // compares against, and the filter is lazy, so rows are tested only as the result is
            // iterated.
            InternalRecordWrapper wrapper = new InternalRecordWrapper(recordSchema.asStruct());
            Evaluator filter = new Evaluator(recordSchema.asStruct(), residual, false);
            return CloseableIterable.filter(records, record -> filter.eval(wrapper.wrap(record)));
        }

        return records;
    }

    /**
     * Opens a lazy reader over just the task's byte range of the file, projected to
     * fileProjection, with column names matched ignoring case; identity partition values come from
     * the task as constants, since the file may not store them.
     */
    private static CloseableIterable<Record> openFile(
            FileIO io, FileScanTask task, Schema fileProjection, NameMapping nameMapping) {
        // Only Parquet data files are supported.
        if (task.file().format() != FileFormat.PARQUET) {
            ExtractorDriver.exitOnError("Unsupported Iceberg data type %s, use PARQUET", task.file().format());
        }

        InputFile input = io.newInputFile(task.file().path().toString());

        Map<Integer, ?> partition =
                PartitionUtil.constantsMap(task, IdentityPartitionConverters::convertConstant);
        // reuseContainers lets the reader refill the same Record object for each row, so each
        // record has to be fully consumed before the next is read, as the write loop in read does.
        Parquet.ReadBuilder parquet =
                Parquet.read(input)
                        .project(fileProjection)
                        .createReaderFunc(
                                fileSchema ->
                                        GenericParquetReaders.buildReader(fileProjection, fileSchema, partition))
                        .split(task.start(), task.length())
                        .reuseContainers()
                        .withNameMapping(nameMapping)
                        .caseSensitive(false)
                        .filter(task.residual());

        return parquet.build();
    }

    /**
     * Input end of the pipe whose close also joins the writer thread, so closing the stream
     * returned by read means the task's output is complete; writingThread must be assigned before
     * close is called.
     */
    private static class JoinablePipedInputStream extends PipedInputStream {
        public JoinablePipedInputStream(int bufferSize) {
            super(bufferSize);
        }

        @Override
        public void close() throws IOException {
            // The input end is closed before the join so a writer blocked on a full pipe gets an
            // IOException instead of waiting forever.
            super.close();

            // wait for writing thread to finish
            try {
                writingThread.join();
            } catch (Exception e) {
                ExtractorDriver.exitOnException("closing write thread", e);
            }
        }
        public Thread writingThread;
    }

    /**
     * Joins each inner array of name segments with '.', so [["a","b"],["c"]] becomes ["a.b", "c"]
     * and an empty inner array becomes "".
     */
    private static List<String> parsePaths(JsonArray jsonPaths) {
        List<String> pathsList = new ArrayList<>();
        for(JsonElement path : jsonPaths) {
            StringBuilder joinedPath = new StringBuilder();
            boolean first = true;
            for (JsonElement subPath : path.getAsJsonArray()) {
               if (!first) {
                   joinedPath.append('.');
               }
               first = false;
               joinedPath.append(subPath.getAsString());
            }
            pathsList.add(joinedPath.toString());
        }

        return pathsList;
    }
    /*
     * @param pipelineJsonStr -- extractors json for pipeline
     * @param extraArgsStr    -- extra arguments for this task(data_scan_task)
     * @param fileIO          -- to use for reading files
     * @return return stream with data for this task. Stream should be closed
     *         before task can be considered done.
     */
    public static InputStream read(String pipelineJsonStr, String extraArgsStr, FileIO fileIO) throws IOException {
        JsonObject pipelineJson = JsonParser.parseString(pipelineJsonStr).getAsJsonObject();
        JsonObject extraArgs = JsonParser.parseString(extraArgsStr).getAsJsonObject();

        String taskString = extraArgs.get("task").getAsString();
        // The task JSON is the string under the "task" key, the key written by
        // IcebergFileScanTaskToPartitionIterable; true makes the parse case-sensitive.
        FileScanTask task = ScanTaskParser.fromJson(taskString, true);

        JsonObject schemaJson = pipelineJson.get("schema_metadata").getAsJsonObject();
        NameMapping nameMapping = null;
        if (schemaJson.has("name_mapping")) {
            nameMapping = NameMappingParser.fromJson(schemaJson.get("name_mapping").getAsString());
        }

        Schema originalSchema = SchemaParser.fromJson(schemaJson.get("schema").getAsString());
        // Get the projection for file column names from the pipeline json paths.
        List<String> pathsList = parsePaths(pipelineJson.get("json_paths").getAsJsonArray());

        // select looks the dotted names up case-sensitively and skips names it cannot find, which
        // is how the projection can end up empty.
        Schema projectedSchema = originalSchema.select(pathsList);

        if (projectedSchema.columns().isEmpty()) {
            // Corner case. Read all columns from table if jsonPaths ask for none.
            projectedSchema = originalSchema;
        }
        final Schema projection = projectedSchema;

        // The 8192-byte pipe buffer bounds how far the writer can run ahead; a write into a full
        // pipe blocks until the caller reads.
        JoinablePipedInputStream pipeInputStream = new JoinablePipedInputStream(8192);
        final PipedOutputStream pipeOutput = new PipedOutputStream(pipeInputStream);

        final NameMapping finalNameMapping = nameMapping;
        // The thread owns fileIO and closes it through try-with-resources, so the caller must not
        // reuse it after read returns; failures in the thread go to ExtractorDriver instead of
        // reaching the reader.
        Thread dataWriterThread = new Thread(() -> {


            try (FileIO theFileIO = fileIO) {
                // The delete filter's required schema adds any columns the task's delete files
                // need for matching, so the file is read with readSchema while the writer is built
                // for projection.
                DeleteFilter<Record> deletes = new GenericDeleteFilter(theFileIO, task, task.schema(), projection);
                Schema readSchema = deletes.requiredSchema();

                try (CloseableIterable<Record> unfilteredRecords =
                             openFile(theFileIO, task, readSchema, finalNameMapping);
                     CloseableIterable<Record> filteredRecords =
                             deletes.filter(unfilteredRecords);
                     CloseableIterable<Record> records =
                             applyResidual(filteredRecords, readSchema, task.residual())) {

                    boolean isEmpty = true;
                    // Holds the writer's output bytes in memory until flush sends them to the
                    // pipe.
                    StreamingOutputFile pipedFile = new StreamingOutputFile();
                    try (DataWriter<Record> dataWriter =
                                 Parquet.writeData(pipedFile)
                                         .schema(projection)
                                         .createWriterFunc(GenericParquetWriter::create)
                                         .withSpec(task.spec())
                                         .withPartition(task.partition())
                                         .overwrite(false)
                                         .set(org.apache.iceberg.TableProperties.PARQUET_ROW_GROUP_SIZE_BYTES,
                                         ROW_GROUP_SIZE_BYTES_STR)
                                         .set(org.apache.iceberg.TableProperties.PARQUET_PAGE_SIZE_BYTES,
                                        PAGE_SIZE_BYTES_STR)
                                         .build()) {

                        // Flushing after each record sends whatever the Parquet writer has emitted
                        // so far, though it can still hold buffered data until it closes.
                        for (Record record : records) {
                            dataWriter.write(record);
                            flush(pipedFile, pipeOutput);
                            isEmpty = false;
                        }
                    }

                    // Closing the DataWriter emits its remaining bytes, which this flush sends.
                    flush(pipedFile, pipeOutput);
                    if (isEmpty) {
                        // no records were written, so write out an empty parquet file with the projected schema
                        MessageType parquetSchema = ParquetSchemaUtil.convert(projection, "table");
                        // ParquetFileWriter is driven directly with start and end, so a file with
                        // the projected schema but no row group is written.
                        ParquetFileWriter writer = new ParquetFileWriter(IcebergParquetIO.file(pipedFile), parquetSchema,
                                ParquetFileWriter.Mode.CREATE, ParquetWriter.DEFAULT_BLOCK_SIZE, ParquetWriter.MAX_PADDING_SIZE_DEFAULT,
                                ParquetProperties.DEFAULT_COLUMN_INDEX_TRUNCATE_LENGTH, ParquetProperties.DEFAULT_STATISTICS_TRUNCATE_LENGTH,
                                ParquetProperties.DEFAULT_PAGE_WRITE_CHECKSUM_ENABLED);
                        writer.start();
                        writer.end(Collections.emptyMap());

                        flush(pipedFile, pipeOutput);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out of memory gets its own message naming the heap setting and the row group
                // size.
                String format =
                        "Hit Out of memory error when processing FileScanTask: %s. "
                        + "Increase 'pipelines_iceberg_data_workers_heap_size' global or reduce "
                        + "parquet row group size to avoid this.";
                ExtractorDriver.exitOnError(format, e.getMessage()) ;
            } catch (Throwable t) {
                ExtractorDriver.exitOnException("processing FileScanTask", t);
            }

            try {
                // Closing the output end is what gives the reader end of stream.
                pipeOutput.close();
            } catch (IOException e) {
                ExtractorDriver.exitOnException("closing PipedOutputStream", e);
            }

        });

        // Assigned before start so close on the returned stream has a thread to join.
        pipeInputStream.writingThread = dataWriterThread;
        dataWriterThread.start();
        return pipeInputStream;
    }

    /**
     * Sends and clears whatever the file has buffered; reset keeps the same bytes from being sent
     * twice, and an empty buffer writes nothing.
     */
    public static void flush(StreamingOutputFile file, OutputStream ostream) throws Exception {
        if (file.hasContents()) {
            ostream.write(file.toByteArray());
            ostream.flush();
            file.reset();
        }
    }
}
