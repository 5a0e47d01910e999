/*
 * Turns a list of Iceberg snapshots into a stream of Extractor.Partition entries, one for each
 * data or delete file the snapshots add or remove. The constructor primes the first snapshot and
 * the first partition. Each next() returns the primed partition and then advances, so hasNext()
 * only asks whether a partition is primed. Within a snapshot, sources are drained in a fixed
 * order: data manifests, delete manifests, removed data files, then removed delete files, with
 * EmitScope deciding which sources exist. Unless withExisting is set, a file is kept only when its
 * path is in that snapshot's own added or removed set. A JSON where clause, if given, is rewritten
 * against the table schema and applied as a row filter to manifest reads and to the previous
 * snapshot's manifests when filtering removed files.
 */
package com.alnetro.extractor.iceberg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.utils.GlobalConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileContent;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.ExpressionParser;
import org.apache.iceberg.io.CloseableIterator;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnetro.extractor.impl.ExtractorDriver.exitOnError;

class IcebergFileListIterator implements Iterator<Extractor.Partition> {
  final static Logger logger = LoggerFactory.getLogger(IcebergFileListIterator.class);
  /**
   * Consumed once, in list order; each element is opened by setSnapshotIterators.
   */
  private final Iterator<Snapshot> snapshots;
  private Iterator<ManifestFile> dataManifests = null;
  private Iterator<ManifestFile> deleteManifests = null;
  private Iterator<DataFile> removedDataFiles = null;
  private Iterator<DeleteFile> removedDeleteFiles = null;
  /**
   * Buffer of partitions built from the most recently drained source; it is refilled only when
   * empty.
   */
  private Iterator<Extractor.Partition> currPartList = Collections.emptyIterator();
  /**
   * The partition the next call to next() will return; null marks the end of the stream.
   */
  Extractor.Partition currPart;
  /**
   * Snapshot whose manifests are re-read with the where clause to filter removed files; when it is
   * null, removed files pass unfiltered.
   */
  Snapshot snapshotBefore;
  private final Table table;
  String whereClause;
  SnapshotFileScanner.EmitScope emitScope;
  
  /**
   * True only for a non-null, non-empty where clause.
   */
  boolean filterFiles;
  // Output every file listed in the manifests, not only those added or removed by the snapshot.
  boolean withExisting;
  // helps to filter current snapshot for adding files
  private Set<CharSequence> currSnapAddedData;
  /**
   * These sets stay null when withExisting is set; the lambdas test withExisting first, so they
   * are never read in that case.
   */
  private Set<CharSequence> currSnapAddedDelete;
  private Set<CharSequence> currSnapRemovedData;
  private Set<CharSequence> currSnapRemovedDelete;
  private Snapshot currSnapshot;

  /**
   * Opens the first snapshot before priming. With an empty snapshot list, currPart ends up null
   * and hasNext() is false from the start.
   */
  IcebergFileListIterator(Snapshot before, List<Snapshot> snapshotList, Table table, String whereClause, SnapshotFileScanner.EmitScope emitScope, boolean withExisting) {
    snapshotBefore = before;
    snapshots = snapshotList.iterator();
    this.table = table;
    this.whereClause = whereClause;
    this.emitScope = emitScope;
    this.filterFiles = (whereClause != null) && !whereClause.isEmpty();
    this.withExisting = withExisting;
    currSnapshot = null;
    setSnapshotIterators();
    moveForwardCommon(true);
  }
  private void setSnapshotIterators() {
    if (snapshots.hasNext()) {
      Snapshot snapshot = snapshots.next();
      currSnapshot = snapshot;
      logger.debug("Outputting snapshot {}: {}", snapshot.snapshotId(), snapshot.operation());
      dataManifests = snapshot.dataManifests(table.io()).iterator();
      // DATA_ADDED emits data files only, so delete manifests are skipped.
      if (emitScope != SnapshotFileScanner.EmitScope.DATA_ADDED) {
        deleteManifests = snapshot.deleteManifests(table.io()).iterator();
      } else {
        deleteManifests = null;
      }

      // Only ALL_ADDED_REMOVED emits removed files.
      if (emitScope == SnapshotFileScanner.EmitScope.ALL_ADDED_REMOVED) {
        removedDataFiles = snapshot.removedDataFiles(table.io()).iterator();
        removedDeleteFiles = snapshot.removedDeleteFiles(table.io()).iterator();
      } else {
        removedDataFiles = null;
        removedDeleteFiles = null;
      }

      // Built from the snapshot's own change lists so that manifest entries inherited from earlier
      // snapshots can be told apart from this snapshot's changes.
      if (!withExisting) {
        currSnapAddedData = new HashSet<>();
        currSnapAddedDelete = new HashSet<>();
        currSnapRemovedData = new HashSet<>();
        currSnapRemovedDelete = new HashSet<>();
        snapshot.addedDataFiles(table.io()).forEach((df) -> {currSnapAddedData.add(df.path());});
        snapshot.addedDeleteFiles(table.io()).forEach((df) -> {currSnapAddedDelete.add(df.path());});
        snapshot.removedDataFiles(table.io()).forEach((df) -> {currSnapRemovedData.add(df.path());});
        snapshot.removedDeleteFiles(table.io()).forEach((df) -> {currSnapRemovedDelete.add(df.path());});
      }

      // Resetting the buffer makes the loop in moveForwardCommon pull from the new snapshot's
      // sources.
      currPartList = Collections.emptyIterator(); // move to next snapshot

    }
  }
  private void moveForward() {
    moveForwardCommon(false);
  }
  /**
   * Sleeps only when the test setting is non-zero; an interrupt just ends the wait early.
   */
  private void safeSleep(int ms) {
    if (ms == 0) {
      return;
    }
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {}
  }
  /**
   * Each pass of the loop drains one whole source into nextParts. A pass can yield nothing (for
   * example, a data manifest with no files added by this snapshot), so the loop repeats until a
   * partition exists or all snapshots are used. Two data manifests where the first holds only
   * existing files give an empty list on pass one and the second manifest's files on pass two.
   */
  private void moveForwardCommon(boolean first) {
    assert first || hasNext();
    safeSleep(GlobalConfig.s_forTestIcebergFileSleepMs);
    while(!currPartList.hasNext()) {
      ArrayList<Extractor.Partition> nextParts = new ArrayList<>();

      if (dataManifests != null && dataManifests.hasNext()) {
        forEachFile(configure(ManifestFiles.read(dataManifests.next(), table.io(), table.specs())), (f) -> {
          // withExisting is tested first, so the null sets are never touched when it is set.
          if(withExisting || currSnapAddedData.contains(f.path())) {
            nextParts.add(addedDataFile(f));
          }
        });
      } else if (deleteManifests != null && deleteManifests.hasNext()) {
        forEachFile(configure(ManifestFiles.readDeleteManifest(deleteManifests.next(), table.io(), table.specs())), (f) -> {
          if(withExisting || currSnapAddedDelete.contains(f.path())) {
            nextParts.add(addedDeleteFile(f));
          }
        });
      } else if (removedDataFiles != null && removedDataFiles.hasNext()) {
        relevantRemovedData(removedDataFiles).forEachRemaining((f) -> {
          if (withExisting || currSnapRemovedData.contains(f.path())) {
            nextParts.add(removedDataFile(f));
          }
        });
      } else if (removedDeleteFiles != null && removedDeleteFiles.hasNext()) {
        relevantRemovedDeletes(removedDeleteFiles).forEachRemaining((f) -> {
          if (withExisting || currSnapRemovedDelete.contains(f.path())) {
            nextParts.add(removedDeleteFile(f));
          }
        });
      } else {
        // When every source of the last snapshot is drained, currPart becomes null, and that ends
        // iteration.
        if (!snapshots.hasNext()) {
          currPart = null;
          return;
        } else {
          setSnapshotIterators();
        }
      }
      currPartList = nextParts.iterator();
    }
    // Safe because the loop exits only with a non-empty buffer.
    currPart = currPartList.next();
  }
  /**
   * Filters removed data files against the data manifests of the previous snapshot.
   */
  private Iterator<DataFile> relevantRemovedData(Iterator<DataFile> removed) {
    return relevantListImpl(removed, () -> snapshotBefore.dataManifests(table.io()), (m) -> ManifestFiles.read(m, table.io(), table.specs()));
  }
  private Iterator<DeleteFile> relevantRemovedDeletes(Iterator<DeleteFile> removed) {
    return relevantListImpl(removed, () -> snapshotBefore.deleteManifests(table.io()), (m) -> ManifestFiles.readDeleteManifest(m, table.io(), table.specs()));
  }
  private<T extends ContentFile<T>> Iterator<T> relevantListImpl(Iterator<T> removed, Supplier<List<ManifestFile>> manifestsSupplier,
                                                                           Function<ManifestFile, ManifestReader<T>> readerSupplier)
  {
    // Removed files cannot be row-filtered directly. With a where clause and a previous snapshot,
    // this re-reads that snapshot's manifests with the filter and keeps only the removed files
    // found there. Matching uses the files' paths. The incoming iterator is fully consumed.
    if (!filterFiles || snapshotBefore == null || !removed.hasNext()) {
      return removed;
    }
    
    HashSet<CharSequence> setAfter = new HashSet<>();
    removed.forEachRemaining((f) -> {setAfter.add(f.path());});
    ArrayList<T> relevant = new ArrayList<>();
    // For example, removed paths {a, b} with filtered previous manifests listing only a give just
    // a; b is dropped as not matching the where clause.
    for (ManifestFile manifest : manifestsSupplier.get()) {
      forEachFile(configure(readerSupplier.apply(manifest)), (f) -> {
        if (setAfter.contains(f.path())) {
          relevant.add(f);
        }
      });
    }
    return relevant.iterator();
  }
  /**
   * The extra string is built by concatenation, for example {"snapshot_id": 42,
   * "snapshot_timestamp": 1000}.
   */
  private Extractor.Partition addedDataFile(DataFile f) {
    String extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + "}";
    return new Extractor.Partition(f.path().toString(), extra);
  }
  /**
   * Equality deletes list their key columns by name from the current table schema. Field ids [1,
   * 3] with columns id and ts give "field_names":["id","ts"].
   */
  private Extractor.Partition addedDeleteFile(DeleteFile f) {
    String extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis();
    if (f.content() == FileContent.POSITION_DELETES) {
      extra += ", \"delete\": \"positional\"}";
    } else if (f.content() == FileContent.EQUALITY_DELETES) {
      
      List<Integer> cols = f.equalityFieldIds();
      StringBuilder builder = new StringBuilder(", \"delete\": \"equality\", \"field_names\":[");
      boolean first = true;
      for (Integer c : cols) {
        if (!first) {
          builder.append(",");
        }
        builder.append("\"");
        builder.append(this.table.schema().findColumnName(c));
        builder.append("\"");
        first = false;
      }
      builder.append("]}");
      extra += builder.toString();
      
    } else {
      // Any other content type is handed to exitOnError.
      exitOnError("Unsupported delete file: %s", f.path());
      return null;
    }
    return new Extractor.Partition(f.path().toString(), extra);
  }
  /**
   * Marks the whole data file as removed with "delete": "file", and passes fixed offsets instead
   * of the two-argument form.
   */
  private Extractor.Partition removedDataFile(DataFile f) {
    String extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() +
      ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + ", \"delete\": \"file\"}";
    return new Extractor.Partition(f.path().toString(), 1, 2, 2, extra);
  }
  /**
   * Removed delete files carry "removed": true; equality ones do not list field names.
   */
  private Extractor.Partition removedDeleteFile(DeleteFile f) {
    String extra = "ERROR";
    if (f.content() == FileContent.POSITION_DELETES) {
      extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() +
        ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + ", \"delete\": \"positional\", \"removed\": true}";
    } else if (f.content() == FileContent.EQUALITY_DELETES) {
      extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() +
        ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + ", \"delete\": \"equality\", \"removed\": true}";
    }
    return new Extractor.Partition(f.path().toString(), 1, 2, 2, extra);
  }

  /**
   * try-with-resources closes the manifest iterator even when the callback throws; read or close
   * failures go to exitOnError.
   */
  private static<T extends ContentFile<T>> void forEachFile(ManifestReader<T> reader, Consumer<T> cb) {
    try(CloseableIterator<T> it = reader.iterator()) {
      while(it.hasNext()) {
        cb.accept(it.next());
      }
    } catch (IOException e) {
      exitOnError("Failed to read a manifest file. Exception: %s", e.getMessage());
    }
  }

  /**
   * Returns the where clause JSON with column names normalized and literal values cast to each
   * column's type.
   */
  private String validateAndCastWhereClause(String whereClauseJson, Schema schema) throws Exception {
    if (whereClauseJson == null || whereClauseJson.isEmpty()) {
      return whereClauseJson;
    }

    ObjectMapper mapper = new ObjectMapper();

    JsonNode rootNode = mapper.readTree(whereClauseJson);
    JsonNode modifiedNode = processExpressionNode(rootNode, schema, mapper);
    return mapper.writeValueAsString(modifiedNode);
  }

  /**
   * Recurses through and/or nodes. Comparison nodes get "::" in the term turned into "." (a::b
   * becomes a.b) and their value cast. Any other node type is returned as is. An unknown column
   * makes findField return null, so field.type() throws, and configure catches that.
   */
  private JsonNode processExpressionNode(JsonNode node, Schema schema, ObjectMapper mapper) throws Exception {
    if (!node.isObject()) {
      return node;
    }

    String type = node.get("type").asText();
    if (type.equals("and") || type.equals("or")) {
      ObjectNode newNode = mapper.createObjectNode();
      newNode.set("type", node.get("type"));
      newNode.set("left", processExpressionNode(node.get("left"), schema, mapper));
      newNode.set("right", processExpressionNode(node.get("right"), schema, mapper));
      return newNode;
    }

    if (type.equals("eq") || type.equals("gt") || type.equals("lt") || type.equals("gt-eq") || type.equals("lt-eq") || type.equals("not-eq")) {
      String columnName = node.get("term").asText().replace("::", ".");
      Types.NestedField field = schema.findField(columnName);

      Object castValue = castValueToColumnType(node.get("value"), field.type());

      ObjectNode newNode = mapper.createObjectNode();
      newNode.set("type", node.get("type"));
      newNode.set("term", mapper.valueToTree(columnName));
      newNode.set("value", mapper.valueToTree(castValue));
      return newNode;
    }

    return node;
  }

  /**
   * A JSON null stays null. Text is parsed into numbers or booleans, and parse failures throw to
   * configure. For TIMESTAMP, a text value has each space replaced by "T" and gets a trailing "Z",
   * so a date and a time separated by a space become the ISO form Iceberg parses.
   */
  private Object castValueToColumnType(JsonNode valueNode, Type columnType) throws Exception {
    if (valueNode.isNull()) {
      return null;
    }

    switch (columnType.typeId()) {
      case BOOLEAN:
        return valueNode.isBoolean() ? valueNode.asBoolean() : Boolean.parseBoolean(valueNode.asText());
      case INTEGER:
        return valueNode.isInt() ? valueNode.asInt() : Integer.parseInt(valueNode.asText());
      case LONG:
        return valueNode.isNumber() ? valueNode.asLong() : Long.parseLong(valueNode.asText());
      case FLOAT:
        return valueNode.isNumber() ? valueNode.floatValue() : Float.parseFloat(valueNode.asText());
      case DOUBLE:
        return valueNode.isNumber() ? valueNode.asDouble() : Double.parseDouble(valueNode.asText());
      case DECIMAL:
        return valueNode.isNumber() ? valueNode.decimalValue() : new BigDecimal(valueNode.asText());
      case TIMESTAMP:
        return valueNode.isTextual() ? valueNode.asText().replace(" ", "T") + "Z" : valueNode.asText();
      default:
        return valueNode.asText();
    }
  }

  /**
   * Rewrites and parses the clause again on every manifest read. If the rewrite fails, it logs a
   * warning and returns the reader unfiltered, so all files in that manifest pass.
   */
  private <T extends ContentFile<T>> ManifestReader<T> configure(ManifestReader<T> reader) {
    if (whereClause != null && !whereClause.isEmpty()) {
      String validatedWhereClause;
      try {
        validatedWhereClause = validateAndCastWhereClause(whereClause, this.table.schema());
      } catch (Exception e) {
        logger.warn("Error when processing whereClause JSON: {}", e.getMessage());
        return reader;
      }
      Expression expr = ExpressionParser.fromJson(validatedWhereClause, this.table.schema());
      return reader.filterRows(expr);
    }
    return reader;
  }
  @Override
  public boolean hasNext() {
    return currPart != null;
  }
  /**
   * Advances before returning, so hasNext() already reflects whether another partition exists; the
   * assert is checked only with assertions enabled.
   */
  @Override
  public Extractor.Partition next() {
    assert hasNext();

    Extractor.Partition result = currPart;
    moveForward();

    logger.debug("PARTITION return {}:{}:{}:{}:{}", result.name, result.lowestAvailableOffset, result.highestAvailableOffset, result.futureAvailableOffset, result.extraArgs);
    return result;
  }
  @Override
  public void remove() {
    throw new UnsupportedOperationException( "remove is unsupported" );
  }
}
