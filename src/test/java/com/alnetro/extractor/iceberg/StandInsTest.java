/*
 * Starts an s3proxy S3 server, an AWS endpoint for STS, Secrets Manager and Glue, and a REST
 * catalog, all on loopback, then runs the program in child JVMs for each catalog type. A JDBC
 * catalog on a SQLite file holds the db.events table. The REST, Glue and Snowflake paths reach
 * that same table again, through a second catalog instance or through its metadata file. A
 * HadoopCatalog on S3 holds a second copy of the table. Settings for the children go into
 * TestTable.ENV, which start fills and stop clears.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.BaseTable;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.hive.HiveCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import stubs.AwsStub;
import stubs.HiveMetastoreStub;
import stubs.RestCatalogStub;

/** The paths through S3, STS, Secrets Manager and each catalog but HADOOP on a folder, against the servers and stand-ins of stubs/. */
class StandInsTest {
  /**
   * This key pair signs the S3 calls made here and is the pair written to aws.json for the AWS
   * endpoint to accept.
   */
  static final String KEY = "local-identity";
  static final String SECRET = "local-credential";
  static final String SECRET_ARN = "arn:aws:secretsmanager:us-east-1:123456789012:secret:db";

  @TempDir
  static File dir;
  static Process s3proxy;
  static String s3;
  static AwsStub aws;
  static RestCatalogStub rest;
  static TestTable hadoopTable;
  static TestTable jdbcTable;
  /**
   * These catalog properties point Iceberg's S3FileIO at s3proxy with the static key. Each catalog
   * copies them and then extends its copy.
   */
  static Map<String, String> s3Properties;

  /**
   * Binding port 0 lets the OS pick a free port. The socket is closed and the number returned for
   * a server to take.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Tries to connect every 100 ms. After 1201 failed tries, about two minutes, it rethrows the
   * last connect error.
   */
  static void await(int port) throws Exception {
    for (int i = 0; ; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (Exception e) {
        if (i > 1200) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // s3proxy takes neither the SDK's uploads with trailing checksums nor its checksum-mode reads
    System.setProperty("aws.requestChecksumCalculation", "when_required");
    System.setProperty("aws.responseChecksumValidation", "when_required");
    // The system properties reach the SDK in this JVM. The ENV entries reach the SDK in the child
    // JVMs that TestTable.run starts.
    TestTable.ENV.put("AWS_REQUEST_CHECKSUM_CALCULATION", "when_required");
    TestTable.ENV.put("AWS_RESPONSE_CHECKSUM_VALIDATION", "when_required");
    int port = freePort();
    s3 = "http://127.0.0.1:" + port;
    // s3proxy runs in its own JVM on the picked port, and inheritIO sends its output to the test's
    // output.
    s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ds3proxy.endpoint=" + s3,
        "-jar", "target/stubs/s3proxy.jar", "--properties", "stubs/s3proxy.properties").inheritIO().start();
    // The bucket can only be created once s3proxy accepts connections.
    await(port);
    // Path-style access keeps the bucket name in the URL path, because a bare IP endpoint cannot
    // take bucket subdomains.
    try (S3Client client = S3Client.builder().endpointOverride(URI.create(s3)).forcePathStyle(true).region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, SECRET))).build()) {
      // Every warehouse below lives in this one bucket, each under its own prefix.
      client.createBucket(b -> b.bucket("warehouse"));
    }

    s3Properties = Map.of("io-impl", "org.apache.iceberg.aws.s3.S3FileIO", "s3.endpoint", s3, "s3.path-style-access", "true",
        "s3.access-key-id", KEY, "s3.secret-access-key", SECRET, "client.region", "us-east-1");
    Map<String, String> properties = new HashMap<>(s3Properties);
    properties.putAll(Map.of("catalog-impl", "org.apache.iceberg.jdbc.JdbcCatalog",
        "uri", "jdbc:sqlite:" + dir + "/catalog.db", "warehouse", "s3://warehouse/jdbc"));
    // The table is built through one catalog instance, and the REST catalog serves a second
    // instance over the same SQLite file and warehouse. Both therefore see db.events.
    TestTable table = jdbcTable = new TestTable(CatalogUtil.buildIcebergCatalog("backing", properties, new Configuration()));
    // Port 0 lets the server pick a port. The map holds the credentials that vendedCredentials
    // expects back.
    rest = new RestCatalogStub(0, CatalogUtil.buildIcebergCatalog("backing", properties, new Configuration()),
        Map.of("s3.access-key-id", KEY, "s3.secret-access-key", SECRET, "s3.session-token", "vended-token"));

    File awsData = new File(dir, "aws.json");
    // glue_tables maps db.events to the JDBC table's current metadata file, so the Glue path reads
    // the same table.
    Files.writeString(awsData.toPath(), "{\"access_key_id\":\"" + KEY + "\",\"secret_access_key\":\"" + SECRET + "\","
        + "\"secrets\":{\"" + SECRET_ARN + "\":\"{\\\"user\\\":\\\"u\\\"}\"},\"glue_tables\":{\"db.events\":\""
        + ((BaseTable) table.table).operations().current().metadataFileLocation() + "\"}}");
    aws = new AwsStub(0, awsData.toPath());
    // Child JVMs send their AWS SDK calls to this endpoint.
    TestTable.ENV.put("AWS_ENDPOINT_URL", "http://127.0.0.1:" + aws.port());

    Configuration conf = new Configuration();
    // The S3A settings go into this Configuration for the HadoopCatalog below, and each is also
    // set as a system property.
    for (Map.Entry<String, String> setting : Map.of("fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem", "fs.s3a.endpoint", s3,
        "fs.s3a.endpoint.region", "us-east-1", "fs.s3a.path.style.access", "true", "fs.s3a.access.key", KEY,
        "fs.s3a.secret.key", SECRET).entrySet()) {
      conf.set(setting.getKey(), setting.getValue());
      System.setProperty(setting.getKey(), setting.getValue());
    }
    // fs.s3.impl lets this warehouse's s3 scheme use S3A.
    hadoopTable = new TestTable(new HadoopCatalog(conf, "s3://warehouse/hadoop"));
  }

  @AfterAll
  static void stop() {
    s3proxy.destroy();
    aws.stop();
    rest.stop();
    // ENV is a static map in TestTable, shared with other test classes, so its entries are removed
    // here.
    TestTable.ENV.clear();
  }

  /**
   * Returns JSON without its closing brace, so callers can append more fields and then "}".
   */
  static String keys() {
    return "{\"aws_access_key_id\":\"" + KEY + "\",\"aws_secret_access_key\":\"" + SECRET + "\"";
  }

  @Test
  void secretThroughAssumedRole() throws Exception {
    // ref joins the secret and a role with "|". The expected credentials are the secret's string,
    // {"user":"u"}.
    TestTable.Result r = TestTable.driver("--expand-credentials", "config", "{\"catalog_type\":\"HADOOP\"}",
        "credentials", keys() + ",\"ref\":\"" + SECRET_ARN + "|arn:aws:iam::123456789012:role/reader\"}");
    assertEquals(0, r.exit(), r.stderr());
    JsonObject credentials = JsonParser.parseString(r.lines().get(0).get("credentials").getAsString()).getAsJsonObject();
    assertEquals("u", credentials.get("user").getAsString());
  }

  @Test
  void vendedCredentials() throws Exception {
    TestTable.Result r = TestTable.driver("--expand-credentials", "config", "{\"catalog_type\":\"REST\",\"table_id\":\"db.events\","
        + "\"catalog.uri\":\"http://127.0.0.1:" + rest.port() + "\",\"iceberg_vended_credentials\":true,\"region\":\"us-east-1\"}");
    assertEquals(0, r.exit(), r.stderr());
    // Both sides are parsed, so field order does not matter. The session token is the one given to
    // the REST catalog in start.
    assertEquals(JsonParser.parseString(keys() + ",\"aws_session_token\":\"vended-token\"}"),
        JsonParser.parseString(r.lines().get(0).get("credentials").getAsString()));
  }

  /** The table's schema, then the initial listing from its cookie: the file scan tasks of C and A. */
  void schemaAndListing(String connectionString, String config, TestTable table) throws Exception {
    // Command 2 with no cookie: the first line's extra_args must name the column extra, and the
    // cookie must be the current snapshot's.
    TestTable.Result schema = TestTable.driver("--list", "command_id", 2, "connection_string", connectionString,
        "config", config, "credentials", keys() + "}");
    assertEquals(0, schema.exit(), schema.stderr());
    assertTrue(schema.lines().get(0).get("extra_args").getAsString().contains("extra"));
    assertEquals(JobsTest.cookie(table.table.currentSnapshot().snapshotId()), JobsTest.lastCookie(schema));
    TestTable.Result listing = TestTable.driver("--list", "command_id", 4, "connection_string", connectionString,
        "config", config, "credentials", keys() + "}", "cookie", JobsTest.lastCookie(schema));
    assertEquals(0, listing.exit(), listing.stderr());
    // The listing from that cookie must hold the tasks of C and A, in any order. B, removed at
    // snapshot 4, is not expected.
    assertEquals(Set.of(table.fileC.location() + ":task", table.fileA.location() + ":task"),
        Set.copyOf(JobsTest.names(listing.lines())));
  }

  /**
   * Left unclosed, like keys(), so callers add their fields and "}".
   */
  static String s3Config(String catalogType, String tableId) {
    return "{\"catalog_type\":\"" + catalogType + "\",\"table_id\":\"" + tableId + "\",\"region\":\"us-east-1\","
        + "\"endpoint_url\":\"" + s3 + "\"";
  }

  @Test
  void glue() throws Exception {
    // The connection string is empty, and the config leads through Glue, which the AWS endpoint
    // maps to the JDBC table's metadata.
    schemaAndListing("", s3Config("GLUE", "db.events") + ",\"catalog.glue.endpoint\":\"http://127.0.0.1:" + aws.port() + "\"}",
        jdbcTable);
  }

  @Test
  void hadoopOnS3() throws Exception {
    // The connection string names the warehouse, and table_id picks db.events inside it.
    schemaAndListing("s3://warehouse/hadoop", s3Config("HADOOP", "db.events") + "}", hadoopTable);
    // Without config the connection string is the table's folder; S3A finds S3 through the SDK's setting.
    TestTable.ENV.put("AWS_ENDPOINT_URL_S3", s3);
    schemaAndListing("s3://warehouse/hadoop/db/events", "", hadoopTable);
  }

  @Test
  void hive() throws Exception {
    int port = freePort();
    // The metastore keeps its data under the temp folder. await blocks until it accepts
    // connections.
    HiveMetastoreStub.start(port, new File(dir, "hive"));
    await(port);
    Map<String, String> properties = new HashMap<>(s3Properties);
    properties.putAll(Map.of("uri", "thrift://127.0.0.1:" + port, "warehouse", "s3://warehouse/hive"));
    HiveCatalog catalog = new HiveCatalog();
    // commits without the metastore's lock tables, which its Derby schema lacks
    Configuration conf = new Configuration();
    conf.set("iceberg.engine.hive.lock-enabled", "false");
    catalog.setConf(conf);
    catalog.initialize("hive", properties);
    // TestTable creates db.events, so namespace db must exist first.
    catalog.createNamespace(Namespace.of("db"));
    TestTable table = new TestTable(catalog);
    schemaAndListing("", s3Config("HIVE", "db.events") + ",\"catalog.uri\":\"thrift://127.0.0.1:" + port + "\"}", table);
  }

  @Test
  void snowflake() throws Exception {
    File tables = new File(dir, "snowflake.json");
    // Maps the three-part id db.public.events to the JDBC table's metadata file. catalog.uri
    // passes that file's path as the tables parameter.
    Files.writeString(tables.toPath(), "{\"db.public.events\":\""
        + ((BaseTable) jdbcTable.table).operations().current().metadataFileLocation() + "\"}");
    schemaAndListing("", s3Config("SNOWFLAKE", "db.public.events") + ",\"catalog.uri\":\"jdbc:snowflake://localhost/?tables="
        + tables + "\"}", jdbcTable);
  }

  @Test
  void jdbcOnPostgres() throws Exception {
    String url = System.getenv("JDBC_CATALOG_URL");
    // The test is skipped unless JDBC_CATALOG_URL is set.
    assumeTrue(url != null, "JDBC_CATALOG_URL names no PostgreSQL database (stubs/postgres.sh starts one)");
    // A catalog name unique to each run keeps it apart from earlier runs' tables and warehouse
    // prefixes on the same database.
    String name = "test_" + System.nanoTime();
    Map<String, String> properties = new HashMap<>(s3Properties);
    properties.putAll(Map.of("catalog-impl", "org.apache.iceberg.jdbc.JdbcCatalog", "uri", url,
        "jdbc.user", "iceberg", "jdbc.password", "iceberg", "warehouse", "s3://warehouse/" + name));
    TestTable table = new TestTable(CatalogUtil.buildIcebergCatalog(name, properties, new Configuration()));
    schemaAndListing("s3://warehouse/" + name, s3Config("JDBC", "db.events") + ",\"catalog_name\":\"" + name
        + "\",\"catalog.uri\":\"" + url + "\",\"catalog.jdbc.user\":\"iceberg\",\"catalog.jdbc.password\":\"iceberg\"}", table);
  }
}
