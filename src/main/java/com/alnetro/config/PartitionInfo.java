/*
 * Holds one request's fields as the driver read them, with config and credentials replaceable so
 * an extractor can swap in expanded versions and flag that it did. parseConfig parses whatever
 * config holds at that moment and caches the result for getParsedConfig, so it must be called
 * before that getter and again after setConfig.
 */
package com.alnetro.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * One request of the pipeline engine. The string fields are "" when absent, and the cookie has
 * length 0 when there is no state yet.
 */
public class PartitionInfo {
    /**
     * Public and not final, unlike the other request fields; the driver fills it from command_id,
     * with 0 when that field is absent.
     */
    public int commandId;
    private final String connectionString;
    /**
     * Config and credentials are not final because setConfig and setCredentials replace them, and
     * the --expand-credentials answer reads them back together with the two flags below.
     */
    private String config;
    private String credentials;
    private final String pipelineJson;
    private final String fileName;
    private final String extraArgs;
    private final byte[] cookie;
    private boolean hasExpandedConfig = false;
    private boolean hasExpandedCredentials = false;
    /**
     * Null until parseConfig runs; setConfig does not update it.
     */
    private JsonElement parsedConfig = null;

    public PartitionInfo(int commandId, String connectionString, String config, String credentials,
                         String pipelineJson, String fileName, String extraArgs, byte[] cookie) {
        this.commandId = commandId;
        this.connectionString = connectionString;
        this.config = config;
        this.credentials = credentials;
        this.pipelineJson = pipelineJson;
        this.fileName = fileName;
        this.extraArgs = extraArgs;
        this.cookie = cookie;
    }

    /**
     * Parses the config JSON; false when it holds no value (an empty config).
     */
    public boolean parseConfig() {
        // Gson parses an empty string to JsonNull, so an absent config gives false, while
        // malformed JSON throws instead of returning false. Example: "{}" gives a JsonObject and
        // true.
        parsedConfig = JsonParser.parseString(config);
        return !parsedConfig.isJsonNull();
    }

    public JsonElement getParsedConfig() {
        return parsedConfig;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public String getPipelineJson() {
        return pipelineJson;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtraArgs() {
        return extraArgs;
    }

    public byte[] getCookie() {
        return cookie;
    }

    public boolean getHasExpandedConfig() {
        return hasExpandedConfig;
    }

    public void setHasExpandedConfig(boolean hasExpandedConfig) {
        this.hasExpandedConfig = hasExpandedConfig;
    }

    public boolean getHasExpandedCredentials() {
        return hasExpandedCredentials;
    }

    public void setHasExpandedCredentials(boolean hasExpandedCredentials) {
        this.hasExpandedCredentials = hasExpandedCredentials;
    }
}
