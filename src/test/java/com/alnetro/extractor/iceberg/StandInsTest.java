package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.BaseTable;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import stubs.AwsStub;
import stubs.RestCatalogStub;

/** The paths through S3, STS, Secrets Manager, Glue and a REST catalog, against the stand-ins of stubs/. */
class StandInsTest {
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

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // s3proxy takes neither the SDK's uploads with trailing checksums nor its checksum-mode reads
    System.setProperty("aws.requestChecksumCalculation", "when_required");
    System.setProperty("aws.responseChecksumValidation", "when_required");
    TestTable.ENV.put("AWS_REQUEST_CHECKSUM_CALCULATION", "when_required");
    TestTable.ENV.put("AWS_RESPONSE_CHECKSUM_VALIDATION", "when_required");
    int port = freePort();
    s3 = "http://127.0.0.1:" + port;
    s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ds3proxy.endpoint=" + s3,
        "-jar", "target/stubs/s3proxy.jar", "--properties", "stubs/s3proxy.properties").inheritIO().start();
    for (int i = 0; ; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        if (i > 600) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    try (S3Client client = S3Client.builder().endpointOverride(URI.create(s3)).forcePathStyle(true).region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, SECRET))).build()) {
      client.createBucket(b -> b.bucket("warehouse"));
    }

    Map<String, String> properties = new HashMap<>(Map.of("catalog-impl", "org.apache.iceberg.jdbc.JdbcCatalog",
        "uri", "jdbc:sqlite:" + dir + "/catalog.db", "warehouse", "s3://warehouse/jdbc",
        "io-impl", "org.apache.iceberg.aws.s3.S3FileIO", "s3.endpoint", s3, "s3.path-style-access", "true",
        "s3.access-key-id", KEY, "s3.secret-access-key", SECRET, "client.region", "us-east-1"));
    TestTable table = jdbcTable = new TestTable(CatalogUtil.buildIcebergCatalog("backing", properties, new Configuration()));
    rest = new RestCatalogStub(0, CatalogUtil.buildIcebergCatalog("backing", properties, new Configuration()),
        Map.of("s3.access-key-id", KEY, "s3.secret-access-key", SECRET, "s3.session-token", "vended-token"));

    File awsData = new File(dir, "aws.json");
    Files.writeString(awsData.toPath(), "{\"access_key_id\":\"" + KEY + "\",\"secret_access_key\":\"" + SECRET + "\","
        + "\"secrets\":{\"" + SECRET_ARN + "\":\"{\\\"user\\\":\\\"u\\\"}\"},\"glue_tables\":{\"db.events\":\""
        + ((BaseTable) table.table).operations().current().metadataFileLocation() + "\"}}");
    aws = new AwsStub(0, awsData.toPath());
    TestTable.ENV.put("AWS_ENDPOINT_URL", "http://127.0.0.1:" + aws.port());

    Configuration conf = new Configuration();
    conf.set("fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");
    conf.set("fs.s3a.endpoint", s3);
    conf.set("fs.s3a.endpoint.region", "us-east-1");
    conf.set("fs.s3a.path.style.access", "true");
    conf.set("fs.s3a.access.key", KEY);
    conf.set("fs.s3a.secret.key", SECRET);
    hadoopTable = new TestTable(new HadoopCatalog(conf, "s3://warehouse/hadoop"));
  }

  @AfterAll
  static void stop() {
    s3proxy.destroy();
    aws.stop();
    rest.stop();
    TestTable.ENV.clear();
  }

  static String keys() {
    return "{\"aws_access_key_id\":\"" + KEY + "\",\"aws_secret_access_key\":\"" + SECRET + "\"";
  }

  @Test
  void secretThroughAssumedRole() throws Exception {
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
    assertEquals(JsonParser.parseString(keys() + ",\"aws_session_token\":\"vended-token\"}"),
        JsonParser.parseString(r.lines().get(0).get("credentials").getAsString()));
  }

  void schema(String connectionString, String config, TestTable table) throws Exception {
    TestTable.Result r = TestTable.driver("--list", "command_id", 2, "connection_string", connectionString,
        "config", config, "credentials", keys() + "}");
    assertEquals(0, r.exit(), r.stderr());
    assertTrue(r.lines().get(0).get("extra_args").getAsString().contains("extra"));
    assertEquals(JobsTest.cookie(table.table.currentSnapshot().snapshotId()), JobsTest.lastCookie(r));
  }

  @Test
  void glueSchema() throws Exception {
    schema("", "{\"catalog_type\":\"GLUE\",\"table_id\":\"db.events\",\"region\":\"us-east-1\",\"endpoint_url\":\"" + s3
        + "\",\"catalog.glue.endpoint\":\"http://127.0.0.1:" + aws.port() + "\"}", jdbcTable);
  }

  @Test
  void hadoopOnS3Schema() throws Exception {
    schema("s3://warehouse/hadoop", "{\"catalog_type\":\"HADOOP\",\"table_id\":\"db.events\",\"region\":\"us-east-1\","
        + "\"endpoint_url\":\"" + s3 + "\"}", hadoopTable);
  }
}
