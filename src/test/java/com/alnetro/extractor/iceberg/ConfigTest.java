/*
 * Checks how IcebergExtractorConfig.from turns a connection string and config JSON into a table
 * id, a warehouse and catalog properties. It also checks that bad configs make a --list run
 * through the driver exit 1 with a message on stderr.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.iceberg.catalog.TableIdentifier;
import org.junit.jupiter.api.Test;

class ConfigTest {
  @Test
  void connectionString() {
    // With no table_id in the config, the connection string is read as the table id and no
    // warehouse is set.
    IcebergExtractorConfig tableId = IcebergExtractorConfig.from("db.t", "{\"catalog_type\":\"GLUE\"}", "");
    assertEquals(TableIdentifier.of("db", "t"), tableId.tableId);
    assertNull(tableId.getWarehouseLocation());
    IcebergExtractorConfig warehouse = IcebergExtractorConfig.from("s3://b/w",
        "{\"catalog_type\":\"GLUE\",\"table_id\":\"db.t\",\"catalog.warehouse\":\"s3://other\"}", "");
    assertEquals(TableIdentifier.of("db", "t"), warehouse.tableId);
    // When table_id is given, the connection string becomes the warehouse and wins over
    // catalog.warehouse.
    assertEquals("s3://b/w", warehouse.getWarehouseLocation());
    assertEquals("ss_catalog", warehouse.catalogName);
  }

  @Test
  void pathStyle() {
    Map<String, String> endpoint = IcebergExtractorConfig.from("db.t",
        "{\"catalog_type\":\"REST\",\"endpoint_url\":\"http://s3\"}", "").catalogProperties;
    // endpoint_url becomes s3.endpoint and turns path-style access on, and creds_mode eks_irsa
    // turns it on as well.
    assertEquals("http://s3", endpoint.get("s3.endpoint"));
    assertEquals("true", endpoint.get("s3.path-style-access"));
    assertEquals("true", IcebergExtractorConfig.from("db.t",
        "{\"catalog_type\":\"REST\",\"creds_mode\":\"eks_irsa\"}", "").catalogProperties.get("s3.path-style-access"));
    for (String config : new String[] {
        "{\"catalog_type\":\"REST\",\"catalog.s3.path-style-access\":\"false\",\"endpoint_url\":\"http://s3\"}",
        "{\"catalog_type\":\"REST\",\"creds_mode\":\"eks_irsa\",\"catalog.s3.path-style-access\":\"false\"}"}) {
      // An explicit catalog.s3.path-style-access, stored without its catalog. prefix, overrides
      // both of those defaults.
      assertEquals("false", IcebergExtractorConfig.from("db.t", config, "").catalogProperties.get("s3.path-style-access"));
    }
    // secretsmanager_creds_mode does not reach the catalog properties.
    assertNull(IcebergExtractorConfig.from("db.t", "{\"catalog_type\":\"REST\",\"secretsmanager_creds_mode\":\"eks_irsa\"}", "")
        .catalogProperties.get("secretsmanager_creds_mode"));
  }

  @Test
  void refused() throws Exception {
    String merge = "{\"dup_key_policy\":\"merge\"}";
    String[][] cases = {
        {"{\"catalog_type\":\"HADOOP\",\"ingest_mode\":\"append\"}", merge, "ingest_mode is incompatible with MERGE"},
        {"{\"ignore_unsupported_modifications\":true,\"catalog_type\":\"HADOOP\"}", merge,
            "ignore_unsupported_modifications is incompatible with MERGE"},
        {"{\"table_id\":\"db.t\"}", "", "missing catalog_type"},
        {"{\"catalog_type\":\"SNOWFLAKE\",\"catalog.jdbc.application\":\"x\"}", "", "jdbc.application is a restricted"}};
    // Each row holds a config, a pipeline JSON and part of the expected stderr; the first two rows
    // pair a setting with a merge dup_key_policy.
    for (String[] c : cases) {
      TestTable.Result r = TestTable.driver("--list", "command_id", 4, "connection_string", "db.t",
          "config", c[0], "pipeline_json", c[1]);
      assertEquals(1, r.exit());
      assertTrue(r.stderr().contains(c[2]), r.stderr());
    }
  }
}
