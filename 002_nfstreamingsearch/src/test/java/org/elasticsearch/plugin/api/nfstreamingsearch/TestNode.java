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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.node.Node;

import com.netforest.stubs.eshost.EsNodeLauncher;

/**
 * One Elasticsearch node with the plugin per test JVM, started through the launcher in stubs on a
 * copy of es-home (free HTTP and transport ports), and a small HTTP client for it.
 */
public final class TestNode {

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Path home;
	private static String url;

	public record Response(int status, String body) {
	}

	private TestNode() {
	}

	/** The node's home folder, a copy of es-home: tests may add files under config/. */
	public static synchronized Path home() {
		start();
		return home;
	}

	/** Calls the node; a body goes as NDJSON to _msearch and _bulk paths, else as JSON. */
	public static Response call(String method, String path, String body) {
		start();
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

	private static synchronized void start() {
		if (url != null)
			return;
		try {
			home = Files.createTempDirectory("es-home");
			Path config = Path.of("es-home", "config");
			try (Stream<Path> files = Files.walk(config)) {
				for (Path p : (Iterable<Path>) files::iterator)
					Files.copy(p, home.resolve("config").resolve(config.relativize(p).toString()));
			}
			int httpPort = freePort();
			Node node = EsNodeLauncher.start(home, Map.of("http.port", "" + httpPort, "transport.port", "" + freePort(),
					"logger.level", "warn"), List.of("org.elasticsearch.plugin.api.nfstreamingsearch.NFStreamingSearchPlugin"));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					node.close();
					try (Stream<Path> files = Files.walk(home)) {
						files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}));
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
