package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Settings;

/**
 * Creates the plugin's indices on this node and fills them in bulk. A stage reads what the stage
 * before it wrote at once, so an insert is flushed and refreshed before it returns.
 */
public class IndexUtil {
	private static final NFLogger logger = NFLogManager.getLogger(IndexUtil.class);

	public IndexUtil() {
	}

	/**
	 * One shard, no replicas, kept on the local node; result windows large enough for the sizes the
	 * processors ask for. Mappings stay dynamic but for "@timestamp", a date in either form the rows
	 * bring (ISO text or epoch ms), whatever the first row holds.
	 */
	public static void createIndexOnSameNode(NodeClient client, String index) {
		// Blocks until the create request returns. An index name that already exists makes it
		// fail.
		client.admin().indices().prepareCreate(index).setSettings(Settings.builder()
				.put("index.number_of_shards", 1)
				.put("index.number_of_replicas", 0)
				.put("index.routing.allocation.require._id", client.getLocalNodeId())
				.put("index.max_result_window", 1000000)
				.put("index.max_inner_result_window", 10000))
				.addMapping("_doc", "@timestamp", "type=date,format=strict_date_optional_time||epoch_millis").get();
	}

	public static BulkProcessor getBulkProcessor(NodeClient client) {
		// Both afterBulk variants only log, so a failed document does not stop or fail the insert.
		return BulkProcessor.builder(client, new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				if (response.hasFailures()) {
					logger.error("Bulk insert failures: {}", response.buildFailureMessage());
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				logger.error("Bulk insert failed", failure);
			}
		}).build();
	}

	/**
	 * Only queues the request. Nothing is sent before the processor flushes, at the latest in
	 * awaitClose.
	 */
	public static void addSourceInBulkProcessor(BulkProcessor bulkProcessor, Map<String, Object> source, String index,
			String type) {
		bulkProcessor.add(new IndexRequest(index).type(type).source(source));
	}

	public static void addSourceInBulkProcessor(BulkProcessor bulkProcessor, List<Map<String, Object>> sources,
			String index, String type) {
		for (Map<String, Object> source : sources) {
			addSourceInBulkProcessor(bulkProcessor, source, index, type);
		}
	}

	/**
	 * Flushes and closes the processor, then refreshes the index so its documents are searchable.
	 */
	public static void insertUsingBulkProcessor(BulkProcessor bulkProcessor, NodeClient client, String index) {
		try {
			// Closes the processor, so it cannot take more documents afterwards. Waits up to five
			// minutes for queued requests.
			bulkProcessor.awaitClose(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears.
			Thread.currentThread().interrupt();
			logger.error("Interrupted while inserting into " + index, e);
		}
		// The refresh runs even after an interrupt, making whatever was written searchable.
		client.admin().indices().prepareRefresh(index).get();
	}

	/**
	 * Float.parseFloat also accepts "1e3", "NaN", "Infinity" and a trailing "f" or "d", so those
	 * count as float. A null value throws NullPointerException rather than returning false.
	 */
	public boolean isFloatType(String val) {
		try {
			Float.parseFloat(val);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Only whole numbers within the long range pass, so "1.0" returns false. Null returns false
	 * here, unlike isFloatType.
	 */
	public boolean isIntType(String val) {
		try {
			Long.parseLong(val);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
