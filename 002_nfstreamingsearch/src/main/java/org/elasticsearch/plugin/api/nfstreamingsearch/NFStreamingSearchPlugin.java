package org.elasticsearch.plugin.api.nfstreamingsearch;

import java.util.List;
import java.util.function.Supplier;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.NFSearchRestAction;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;

/**
 * The plugin's entry point: Elasticsearch loads it by this class name and asks it for the REST
 * handler and for the node settings the plugin reads.
 */
public class NFStreamingSearchPlugin extends Plugin implements ActionPlugin {

	/**
	 * The handler is built from the node settings given here.
	 */
	@Override
	public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
			ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
			IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {
		// The handler registers its own routes in its constructor, so it is created once only.
		return List.of(new NFSearchRestAction(settings, restController));
	}

	/**
	 * Elasticsearch refuses to start with a node setting that is not listed here. The long run
	 * timeout default is 15*60*1000 = 900000.
	 */
	@Override
	public List<Setting<?>> getSettings() {
		// Types and defaults as the code reads them; keys read with a plain get() have no default.
		return List.of(
				Setting.simpleString("residualindexcleanup.time", Property.NodeScope),
				Setting.simpleString("sessionaudit.time", Property.NodeScope),
				Setting.intSetting("streamingsearch.executor.poolsize", -1, Property.NodeScope),
				Setting.intSetting("streamingsearch.executor.taskqueuesize", 100, Property.NodeScope),
				Setting.intSetting("streamingsearch.longruntimeout", 15 * 60 * 1000, Property.NodeScope),
				Setting.boolSetting("query.append.message", false, Property.NodeScope),
				Setting.boolSetting("loki.enabled", false, Property.NodeScope),
				Setting.simpleString("loki.server.url", Property.NodeScope),
				Setting.simpleString("nd.fetch.url", Property.NodeScope),
				Setting.simpleString("nv.fetch.url", Property.NodeScope),
				Setting.simpleString("flow.path.url", Property.NodeScope),
				Setting.simpleString("env", Property.NodeScope),
				Setting.simpleString("ml.model.index", Property.NodeScope));
	}
}
