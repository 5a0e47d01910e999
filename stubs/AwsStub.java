/*
 * Answers AssumeRole, GetSecretValue and GetTable from a JSON file and checks SigV4 signatures,
 * but checks less than AWS does. Issued keys work without their session token and after their
 * Expiration, and X-Amz-Date is never compared with the clock, whereas AWS rejects all three.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for AWS STS, Secrets Manager and Glue on loopback, for machines that can't reach AWS.
 * It answers AssumeRole (fresh temporary keys on each call), GetSecretValue and GetTable from a
 * JSON file:
 *   {"access_key_id": "...", "secret_access_key": "...",
 *    "secrets": {"arn:aws:secretsmanager:...": "secret string"},
 *    "glue_tables": {"db.table": "s3://.../metadata.json"}}
 * and only calls signed (SigV4) with the key of that file or a key that its AssumeRole issued.
 * Start: AwsStub PORT FILE. Point the SDK at it with AWS_ENDPOINT_URL or -Daws.endpointUrl, and
 * GlueCatalog with the config key catalog.glue.endpoint.
 */
public class AwsStub {
    private static final Pattern AUTHORIZATION = Pattern.compile(
        "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=(\\w+)");

    private final JsonObject m_data;
    // access key id -> secret access key
    private final Map<String, String> m_keys = new ConcurrentHashMap<>();
    private final HttpServer m_server;

    public AwsStub(int port, Path file) throws IOException {
        m_data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        m_keys.put(m_data.get("access_key_id").getAsString(), m_data.get("secret_access_key").getAsString());
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AwsStub stub = new AwsStub(Integer.parseInt(args[0]), Path.of(args[1]));
        System.err.println("AWS stand-in on http://127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String accessKeyId = verify(exchange, body);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (accessKeyId == null) {
            reply(exchange, 403, error("UnrecognizedClientException", "The security token included in the request is invalid."));
        } else if (target == null) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            assumeRole(exchange, accessKeyId, form);
        } else {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            System.err.println(target + " signed by " + accessKeyId);
            if (target.equals("secretsmanager.GetSecretValue")) {
                String arn = request.get("SecretId").getAsString();
                JsonObject secrets = m_data.getAsJsonObject("secrets");
                if (secrets == null || !secrets.has(arn)) {
                    reply(exchange, 400, error("ResourceNotFoundException", "Secrets Manager can't find the specified secret."));
                    return;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("ARN", arn);
                answer.addProperty("Name", arn.substring(arn.lastIndexOf(':') + 1));
                answer.addProperty("SecretString", secrets.get(arn).getAsString());
                // The reply has only ARN, Name and SecretString; AWS also returns VersionId,
                // VersionStages and CreatedDate.
                reply(exchange, 200, answer.toString());
            } else if (target.equals("AWSGlue.GetTable")) {
                String database = request.get("DatabaseName").getAsString();
                String name = request.get("Name").getAsString();
                JsonObject tables = m_data.getAsJsonObject("glue_tables");
                if (tables == null || !tables.has(database + "." + name)) {
                    reply(exchange, 400, error("EntityNotFoundException", "Table " + name + " not found."));
                    return;
                }
                // Parameters hold only table_type and metadata_location, which is far less than a
                // Glue GetTable reply.
                JsonObject parameters = new JsonObject();
                parameters.addProperty("table_type", "ICEBERG");
                parameters.addProperty("metadata_location", tables.get(database + "." + name).getAsString());
                JsonObject table = new JsonObject();
                table.addProperty("Name", name);
                table.addProperty("DatabaseName", database);
                table.add("Parameters", parameters);
                JsonObject answer = new JsonObject();
                answer.add("Table", table);
                reply(exchange, 200, answer.toString());
            } else {
                reply(exchange, 400, error("UnknownOperationException", target));
            }
        }
    }

    private void assumeRole(HttpExchange exchange, String accessKeyId, Map<String, String> form) throws IOException {
        // RoleArn is never checked, so any role can be assumed; STS checks the role's trust
        // policy.
        if (!"AssumeRole".equals(form.get("Action"))) {
            reply(exchange, 400, error("InvalidAction", String.valueOf(form.get("Action"))));
            return;
        }
        String newKeyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String newSecret = UUID.randomUUID().toString();
        m_keys.put(newKeyId, newSecret);
        System.err.println("AssumeRole " + form.get("RoleArn") + " signed by " + accessKeyId + " issued " + newKeyId);
        String xml = "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
            + "<Credentials><AccessKeyId>" + newKeyId + "</AccessKeyId><SecretAccessKey>" + newSecret + "</SecretAccessKey>"
            + "<SessionToken>" + UUID.randomUUID() + "</SessionToken><Expiration>" + Instant.now().plusSeconds(3600)
            + "</Expiration></Credentials><AssumedRoleUser><Arn>" + form.get("RoleArn") + "/" + form.get("RoleSessionName")
            + "</Arn><AssumedRoleId>" + newKeyId + ":" + form.get("RoleSessionName") + "</AssumedRoleId></AssumedRoleUser>"
            + "</AssumeRoleResult><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
            + "</AssumeRoleResponse>";
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        send(exchange, 200, xml);
    }

    /** The access key id of a request whose SigV4 signature matches that key's secret, else null. */
    private String verify(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = authorization == null ? null : AUTHORIZATION.matcher(authorization);
        if (m == null || !m.matches() || !m_keys.containsKey(m.group(1))) {
            return null;
        }
        try {
            StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n')
                .append(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()).append('\n');
            for (String header : m.group(3).split(";")) {
                canonical.append(header).append(':')
                    .append(exchange.getRequestHeaders().getFirst(header).trim().replaceAll(" +", " ")).append('\n');
            }
            canonical.append('\n').append(m.group(3)).append('\n').append(hex(sha256(body)));
            String scope = m.group(2);
            String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
            byte[] key = ("AWS4" + m_keys.get(m.group(1))).getBytes(StandardCharsets.UTF_8);
            for (String part : scope.split("/")) {
                key = hmac(key, part);
            }
            // Only the signature is compared. Unlike AWS, the scope's region and service are not
            // checked against the request.
            return hex(hmac(key, toSign)).equals(m.group(4)) ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static String error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return error.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        send(exchange, status, json);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
