/*
 * Parses a JSON object of AWS credential settings into an AwsCredentials value of one enum kind,
 * or returns null when nothing usable is given. createAwsCredentials collects the recognised keys
 * case-insensitively, applies a fixed set of consistency rules, and then calls one of the private
 * constructors. The getters expose the stored fields, and getType tells which of them were set.
 * When forSecretsManager is true, keys prefixed secretsmanager_ override the plain ones.
 */
package com.alnetro.config;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.core.SdkSystemSetting;

public class AwsCredentials {

    /**
     * Tells which constructor built the object and so which fields hold values; fields the chosen
     * constructor does not set stay null.
     */
    public enum Type {
        ACCESS_KEY,
        WEB_IDENTITY,
        ROLE_ARN
    }

    /**
     * Keys are matched with equalsIgnoreCase, so "AWS_ACCESS_KEY_ID" in the JSON is read the same
     * as this lowercase form.
     */
    public static String AWS_ACCESS_KEY_ID = "aws_access_key_id";
    public static String AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
    public static String AWS_SESSION_TOKEN = "aws_session_token";
    public static String AWS_WEB_IDENTITY_TOKEN = "aws_web_identity_token";
    public static String AWS_ROLE_ARN = "role_arn";

    // keys below are used by Secrets Manager - they can (optionally) be
    // used instead of standard keys above
    public static String SM_AWS_ACCESS_KEY_ID = "secretsmanager_aws_access_key_id";
    public static String SM_AWS_SECRET_ACCESS_KEY = "secretsmanager_aws_secret_access_key";
    public static String SM_AWS_SESSION_TOKEN = "secretsmanager_aws_session_token";
    public static String SM_AWS_WEB_IDENTITY_TOKEN = "secretsmanager_aws_web_identity_token";
    public static String SM_AWS_ROLE_ARN = "secretsmanager_role_arn";

    /**
     * Names of the Java system properties the AWS SDK reads for region, key id, secret key and
     * session token.
     */
    public static final String[] SYSTEM_PROPERTIES = {
        SdkSystemSetting.AWS_REGION.property(),
        SdkSystemSetting.AWS_ACCESS_KEY_ID.property(),
        SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(),
        SdkSystemSetting.AWS_SESSION_TOKEN.property()
    };

    /**
     * Returns null for a null or empty string. Malformed JSON or a top level that is not an object
     * fails inside Gson. isEksIrsa turns static keys into an error, and forSecretsManager enables
     * the prefixed keys.
     */
    public static AwsCredentials createAwsCredentials(String awsCredentials, boolean isEksIrsa, boolean forSecretsManager) throws Exception {
        JsonElement creds = Strings.isNullOrEmpty(awsCredentials) ? null : JsonParser.parseString(awsCredentials);
        if (creds == null) {
            return null;
        } else {
            String accessKeyId = null;
            String secretAccessKey = null;
            String sessionToken = null;
            String webIdentityToken = null;
            String roleArn = null;
            Set<Map.Entry<String, JsonElement>> entrySet = creds.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                final String key = entry.getKey();
                // Every value, including one under an unrecognised key, is read with getAsString
                // before its key is checked, so a value Gson cannot give as a string fails the
                // whole call.
                final String value = entry.getValue().getAsString();
                if (key.equalsIgnoreCase(AwsCredentials.AWS_ACCESS_KEY_ID)) {
                    // Without forSecretsManager the last matching plain key wins; with it, the
                    // first plain key is kept and a prefixed key always overwrites. Example:
                    // {"aws_access_key_id":"A","secretsmanager_aws_access_key_id":"B"} yields B in
                    // either member order when forSecretsManager is true, and A when it is false.
                    if (!forSecretsManager || accessKeyId == null) {
                        accessKeyId = value;
                    }
                } else if (key.equalsIgnoreCase(AwsCredentials.AWS_SECRET_ACCESS_KEY)) {
                    if (!forSecretsManager || secretAccessKey == null) {
                        secretAccessKey = value;
                    }
                } else if (key.equalsIgnoreCase(AwsCredentials.AWS_SESSION_TOKEN)) {
                    if (!forSecretsManager || sessionToken == null) {
                        sessionToken = value;
                    }
                } else if (key.equalsIgnoreCase(AwsCredentials.AWS_WEB_IDENTITY_TOKEN)) {
                    if (!forSecretsManager || webIdentityToken == null) {
                        webIdentityToken = value;
                    }
                } else if (key.equalsIgnoreCase(AwsCredentials.AWS_ROLE_ARN)) {
                    if (!forSecretsManager || roleArn == null) {
                        roleArn = value;
                    }
                } else if (forSecretsManager && key.equalsIgnoreCase(AwsCredentials.SM_AWS_ACCESS_KEY_ID)) {
                    accessKeyId = value;
                } else if (forSecretsManager && key.equalsIgnoreCase(AwsCredentials.SM_AWS_SECRET_ACCESS_KEY)) {
                    secretAccessKey = value;
                } else if (forSecretsManager && key.equalsIgnoreCase(AwsCredentials.SM_AWS_SESSION_TOKEN)) {
                    sessionToken = value;
                } else if (forSecretsManager && key.equalsIgnoreCase(AwsCredentials.SM_AWS_WEB_IDENTITY_TOKEN)) {
                    webIdentityToken = value;
                } else if (forSecretsManager && key.equalsIgnoreCase(AwsCredentials.SM_AWS_ROLE_ARN)) {
                    roleArn = value;
                }
            }
            // With neither key the result is role-only or null; with exactly one key it is an
            // error; with both keys it is an error under eks_irsa and ACCESS_KEY otherwise. Any
            // non-empty web identity token ends in an exception on both paths.
            if (Strings.isNullOrEmpty(accessKeyId) && Strings.isNullOrEmpty(secretAccessKey)) {
                if (!Strings.isNullOrEmpty(webIdentityToken)) {
                    if (Strings.isNullOrEmpty(roleArn)) {
                        throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " specified but not " + AWS_ROLE_ARN);
                    } else if (isEksIrsa) {
                        throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " specified with unexpected creds_mode \"eks_irsa\"");
                    } else {
                        throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " isn't yet supported for Iceberg");
                    }
                }

                // otherwise (no static keys) - role_arn alone can be used
                if (!Strings.isNullOrEmpty(roleArn)) {
                    // With no keys, a role ARN alone gives a ROLE_ARN value; CredsExpander then
                    // assumes that role using the SDK's default identity.
                    return new AwsCredentials(roleArn);
                }
                // Reached for "{}" or for an object whose recognised values are all empty strings.
                return null;
            } else if (Strings.isNullOrEmpty(secretAccessKey)) {
                throw new IllegalArgumentException(AWS_ACCESS_KEY_ID + " specified, but not " + AWS_SECRET_ACCESS_KEY);
            } else if (Strings.isNullOrEmpty(accessKeyId)) {
                throw new IllegalArgumentException(AWS_SECRET_ACCESS_KEY + " specified, but not " + AWS_ACCESS_KEY_ID);
            } else if (isEksIrsa) {
                throw new IllegalArgumentException(AWS_ACCESS_KEY_ID + " and/or " + AWS_SECRET_ACCESS_KEY +" specified with unexpected creds_mode " + "\"eks_irsa\"");
            } else {
                if (!Strings.isNullOrEmpty(webIdentityToken)) {
                    throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " specified together with " + AWS_ACCESS_KEY_ID + " or " + AWS_SECRET_ACCESS_KEY);
                }
                // The session token may be null or empty; role_arn is carried along so the keys
                // can be used to assume that role.
                return new AwsCredentials(accessKeyId, secretAccessKey, sessionToken, roleArn);
            }
        }
    }

    public Type getType() {
        return type;
    }
    
    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getWebIdentityToken() {
        return webIdentityToken;
    }

    public String getRoleArn() {
        return roleArn;
    }

    private AwsCredentials(String accessKeyId, String secretAccessKey, String sessionToken, String roleArn) {
        this.type = Type.ACCESS_KEY;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.roleArn = roleArn;
    }

    private AwsCredentials(String webIdentityToken, String roleArn) {
        this.type = Type.WEB_IDENTITY;
        this.webIdentityToken = webIdentityToken;
        this.roleArn = roleArn;
    }

    private AwsCredentials(String roleArn) {
        this.type = Type.ROLE_ARN;
        this.roleArn = roleArn;
    }

    /**
     * Each field is set once by a constructor and there are no setters, so an instance keeps its
     * kind for life.
     */
    private Type type;
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String webIdentityToken;
    private String roleArn;
}
