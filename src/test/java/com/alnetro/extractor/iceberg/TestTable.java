/*
 * Builds db.events in the catalog it is given by writing Parquet data and delete files, committing
 * them in a fixed order and recording each snapshot id. It also runs program mains in child JVMs,
 * with a JSON request on stdin. Tests index snapshots to choose start cookies and compare listed
 * names with the locations of fileA, fileB and fileC.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.deletes.EqualityDeleteWriter;
import org.apache.iceberg.deletes.PositionDelete;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.encryption.EncryptedFiles;
import org.apache.iceberg.encryption.EncryptedOutputFile;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.types.Types;

/**
 * A small format v2 table, db.events, and a way to run the program's mains in a child JVM.
 * Snapshots: 0 appends A (ids 1-3); 1 appends B (ids 4-5); 2 deletes A's first row by position and
 * id 5 by equality; 3 adds the column extra and appends C (id 6); 4 removes B.
 */
final class TestTable {
  /**
   * Field ids matter here: id is 1, used below as the equality field, data is 2, and the later
   * column extra gets 3.
   */
  static final Schema SCHEMA = new Schema(
      Types.NestedField.required(1, "id", Types.IntegerType.get()),
      Types.NestedField.optional(2, "data", Types.StringType.get()));

  final Table table;
  /**
   * Snapshot ids in commit order, indexes 0 to 4. The schema change makes no snapshot, so it adds
   * no entry.
   */
  final List<Long> snapshots = new ArrayList<>();
  final DataFile fileA;
  final DataFile fileB;
  final DataFile fileC;
  /**
   * Gives each file a unique name: A is f0, B is f1, the position deletes f2, the equality deletes
   * f3 and C is f4.
   */
  private int fileCount = 0;
  // environment of the child JVMs
  static final Map<String, String> ENV = new java.util.HashMap<>();

  TestTable(Catalog catalog) throws IOException {
    // Format version 2 is needed for the delete files of snapshot 2.
    table = catalog.createTable(TableIdentifier.of("db", "events"), SCHEMA, PartitionSpec.unpartitioned(),
        Map.of("format-version", "2"));
    fileA = append(row(1, "a"), row(2, "b"), row(3, "c"));
    fileB = append(row(4, "d"), row(5, "e"));

    Schema idSchema = table.schema().select("id");
    // Equality field id 1 with the id-only schema lets equality deletes hold just id. Position
    // deletes carry no row, because their row schema is null.
    GenericAppenderFactory factory = new GenericAppenderFactory(table.schema(), table.spec(), new int[] {1}, idSchema, null);
    PositionDeleteWriter<Record> positionDeletes = factory.newPosDeleteWriter(newFile(), FileFormat.PARQUET, null);
    // Position 0 of A is its first row, id 1.
    positionDeletes.write(PositionDelete.<Record>create().set(fileA.location(), 0L, null));
    positionDeletes.close();
    EqualityDeleteWriter<Record> equalityDeletes = factory.newEqDeleteWriter(newFile(), FileFormat.PARQUET, null);
    // Deletes every row with id 5, which is B's second row.
    equalityDeletes.write(GenericRecord.create(idSchema).copy("id", 5));
    equalityDeletes.close();
    DeleteFile positionDeleteFile = positionDeletes.toDeleteFile();
    // Both deletes go into one row delta, so they make a single snapshot, index 2.
    table.newRowDelta().addDeletes(positionDeleteFile).addDeletes(equalityDeletes.toDeleteFile()).commit();
    snapshots.add(table.currentSnapshot().snapshotId());

    // Only the schema changes here. row and append read table.schema() afterwards, so C is written
    // with extra.
    table.updateSchema().addColumn("extra", Types.LongType.get()).commit();
    fileC = append(row(6, "f", 60L));
    // Drops B's file as a whole, making snapshot 4.
    table.newDelete().deleteFile(fileB).commit();
    snapshots.add(table.currentSnapshot().snapshotId());
  }

  static TestTable inFolder(File warehouse) throws IOException {
    return new TestTable(new HadoopCatalog(new Configuration(), warehouse.getPath()));
  }

  String location() {
    // Strips a leading file: scheme so the driver gets a plain folder path. A path without the
    // prefix is left as it is.
    return table.location().replaceFirst("^file:", "");
  }

  /**
   * Sets fields by position in the current schema. Trailing fields with no value stay null.
   */
  private Record row(Object... values) {
    Record record = GenericRecord.create(table.schema());
    for (int i = 0; i < values.length; i++) {
      record.set(i, values[i]);
    }
    return record;
  }

  private EncryptedOutputFile newFile() {
    // Takes the table's next data location with no encryption, and fileCount++ keeps the names
    // unique.
    return EncryptedFiles.plainAsEncryptedOutput(
        table.io().newOutputFile(table.locationProvider().newDataLocation("f" + (fileCount++) + ".parquet")));
  }

  private DataFile append(Record... rows) throws IOException {
    DataWriter<Record> writer = new GenericAppenderFactory(table.schema()).newDataWriter(newFile(), FileFormat.PARQUET, null);
    for (Record row : rows) {
      writer.write(row);
    }
    writer.close();
    // The writer is closed before toDataFile. Each append commits and records its own snapshot.
    table.newAppend().appendFile(writer.toDataFile()).commit();
    snapshots.add(table.currentSnapshot().snapshotId());
    return writer.toDataFile();
  }

  /** What a main printed and how it ended. */
  record Result(int exit, byte[] stdout, String stderr) {
    String out() {
      return new String(stdout, StandardCharsets.UTF_8);
    }

    List<JsonObject> lines() {
      List<JsonObject> lines = new ArrayList<>();
      // split drops trailing empty strings, so a final newline adds no line. Empty output gives
      // one empty string, which is not a JSON object, so call this only when something was
      // printed.
      for (String line : out().split("\n")) {
        lines.add(JsonParser.parseString(line).getAsJsonObject());
      }
      return lines;
    }
  }

  /** Runs a main in a child JVM, on the test classpath, with stdin given. */
  static Result run(String mainClass, byte[] stdin, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(List.of(args));
    // stderr goes to a file rather than a pipe, so the child cannot stall on a full stderr buffer
    // while stdout is read to its end.
    File stderr = File.createTempFile("stderr", ".txt");
    ProcessBuilder builder = new ProcessBuilder(command).redirectError(stderr);
    builder.environment().putAll(ENV);
    Process process = builder.start();
    process.getOutputStream().write(stdin);
    // Closing stdin lets the child see the end of its request.
    process.getOutputStream().close();
    byte[] stdout = process.getInputStream().readAllBytes();
    int exit = process.waitFor();
    return new Result(exit, stdout, Files.readString(stderr.toPath()));
  }

  /** Runs ExtractorDriver with a request of the given fields. */
  static Result driver(String command, Object... fields) throws Exception {
    JsonObject request = new JsonObject();
    // fields alternate name and value. Numbers stay JSON numbers; any other value goes in as its
    // toString text.
    for (int i = 0; i < fields.length; i += 2) {
      if (fields[i + 1] instanceof Number) {
        request.addProperty((String) fields[i], (Number) fields[i + 1]);
      } else {
        request.addProperty((String) fields[i], fields[i + 1].toString());
      }
    }
    // The request goes on stdin, and the command, e.g. --list, is the only argument.
    return run("com.alnetro.extractor.impl.ExtractorDriver", request.toString().getBytes(StandardCharsets.UTF_8), command);
  }
}
