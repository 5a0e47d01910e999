/*
 * Runs the same listing as JobsTest.newSnapshotsListing against a HADOOP catalog whose warehouse
 * lives in a MiniDFSCluster with one DataNode.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A HADOOP catalog on an hdfs:// warehouse, in a MiniDFSCluster. */
class HdfsTest {
  @TempDir
  File dir;

  @Test
  void newSnapshotsListing() throws Exception {
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(new Configuration(), dir).numDataNodes(1).build();
    try {
      String warehouse = cluster.getURI() + "/warehouse";
      TestTable t = new TestTable(new HadoopCatalog(cluster.getConfiguration(0), warehouse));
      // The config carries an allowed Hadoop key next to the catalog keys. Starting from the first
      // snapshot's cookie, the listing gives fileB and then fileC.
      TestTable.Result r = TestTable.driver("--list", "command_id", 0, "connection_string", warehouse,
          "config", "{\"catalog_type\":\"HADOOP\",\"table_id\":\"db.events\",\"dfs.client.use.datanode.hostname\":\"false\"}",
          "cookie", JobsTest.cookie(t.snapshots.get(0)));
      assertEquals(0, r.exit(), r.stderr());
      assertEquals(List.of(t.fileB.location(), t.fileC.location()), JobsTest.names(r.lines()));
    } finally {
      // This sits in finally so the cluster stops even when an assertion fails.
      cluster.shutdown();
    }
  }
}
