/*
 * Expands references inside a JSON document: every object member named "ref" with a string value
 * is removed and replaced by the members of another JSON object. That object is read either from a
 * local file named by an absolute path or from an AWS Secrets Manager secret. resolveRefsIfAny
 * parses the text and walks it with resolveRefsInElement, which asks an IRefResolver which keys to
 * expand and how. The default RefResolver lazily derives AWS credentials from the creds JSON and
 * the creds mode in the config JSON, and builds a Secrets Manager client, optionally after
 * assuming an IAM role through STS.
 */
package com.alnetro.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;

public final class CredsExpander {
    /**
     * A resolver decides per member name whether to expand it, and returns the members to merge
     * into the object that held it.
     */
    public interface IRefResolver {
        boolean willResolve(String key);
        Map<String, JsonElement> resolveRef(String refLink) throws Exception;
    }

    IRefResolver resolver;
    
    /**
     * Only stores both strings; they are parsed when the first Secrets Manager ref is resolved.
     */
    public CredsExpander(String configJson, String credsJson) { 
        resolver = new RefResolver(configJson, credsJson);
    }

    public String resolveRefsIfAny(String json, String where) throws Exception{
        // Null or empty input gives null, the same result as input with no refs.
        if (json == null || json.isEmpty()) {
            return null;
        }

        JsonElement element = null;
        try {
            element = JsonParser.parseString(json);
        } catch (Exception e) {
            String what = "parsing " + where + " JSON";
            // A parse failure is handed to ExtractorDriver.exitOnException with a message naming
            // where the JSON came from.
            ExtractorDriver.exitOnException(what, e);
        }

        // A one-element array lets the recursive walk report a change back through a parameter.
        boolean[] wasModified = new boolean[] { false };
        // Only a top-level object is walked; a top-level array or primitive returns null.
        if (element.isJsonObject()) {
            resolveRefsInElement(element, resolver, wasModified);
        }
        // Returns compact re-serialised JSON only if some ref was expanded, so null means the
        // caller can keep the original text.
        return wasModified[0] ? element.toString() : null;
    }

    // resolves refs injecting json values where ref is pointed
    public static void resolveRefsInElement(JsonElement element, IRefResolver resolver, boolean[] wasModified) throws Exception {
        // Refs are expanded in place, so the element passed in is itself mutated.
        if (element.isJsonObject()) {
            // The explicit iterator allows it.remove() during the scan. Merges are collected and
            // applied after the loop, because adding members while iterating the same entry set
            // would break the iteration.
            Iterator<Map.Entry<String, JsonElement>> it = element.getAsJsonObject().entrySet().iterator();
            ArrayList<Map<String, JsonElement>> mapsToMerge = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry<String, JsonElement> entry = it.next();
                if (!resolver.willResolve(entry.getKey())) {
                    // Non-ref members are searched depth-first. Members merged from a ref are
                    // added afterwards and never searched, so a "ref" inside a secret's or file's
                    // JSON is left as is.
                    resolveRefsInElement(entry.getValue(), resolver, wasModified);
                    continue;
                }

                JsonElement valueElement = entry.getValue();
                // A ref whose value is a number or boolean is kept and not expanded.
                if (!valueElement.getAsJsonPrimitive().isString()) {
                    continue;
                }

                // Resolution runs before removal, so if resolveRef throws, the member stays and
                // the exception propagates out of the whole walk.
                mapsToMerge.add(resolver.resolveRef(valueElement.getAsString()));
                it.remove();
            }

            // merge fields from the "mapsToMerge" into the current json object "element"
            for (int i = 0; i < mapsToMerge.size(); ++i) {
                wasModified[0] = true;
                Map<String, JsonElement> toMerge = mapsToMerge.get(i);
                for (Map.Entry<String, JsonElement> entryToMerge : toMerge.entrySet()) {
                    element.getAsJsonObject().add(entryToMerge.getKey(), entryToMerge.getValue());
                }
            }
        } else if (element.isJsonArray()) {
            var arrayElement = element.getAsJsonArray();
            // Objects nested in arrays are expanded too; the array itself keeps its length.
            for (var item : arrayElement) {
                resolveRefsInElement(item, resolver, wasModified);
            }
        } else {
            assert element.isJsonPrimitive();
        }
    }

    /**
     * Resolves "ref" members and keeps the creds mode and credentials between refs once they are
     * built.
     */
    private static final class RefResolver implements IRefResolver {
        private String configJson;
        private String credsJson;
        private String awsCredsMode;
        private AwsCredentials awsCredentials;

        public RefResolver(String configJson, String credsJson) {
            this.configJson = configJson;
            this.credsJson = credsJson;
        }

        /**
         * Returns early once credentials exist; when the creds JSON yields none, the config and
         * creds are parsed again on every secret ref.
         */
        private void parseAwsParams() throws Exception {
            if (awsCredentials != null) {
                return;
            }
            
            JsonElement config = null;
            try {
                var reader = new JsonReader(new StringReader(this.configJson));
                var elementTypeAdapter = new Gson().getAdapter(JsonElement.class);
                // A failure while reading the config goes to ExtractorDriver.exitOnException.
                config = elementTypeAdapter.read(reader);
            } catch (Exception e) {
                ExtractorDriver.exitOnException("parsing config JSON:", e);
            }

            // pick up the creds_mode (secretsmanager_creds_mode takes precedence) and pass it
            // to AwsCredentials.createAwsCredentials below to interpret the creds string
            for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject().entrySet()) {
                // creds_mode is taken only while unset, and secretsmanager_creds_mode always
                // overwrites. So {"secretsmanager_creds_mode":"eks_irsa","creds_mode":"x"} yields
                // eks_irsa in either member order. Non-primitive values are skipped.
                final String key = entry.getKey();
                if (key.equals("creds_mode") && this.awsCredsMode == null) {
                    if (entry.getValue().isJsonPrimitive()) {
                        this.awsCredsMode = entry.getValue().getAsString();
                    }
                } else if (key.equals("secretsmanager_creds_mode")) {
                    if (entry.getValue().isJsonPrimitive()) {
                        this.awsCredsMode = entry.getValue().getAsString();
                    }
                }
            }

            // Only the exact, case-sensitive value "eks_irsa" counts; with it, static keys in the
            // creds JSON make createAwsCredentials throw.
            var isEksIrsa = this.awsCredsMode != null && this.awsCredsMode.equals("eks_irsa");

            // Passing true lets secretsmanager_-prefixed keys in the creds override the plain
            // keys.
            this.awsCredentials = AwsCredentials.createAwsCredentials(credsJson, isEksIrsa, true /* for secrets manager */);
        }

        @Override
        public boolean willResolve(String key) {
            // The match is exact and case-sensitive, so "Ref" or "REF" stays an ordinary member.
            return "ref".equals(key);
        }

        @Override
        public Map<String, JsonElement> resolveRef(String refLink) throws Exception {
            // A value starting with "/" is taken as an absolute file path; any other value must
            // hold ARNs.
            if (refLink.startsWith("/")) {  
                File file = new File(refLink);
                if (!file.exists()) {
                    throw new RuntimeException("File for ref link does not exist: " + refLink);
                }
                return resolveFileRef(refLink);
            }

            // The bar is escaped because split takes a regex. Example:
            // "arn:aws:secretsmanager:us-east-1:123456789012:secret:db|arn:aws:iam::123456789012:role/reader"
            // gives two parts, while a trailing bar is dropped by split and leaves one part.
            String[] refLinkPair = refLink.split("\\|"); // Separate pair with "|"
            if (refLinkPair.length != 2 && refLinkPair.length != 1) {
                throw new RuntimeException("expected pair of ARNs separated by \"|\" or single secret ARN, instead got " + refLink);
            }

            String secretArn = null;
            String roleToAssume = null;

            // Each part is tested against both patterns, so the two ARNs may come in either order.
            // A part matching neither is ignored, and if both parts match the same pattern the
            // later one wins.
            for (int i = 0; i < refLinkPair.length; ++i) {
                Matcher m;

                m = CredsExpander.awsSecretsValidARNPatternCompiled.matcher(refLinkPair[i]);
                if (m.matches()) {
                    secretArn = refLinkPair[i];
                }

                m = CredsExpander.awsRoleARNPatternCompiled.matcher(refLinkPair[i]);
                if (m.matches()) {
                    roleToAssume = refLinkPair[i];
                }
            }

            // A lone role ARN, or a secret ARN that fails the pattern, ends here.
            if (secretArn == null) {
                throw new RuntimeException("cannot find secret arn in ref " + refLink);
            }

            return resolveSecretManagerRef(secretArn, roleToAssume);
        }

        /**
         * The file must hold a JSON object. An IOException is wrapped, while Gson parse errors
         * propagate as thrown.
         */
        private Map<String, JsonElement> resolveFileRef(String filePath) {
            try (var reader = new BufferedReader(new FileReader(filePath))) {
                var element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) {
                    throw new RuntimeException("Json file content is not an object");
                }

                var map = new HashMap<String, JsonElement>();
                for (var e : element.getAsJsonObject().entrySet()) {
                    map.put(e.getKey(), e.getValue());
                }
                return map;
            } catch (IOException e) {
                throw new RuntimeException("Failed to read JSON file", e);
            }
        }

        private Map<String, JsonElement> resolveSecretManagerRef(String refArn, @Nullable String roleToAssume) throws Exception {
            // Credentials are built on first use, so the config and creds JSON are parsed only
            // when a Secrets Manager ref appears.
            this.parseAwsParams();

            // A role named in the ref overrides role_arn from the creds; with neither, no role is
            // assumed.
            if (roleToAssume == null && this.awsCredentials != null) {
                roleToAssume = this.awsCredentials.getRoleArn();
            }

            try {
                // The region comes from the secret ARN, not from the config. Example:
                // "arn:aws:secretsmanager:eu-west-1:123456789012:secret:app/db" gives eu-west-1.
                final var smArnRegion = CredsExpander.regionFromSecretArn(refArn);
                // One client is built and closed for each ref.
                try (SecretsManagerClient smClient = CredsExpander.newSecretsManagerClient(smArnRegion, this.awsCredentials, roleToAssume)) {
                    GetSecretValueRequest req = GetSecretValueRequest.builder().secretId(refArn).build();
                    GetSecretValueResponse resp = smClient.getSecretValue(req);

                    String secretString = resp.secretString();
                    var result = new HashMap<String, JsonElement>();
                    // An absent or empty string value yields an empty map, so the ref member is
                    // removed and nothing is added.
                    if (secretString == null || secretString.isEmpty()) {
                        return result;
                    }

                    JsonElement elem = JsonParser.parseString(secretString);
                    if (!elem.isJsonObject()) {
                        throw new RuntimeException("Secret value is not a JSON object");
                    }

                    for (var e : elem.getAsJsonObject().entrySet()) {
                        result.put(e.getKey(), e.getValue());
                    }

                    return result;
                }
            } catch (Exception e) {
                // Every failure, including the non-object check above, is rethrown with the ARN
                // and the underlying message only.
                throw new RuntimeException("Failed to resolve Secrets Manager ref: " + refArn + ": " + e.getMessage());
            }
        }
    }

    // Compiled regex patterns for AWS ARNs
    private static final String awsSecretsValidARNPattern = "^arn:aws:secretsmanager:([a-z0-9-]+):\\d{12}:secret:[a-zA-Z0-9/_+=.@-]+$";
    /**
     * Group 1 captures the region that regionFromSecretArn returns; the literal "arn:aws:" prefix
     * means ARNs of other partitions never match.
     */
    private static final Pattern awsSecretsValidARNPatternCompiled = Pattern.compile(awsSecretsValidARNPattern);

    private static final String awsRoleARNPattern = "^arn:aws:iam::\\d{12}:role/[a-z0-9-_/]+$";
    /**
     * Used only to tell a role ARN apart from the secret ARN in a two-part ref.
     */
    private static final Pattern awsRoleARNPatternCompiled = Pattern.compile(awsRoleARNPattern);

    /**
     * Null or empty input gives an empty string, and a non-matching ARN throws; when called from
     * resolveSecretManagerRef, the ARN has already matched.
     */
    private static String regionFromSecretArn(String arn) {
        String region = null;
        if (arn == null || arn.isEmpty()) {
            return "";
        }
        final Matcher m = awsSecretsValidARNPatternCompiled.matcher(arn);
        if (m.matches()) {
            region = m.group(1); // Extract the region
        }
        if (region == null) {
            throw new RuntimeException("cannot extract region from secret arn: " + arn);
        }
        return region;
    }

    // builds SecretsManagerClient with provided role to assume (if provided) and
    // in case awsCredentials are static keys they will be used to assume a role
    public static SecretsManagerClient newSecretsManagerClient(String region, AwsCredentials creds, @Nullable String roleToAssume) {
        // With a role, an STS client in the secret's region assumes it. That client uses static
        // keys when the creds are ACCESS_KEY and the SDK's default provider chain otherwise, and
        // the temporary credentials it returns authenticate the Secrets Manager client.
        if (roleToAssume != null && !roleToAssume.isEmpty()) {
            // first get STS client with static creds (if they/key exist)
            final StaticCredentialsProvider baseProvider = CredsExpander.buildStaticProvider(creds, null);
            
            StsClientBuilder stsBuilder = StsClient.builder().region(Region.of(region));
            if (baseProvider != null) {
                stsBuilder = stsBuilder.credentialsProvider(baseProvider);
            }
            try (StsClient sts = stsBuilder.build()) {
                // The millisecond timestamp gives each assume-role call its own session name.
                String sessionName = "creds-expander-" + System.currentTimeMillis();
                AssumeRoleRequest assumeReq = AssumeRoleRequest.builder()
                    .roleArn(roleToAssume)
                    .roleSessionName(sessionName)
                    .build();
                AssumeRoleResponse assumeResp = sts.assumeRole(assumeReq);
                Credentials c = assumeResp.credentials();
                // The temporary credentials are wrapped in a static provider and not refreshed;
                // each client built here serves one getSecretValue call in
                // resolveSecretManagerRef.
                AwsSessionCredentials assumed = AwsSessionCredentials.create(
                    c.accessKeyId(), c.secretAccessKey(), c.sessionToken());
                StaticCredentialsProvider assumedProvider = StaticCredentialsProvider.create(assumed);
                return SecretsManagerClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(assumedProvider)
                    .build();
            }
        } else {
            // build client directly with static creds if present
            final StaticCredentialsProvider provider = CredsExpander.buildStaticProvider(creds, null /* ignored */);
            if (provider != null) {
                return SecretsManagerClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(provider)
                    .build();
            } else {
                // With no static keys, the builder falls back to the SDK's default credential
                // provider chain.
                return SecretsManagerClient.builder().region(Region.of(region)).build();
            }
        }
    }

    // roleToAssume is ignored here - assuming a role is handled
    // by the caller (newSecretsManagerClient)
    public static StaticCredentialsProvider buildStaticProvider(AwsCredentials creds, @Nullable String roleToAssume) {
        // Only ACCESS_KEY credentials give a provider; null or ROLE_ARN credentials give null, so
        // callers use the default chain for the base identity.
        if (creds == null || creds.getType() != AwsCredentials.Type.ACCESS_KEY) {
            return null;
        }
        // A non-empty session token selects session credentials; otherwise the key pair alone is
        // used.
        if (creds.getSessionToken() != null && !creds.getSessionToken().isEmpty()) {
            var sessionCreds = AwsSessionCredentials.create(creds.getAccessKeyId(), creds.getSecretAccessKey(), creds.getSessionToken());
            return StaticCredentialsProvider.create(sessionCreds);
        } else {
            var basicCreds = AwsBasicCredentials.create(creds.getAccessKeyId(), creds.getSecretAccessKey());
            return StaticCredentialsProvider.create(basicCreds);
        }
    }
}
