package stubs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;

/**
 * Launcher of the served Hive metastore (hive-standalone-metastore-server) on an embedded Derby
 * database, on loopback, for machines that have no metastore. Start: HiveMetastoreStub PORT FOLDER
 * (the folder holds the Derby database), with -Dfs.* system properties for the file system of the
 * table folders that it makes (-Dfs.s3.impl=org.apache.hadoop.fs.s3a.S3AFileSystem,
 * -Dfs.s3a.endpoint=..., ...). Clients reach it at thrift://127.0.0.1:PORT.
 */
public class HiveMetastoreStub {
    public static Thread start(int port, File folder) {
        Configuration conf = MetastoreConf.newMetastoreConf();
        MetastoreConf.setVar(conf, MetastoreConf.ConfVars.CONNECT_URL_KEY,
            "jdbc:derby:" + new File(folder, "metastore_db").getAbsolutePath() + ";create=true");
        MetastoreConf.setVar(conf, MetastoreConf.ConfVars.WAREHOUSE, new File(folder, "warehouse").getAbsolutePath());
        MetastoreConf.setVar(conf, MetastoreConf.ConfVars.THRIFT_BIND_HOST, "127.0.0.1");
        MetastoreConf.setBoolVar(conf, MetastoreConf.ConfVars.SCHEMA_VERIFICATION, false);
        MetastoreConf.setBoolVar(conf, MetastoreConf.ConfVars.AUTO_CREATE_ALL, true);
        // Hadoop file system settings (fs.s3a.endpoint, ...) for the table folders it makes
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("fs.")) {
                conf.set(key, System.getProperty(key));
            }
        }
        Thread server = new Thread(() -> {
            try {
                HiveMetaStore.startMetaStore(port, HadoopThriftAuthBridge.getBridge(), conf);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, "hive-metastore");
        server.setDaemon(true);
        server.start();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        start(Integer.parseInt(args[0]), new File(args[1])).join();
    }
}
