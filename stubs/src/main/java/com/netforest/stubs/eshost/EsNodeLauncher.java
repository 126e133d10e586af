/*
 * Stand-in for the Elasticsearch 7.6.2 server install and its launch scripts (bin/elasticsearch,
 * config/jvm.options, the plugins folder): there is no server package here, so this starts one
 * stock node from the Maven Central jars, with Netty4Plugin, PainlessPlugin and the plugin classes
 * named on the command line. Settings come from <home>/config/elasticsearch.yml as in an install.
 *
 * Usage: java --add-opens java.base/java.util.concurrent=ALL-UNNAMED -cp ... \
 *            com.netforest.stubs.eshost.EsNodeLauncher <node home> [plugin class ...]
 */
package com.netforest.stubs.eshost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public final class EsNodeLauncher {

	private EsNodeLauncher() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: EsNodeLauncher <node home> [plugin class ...]");
			System.exit(1);
		}
		Node node = start(Path.of(args[0]), Collections.emptyMap(), Arrays.asList(args).subList(1, args.length));
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				node.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopped.countDown();
		}));
		// The node's threads are daemon threads, as in the server; this keeps the JVM up until stopped.
		stopped.await();
	}

	/**
	 * Starts a node with home folder {@code home}; {@code overrides} win over elasticsearch.yml
	 * (like -E options of the server script).
	 */
	public static Node start(Path home, Map<String, String> overrides, List<String> pluginClassNames) throws Exception {
		String homePath = home.toAbsolutePath().normalize().toString();
		// What config/jvm.options of the install sets for Netty and log4j.
		System.setProperty("io.netty.noUnsafe", "true");
		System.setProperty("io.netty.noKeySetOptimization", "true");
		System.setProperty("io.netty.recycler.maxCapacityPerThread", "0");
		System.setProperty("log4j2.disable.jmx", "true");
		System.setProperty("log4j.shutdownHookEnabled", "false");
		// The install's start script passes the home folder as this system property.
		System.setProperty("es.path.home", homePath);

		List<Class<? extends Plugin>> plugins = new ArrayList<>(List.of(Netty4Plugin.class, PainlessPlugin.class));
		for (String name : pluginClassNames) {
			plugins.add(Class.forName(name).asSubclass(Plugin.class));
		}
		LogConfigurator.registerErrorListener();
		Settings input = Settings.builder().put("path.home", homePath).build();
		Environment env = InternalSettingsPreparer.prepareEnvironment(input, overrides, null, () -> "node-1");
		LogConfigurator.setNodeName(Node.NODE_NAME_SETTING.get(env.settings()));
		LogConfigurator.configure(env);
		// In 7.6 the constructor that takes classpath plugins is protected.
		return new Node(env, plugins, true) {
		}.start();
	}
}
