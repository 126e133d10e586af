// Stand-in for org.elasticsearch.cav.util.NfRestUtil, which only the modified Elasticsearch build
// the plugin was written for had: it gives the URL prefix of the plugin's REST routes.
package org.elasticsearch.cav.util;

import org.elasticsearch.common.settings.Settings;

public class NfRestUtil {

	public static String applyBaseUrl(Settings settings) {
		return "/netforest";
	}
}
