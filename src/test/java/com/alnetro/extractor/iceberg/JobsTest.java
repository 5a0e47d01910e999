/*
 * Runs the driver, and for schema projection IcebergExtractor's own entry point, through
 * TestTable, then checks stdout, stderr and exit status. The cases cover listing with and without
 * a cookie, extracting one task to Parquet, expanding credentials, and mapping requested columns
 * against a Parquet footer. Helpers split a --list answer into partition names and the final
 * cookie line, and build the framed input that --get-schema-projection reads.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.utils.StdHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.mapping.MappedField;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.Parquet;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the program's start, on the table that TestTable builds. */
class JobsTest {
  @TempDir
  File dir;

  /**
   * Takes every line but the last, since the driver prints the cookie line after the partition
   * lines.
   */
  static List<String> names(List<JsonObject> lines) {
    List<String> names = new ArrayList<>();
    for (JsonObject line : lines.subList(0, lines.size() - 1)) {
      names.add(line.get("name").getAsString());
    }
    return names;
  }

  /**
   * Builds the same JSON text the driver prints, so cookies can be compared as strings.
   */
  static String cookie(long snapshotId) {
    return "{\"snap_id\":" + snapshotId + "}";
  }

  static String lastCookie(TestTable.Result result) {
    List<JsonObject> lines = result.lines();
    return lines.get(lines.size() - 1).get("cookie").getAsString();
  }

  @Test
  void tableSchema() throws Exception {
    TestTable t = TestTable.inFolder(dir);
    // command_id 2 gives a first line whose extra_args is JSON with a schema string, and the
    // cookie is the current snapshot.
    TestTable.Result r = TestTable.driver("--list", "command_id", 2, "connection_string", t.location());
    assertEquals(0, r.exit(), r.stderr());
    JsonObject schema = JsonParser.parseString(r.lines().get(0).get("extra_args").getAsString()).getAsJsonObject();
    assertTrue(schema.get("schema").getAsString().contains("\"name\":\"extra\""));
    assertEquals(cookie(t.table.currentSnapshot().snapshotId()), lastCookie(r));
  }

  @Test
  void initialListing() throws Exception {
    TestTable t = TestTable.inFolder(dir);
    // With command_id 4 and a cookie at the second snapshot, the listing names fileB then fileA
    // and leaves the cookie unchanged.
    TestTable.Result r = TestTable.driver("--list", "command_id", 4, "connection_string", t.location(),
        "cookie", cookie(t.snapshots.get(1)));
    assertEquals(0, r.exit(), r.stderr());
    assertEquals(List.of(t.fileB.location(), t.fileA.location()), names(r.lines()));
    assertEquals(cookie(t.snapshots.get(1)), lastCookie(r));
  }

  @Test
  void newSnapshotsListing() throws Exception {
    TestTable t = TestTable.inFolder(dir);
    // With command_id 0 and a cookie at the first snapshot, the listing gives fileB then fileC,
    // and the cookie moves to the current snapshot.
    TestTable.Result r = TestTable.driver("--list", "command_id", 0, "connection_string", t.location(),
        "cookie", cookie(t.snapshots.get(0)));
    assertEquals(0, r.exit(), r.stderr());
    assertEquals(List.of(t.fileB.location(), t.fileC.location()), names(r.lines()));
    assertEquals(cookie(t.table.currentSnapshot().snapshotId()), lastCookie(r));
  }

  @Test
  void extract() throws Exception {
    TestTable t = TestTable.inFolder(dir);
    TestTable.Result listing = TestTable.driver("--list", "command_id", 4, "connection_string", t.location());
    // Without a cookie, task names are file locations plus ":task"; they are compared as a set
    // because their order is not asserted.
    assertEquals(Set.of(t.fileC.location() + ":task", t.fileA.location() + ":task"), Set.copyOf(names(listing.lines())));
    JsonObject task = listing.lines().stream()
        .filter(line -> line.get("name").getAsString().equals(t.fileA.location() + ":task")).findFirst().get();

    String schema = SchemaParser.toJson(t.table.schema());
    // pipeline_json asks for the data path and carries the table schema under schema_metadata.
    JsonObject pipeline = JsonParser.parseString("{\"json_paths\":[[\"data\"]]}").getAsJsonObject();
    JsonObject schemaMetadata = new JsonObject();
    schemaMetadata.addProperty("schema", schema);
    pipeline.add("schema_metadata", schemaMetadata);
    TestTable.Result r = TestTable.driver("--extract", "connection_string", t.location(),
        "file_name", task.get("name").getAsString(), "extra_args", task.get("extra_args").getAsString(),
        "pipeline_json", pipeline);
    assertEquals(0, r.exit(), r.stderr());

    File parquet = new File(dir, "out.parquet");
    // stdout is a whole Parquet file; read back with a projection to data it gives rows b and c,
    // and its schema holds one field.
    Files.write(parquet.toPath(), r.stdout());
    Schema projection = t.table.schema().select("data");
    List<String> rows = new ArrayList<>();
    try (CloseableIterable<Record> records = Parquet.read(org.apache.iceberg.Files.localInput(parquet)).project(projection)
        .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(projection, fileSchema)).build()) {
      records.forEach(record -> rows.add(record.toString()));
    }
    assertEquals(List.of("Record(b)", "Record(c)"), rows);
    assertEquals(1, IcebergSchemaUtil.getParquetSchema(org.apache.iceberg.Files.localInput(parquet)).getFieldCount());
  }

  @Test
  void expandCredentials() throws Exception {
    File secret = new File(dir, "secret.json");
    Files.writeString(secret.toPath(), "{\"aws_access_key_id\":\"AK\",\"aws_secret_access_key\":\"SK\"}");
    TestTable.Result r = TestTable.driver("--expand-credentials", "config", "{\"catalog_type\":\"HADOOP\"}",
        "credentials", "{\"ref\":\"" + secret.getPath() + "\",\"region\":\"x\"}");
    assertEquals(0, r.exit(), r.stderr());
    JsonObject answer = r.lines().get(0);
    assertEquals(JsonParser.parseString("{\"region\":\"x\",\"aws_access_key_id\":\"AK\",\"aws_secret_access_key\":\"SK\"}"),
        JsonParser.parseString(answer.get("credentials").getAsString()));
    assertTrue(answer.get("has_expanded_credentials").getAsBoolean());
  }

  /** The Thrift footer of a Parquet file: the bytes before its length and magic. */
  static byte[] footer(File parquet) throws Exception {
    byte[] file = Files.readAllBytes(parquet.toPath());
    // A Parquet file ends with a 4-byte little-endian footer length and then the 4-byte magic, and
    // & 0xff stops sign extension. Example: a 1000-byte file with length 200 gives bytes 792
    // through 991.
    int length = (file[file.length - 8] & 0xff) | (file[file.length - 7] & 0xff) << 8
        | (file[file.length - 6] & 0xff) << 16 | (file[file.length - 5] & 0xff) << 24;
    return Arrays.copyOfRange(file, file.length - 8 - length, file.length - 8);
  }

  static TestTable.Result projection(String schemaJson, String columns, byte[] footer) throws Exception {
    // Writes three StdHelper frames, each a 4-byte big-endian length followed by bytes: the schema
    // JSON, the comma-separated columns, and the footer.
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    StdHelper.outputBytes(schemaJson.getBytes(StandardCharsets.UTF_8), frames);
    StdHelper.outputBytes(columns.getBytes(StandardCharsets.UTF_8), frames);
    StdHelper.outputBytes(footer, frames);
    return TestTable.run("com.alnetro.extractor.iceberg.IcebergExtractor", frames.toByteArray(), "--get-schema-projection");
  }

  @Test
  void schemaProjection() throws Exception {
    TestTable t = TestTable.inFolder(dir);
    TestTable.Result schema = TestTable.driver("--list", "command_id", 2, "connection_string", t.location());
    TestTable.Result r = projection(schema.lines().get(0).get("extra_args").getAsString(), "data,extra",
        footer(new File(t.fileA.location())));
    assertEquals(0, r.exit(), r.stderr());
    byte[] answer = StdHelper.readBytes(new ByteArrayInputStream(r.stdout()));
    // The answer is one frame: against fileA's footer, data maps to data and extra maps to -1.
    assertEquals("data,-1", new String(answer, StandardCharsets.UTF_8));
  }

  @Test
  void schemaProjectionByNameMapping() throws Exception {
    // The footer is built by hand, and its file schema with columns legacy and id has no field
    // ids.
    MessageType fileSchema = MessageTypeParser.parseMessageType(
        "message t { optional binary legacy (STRING); required int32 id; }");
    ByteArrayOutputStream footer = new ByteArrayOutputStream();
    Util.writeFileMetaData(new ParquetMetadataConverter().toParquetMetadata(1,
        new ParquetMetadata(new FileMetaData(fileSchema, Map.of(), "test"), List.of())), footer);
    // Field 2 answers to data or legacy, so the requested data resolves to the file's legacy
    // column and the answer is id,legacy.
    NameMapping mapping = NameMapping.of(MappedField.of(1, "id"), MappedField.of(2, List.of("data", "legacy")));
    JsonObject schema = new JsonObject();
    schema.addProperty("schema", SchemaParser.toJson(TestTable.SCHEMA));
    schema.addProperty(IcebergExtractor.NAME_MAPPING, NameMappingParser.toJson(mapping));
    TestTable.Result r = projection(schema.toString(), "id,data", footer.toByteArray());
    assertEquals(0, r.exit(), r.stderr());
    assertEquals("id,legacy", new String(StdHelper.readBytes(new ByteArrayInputStream(r.stdout())), StandardCharsets.UTF_8));
  }
}
