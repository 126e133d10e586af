// Stand-in for the metrics server (ND / NV) that the plugin's `fetch` posts its metrics query to
// (settings nd.fetch.url / nv.fetch.url). The real server cannot be had; this one answers from
// samples it reads at start from a CSV file.
package com.netforest.stubs.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Listens on 127.0.0.1 and answers every POST with the samples of the asked metrics, entities
 * ("from": Tier, Server, Instance) and time range ("query.timeRange", UTC ISO times, both ends
 * included) as {"startTime","endTime","errorMsg":null,"data":[{"from":{"Tier>Server",..},
 * "timestamp","tsString","metrics":[{"group","graph","tag","value"}]}]}: one data entry per time
 * and entity, a metric without a sample there has value -1, and the graph's type (avg, min, max,
 * sum, count) combines the samples of one time. The "where" filters compare a metric, named by
 * its tag or graph, with a number; "logical" joins them. A request it cannot read gets an
 * "errorMsg". Requests are read leniently: the plugin writes group, graph and tag names unquoted.
 * <p>
 * Data file: CSV lines {@code epochMillis,tier,server,instance,group,graph,value}; lines starting
 * with # are skipped.
 */
public final class MetricsServerStub {

	record Sample(long time, String tier, String server, String instance, String group, String graph, double value) {
	}

	private final HttpServer server;

	private final List<Sample> samples = new ArrayList<>();

	private MetricsServerStub(int port, Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split(",", -1);
			samples.add(new Sample(Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
					f[5].trim(), Double.parseDouble(f[6].trim())));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on the samples of the data file; port 0 takes a free port. */
	public static MetricsServerStub start(int port, Path dataFile) throws IOException {
		return new MetricsServerStub(port, dataFile);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject answer;
		try {
			answer = answer(JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("query"));
		} catch (RuntimeException e) {
			answer = new JsonObject();
			answer.addProperty("errorMsg", "Invalid metrics query: " + e.getMessage());
			answer.add("data", JsonNull.INSTANCE);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JsonObject answer(JsonObject query) {
		JsonObject range = query.getAsJsonObject("timeRange");
		long start = Instant.parse(range.get("startTime").getAsString()).toEpochMilli();
		long end = Instant.parse(range.get("endTime").getAsString()).toEpochMilli();
		// time and entity -> the samples there
		Map<String, List<Sample>> entries = new TreeMap<>();
		for (Sample s : samples)
			if (s.time >= start && s.time <= end && from(query.getAsJsonArray("from"), s))
				entries.computeIfAbsent(s.time + "," + s.tier + ">" + s.server + ">" + s.instance, k -> new ArrayList<>()).add(s);
		JsonArray data = new JsonArray();
		for (List<Sample> entry : entries.values()) {
			Sample first = entry.get(0);
			JsonArray metrics = new JsonArray();
			for (JsonElement g : query.getAsJsonArray("metrics")) {
				String group = g.getAsJsonObject().get("group").getAsString();
				for (JsonElement graph : g.getAsJsonObject().getAsJsonArray("graphs")) {
					JsonObject m = new JsonObject();
					m.addProperty("group", group);
					m.addProperty("graph", text(graph, "metric"));
					m.addProperty("tag", text(graph, "tag"));
					m.addProperty("value", value(entry, group, text(graph, "metric"), text(graph, "type")));
					metrics.add(m);
				}
			}
			if (!where(query.getAsJsonObject("where"), metrics))
				continue;
			JsonObject from = new JsonObject();
			from.addProperty("Tier>Server", first.tier + ">" + first.server);
			from.addProperty("Tier", first.tier);
			from.addProperty("Server", first.server);
			from.addProperty("Instance", first.instance);
			JsonObject d = new JsonObject();
			d.add("from", from);
			d.addProperty("timestamp", first.time);
			d.addProperty("tsString", Instant.ofEpochMilli(first.time).toString());
			d.add("metrics", metrics);
			data.add(d);
		}
		JsonObject answer = new JsonObject();
		answer.add("startTime", range.get("startTime"));
		answer.add("endTime", range.get("endTime"));
		answer.add("errorMsg", JsonNull.INSTANCE);
		answer.add("data", data);
		return answer;
	}

	/** Whether the sample's entity is named by one of the "from" objects (Tier, Server, Instance). */
	private static boolean from(JsonArray from, Sample s) {
		if (from == null)
			return true;
		Map<String, String> names = Map.of("Tier", s.tier, "Server", s.server, "Instance", s.instance);
		for (JsonElement e : from) {
			boolean all = true;
			for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet())
				all &= k.getValue().getAsString().equals(names.get(k.getKey()));
			if (all)
				return true;
		}
		return false;
	}

	/** The type's value over the entry's samples of the metric, -1 when there is none. */
	private static double value(List<Sample> entry, String group, String graph, String type) {
		DoubleSummaryStatistics st = entry.stream().filter(s -> s.group.equals(group) && s.graph.equals(graph))
				.mapToDouble(Sample::value).summaryStatistics();
		if (st.getCount() == 0)
			return -1;
		return switch (type == null ? "avg" : type.toLowerCase()) {
		case "min" -> st.getMin();
		case "max" -> st.getMax();
		case "sum" -> st.getSum();
		case "count" -> st.getCount();
		default -> st.getAverage();
		};
	}

	private static boolean where(JsonObject where, JsonArray metrics) {
		if (where == null || where.getAsJsonArray("filters").isEmpty())
			return true;
		boolean and = "AND".equalsIgnoreCase(text(where, "logical"));
		for (JsonElement f : where.getAsJsonArray("filters")) {
			String field = text(f, "field");
			String value = text(f, "value").replace("\"", "");
			if (!value.matches("-?[0-9.]+"))
				throw new IllegalArgumentException("the where value of " + field + " is not a number: " + value);
			double v = Double.parseDouble(value);
			boolean hold = false;
			for (JsonElement m : metrics) {
				double x = m.getAsJsonObject().get("value").getAsDouble();
				if ((field.equals(text(m, "tag")) || field.equals(text(m, "graph"))) && x != -1)
					hold |= switch (text(f, "operator")) {
					case "!=" -> x != v;
					case ">" -> x > v;
					case "<" -> x < v;
					case ">=" -> x >= v;
					case "<=" -> x <= v;
					default -> x == v;
					};
			}
			if (hold != and)
				return hold;
		}
		return and;
	}

	private static String text(JsonElement o, String name) {
		JsonElement e = o.getAsJsonObject().get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** Usage: MetricsServerStub dataFile [port]; 0 or no port takes a free one. */
	public static void main(String[] args) throws IOException {
		MetricsServerStub stub = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, Path.of(args[0]));
		System.out.println("Metrics server stand-in listening on 127.0.0.1:" + stub.port());
	}
}
