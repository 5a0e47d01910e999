package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.util.SnapshotUtil;

import static com.alnetro.extractor.impl.ExtractorDriver.exitOnError;

/**
 * Lists the files of snapshots as partitions. With wideDeletes, every live file of the snapshot
 * snapshotId; otherwise each snapshot after snapshotId (a null snapshotId: from the head's oldest
 * ancestor on) up to the head, oldest first, with only the files it added (and removed, for
 * ALL_ADDED_REMOVED). onSnapshot gets each snapshot's id before any of its files is returned.
 */
class SnapshotFileScanner implements CloseableIterable<Extractor.Partition> {
  enum EmitScope {
    // added data files
    DATA_ADDED,
    // added data and delete files
    ALL_ADDED,
    // added and removed data and delete files
    ALL_ADDED_REMOVED
  }

  private final Catalog catalog;
  private final Table table;
  private final IcebergExtractorConfig config;
  private final EmitScope emitScope;
  private final boolean wideDeletes;
  private final Consumer<Long> onSnapshot;
  private final List<Snapshot> snapshots = new ArrayList<>();

  SnapshotFileScanner(Catalog catalog, Table table, Long snapshotId, IcebergExtractorConfig config,
                      EmitScope emitScope, boolean wideDeletes, Consumer<Long> onSnapshot) {
    this.catalog = catalog;
    this.table = table;
    this.config = config;
    this.emitScope = emitScope;
    this.wideDeletes = wideDeletes;
    this.onSnapshot = onSnapshot;

    if (wideDeletes) {
      snapshots.add(table.snapshot(snapshotId));
      return;
    }

    Snapshot head = config.branchName != null ? table.snapshot(config.branchName) : table.currentSnapshot();
    if (head == null || (snapshotId != null && !SnapshotUtil.isAncestorOf(table, head.snapshotId(), snapshotId))) {
      exitOnError("Snapshot %d is not an ancestor of the head of table %s", snapshotId, table.name());
    }
    for (Snapshot snapshot : SnapshotUtil.ancestorsBetween(head.snapshotId(), snapshotId, table::snapshot)) {
      snapshots.add(snapshot);
    }
    Collections.reverse(snapshots);
  }

  @Override
  public void close() {
    try {
      if (catalog instanceof Closeable) {
        ((Closeable) catalog).close();
      }
    } catch (IOException e) {
      ExtractorDriver.exitOnException("closing catalog", e);
    }
  }

  @Override
  public Iterator<Extractor.Partition> iterator() {
    return new Iterator<Extractor.Partition>() {
      private final Iterator<Snapshot> snapshotIterator = snapshots.iterator();
      private Iterator<Extractor.Partition> files = Collections.emptyIterator();

      @Override
      public boolean hasNext() {
        while (!files.hasNext() && snapshotIterator.hasNext()) {
          Snapshot snapshot = snapshotIterator.next();
          onSnapshot.accept(snapshot.snapshotId());
          Snapshot before = wideDeletes || snapshot.parentId() == null ? null : table.snapshot(snapshot.parentId());
          files = new IcebergFileListIterator(before, List.of(snapshot), table, config.whereClause, emitScope, wideDeletes);
        }
        return files.hasNext();
      }

      @Override
      public Extractor.Partition next() {
        hasNext();
        return files.next();
      }
    };
  }
}
