// Stand-in for the SaaS licensing server ("CR") that the licence client posts to under
// /CavLicensing/cr/. The real server cannot be had; this one refuses every request.
package com.netforest.stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1 and answers every POST under /CavLicensing/cr/ with 403 and a refusal in
 * the client's reply shape: {"data":null,"status":{"statusCode":403,"message":...}}. It has no
 * mode that accepts.
 */
public final class LicenceServerStub {

	static final int REFUSED = 403;

	private final HttpServer server;

	private final AtomicInteger requests = new AtomicInteger();

	private LicenceServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/CavLicensing/cr/", this::handle);
		server.start();
	}

	/** Starts the stand-in; port 0 takes a free port. */
	public static LicenceServerStub start(int port) throws IOException {
		return new LicenceServerStub(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Number of POST requests refused so far. */
	public int requestCount() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		int code = REFUSED;
		String message;
		if ("POST".equals(exchange.getRequestMethod())) {
			requests.incrementAndGet();
			message = "Licence refused for " + exchange.getRequestURI().getPath() + ": no valid licence for this account.";
		} else {
			code = 405;
			message = "Only POST is served.";
		}
		byte[] body = ("{\"data\":null,\"status\":{\"statusCode\":" + code + ",\"message\":\""
				+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Usage: LicenceServerStub [port]; 0 or no argument takes a free port. */
	public static void main(String[] args) throws IOException {
		LicenceServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Licence server stand-in listening on 127.0.0.1:" + stub.port());
	}
}
