package com.alnetro.hdfs;

import org.apache.hadoop.conf.Configuration;

/**
 * The Hadoop client configuration of one request.
 */
public class HDFSConfig {
    private final Configuration m_conf;

    public HDFSConfig(Configuration conf) {
        m_conf = conf;
    }

    public Configuration getConf() {
        return m_conf;
    }
}
