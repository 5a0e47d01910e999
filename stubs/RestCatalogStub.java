/*
 * main splits the properties file into a backing-catalog map and a vended map, the constructor
 * binds and starts the server at once, and handle splits each path to pick a route and answers
 * every request as JSON through send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.rest.CatalogHandlers;
import org.apache.iceberg.rest.RESTUtil;
import org.apache.iceberg.rest.credentials.ImmutableCredential;
import org.apache.iceberg.rest.responses.ConfigResponse;
import org.apache.iceberg.rest.responses.ConfigResponseParser;
import org.apache.iceberg.rest.responses.ErrorResponse;
import org.apache.iceberg.rest.responses.ErrorResponseParser;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadTableResponseParser;

/**
 * Stand-in for a REST catalog server with vended credentials, on loopback, for machines that
 * have none. It serves GET /v1/config and loadTable (GET /v1/namespaces/{namespace}/tables/{table})
 * for the tables of a backing catalog, and adds to each loaded table the storage credentials
 * (prefix s3://) that it was started with. Start: RestCatalogStub PORT PROPERTIES_FILE, where the
 * file holds the backing catalog's properties (catalog-impl, uri, warehouse, io-impl, s3.*) and
 * the vended ones under "vended." (vended.s3.access-key-id, vended.s3.secret-access-key,
 * vended.s3.session-token).
 */
public class RestCatalogStub {
    private final Catalog m_catalog;
    private final Map<String, String> m_vended;
    private final HttpServer m_server;

    public RestCatalogStub(int port, Catalog catalog, Map<String, String> vended) throws IOException {
        m_catalog = catalog;
        m_vended = vended;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/v1/", this::handle);
        m_server.start();
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Properties file = new Properties();
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            file.load(reader);
        }
        Map<String, String> properties = new HashMap<>();
        Map<String, String> vended = new HashMap<>();
        for (String key : file.stringPropertyNames()) {
            if (key.startsWith("vended.")) {
                vended.put(key.substring("vended.".length()), file.getProperty(key));
            } else {
                properties.put(key, file.getProperty(key));
            }
        }
        Catalog catalog = CatalogUtil.buildIcebergCatalog("backing", properties, new Configuration());
        RestCatalogStub stub = new RestCatalogStub(Integer.parseInt(args[0]), catalog, vended);
        System.err.println("REST catalog stand-in on http://127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (path.length == 3 && path[2].equals("config")) {
            send(exchange, 200, ConfigResponseParser.toJson(ConfigResponse.builder().build()));
        } else if (path.length == 6 && path[2].equals("namespaces") && path[4].equals("tables")
            && exchange.getRequestMethod().equals("GET")) {
            TableIdentifier id = TableIdentifier.of(RESTUtil.decodeNamespace(path[3]), RESTUtil.decodeString(path[5]));
            try {
                LoadTableResponse loaded = CatalogHandlers.loadTable(m_catalog, id);
                LoadTableResponse answer = LoadTableResponse.builder()
                    .withTableMetadata(loaded.tableMetadata())
                    .addAllConfig(loaded.config())
                    .addCredential(ImmutableCredential.builder().prefix("s3://").config(m_vended).build())
                    .build();
                send(exchange, 200, LoadTableResponseParser.toJson(answer));
            } catch (RuntimeException e) {
                int status = e instanceof NoSuchTableException ? 404 : 500;
                send(exchange, status, ErrorResponseParser.toJson(ErrorResponse.builder()
                    .responseCode(status).withType(e.getClass().getSimpleName()).withMessage(e.getMessage()).build()));
            }
        } else {
            // Any other route, such as listing namespaces or creating, committing or dropping
            // tables, is answered 404 here, although the Iceberg REST catalog specification
            // defines those endpoints, so a client that needs them fails against this stub.
            send(exchange, 404, ErrorResponseParser.toJson(ErrorResponse.builder()
                .responseCode(404).withType("NotFoundException").withMessage("no route " + exchange.getRequestURI()).build()));
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
