/*
 * Runs the program's --list command in a child JVM against the five-snapshot db.events table that
 * TestTable builds in a fresh temporary warehouse before each test. It then checks the printed
 * JSON lines, the last cookie and the exit status. Each test picks its start cookie from one of
 * the table's snapshot ids, so the expected output follows from what the later snapshots changed.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListingTest {
  @TempDir
  File dir;
  TestTable t;

  @BeforeEach
  void table() throws Exception {
    t = TestTable.inFolder(dir);
  }

  /**
   * Builds a --list request for db.events in a HADOOP catalog rooted at the temp folder. The
   * config text is spliced in before the closing brace, so it must start with a comma. A negative
   * cookieSnapshot sends an empty cookie; otherwise the cookie comes from that index of
   * t.snapshots, e.g. 2 for the row delta.
   */
  TestTable.Result list(int commandId, int cookieSnapshot, String config, String pipeline) throws Exception {
    return TestTable.driver("--list", "command_id", commandId, "connection_string", dir.getPath(),
        "config", "{\"catalog_type\":\"HADOOP\",\"table_id\":\"db.events\"" + config + "}", "pipeline_json", pipeline,
        "cookie", cookieSnapshot < 0 ? "" : JobsTest.cookie(t.snapshots.get(cookieSnapshot)));
  }

  @Test
  void fullSync() throws Exception {
    String merge = "{\"dup_key_policy\":\"merge\"}";
    // From snapshot 2's cookie with command 4, five lines are expected, among them the position
    // delete and the equality delete on id that snapshot 2 committed.
    TestTable.Result initial = list(4, 2, "", merge);
    assertEquals(0, initial.exit(), initial.stderr());
    List<JsonObject> lines = initial.lines();
    assertEquals(5, lines.size());
    // extra_args is a JSON string inside each printed line, so its quotes appear escaped in the
    // raw output.
    assertTrue(initial.out().contains("\\\"delete\\\": \\\"positional\\\""));
    assertTrue(initial.out().contains("\\\"delete\\\": \\\"equality\\\", \\\"field_names\\\":[\\\"id\\\"]"));

    // From snapshot 3's cookie only snapshot 4 follows, and it removes B.
    TestTable.Result removed = list(0, 3, "", merge);
    assertEquals(0, removed.exit(), removed.stderr());
    JsonObject file = removed.lines().get(0);
    assertEquals(t.fileB.location(), file.get("name").getAsString());
    // getAsString unescapes extra_args, so the quotes are plain here. B holds two rows, ids 4 and
    // 5, and the expected future_offset is 2.
    assertTrue(file.get("extra_args").getAsString().contains("\"delete\": \"file\""));
    assertEquals(2, file.get("future_offset").getAsLong());
    assertEquals(JobsTest.cookie(t.snapshots.get(4)), JobsTest.lastCookie(removed));
  }

  @Test
  void oneTimeAndNoCookie() throws Exception {
    // A one-time ingest from snapshot 0's cookie lists no files and hands back the same cookie.
    TestTable.Result oneTime = list(0, 0, ",\"ingest_mode\":\"one_time\"", "");
    assertEquals(List.of(), JobsTest.names(oneTime.lines()));
    assertEquals(JobsTest.cookie(t.snapshots.get(0)), JobsTest.lastCookie(oneTime));

    // With no cookie, the run must end with exit 1 and tell the user to recreate the pipeline.
    TestTable.Result noCookie = list(0, -1, "", "");
    assertEquals(1, noCookie.exit());
    assertTrue(noCookie.stderr().contains("please recreate the pipeline"), noCookie.stderr());
  }

  @Test
  void schemaChangeStop() throws Exception {
    // Schema 0 has only id and data. Its JSON is escaped so it can sit as a string value inside
    // pipeline_json.
    String schema = SchemaParser.toJson(t.table.schemas().get(0)).replace("\"", "\\\"");
    // The pipeline holds schema 0 while the table's current schema is 1, which adds extra. With
    // schema.change.stop the run must fail, print the diff on stderr and print nothing on stdout.
    TestTable.Result r = list(0, 2, ",\"schema.change.stop\":true", "{\"schema_metadata\":{\"schema\":\"" + schema + "\"}}");
    assertEquals(1, r.exit());
    assertTrue(r.stderr().contains("{\"schema_id\":{\"before\":0,\"after\":1},"
        + "\"diff\":[{\"op\":\"column_add\",\"before\":null,\"after\":\"extra long\",\"column_id\":3}]}"), r.stderr());
    assertEquals("", r.out());

    // A list column, in both schemas, is compared as a leaf.
    Table lists = new HadoopCatalog(new Configuration(), dir.getPath()).createTable(TableIdentifier.of("db", "lists"),
        new Schema(Types.NestedField.optional(1, "tags", Types.ListType.ofOptional(2, Types.StringType.get()))));
    // An append with no files still commits a snapshot, so currentSnapshot is not null and can
    // give the cookie its id.
    lists.newAppend().commit();
    String cookie = JobsTest.cookie(lists.currentSnapshot().snapshotId());
    schema = SchemaParser.toJson(lists.schema()).replace("\"", "\\\"");
    // tags and its element take field ids 1 and 2, so extra gets id 3. The next append gives a
    // snapshot after the change.
    lists.updateSchema().addColumn("extra", Types.LongType.get()).commit();
    lists.newAppend().commit();
    TestTable.Result listDiff = TestTable.driver("--list", "command_id", 0, "connection_string", dir.getPath(), "config",
        "{\"catalog_type\":\"HADOOP\",\"table_id\":\"db.lists\",\"schema.change.stop\":true}",
        "pipeline_json", "{\"schema_metadata\":{\"schema\":\"" + schema + "\"}}", "cookie", cookie);
    assertTrue(listDiff.stderr().contains("[{\"op\":\"column_add\",\"before\":null,\"after\":\"extra long\",\"column_id\":3}]"),
        listDiff.stderr());
  }

  @Test
  void emptyTableCookie() throws Exception {
    // The cookie for snapshot id -1 serves as the start for a table read from nothing.
    String empty = JobsTest.cookie(-1);
    // With no config, the connection string is the table's own folder. A, B and C are expected in
    // that order, and the cookie ends at snapshot 4.
    TestTable.Result r = TestTable.driver("--list", "command_id", 0, "connection_string", t.location(), "cookie", empty);
    assertEquals(0, r.exit(), r.stderr());
    assertEquals(List.of(t.fileA.location(), t.fileB.location(), t.fileC.location()), JobsTest.names(r.lines()));
    assertEquals(JobsTest.cookie(t.snapshots.get(4)), JobsTest.lastCookie(r));

    // A table created with no commit has no snapshot, so nothing is listed and the cookie comes
    // back unchanged.
    new HadoopCatalog(new Configuration(), dir.getPath()).createTable(TableIdentifier.of("db", "empty"), TestTable.SCHEMA);
    TestTable.Result none = TestTable.driver("--list", "command_id", 0, "connection_string", dir.getPath() + "/db/empty", "cookie", empty);
    assertEquals(List.of(), JobsTest.names(none.lines()));
    assertEquals(empty, JobsTest.lastCookie(none));
  }

  /**
   * Builds a merge pipeline whose whereClause is JSON held inside a string. For example,
   * mergeWhere("gt", 3) gives a clause of type gt on id with value "3".
   */
  static String mergeWhere(String type, int value) {
    return "{\"dup_key_policy\":\"merge\",\"whereClause\":\"{\\\"type\\\":\\\"" + type
        + "\\\",\\\"term\\\":\\\"id\\\",\\\"value\\\":\\\"" + value + "\\\"}\"}";
  }

  @Test
  void whereClause() throws Exception {
    // From snapshot 0's cookie, only C (id 6) passes id > 5. A holds ids 1-3 and B holds ids 4-5.
    TestTable.Result r = list(0, 0, "", "{\"whereClause\":\"{\\\"type\\\":\\\"gt\\\",\\\"term\\\":\\\"id\\\",\\\"value\\\":\\\"5\\\"}\"}");
    assertEquals(0, r.exit(), r.stderr());
    assertEquals(List.of(t.fileC.location()), JobsTest.names(r.lines()));

    // Snapshot 4 removes B (ids 4-5): listed in full_sync when B matches the where clause only.
    assertEquals(List.of(t.fileB.location()), JobsTest.names(list(0, 3, "", mergeWhere("gt", 3)).lines()));
    // B's ids 4 and 5 fail id < 3, so the removal of B lists nothing.
    assertEquals(List.of(), JobsTest.names(list(0, 3, "", mergeWhere("lt", 3)).lines()));
  }
}
