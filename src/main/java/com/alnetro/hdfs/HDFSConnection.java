/*
 * Builds a Hadoop Configuration from its defaults plus the request's allowed Hadoop keys; parsing
 * here also caches the parsed config in the PartitionInfo.
 */
package com.alnetro.hdfs;

import com.google.gson.JsonElement;
import com.alnetro.config.PartitionInfo;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class HDFSConnection {
    /**
     * A Configuration with each AllowedConfigs.configs key of the request's config JSON set in it.
     */
    public static HDFSConfig makeConf(PartitionInfo partitionInfo) {
        Configuration conf = new Configuration();
        // An empty or non-object config, such as an array or a number, leaves the defaults. Keys
        // outside AllowedConfigs.configs are skipped, ignoredConfigs included.
        if (partitionInfo.parseConfig() && partitionInfo.getParsedConfig().isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : partitionInfo.getParsedConfig().getAsJsonObject().entrySet()) {
                if (AllowedConfigs.configs.contains(entry.getKey())) {
                    conf.set(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return new HDFSConfig(conf);
    }
}
