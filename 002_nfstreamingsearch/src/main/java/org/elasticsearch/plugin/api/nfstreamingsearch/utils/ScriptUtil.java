package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.util.Map;

/**
 * Fills painless script templates: every "<key>" is replaced by the map's value for that key.
 */
public class ScriptUtil {

	public static String renderScript(String template, Map<String, String> placeholders) {
		if (placeholders == null) {
			return template;
		}
		String script = template;
		for (Map.Entry<String, String> e : placeholders.entrySet()) {
			// Keys are replaced in map order. A value containing another "<key>" is replaced in
			// turn, and a null value throws.
			script = script.replace("<" + e.getKey() + ">", e.getValue());
		}
		return script;
	}
}
