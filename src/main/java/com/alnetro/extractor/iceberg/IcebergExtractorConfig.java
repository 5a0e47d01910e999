/*
 * Builds an extractor configuration from three strings: a connection string, a JSON config object
 * and an optional pipeline JSON declaration. The pipeline JSON is read first, because a "merge"
 * dup_key_policy switches the ingest mode to full_sync, and that makes later ingest_mode and
 * ignore_unsupported_modifications keys errors. An empty config string gives a HADOOP catalog
 * whose warehouse is the connection string. Otherwise each config key is mapped onto a field or a
 * catalog property, and the connection string then serves as either the table identifier or the
 * warehouse. Bad input is handed to exitOnError or exitOnException.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.alnetro.hdfs.AllowedConfigs;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;

import static com.alnetro.extractor.impl.ExtractorDriver.exitOnError;
import static com.alnetro.extractor.impl.ExtractorDriver.exitOnException;

class IcebergExtractorConfig {
  private static final String CATALOG_TYPE = "catalog_type";
  private static final String CATALOG_NAME = "catalog_name";
  private static final String PIPELINE_DUP_KEY_POLICY = "dup_key_policy";
  private static final String PIPELINE_WHERE_CLAUSE = "whereClause";
  private static final String TABLE_ID = "table_id";
  enum CatalogType {
    HADOOP,
    GLUE,
    REST,
    JDBC,
    SNOWFLAKE,
    HIVE
  }
  CatalogType catalogType;
  String catalogName;
  TableIdentifier tableId;
  String region;
  String credsMode;

  boolean ignoreUnsupportedModifications = false;
  enum IngestMode {
    append,
    one_time,
    upsert,
    // Short for full synchronization; selected by a MERGE pipeline (dup_key_policy "merge").
    full_sync
  }
  /**
   * Starts as append and changes only through a pipeline "merge" policy or an ingest_mode config
   * key.
   */
  IngestMode ingestMode = IngestMode.append;
  /**
   * Properties for the catalog, gathered from "catalog."-prefixed keys with the prefix stripped,
   * endpoint_url, creds_mode, keys in AllowedConfigs.configs, and the warehouse taken from the
   * connection string.
   */
  Map<String, String> catalogProperties;

  boolean stopOnSchemaChange;
  boolean vendedCredentials; // iceberg_vended_credentials
  String engineSchemaJsonStr;
  String whereClause;
  String branchName;

  /**
   * Returns null when no warehouse entry was ever stored. For example, with a non-empty config and
   * no table_id, the connection string becomes the table identifier instead of the warehouse.
   */
  public String getWarehouseLocation() {
    return catalogProperties.get("warehouse");
  }

  IcebergExtractorConfig() {
    catalogType = null;
    catalogName = null;
    tableId = null;
    region = null;
    credsMode = null;
    ignoreUnsupportedModifications = false;
    catalogProperties = new HashMap<>();
    stopOnSchemaChange = false;
    engineSchemaJsonStr = null;
    // Empty rather than null; the file iterator treats both null and empty as "no filter".
    whereClause = "";
    branchName = null;
  }

  /**
   * Runs after every key has been merged, so a jdbc.application property is caught whether it
   * arrived as "catalog.jdbc.application" or as an allowed config key.
   */
  private static void ValidateConfigParams(Map<String, String> properties, CatalogType catalogType) {
    if (catalogType == CatalogType.SNOWFLAKE && properties.containsKey("jdbc.application")) {
        exitOnError("For SNOWFLAKE catalog jdbc.application is a restricted config param");
    }
  }
  /**
   * Reads a single JSON value through the JsonElement type adapter on a plain JsonReader.
   * Malformed text surfaces as an exception, and callers route it to exitOnException.
   */
  public static JsonElement strictParseJson(String json) throws IOException {
    final JsonReader reader = new JsonReader(new StringReader(json));
    return new Gson().getAdapter(JsonElement.class).read(reader);
  }

  static IcebergExtractorConfig from(String connectionStr, String configStr, String pipelineJson) {
    IcebergExtractorConfig extractorConfig = new IcebergExtractorConfig();

    // pipelineJson must be non-null. Parsing it before the config is required, since the MERGE
    // checks on later config keys read ingestMode.
    if (!pipelineJson.isEmpty()) {
      try {
        JsonObject parsedObj = strictParseJson(pipelineJson).getAsJsonObject();
        if (parsedObj.has("schema_metadata")) {
          JsonObject engineSchemaMetadataJson = parsedObj.get("schema_metadata").getAsJsonObject();
          // schema_metadata must be an object with a string "schema" member; the schema text is
          // stored unparsed.
          extractorConfig.engineSchemaJsonStr = engineSchemaMetadataJson.get("schema").getAsString();
        }
        if (parsedObj.has(IcebergExtractorConfig.PIPELINE_DUP_KEY_POLICY)) {
          String pol = parsedObj.get(IcebergExtractorConfig.PIPELINE_DUP_KEY_POLICY).getAsString();
          // Only the exact value "merge" changes the mode; any other policy leaves append in
          // place.
          if (pol.equals("merge")) {
            extractorConfig.ingestMode = IngestMode.full_sync;
          }
        }
        if (parsedObj.has(IcebergExtractorConfig.PIPELINE_WHERE_CLAUSE)) {
          extractorConfig.whereClause = parsedObj.get(IcebergExtractorConfig.PIPELINE_WHERE_CLAUSE).getAsString();
        }
      } catch (IOException e) {
        exitOnException("Failed to parse pipeline declaration", e);
      }
    }
    
    // In this branch no table identifier or catalog name is set and ValidateConfigParams is not
    // run, but pipeline settings read above are kept.
    if (configStr.isEmpty()) {
      extractorConfig.catalogType = CatalogType.HADOOP;
      extractorConfig.catalogProperties.put("warehouse", connectionStr);
      return extractorConfig;
    }

    JsonElement config = null;
    try {
      config = strictParseJson(configStr);
    } catch (Exception e) {
      exitOnException("parsing config JSON", e);
    }
    // The config must be a JSON object; getAsJsonObject throws for arrays or primitives.
    Set<Map.Entry<String, JsonElement>> entrySet = config.getAsJsonObject().entrySet();
    for (Map.Entry<String,JsonElement> entry : entrySet) {
      String key = entry.getKey();
      JsonElement rawValue = entry.getValue();
      if (key.equals("ignore_unsupported_modifications")) {
        // This check works only because the pipeline JSON was already applied above.
        if (extractorConfig.ingestMode == IngestMode.full_sync) {
          exitOnError("parameter ignore_unsupported_modifications is incompatible with MERGE pipeline");
        }
        if (rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isBoolean()) {
          extractorConfig.ignoreUnsupportedModifications = entry.getValue().getAsBoolean();
        } else {
          exitOnError("invalid value for ignore_unsupported_modifications in config JSON");
        }
      } else if (key.equals("schema.change.stop")) {
        if (rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isBoolean()) {
          extractorConfig.stopOnSchemaChange = entry.getValue().getAsBoolean();
        } else {
          exitOnError("non-boolean value for schema.change.stop in config JSON");
        }
      } else if (key.equals("iceberg_vended_credentials")) {
        if (rawValue.isJsonPrimitive() && rawValue.getAsJsonPrimitive().isBoolean()) {
          extractorConfig.vendedCredentials = entry.getValue().getAsBoolean();
        } else {
          exitOnError("non-boolean value for iceberg_vended_credentials in config JSON");
        }
      } else {
        // Every other key needs a value Gson can read as a string; numbers and booleans come
        // through as their text.
        String value = rawValue.getAsString();
        if (key.equals(IcebergExtractorConfig.CATALOG_TYPE)) {
          try {
            // valueOf is case-sensitive, so "GLUE" is accepted and "glue" is rejected.
            extractorConfig.catalogType = CatalogType.valueOf(value);
          }
          catch (IllegalArgumentException e) {
            exitOnError("unsupported catalog_type(%s) in config JSON", value);
          }
        } else if (key.equals(IcebergExtractorConfig.CATALOG_NAME)) {
          extractorConfig.catalogName = value;
        } else if (key.equals(IcebergExtractorConfig.TABLE_ID)) {
          // TableIdentifier.parse splits on dots, so "db.events" gives namespace db and table
          // events.
          extractorConfig.tableId = TableIdentifier.parse(value);
        } else if (key.equals("region")) {
          extractorConfig.region = value;
        } else if (key.equals("creds_mode")) {
          extractorConfig.credsMode = value;
          if ("eks_irsa".equals(value)) {
            // putIfAbsent keeps an explicit catalog.s3.path-style-access that appeared earlier.
            // One that appears later overwrites this default through put, so the explicit value
            // wins in either order.
            extractorConfig.catalogProperties.putIfAbsent("s3.path-style-access", "true");
          }
        } else if (key.startsWith("catalog.")) {
          // For example, "catalog.uri" is stored under "uri".
          extractorConfig.catalogProperties.put(key.substring("catalog.".length()), value);
        } else if (key.equals("endpoint_url")) {
          extractorConfig.catalogProperties.put("s3.endpoint", value);
          // Custom endpoints default to path-style access unless set explicitly
          extractorConfig.catalogProperties.putIfAbsent("s3.path-style-access", "true");
        } else if (key.equals("ingest_mode")) {
          if (extractorConfig.ingestMode == IngestMode.full_sync) {
            exitOnError("parameter ingest_mode is incompatible with MERGE pipeline");
          }
          try {
            // The name must match a constant exactly, so "Upsert" is rejected.
            extractorConfig.ingestMode = IngestMode.valueOf(value);
          }
          catch (IllegalArgumentException e) {
            exitOnError("unsupported ingest_mode(%s) in config JSON, expected one of {append, one_time, upsert}", value);
          }
          // full_sync comes only from a MERGE pipeline.
          if (extractorConfig.ingestMode == IngestMode.full_sync) {
            exitOnError("unsupported ingest_mode(%s) in config JSON, expected one of {append, one_time, upsert}", value);
          }
        } else if (key.equals("branch_name")) {
          extractorConfig.branchName = value;
        } else if (AllowedConfigs.configs.contains(key)) {
          extractorConfig.catalogProperties.put(key, value);
        } else if (AllowedConfigs.ignoredConfigs.contains(key)) {
          // Read by other parts of the program, and not handed to the catalog.
        } else {
          assert false;
        }
      }
    }
    // catalog_type is mandatory whenever a config JSON is given.
    if (extractorConfig.catalogType == null) {
      exitOnError("missing %s in config JSON", IcebergExtractorConfig.CATALOG_TYPE);
    } else if (extractorConfig.tableId == null && connectionStr.isEmpty()) {
      exitOnError("missing table identifier in the connection string");
    }

    // The connection string plays one role only. Without table_id it is the table identifier; with
    // table_id it becomes the warehouse and overrides any catalog.warehouse value.
    if (extractorConfig.tableId == null) {
      extractorConfig.tableId = TableIdentifier.parse(connectionStr);
    } else if (!connectionStr.isEmpty()) {
      extractorConfig.catalogProperties.put("warehouse", connectionStr);
    }

    if (extractorConfig.catalogName == null) {
      // Default name used when the config gives no catalog_name.
      extractorConfig.catalogName = "ss_catalog";
    }

    ValidateConfigParams(extractorConfig.catalogProperties, extractorConfig.catalogType);

    return extractorConfig;
  }
}
