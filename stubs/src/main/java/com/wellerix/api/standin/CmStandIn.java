// Stand-in for CM: serves the deployment described in a JSON file over CM's REST API.
package com.wellerix.api.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * Usage: CmStandIn DATA_FILE PORT USER PASSWORD [https]. Binds 127.0.0.1:PORT. With https the key
 * comes from the javax.net.ssl.keyStore system properties.
 */
public class CmStandIn {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private record Answer(int status, String type, byte[] body) {
  }

  private static final Answer NOT_FOUND = new Answer(404, "text/plain", new byte[0]);

  public static void main(String[] args) throws Exception {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3],
        args.length > 4 && args[4].equals("https"));
    System.out.println("CM stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts serving; port 0 takes a free port. */
  public static HttpServer start(File dataFile, int port, String user, String password,
      boolean https) throws Exception {
    JsonNode data = MAPPER.readTree(dataFile);
    String auth = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(Charsets.UTF_8));
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
    HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
    if (https) {
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    }
    server.createContext("/", exchange -> {
      Answer answer = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
          ? answer(data, exchange) : new Answer(401, "text/plain", new byte[0]);
      exchange.getResponseHeaders().set("Content-Type", answer.type());
      exchange.sendResponseHeaders(answer.status(), answer.body().length);
      exchange.getResponseBody().write(answer.body());
      exchange.close();
    });
    server.start();
    return server;
  }

  private static Answer answer(JsonNode data, HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) {
      return get(data, exchange.getRequestURI());
    }
    // Every POST other than /api/vN/batch gets 404 here, while CM accepts POST on many endpoints,
    // such as commands.
    if (!exchange.getRequestURI().getPath().matches("/api/v\\d+/batch")) {
      return NOT_FOUND;
    }
    ArrayNode responses = MAPPER.createArrayNode();
    for (JsonNode request : MAPPER.readTree(exchange.getRequestBody()).path("items")) {
      Answer answer = get(data, URI.create(request.path("url").asText()));
      responses.addObject().put("statusCode", answer.status())
          .put("response", new String(answer.body(), Charsets.UTF_8));
    }
    return json(MAPPER.createObjectNode().set("items", responses));
  }

  /** Walks the data along the path after /api/vN: object keys, or array elements by name. */
  private static Answer get(JsonNode data, URI uri) throws IOException {
    if (!uri.getPath().matches("/api/v\\d+/.+")) {
      return NOT_FOUND;
    }
    List<String> segments = Splitter.on('/').omitEmptyStrings().splitToList(uri.getPath());
    segments = segments.subList(2, segments.size());
    if (segments.equals(List.of("audits")) || segments.equals(List.of("audits", "stream"))) {
      ArrayNode audits = audits(data.path("audits"), uri);
      return json(segments.size() == 1 ? MAPPER.createObjectNode().set("items", audits) : audits);
    }
    // Query parameters are not read on this walk, so view=SUMMARY and view=FULL return the same
    // stored object, whereas CM returns fewer fields in a summary view.
    JsonNode node = data;
    for (String segment : segments) {
      node = node.isArray() ? byName(node, segment) : node.get(segment);
      if (node == null) {
        return NOT_FOUND;
      }
    }
    if (node.isTextual()) {
      return new Answer(200, "application/octet-stream", node.asText().getBytes(Charsets.UTF_8));
    }
    if (segments.get(segments.size() - 1).equals("clientConfig")) {
      return new Answer(200, "application/zip", zip(node));
    }
    return json(node.isArray() ? MAPPER.createObjectNode().set("items", node) : node);
  }

  private static JsonNode byName(JsonNode array, String name) {
    for (JsonNode element : array) {
      if (name.equals(element.path("name").asText())) {
        return element;
      }
    }
    return null;
  }

  /**
   * Keeps startTime <= timestamp < endTime and, for a query field==value, that value; then skips
   * offset and keeps at most maxResults.
   */
  private static ArrayNode audits(JsonNode all, URI uri) {
    Map<String, String> params = Maps.newHashMap();
    if (uri.getRawQuery() != null) {
      for (String param : Splitter.on('&').split(uri.getRawQuery())) {
        List<String> pair = Splitter.on('=').limit(2).splitToList(param);
        params.put(pair.get(0), URLDecoder.decode(pair.size() > 1 ? pair.get(1) : "", Charsets.UTF_8));
      }
    }
    Instant start = params.containsKey("startTime") ? Instant.parse(params.get("startTime")) : null;
    String endTime = params.get("endTime");
    Instant end = endTime == null ? null : endTime.equals("now") ? Instant.now() : Instant.parse(endTime);
    List<String> query = params.containsKey("query")
        ? Splitter.on("==").limit(2).splitToList(params.get("query")) : null;
    int skip = Integer.parseInt(params.getOrDefault("offset", "0"));
    int max = Integer.parseInt(params.getOrDefault("maxResults", "" + Integer.MAX_VALUE));
    ArrayNode kept = MAPPER.createArrayNode();
    for (JsonNode audit : all) {
      Instant time = Instant.parse(audit.path("timestamp").asText());
      if ((start == null || !time.isBefore(start)) && (end == null || time.isBefore(end))
          && (query == null || audit.path(query.get(0)).asText().equals(query.get(1)))
          && skip-- <= 0 && kept.size() < max) {
        kept.add(audit);
      }
    }
    return kept;
  }

  private static byte[] zip(JsonNode files) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Iterator<Map.Entry<String, JsonNode>> it = files.fields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> file = it.next();
        zip.putNextEntry(new ZipEntry(file.getKey()));
        IOUtils.write(file.getValue().asText(), zip, Charsets.UTF_8);
      }
    }
    return bytes.toByteArray();
  }

  private static Answer json(JsonNode node) throws IOException {
    return new Answer(200, "application/json", MAPPER.writeValueAsBytes(node));
  }
}
