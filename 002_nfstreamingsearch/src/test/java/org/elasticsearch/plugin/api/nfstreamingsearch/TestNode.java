package org.elasticsearch.plugin.api.nfstreamingsearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.node.Node;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.netforest.stubs.eshost.EsNodeLauncher;

/**
 * One Elasticsearch node with the plugin per test JVM, started through the launcher in stubs on a
 * copy of es-home (free HTTP and transport ports), and a small HTTP client for it.
 */
public final class TestNode {

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Path home;
	private static String url;
	/**
	 * A mutable copy, because settings() and start() add entries to it.
	 */
	private static final Map<String, String> SETTINGS = new HashMap<>(Map.of("logger.level", "warn"));

	public record Response(int status, String body) {
	}

	private TestNode() {
	}

	/** The node's home folder, a copy of es-home: tests may add files under config/. */
	public static synchronized Path home() {
		start();
		return home;
	}

	/**
	 * Node settings (like -E options) for this JVM's node; only before it starts, so a test class
	 * that needs them runs in a JVM of its own (the own-node execution in the pom).
	 */
	public static synchronized void settings(Map<String, String> settings) {
		// url is set last in start(), so it is non-null only once the node is up.
		if (url != null)
			throw new IllegalStateException("the node has started");
		SETTINGS.putAll(settings);
	}

	/** Calls the node; a body goes as NDJSON to _msearch and _bulk paths, else as JSON. */
	public static Response call(String method, String path, String body) {
		start();
		// _msearch and _bulk take newline-delimited JSON.
		String type = path.contains("_msearch") || path.contains("_bulk") ? "application/x-ndjson" : "application/json";
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", type)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		try {
			HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
			return new Response(r.statusCode(), r.body());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the index (no replicas, extra index settings as JSON members or "") and bulk-indexes the documents. */
	public static void index(String index, String settings, String... docs) {
		// settings is spliced in after the replicas member, so it has to be "" or begin with a
		// comma.
		call("PUT", "/" + index, "{\"settings\":{\"number_of_replicas\":0" + settings + "}}");
		StringBuilder bulk = new StringBuilder();
		for (String doc : docs)
			bulk.append("{\"index\":{\"_index\":\"").append(index).append("\"}}\n").append(doc).append('\n');
		// refresh=true makes the documents searchable at once; _bulk answers 200 even when single
		// items fail, hence the errors check.
		Response r = call("POST", "/_bulk?refresh=true", bulk.toString());
		if (r.status() != 200 || r.body().contains("\"errors\":true"))
			throw new IllegalStateException(r.body());
	}

	/** Sends a pipe query as a user does (window 1000), with the given request id and query_op. */
	public static Response search(String path, String query, String requestId, String op) {
		return call("POST", path, body(query, requestId, op, 1000, ""));
	}

	/**
	 * The msearch body a user sends: the pipe query, a time range (1690000000000 to 1710000000000 ms),
	 * a Kibana-style sort, the query context and extra members of the body (e.g. ui_display_win).
	 */
	public static String body(String query, String requestId, String op, int window, String extra) {
		// Only the query is escaped, so requestId, op and extra go in as given; the "{}" header
		// line and the final newline make up the NDJSON form.
		return "{}\n{\"query\":{\"bool\":{\"filter\":[{\"query_string\":{\"query\":\"" + JSONObject.escape(query) + "\"}},"
				+ "{\"range\":{\"@timestamp\":{\"gte\":1690000000000,\"lte\":1710000000000,\"format\":\"epoch_millis\"}}}]}},"
				+ "\"sort\":[{\"@timestamp\":{\"order\":\"desc\",\"unmapped_type\":\"boolean\"}}],\"aggs\":{},\"script_fields\":{},"
				+ "\"query_context\":{\"request_id\":\"" + requestId + "\",\"query_start_time\":1700000001000,\"query_win_size\":" + window
				+ ",\"query_op\":\"" + op + "\"}" + extra + "}\n";
	}

	/** The parsed JSON of a response body. */
	public static JSONObject json(Response r) {
		try {
			return (JSONObject) new JSONParser().parse(r.body());
		} catch (ParseException e) {
			throw new IllegalStateException(r.body(), e);
		}
	}

	/** The _source of each hit of a search response. */
	public static List<JSONObject> rows(Response r) {
		JSONObject msr = (JSONObject) json(r).get("MultiSearchResponse");
		// Only the first response of the msearch is read.
		JSONObject hits = (JSONObject) ((JSONObject) ((JSONArray) msr.get("responses")).get(0)).get("hits");
		List<JSONObject> rows = new ArrayList<>();
		for (Object hit : (JSONArray) hits.get("hits"))
			rows.add((JSONObject) ((JSONObject) hit).get("_source"));
		return rows;
	}

	private static synchronized void start() {
		if (url != null)
			return;
		try {
			// A fresh temp copy, so files a test writes under config never reach es-home.
			home = Files.createTempDirectory("es-home");
			Path config = Path.of("es-home", "config");
			try (Stream<Path> files = Files.walk(config)) {
				// Files.walk gives a directory before its contents, so each directory is created
				// before its files are copied into it.
				for (Path p : (Iterable<Path>) files::iterator)
					Files.copy(p, home.resolve("config").resolve(config.relativize(p).toString()));
			}
			// The probe socket is closed on return, leaving the port free for the node to bind.
			int httpPort = freePort();
			SETTINGS.put("http.port", "" + httpPort);
			SETTINGS.put("transport.port", "" + freePort());
			Node node = EsNodeLauncher.start(home, SETTINGS, List.of("org.elasticsearch.plugin.api.nfstreamingsearch.NFStreamingSearchPlugin"));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					node.close();
					try (Stream<Path> files = Files.walk(home)) {
						// Reverse order deletes children before their parent directories.
						files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}));
			// Set only after a successful start, so a failed start leaves url null and the next
			// call tries again.
			url = "http://127.0.0.1:" + httpPort;
		} catch (Exception e) {
			throw new IllegalStateException("node did not start", e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
