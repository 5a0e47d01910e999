/*
 * Reads Iceberg tables for an ingest pipeline: it builds a catalog of the configured type, loads
 * one table, and either lists snapshot data files as partitions or streams one data file through
 * IcebergFileReader. Pipeline state is a single snapshot id in m_snapshotId; parseCookie loads it,
 * scanner callbacks advance it, getCookie writes it back, and -1 marks a table that had no
 * snapshot. AWS access keys reach the SDK through JVM system properties set by
 * parseSetS3ExtractorCreds, so every S3 client created afterwards in the process sees them, and
 * they can be swapped for credentials vended by the catalog. The static main path reads a schema,
 * column paths and a Parquet footer from stdin and writes mapped column paths to stdout.
 */
package com.alnetro.extractor.iceberg;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.AwsCredentials;
import com.alnetro.config.CredsExpander;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.hdfs.HDFSConfig;
import com.alnetro.hdfs.HDFSConnection;
import com.alnetro.utils.GlobalConfig;
import com.alnetro.utils.StdHelper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.aws.glue.GlueCatalog;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.hive.HiveCatalog;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.StorageCredential;
import org.apache.iceberg.jdbc.JdbcCatalog;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.snowflake.SnowflakeCatalog;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkSystemSetting;

/**
 * Instance state is only m_snapshotId, so a listing call and the following getCookie must use the
 * same instance; callers of the listing and extract methods run expandCredentials first,
 * non-standalone.
 */
public class IcebergExtractor implements Extractor {

    // Snapshot id kept as the pipeline state (cookie).
    private Long m_snapshotId = null;
    protected static final Logger LOGGER = LoggerFactory.getLogger(IcebergExtractor.class);
    private static final String S3_ROOT = "s3://";
    /**
     * JSON key shared by the getSchema output and the getSchemaMapping input, so both sides must
     * agree on it.
     */
    public static final String NAME_MAPPING = "name_mapping";

    /**
     * Validates the warehouse path, resets and then sets the process-wide AWS system properties,
     * and routes an assume-role ARN into the catalog properties. putIfAbsent keeps any client.*
     * value the user already put in catalogProperties. Because system properties are global, the
     * last call wins for every later S3 client in the JVM.
     */
    private static void parseSetS3ExtractorCreds(IcebergExtractorConfig config, String credentialsStr) {
        // Validate config for S3 access
        String warehouse = config.getWarehouseLocation();
        if ((warehouse != null) &&
            (config.catalogType != IcebergExtractorConfig.CatalogType.REST) &&
            (config.catalogType != IcebergExtractorConfig.CatalogType.HADOOP) &&
            (!warehouse.startsWith(S3_ROOT))) {
            ExtractorDriver.exitOnError("warehouse path should start with %s, got %s", S3_ROOT, warehouse);
        }

        // Clear previously set AWS system properties, so credentials of an earlier pipeline
        // are not picked up when the current pipeline doesn't have credentials.
        for (String property : AwsCredentials.SYSTEM_PROPERTIES) {
            System.clearProperty(property);
        }

        // Region from config
        if (config.region != null) {
            // Region is set only when configured; otherwise the property stays cleared by the loop
            // above and the SDK resolves it by its own default chain.
            System.setProperty(SdkSystemSetting.AWS_REGION.property(), config.region);
        }

        AwsCredentials creds = null;
        try {
            // The mode match is exact and case-sensitive, so "EKS_IRSA" does not turn the flag on.
            boolean isEksIrsa = (config.credsMode != null) && config.credsMode.equals("eks_irsa");
            creds = AwsCredentials.createAwsCredentials(credentialsStr, isEksIrsa, false);
        } catch (Exception e) {
            // Unparseable credentials end the run here instead of continuing with no credentials.
            ExtractorDriver.exitOnException("parsing AwsCredentials", e);
        }

        // credentials were sent
        if (creds != null) {
            if (creds.getType() == AwsCredentials.Type.ACCESS_KEY) {
                System.setProperty(SdkSystemSetting.AWS_ACCESS_KEY_ID.property(), creds.getAccessKeyId());
                System.setProperty(
                        SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(),
                        creds.getSecretAccessKey());

                // The token is optional; with long-term keys the session-token property stays
                // unset because the loop above cleared it.
                String sessionToken = creds.getSessionToken();
                if (sessionToken != null) {
                    System.setProperty(SdkSystemSetting.AWS_SESSION_TOKEN.property(), sessionToken);
                }
            } else {
                // Only checked when JVM assertions are enabled; in a normal run any non-ACCESS_KEY
                // type falls through to the role handling below.
                assert creds.getType() == AwsCredentials.Type.ROLE_ARN;
            }

            // Role is set regardless of the cred type
            String roleArn = creds.getRoleArn();
            if (roleArn != null) {
                // Assume-role settings go into catalog properties rather than system properties,
                // and apply for both credential types, so access keys plus a role ARN use the keys
                // to assume the role.
                config.catalogProperties.putIfAbsent("client.factory", "org.apache.iceberg.aws.AssumeRoleAwsClientFactory");
                config.catalogProperties.putIfAbsent("client.assume-role.arn", roleArn);
                if (config.region != null) {
                    config.catalogProperties.putIfAbsent("client.assume-role.region", config.region);
                }
            }
        }
    }

    @Override
    public void expandCredentials(PartitionInfo partitionInfo, boolean standalone) {
        try {
            // The expander is built from the unexpanded config and credentials, so credential
            // resolution below does not see references produced by the config expansion.
            CredsExpander exp = new CredsExpander(partitionInfo.getConfig(), partitionInfo.getCredentials());
            String expandedConfig = exp.resolveRefsIfAny(partitionInfo.getConfig(), "config");
            if (expandedConfig != null) {
                partitionInfo.setHasExpandedConfig(true);
                partitionInfo.setConfig(expandedConfig);
            }

            String expandedCreds = exp.resolveRefsIfAny(partitionInfo.getCredentials(), "credentials");
            if (expandedCreds != null) {
                partitionInfo.setHasExpandedCredentials(true);
                partitionInfo.setCredentials(expandedCreds);
            }

            if (standalone) {
                parseCookie(partitionInfo);

                // Fetch vended credentials from the catalog when the config asks for them.
                boolean needsVendedCredentials = false;
                // When the config does not parse, or is not a JSON object, no vended credentials
                // are fetched.
                if (partitionInfo.parseConfig()) {
                    JsonElement vendedCredentialsValue =
                        partitionInfo.getParsedConfig().isJsonObject() ?
                            partitionInfo.getParsedConfig().getAsJsonObject().get("iceberg_vended_credentials") :
                            null;

                    // Only a JSON boolean true counts: "iceberg_vended_credentials": "true" (a
                    // string) or 1 leaves the flag false.
                    needsVendedCredentials = ((vendedCredentialsValue != null) &&
                                              vendedCredentialsValue.isJsonPrimitive() &&
                                              vendedCredentialsValue.getAsJsonPrimitive().isBoolean() &&
                                              vendedCredentialsValue.getAsBoolean());
                }

                if (needsVendedCredentials)
                    fetchIcebergVendedCredentials(partitionInfo);
            }
        } catch (Exception ex) {
            ExtractorDriver.exitOnException("Failed to expand credentials: ", ex);
        }
    }

    /**
     * Loads the catalog and table only for their side effect: loadTableForCatalog writes vended
     * credentials into partitionInfo. That write happens only when the parsed
     * IcebergExtractorConfig also has vendedCredentials set, since otherwise null is passed.
     */
    void fetchIcebergVendedCredentials(PartitionInfo partitionInfo) throws Exception{
        // Call the Iceberg catalog client to fetch vended credentials
        // and update the partitionInfo with the vended credentials for s3
        String warehousePath = partitionInfo.getConnectionString();
        IcebergExtractorConfig config = IcebergExtractorConfig.from(warehousePath, partitionInfo.getConfig(), partitionInfo.getPipelineJson());
        Catalog catalog = loadCatalog(config, partitionInfo.getCredentials(), partitionInfo);
        loadTableForCatalog(catalog, config, config.vendedCredentials ? partitionInfo : null);
        // Catalogs that hold connections are closed here; only the credentials in partitionInfo
        // outlive this call.
        if (catalog instanceof Closeable) {
            ((Closeable)catalog).close();
        }
    }

    /**
     * Called at the start of each listing so a snapshot id from an earlier pipeline is not reused
     * when the current cookie is empty.
     */
    private void resetState() {
        m_snapshotId = null;
    }

    private FileIO createFileIO(IcebergExtractorConfig config,
                                String filePath,
                                String credentialsStr,
                                PartitionInfo partitionInfo) throws Exception {
        boolean isS3Path = filePath.startsWith("s3://") ||
                          (config.getWarehouseLocation() != null && config.getWarehouseLocation().startsWith("s3://"));
        boolean isHdfsPath = filePath.startsWith("hdfs://") ||
                            (config.getWarehouseLocation() != null && config.getWarehouseLocation().startsWith("hdfs://"));

        if (config.catalogType == IcebergExtractorConfig.CatalogType.HADOOP) {
            if (isS3Path) {
                // S3 with Hadoop Catalog
                parseSetS3ExtractorCreds(config, credentialsStr);
                return IcebergFileReader.createS3FileIO(config.catalogProperties);
            } else if (isHdfsPath) {
                // HDFS with Hadoop Catalog - use Iceberg's HadoopFileIO
                HDFSConfig hdfsConfig = HDFSConnection.makeConf(partitionInfo);
                return new HadoopFileIO(hdfsConfig.getConf());
            } else {
                // Local filesystem or other - use default HadoopFileIO
                Configuration conf = new Configuration();
                return new HadoopFileIO(conf);
            }
        } else {
            // Other catalogs use S3 FileIO
            parseSetS3ExtractorCreds(config, credentialsStr);
            return IcebergFileReader.createS3FileIO(config.catalogProperties);
        }
    }

    /**
     * Non-standalone expansion resolves references only; the cookie and vended credentials are
     * handled by the listing path. The file is read only when both the extra args and the pipeline
     * JSON look like JSON objects.
     */
    @Override
    public InputStream extractFile(PartitionInfo partitionInfo) throws Exception {
        // read IcebergExtractorConfig which contains catalog specific connection details
        expandCredentials(partitionInfo, /*standalone=*/false);
        String warehousePath = partitionInfo.getConnectionString();
        IcebergExtractorConfig config = IcebergExtractorConfig.from(
                warehousePath, partitionInfo.getConfig(), partitionInfo.getPipelineJson());

        String f_path = partitionInfo.getFileName();
        LOGGER.info("Extracting file: {}", f_path);

        // Create file IO based on catalog type and path
        FileIO fileIO = createFileIO(config, partitionInfo.getFileName(), partitionInfo.getCredentials(), partitionInfo);

        // Read iceberg data
        String pipelineJson = partitionInfo.getPipelineJson();
        String extraArgs = partitionInfo.getExtraArgs();
        // The check is textual: a payload with leading or trailing whitespace fails it even if it
        // is valid JSON.
        if (extraArgs.startsWith("{") && extraArgs.endsWith("}")) {
            if (pipelineJson.startsWith("{") && pipelineJson.endsWith("}")) {
                return IcebergFileReader.read(partitionInfo.getPipelineJson(), partitionInfo.getExtraArgs(), fileIO);
            } else {
                LOGGER.error("Unexpected json data for extractor: {}", pipelineJson);
            }
        } else {
            LOGGER.error("Unexpected payload for extractor: {}", extraArgs);
        }

        assert (false);
        ExtractorDriver.exitOnError("Unexpected Iceberg data file input for extractor");
        return fileIO.newInputFile(f_path).newStream();
    }

    /**
     * Serializes the state as {"snap_id":N}; for example m_snapshotId 42 gives {"snap_id":42} and
     * an empty table gives {"snap_id":-1}. parseCookie reads the same shape back.
     */
    @Override
    public byte[] getCookie() throws Exception {
        assert (m_snapshotId != null);
        StringBuilder sb = new StringBuilder();
        sb.append("{\"snap_id\":").append(m_snapshotId).append("}");
        return sb.toString().getBytes();
    }

    /**
     * Diffs two Iceberg schema JSON objects by field id after flattening nested structs, so a
     * renamed column is matched by id, not by name. Example: before {1: id int, 2: name string},
     * after {1: id long, 3: email string} gives column_type_change "id int" to "id long",
     * column_delete "name", and column_add "email string". Entries from the first loop follow
     * HashMap order, and all adds come after them.
     */
    private JsonObject calculateSchemaDiff(JsonObject schemaBefore, JsonObject schemaAfter) {
        int beforeId = schemaBefore.get("schema-id").getAsInt();
        int afterId = schemaAfter.get("schema-id").getAsInt();
        JsonArray fieldsBefore = schemaBefore.getAsJsonArray("fields");
        JsonArray fieldsAfter = schemaAfter.getAsJsonArray("fields");

        Map<Integer, JsonObject> beforeMap = mapFieldsById(fieldsBefore);
        Map<Integer, JsonObject> afterMap = mapFieldsById(fieldsAfter);
        JsonArray diffArray = new JsonArray();
        for (Map.Entry<Integer, JsonObject> entry : beforeMap.entrySet()) {
            int columnId = entry.getKey();
            JsonObject beforeField = entry.getValue();

            // Check for column delete operation
            if (!afterMap.containsKey(columnId)) {
                JsonObject diff = new JsonObject();
                diff.addProperty("op", "column_delete");
                diff.addProperty("before", beforeField.get("name").getAsString());
                diff.add("after", JsonNull.INSTANCE);
                diff.addProperty("column_id", columnId);
                diffArray.add(diff);
                continue;
            }
            JsonObject afterField = afterMap.get(columnId);
            String beforeName = beforeField.get("name").getAsString();
            String afterName = afterField.get("name").getAsString();
            String beforeType = beforeField.get("type").getAsString();
            String afterType = afterField.get("type").getAsString();

            // Check for column rename operation
            if (!beforeName.equals(afterName)) {
                JsonObject diff = new JsonObject();
                diff.addProperty("op", "column_rename");
                diff.addProperty("before", beforeName);
                diff.addProperty("after", afterName);
                diff.addProperty("column_id", columnId);
                diffArray.add(diff);
            }

            // Check for column type change operation
            if (!beforeType.equals(afterType)) {
                JsonObject diff = new JsonObject();
                diff.addProperty("op", "column_type_change");
                // Both halves carry the new name so a type change reads under the current name;
                // any rename of the same id appears in its own entry above.
                diff.addProperty("before", afterName + " " + beforeType);  // Use afterName
                diff.addProperty("after", afterName + " " + afterType);  // Use afterName
                diff.addProperty("column_id", columnId);

                diffArray.add(diff);
            }
        }

        // Second pass over the new schema finds ids that did not exist before; "before" is JSON
        // null for adds.
        for (Map.Entry<Integer, JsonObject> entry : afterMap.entrySet()) {
            int columnId = entry.getKey();
            if (!beforeMap.containsKey(columnId)) {
                JsonObject afterField = entry.getValue();
                JsonObject diff = new JsonObject();
                diff.addProperty("op", "column_add");
                diff.add("before", JsonNull.INSTANCE);
                diff.addProperty("after", afterField.get("name").getAsString() + " " + afterField.get("type").getAsString());
                diff.addProperty("column_id", columnId);
                diffArray.add(diff);
            }
        }

        // The schema ids are reported alongside the field diff so the two schema versions can be
        // identified.
        JsonObject schemaIdObj = new JsonObject();
        schemaIdObj.addProperty("before", beforeId);
        schemaIdObj.addProperty("after", afterId);
        
        JsonObject result = new JsonObject();
        result.add("schema_id", schemaIdObj);
        result.add("diff", diffArray);

        return result;
    }

    /**
     * Depth-first walk that flattens struct members into dotted paths and maps only leaf fields by
     * id; struct fields themselves get no entry. Example: field 4 "addr" of struct type containing
     * field 5 "zip" string maps 5 to name "addr.zip", so renaming addr shows up as a rename of id
     * 5.
     */
    private void dfsMapFields(JsonArray fields, String parentPath, Map<Integer, JsonObject> map) {
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            int id = field.get("id").getAsInt();
            String name = field.get("name").getAsString();

            String fullPath = parentPath.isEmpty() ? name : parentPath + "." + name;

            JsonElement typeElement = field.get("type");

            // Object-typed fields carry their kind in a nested "type" entry; only "struct" is
            // descended into, while list and map stay leaves.
            if (typeElement.isJsonObject() && "struct".equals(typeElement.getAsJsonObject().get("type").getAsString())) {
                JsonArray nestedFields = typeElement.getAsJsonObject().getAsJsonArray("fields");
                dfsMapFields(nestedFields, fullPath, map);
            } else {
                // The copy keeps the caller's schema JSON unchanged while the name and type are
                // rewritten.
                JsonObject flatField = field.deepCopy();
                flatField.addProperty("name", fullPath);
                // A list or map is a leaf too; its type is compared and shown as its JSON text.
                if (typeElement.isJsonObject()) {
                    // Any change inside a list or map type, such as its element type, therefore
                    // appears as a type change of the whole JSON text.
                    flatField.addProperty("type", typeElement.toString());
                }
                map.put(id, flatField);
            }
        }
    }

    /**
     * Fields sharing an id overwrite each other, so the last one visited wins.
     */
    private Map<Integer, JsonObject> mapFieldsById(JsonArray fields) {
        Map<Integer, JsonObject> map = new HashMap<>();
        dfsMapFields(fields, "", map);
        return map;
    }

    /**
     * Dispatches on commandId: 2 returns one partition whose payload is the table schema, 0 lists
     * snapshots newer than the cookie, and any other value (asserted to be 4) lists the files of a
     * starting snapshot. Each path leaves m_snapshotId ready for getCookie once the returned
     * iterable has been consumed.
     */
    @Override
    public Iterable<Extractor.Partition> makeListPartitionsIterator(PartitionInfo partitionInfo) throws Exception {
        expandCredentials(partitionInfo, /*standalone=*/false);
        // Reset precedes parseCookie so that an empty cookie leaves the state null rather than a
        // stale id.
        resetState();
        Iterable<Extractor.Partition> resultFiles = null;

        // The partition has an empty name and zero sizes; it carries only the schema string, and
        // getSchema records the current snapshot id as a side effect.
        if (partitionInfo.commandId == 2) {
            return Collections.singletonList(new Extractor.Partition("", 0, 0, 0, getSchema(partitionInfo)));
        }

        parseCookie(partitionInfo);
        if (partitionInfo.commandId == 0) {
            // This path needs a saved state; an empty cookie leaves m_snapshotId null and the
            // pipeline is stopped.
            if (m_snapshotId == null) {
                ExtractorDriver.exitOnError("Failed to load table metadata, please recreate the pipeline.");
            }

            // Nothing to list for one-time ingestion.
            String warehousePath = partitionInfo.getConnectionString();
            IcebergExtractorConfig config = IcebergExtractorConfig.from(
                    warehousePath, partitionInfo.getConfig(), partitionInfo.getPipelineJson());

            // One-time ingestion lists everything through the initial listing, so later calls
            // return nothing.
            if (config.ingestMode == IcebergExtractorConfig.IngestMode.one_time) {
                return Collections.emptyList();
            }

            Catalog catalog = loadCatalog(config, partitionInfo.getCredentials(), partitionInfo);
            Table table = loadTableForCatalog(catalog, config, config.vendedCredentials ? partitionInfo : null);

            // The state was an empty table: list from the table's first snapshot on, if any.
            if (m_snapshotId == -1) {
                Iterator<Snapshot> snapshots = table.snapshots().iterator();
                if (!snapshots.hasNext()) {
                    return Collections.emptyList();
                }
            }

            // full_sync needs added and removed files to mirror the table, while other modes only
            // append newly added data files.
            SnapshotFileScanner.EmitScope level = (config.ingestMode == IcebergExtractorConfig.IngestMode.full_sync ?
                SnapshotFileScanner.EmitScope.ALL_ADDED_REMOVED : SnapshotFileScanner.EmitScope.DATA_ADDED);

            // The callback runs with each snapshot id the scanner advances to; the schema check
            // runs before m_snapshotId moves, so the state is not advanced past a snapshot whose
            // schema fails it.
            return new SnapshotFileScanner(catalog, table, m_snapshotId == -1 ? null : m_snapshotId, config, level, /*wideDeletes=*/false, newId -> {
                    if (config.stopOnSchemaChange) {
                        // The schema recorded on the new snapshot, not the table's current schema,
                        // is compared with the engine's schema.
                        int nextSchemaId = table.snapshot(newId).schemaId();
                        CompareSchemas(table, nextSchemaId, config.engineSchemaJsonStr);
                    }

                    // update state for next iteration
                    m_snapshotId = newId;
                });
        } else {
            assert (partitionInfo.commandId == 4);

            String warehousePath = partitionInfo.getConnectionString();
            IcebergExtractorConfig config = IcebergExtractorConfig.from(
                    warehousePath, partitionInfo.getConfig(), partitionInfo.getPipelineJson());
            Catalog catalog = loadCatalog(config, partitionInfo.getCredentials(), partitionInfo);
            Table table = loadTableForCatalog(catalog, config, config.vendedCredentials ? partitionInfo : null);
            // Null means no saved state and -1 means the table was empty; both start from the
            // table's current snapshot.
            if (m_snapshotId == null || m_snapshotId == -1) {
                Snapshot snapshot = table.currentSnapshot();
                if (snapshot == null) {
                    // empty table
                    m_snapshotId = -1L;
                    return Collections.emptyList();
                }
                m_snapshotId = snapshot.snapshotId();
            }

            try {
                // full_sync starts a scanner at the chosen snapshot that emits all added files
                // with wide deletes, updating state as it goes; other modes list only the files of
                // that one snapshot and leave the state unchanged.
                resultFiles = (config.ingestMode == IcebergExtractorConfig.IngestMode.full_sync ?
                    // Initialize state based on snapshot data.
                    new SnapshotFileScanner(catalog, table, m_snapshotId, config, SnapshotFileScanner.EmitScope.ALL_ADDED, /*wideDeletes=*/true, newId -> {
                            // update state for next iteration
                            m_snapshotId = newId;
                        }) :
                    makeListPartitionsIterator(catalog, table, config));
            } catch (Exception e) {
                ExtractorDriver.exitOnException("listing data files", e);
            }
        }

        return resultFiles;
    }

    @Override
    public void parseCookie(PartitionInfo partitionInfo) {
        byte[] cookie = partitionInfo.getCookie();
        // Cookie is empty (length 0) the very first time.
        if (cookie.length == 0) {
            return;
        }
        LOGGER.debug("Parsing cookie: {}", new String(cookie));
        try {
            m_snapshotId = JsonParser.parseString(new String(cookie)).getAsJsonObject().get("snap_id").getAsLong();
            if (m_snapshotId < 0) {
                m_snapshotId = -1L;
            }
        } catch (Exception e) {
            ExtractorDriver.exitOnException("parsing pipeline state(cookie) JSON", e);
        }
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo) throws Exception {
        // Files are listed through makeListPartitionsIterator instead.
        return null;
    }

    // Fails the pipeline with a schema diff if the next snapshot's schema differs from the engine's schema
    private void CompareSchemas(Table table, int nextSchemaId, String oldSchemaJsonStr) {
        // The engine schema is JSON with a "schema-id"; only ids are compared, so a matching id
        // never builds a diff.
        JsonObject oldSchemaJson = JsonParser.parseString(oldSchemaJsonStr).getAsJsonObject();
        int oldSchemaId = oldSchemaJson.get("schema-id").getAsInt();

        if (oldSchemaId != nextSchemaId) {
            // The next schema is looked up in the table's schema history by id, e.g. engine id 1
            // and snapshot id 2 loads schema 2, converts it to JSON and diffs it against the
            // engine's schema 1.
            Schema schema = table.schemas().get(nextSchemaId);
            if (schema == null) {
                ExtractorDriver.exitOnError("Schema ID " + nextSchemaId + " not found in current schema map.");
            }
            JsonObject nextSchemaJson = JsonParser.parseString(SchemaParser.toJson(schema)).getAsJsonObject();
            JsonObject diff = calculateSchemaDiff(oldSchemaJson, nextSchemaJson);
            ExtractorDriver.exitOnError("Iceberg Table Schema at Source has changed. Schema Diff : " + diff.toString(), table.name());
        }
    }

    // Takes the S3 credentials vended by the catalog and stores them as the pipeline credentials.
    private static void updateVendedCredentials(FileIO io, PartitionInfo partitionInfo) {
        // Currently, we only support S3FileIO
        String accessKeyId = null;
        String secretAccessKey = null;
        String sessionToken = null;
        try {
            S3FileIO s3io = (S3FileIO) io;
            List<StorageCredential> creds = s3io.credentials();
            for (StorageCredential cred : creds) {
                for (Map.Entry<String, String> entry : cred.config().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key.equals("s3.access-key-id")) {
                        accessKeyId = value;
                    } else if (key.equals("s3.secret-access-key")) {
                        secretAccessKey = value;
                    } else if (key.equals("s3.session-token")) {
                        sessionToken = value;
                    }
                }
            }
        } catch (ClassCastException ex) {
            LOGGER.error("cannot cast to S3FileIO for vended credentials");
            return;
        }

        if (accessKeyId == null || secretAccessKey == null) {
            LOGGER.error("cannot extract vended credentials from S3FileIO");
            return;
        }
        String creds = partitionInfo.getCredentials();
        // Null or empty credentials start from an empty JSON object so the merge still yields
        // valid JSON.
        if (Strings.isNullOrEmpty(creds)) {
            creds = "{}";
        }
        JsonObject json = JsonParser.parseString(creds).getAsJsonObject();
        json.addProperty(AwsCredentials.AWS_ACCESS_KEY_ID, accessKeyId);
        json.addProperty(AwsCredentials.AWS_SECRET_ACCESS_KEY, secretAccessKey);
        if (sessionToken != null) {
            json.addProperty(AwsCredentials.AWS_SESSION_TOKEN, sessionToken);
        }
        String vendedCreds = json.toString();

        // Marked as expanded like the results of CredsExpander, so the vended value is treated as
        // the pipeline credentials from here on.
        partitionInfo.setHasExpandedCredentials(true);
        partitionInfo.setCredentials(vendedCreds);
    }

    // Load the table with the catalog and locate the table
    private static Table loadTableForCatalog(Catalog catalog, IcebergExtractorConfig config,
            PartitionInfo partitionInfo) {
        Table table = null;
        try {
            if (config.tableId == null) {
                // no table id: load the table from the warehouse location, with the HADOOP
                // catalog's Configuration (HDFS settings, S3A credentials)
                HadoopTables tables = new HadoopTables(((HadoopCatalog) catalog).getConf());
                table = tables.load(config.getWarehouseLocation());
            } else {
                table = catalog.loadTable(config.tableId);
            }
        } catch (Exception e) {
            ExtractorDriver.exitOnException("loading table", e);
        }

        // Callers pass partitionInfo exactly when vendedCredentials is set, which the assertion
        // checks when enabled.
        if (config.vendedCredentials) {
            assert (partitionInfo != null);
            updateVendedCredentials(table.io(), partitionInfo);
        }

        return table;
    }

    /**
     * Returns a new map in which every key ending in "password", in any case, has its value
     * replaced by "***": "jdbc.password" and "PASSWORD" are masked, "password.file" is not. The
     * input map is left untouched, so only the log sees the masked values.
     */
    private static Map<String, String> maskedProperties(Map<String, String> props) {
        Pattern passwordPattern = Pattern.compile(".*password$", Pattern.CASE_INSENSITIVE);
        return props.entrySet().stream()
            .map(entry -> Map.entry(entry.getKey(), passwordPattern.matcher(entry.getKey()).matches() ? "***" : entry.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // Load catalog based on catalog type and additional properties.
    private static Catalog loadCatalog(IcebergExtractorConfig config, String credentialsStr,
                                        PartitionInfo partitionInfo) throws Exception {
        LOGGER.info("Catalog configuration: catalogType = {}, catalogName = {}, tableIdentifier = {}, additionalProperties = {}\n",
                    config.catalogType.name(), config.catalogName, config.tableId, maskedProperties(config.catalogProperties));

        Catalog catalog = null;
        try {
            Map<String, String> properties = config.catalogProperties;

            if (config.catalogType == IcebergExtractorConfig.CatalogType.HADOOP) {
                //if table_id is null we will use warehouse location as id to find metadata. The
                // catalog then only carries the Configuration built below to loadTableForCatalog.
                if (config.tableId == null) {
                    assert (config.catalogName == null);
                    LOGGER.info("Fall back to local HADOOP without using catalog");
                }
                // A HadoopCatalog is built even without a table id, because loadTableForCatalog
                // reads its Configuration.
                catalog = new HadoopCatalog();
                Configuration conf = new Configuration();

                // Handle HDFS warehouse locations
                if (config.getWarehouseLocation() != null && config.getWarehouseLocation().startsWith("hdfs://")) {
                    HDFSConfig hdfsConfig = HDFSConnection.makeConf(partitionInfo);
                    conf = hdfsConfig.getConf();
                }

                // Configure S3 access through the Hadoop S3A filesystem if warehouse location is S3
                if (config.getWarehouseLocation() != null && config.getWarehouseLocation().startsWith(S3_ROOT)) {
                    parseSetS3ExtractorCreds(config, credentialsStr);
                    // Table files go through S3FileIO, while the S3A settings below cover access
                    // through the Hadoop file system, such as loading metadata by path.
                    properties.put("io-impl", S3FileIO.class.getName());

                    conf.set("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");
                    conf.set("fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");

                    // Get credentials from system properties (set by parseSetS3ExtractorCreds)
                    String accessKey = System.getProperty(SdkSystemSetting.AWS_ACCESS_KEY_ID.property());
                    String secretKey = System.getProperty(SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property());
                    String sessionToken = System.getProperty(SdkSystemSetting.AWS_SESSION_TOKEN.property());
                    String region = System.getProperty(SdkSystemSetting.AWS_REGION.property());

                    if (accessKey != null && secretKey != null) {
                        conf.set("fs.s3a.access.key", accessKey);
                        conf.set("fs.s3a.secret.key", secretKey);
                        if (sessionToken != null) {
                            conf.set("fs.s3a.session.token", sessionToken);
                            // A session token selects the temporary-credentials provider, which
                            // needs key, secret and token; long-term keys use the simple provider.
                            conf.set("fs.s3a.aws.credentials.provider",
                                    "org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider");
                        } else {
                            conf.set("fs.s3a.aws.credentials.provider",
                                    "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
                        }
                    }

                    if (region != null) {
                        conf.set("fs.s3a.endpoint.region", region);
                    }

                    // Custom S3 endpoint from catalog properties
                    String endpoint = properties.get("s3.endpoint");
                    // A custom endpoint also switches S3A to path-style bucket addressing.
                    if (endpoint != null) {
                        LOGGER.info("Setting S3A endpoint: {}", endpoint);
                        conf.set("fs.s3a.endpoint", endpoint);
                        conf.set("fs.s3a.path.style.access", "true");
                    }
                }

                ((HadoopCatalog)catalog).setConf(conf);
            } else {
                parseSetS3ExtractorCreds(config, credentialsStr);
                properties.put("io-impl", S3FileIO.class.getName());

                if (config.catalogType == IcebergExtractorConfig.CatalogType.GLUE) {
                    catalog = new GlueCatalog();
                } else if (config.catalogType == IcebergExtractorConfig.CatalogType.JDBC) {
                    catalog = new JdbcCatalog(null, null, false);
                } else if (config.catalogType == IcebergExtractorConfig.CatalogType.SNOWFLAKE) {
                    properties.put("jdbc.application", "singlestore");
                    catalog = new SnowflakeCatalog();
                } else if (config.catalogType == IcebergExtractorConfig.CatalogType.HIVE) {
                    catalog = new HiveCatalog();
                    Configuration hiveConf = new Configuration();

                    // Keys with Hive, JDO, metastore or DataNucleus prefixes move into the Hadoop
                    // configuration and are removed from properties, so they are not passed to
                    // initialize; for example "hive.metastore.uris" moves while "uri" stays.
                    Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        if (key.startsWith("hive.") || key.startsWith("javax.") ||
                            key.startsWith("metastore.") || key.startsWith("datanucleus.")) {
                            hiveConf.set(key, entry.getValue());
                            it.remove();
                        }
                    }

                    // Move the plain metastore password from its own key to a key named after the user name.
                    String metaPasswd = hiveConf.get("hive.metastore.client.plain.password", null);
                    // The password is unset from its own key first; if no user name is configured
                    // it is dropped from the configuration entirely.
                    if (metaPasswd != null) {
                        hiveConf.unset("hive.metastore.client.plain.password");

                        String userName = hiveConf.get(MetastoreConf.ConfVars.METASTORE_CLIENT_PLAIN_USERNAME.getHiveName(), null);
                        if (userName != null) {
                            hiveConf.set(userName, metaPasswd);
                        }
                    }

                    ((HiveCatalog)catalog).setConf(hiveConf);
                } else {
                    // Any type not matched above is treated as REST; the assertion checks this
                    // only when assertions are enabled.
                    assert(config.catalogType == IcebergExtractorConfig.CatalogType.REST);
                    catalog = new RESTCatalog();
                }
            }

            // Every branch that builds a catalog reaches this point, including HADOOP with or
            // without a table id. The catalog receives the properties as modified above.
            catalog.initialize(config.catalogName, properties);
        } catch (Exception e) {
            ExtractorDriver.exitOnException("initializing catalog", e);
        }

        return catalog;
    }

    // Lists the files of the current snapshot; uses the delete-aware scan when the snapshot has delete files.
    private Iterable<Extractor.Partition> makeListPartitionsIterator(Catalog catalog, Table table, IcebergExtractorConfig config) throws Exception {
        Snapshot snapshot = table.snapshot(m_snapshotId);
        if (snapshot == null) {
            // snapshot is missing from the table metadata, probably deleted
            ExtractorDriver.exitOnError("Snapshot %d missing in the table(%s) metadata, probably deleted",
                                         m_snapshotId, table.name());
        }

        Map<String, String> summary = snapshot.summary();
        if (GlobalConfig.s_forTestIcebergForceV2 || summary != null && !summary.getOrDefault("total-delete-files", "0").equals("0")) {
            try {
                return new IcebergFileScanTaskToPartitionIterable(catalog,
                                                                   snapshot,
                                                                   table,
                                                                   config.whereClause);
            } catch (Exception e) {
                ExtractorDriver.exitOnException("Failed to collect file list: ", e);
            }
        }

        // The callback does nothing, so consuming this listing leaves m_snapshotId at the snapshot
        // that was listed.
        return new SnapshotFileScanner(catalog, table, m_snapshotId, config, SnapshotFileScanner.EmitScope.DATA_ADDED, /*wideDeletes=*/true, unused -> /* no state-change */ {});
    }

    // Builds the table schema JSON (schema, name mapping, partition specs) and records the current snapshot
    private String getSchema(PartitionInfo partitionInfo) throws Exception {
        String warehousePath = partitionInfo.getConnectionString();
        IcebergExtractorConfig config = IcebergExtractorConfig.from(
                warehousePath, partitionInfo.getConfig(), partitionInfo.getPipelineJson());
        Catalog catalog = loadCatalog(config, partitionInfo.getCredentials(), partitionInfo);
        Table table = loadTableForCatalog(catalog, config, config.vendedCredentials ? partitionInfo : null);

        Snapshot snapshot = table.currentSnapshot();
        if (snapshot == null) {
            m_snapshotId = -1L;
        } else {
            m_snapshotId = snapshot.snapshotId();
        }

        Schema schema = table.schema();
        String nameMappingStr = table.properties().get(TableProperties.DEFAULT_NAME_MAPPING);

        // Only the loaded table is used after this point, so the catalog can be closed before the
        // string is built.
        if (catalog instanceof Closeable) {
            ((Closeable)catalog).close();
        }

        PartitionSpec spec = table.spec();
        // TODO: Migrate to a JSON library for constructing the schemaStr to ensure proper escaping
        StringBuilder sb = new StringBuilder();
        // The schema JSON is embedded as a JSON string value; escapeJava escapes its quotes and
        // backslashes so the outer object still parses.
        sb.append("{\"schema\":\"").append(StringEscapeUtils.escapeJava(SchemaParser.toJson(schema))).append("\"");

        if (nameMappingStr != null) {
            // Include the table's default name mapping
            sb.append(",\"").append(NAME_MAPPING).append("\":\"");
            sb.append(StringEscapeUtils.escapeJava(nameMappingStr)).append("\"");
        }

        if (!spec.fields().isEmpty()) {
            List<String> partitionFields = spec.fields().stream()
                    .map(field -> "{\"name\":\"" + field.name() + "\",\"transform\":\"" + field.transform() + "\"}")
                    .collect(Collectors.toList());
            sb.append(",\"partition_specs\":[").append(String.join(",", partitionFields)).append("]");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Reads three stdin messages in fixed order: the JSON from getSchema, a comma-separated list
     * of column paths, then the bytes of a Parquet footer. Each requested path is mapped to the
     * matching Parquet column path or "-1", and the comma-joined result is returned as bytes.
     */
    public static byte[] getSchemaMapping() throws Exception {
        Schema tableSchema = null;
        String nameMappingStr = null;

        String tableSchemaMappingStr = StdHelper.readString(System.in);
        if (GlobalConfig.getDebugLogging()) {
            LOGGER.info("Table schema mapping str: {}\n", tableSchemaMappingStr);
        }
        JsonObject rootNode = JsonParser.parseString(tableSchemaMappingStr).getAsJsonObject();
        // "schema" holds the schema JSON as a string, as getSchema writes it, so it is parsed a
        // second time.
        tableSchema = SchemaParser.fromJson(rootNode.get("schema").getAsString());

        if (rootNode.has(NAME_MAPPING)) {
            nameMappingStr = rootNode.get(NAME_MAPPING).getAsString();
        }

        // Read column paths and the parquet file footer from stdin
        String colPathsStr = StdHelper.readString(System.in);
        // String.split drops trailing empty strings, so "a,b," yields two paths.
        String[] colPaths = colPathsStr.split(",");

        byte[] fileFooter = StdHelper.readBytes(System.in);
        InputStream fileFooterStream = new ByteArrayInputStream(fileFooter);
        // Row groups are skipped because only the file schema is needed for the mapping.
        MessageType fileSchema = new ParquetMetadataConverter()
                .readParquetMetadata(fileFooterStream, ParquetMetadataConverter.SKIP_ROW_GROUPS)
                .getFileMetaData()
                .getSchema();

        // The name mapping, when present, lets files written without field ids still be matched by
        // id.
        fileSchema = IcebergSchemaUtil.addColumnIdsIfNeeded(fileSchema, nameMappingStr);

        // For columns in colPaths, find their corresponding parquet format column paths or "-1"
        // Example colPathsStr (simplified): "key.a.b,value.c[].d,sys.f1,sys.deleted"
        // Example result (simplified): "key.e.f,value.g.h[].i,-1,-1"
        String[] resPaths = IcebergSchemaUtil.getSchemaMapping(tableSchema, colPaths, fileSchema);
        String resultPathsString = String.join(",", resPaths);
        if (GlobalConfig.getDebugLogging()) {
            LOGGER.info("Result paths: {}\n", resultPathsString);
        }

        return resultPathsString.getBytes();
    }

    /**
     * Accepts only --get-schema-projection and --debug-logging; any other argument is a usage
     * error. With no arguments it still runs the projection.
     */
    public static void main(String[] args) {
        boolean debugLogging = false;
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("--get-schema-projection")) {
                // the only supported request, nothing to set
            } else if (args[i].equals("--debug-logging")) {
                debugLogging = true;
            } else {
                ExtractorDriver.exitOnError(
                        "Usage: IcebergExtractor --get-schema-projection, received %s", String.join(" ", args));
            }
        }

        try {
            // Logging is set up before stdin is read so debug output from getSchemaMapping is
            // captured.
            ExtractorDriver.setupLogging(debugLogging, null);
            StdHelper.outputBytes(getSchemaMapping(), System.out);
        } catch (Exception e) {
            ExtractorDriver.exitOnException("processing schema projection request", e);
        }
    }
}
