package com.alnetro.hdfs;

import java.util.Set;

/**
 * Config JSON keys outside the catalog's own ones that a request may carry.
 */
public class AllowedConfigs {
    // Hadoop client settings handed to HDFS
    public static Set<String> configs = Set.of(
        "dfs.client.use.datanode.hostname",
        "dfs.nameservices");

    // Keys that other parts of the program read
    public static Set<String> ignoredConfigs = Set.of(
        "secretsmanager_creds_mode");
}
