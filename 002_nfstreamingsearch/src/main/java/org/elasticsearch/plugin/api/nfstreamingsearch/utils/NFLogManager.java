package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import org.apache.logging.log4j.LogManager;

/**
 * Hands out the plugin's loggers; log4j keeps one underlying logger per class.
 */
public class NFLogManager {

	public static NFLogger getLogger(Class<?> cls) {
		// Makes a new wrapper on each call, so keep the result in a static field.
		return new NFLogger(LogManager.getLogger(cls));
	}
}
