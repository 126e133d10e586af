package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Unsets parts of a search source, which stock Elasticsearch offers no call for. The field is set
 * to null, so lists and aggregations the plugin still holds from it stay as they were, and can be
 * added again.
 */
public class SearchSourceUtil {

	public static void removeSorts(SearchSourceBuilder source) {
		unset(source, "sorts");
	}

	public static void removeAggregations(SearchSourceBuilder source) {
		unset(source, "aggregations");
	}

	public static void removeSearchAfter(SearchSourceBuilder source) {
		unset(source, "searchAfterBuilder");
	}

	private static void unset(SearchSourceBuilder source, String name) {
		// Runs with the plugin's own permissions, so the reflective access passes the security
		// manager when the plugin policy grants it, whoever called.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				// These are private field names of SearchSourceBuilder. If one is renamed, the
				// IllegalStateException below is thrown.
				Field f = SearchSourceBuilder.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(source, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot unset " + name + " of the search source", e);
			}
			return null;
		});
	}
}
