/*
 * Plans the files of one table snapshot, optionally filtered by a JSON where clause, and exposes
 * each FileScanTask as an Extractor.Partition. Each partition's payload is JSON holding the
 * serialized task and the snapshot's id and timestamp. Planning happens in the constructor, and
 * close releases the planned tasks and the catalog.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.ScanTaskParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.ExpressionParser;

public class IcebergFileScanTaskToPartitionIterable implements CloseableIterable<Extractor.Partition> {

  private final org.apache.iceberg.io.CloseableIterable<FileScanTask> fileScanTasks;
  private final Catalog catalog;
  private final Snapshot currSnapshot;

  public IcebergFileScanTaskToPartitionIterable(
      Catalog catalog, Snapshot snapshot, Table table, String whereClause) {
    // A null or empty where clause scans the whole snapshot; otherwise the clause is parsed
    // against the table schema and applied as a scan filter.
    if (whereClause != null && !whereClause.isEmpty()) {
      Expression expr = ExpressionParser.fromJson(whereClause, table.schema());
      fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).filter(expr).planFiles();
    } else {
      fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).planFiles();
    }
    this.catalog = catalog;
    this.currSnapshot = snapshot;
  }

  public void close() {
    try {
      fileScanTasks.close();

      // The catalog is closed here when it implements Closeable, so this iterable takes ownership
      // of it.
      if (catalog instanceof Closeable) {
        ((Closeable)catalog).close();
      }
    } catch (IOException e) {
      ExtractorDriver.exitOnException("closing tasks iterable", e);
    }
  }

  @Override
  public Iterator<Extractor.Partition> iterator() {
    return new Iterator<Extractor.Partition>() {
      // Each call to iterator walks the same planned tasks from the start.
      final private Iterator<FileScanTask> taskIterator = fileScanTasks.iterator();

      @Override
      public boolean hasNext() {
        return taskIterator.hasNext();
      }

      @Override
      public Extractor.Partition next() {
        assert hasNext();

        FileScanTask task = taskIterator.next();
        String serializedTask = ScanTaskParser.toJson(task);

        JsonObject jsonObject = new JsonObject();
        // The "task" key is what IcebergFileReader.read looks up in its extra arguments; the whole
        // object is then serialized again, so the task JSON travels as a nested string.
        jsonObject.addProperty("task", serializedTask);
        jsonObject.addProperty("snapshot_id", currSnapshot.snapshotId());
        jsonObject.addProperty("snapshot_timestamp", currSnapshot.timestampMillis());

        serializedTask = new Gson().toJson(jsonObject);

        return new Extractor.Partition(
            task.file().path().toString() + ":task", 0L, 1L, 1L, serializedTask);
      }
    };
  }
}
