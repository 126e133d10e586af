/*
 * Loads every .conf file found under config/parsers in the Elasticsearch home and bulk-indexes
 * each one into parsers_all_index. Each document holds the file name, a technology tag taken from
 * its folder path, the Base64 text of the file and a logical name. The directory tree is walked
 * depth-first with an explicit stack. The index is created only once, on the first .conf file, and
 * the bulk processor is flushed only if that happened.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;

public class ParserUtil extends IndexUtil {

	public String parserIndex(NodeClient client) {
		boolean tempIndexCreated=false;
		BulkProcessor bulkProcessor = getBulkProcessor(client);
		String nfdbHome = System.getProperty("es.path.home");
		String parserPath = nfdbHome + File.separator + "config/parsers";
		File file = new File(parserPath);
		int filterCount = 0;
		Stack<File> dirStack = new Stack<File>();
		dirStack.push(file);
		while (!dirStack.empty()) {
			File tmpF = dirStack.pop();
			if (tmpF.isFile()) {
				String fname = tmpF.getName();
				if (fname.endsWith(".conf")) {
					try {
						String path = tmpF.getAbsolutePath();
						String[] splitPathArray = path.split("/parsers/");
						StringBuilder tech = new StringBuilder("");
						// The technology tag is the folders between parsers and the file, joined
						// by underscores: parsers/net/fw/a.conf gives techArray [net, fw, a.conf]
						// and tech net_fw, while a file directly in parsers gives an empty tag.
						String[] techArray = splitPathArray[1].split("/");
						for (int i = 0; i < (techArray.length - 1); i++) {
							if (i == (techArray.length - 2))
								tech.append(techArray[i]);
							else
								tech.append(techArray[i] + "_");
						}
						File filterFile = new File(path);
						BufferedReader br = new BufferedReader(new FileReader(filterFile));
						String read = "";
						StringBuilder content = new StringBuilder("");
						while ((read = br.readLine()) != null) {
							// Lines are rejoined with a newline each, so the stored text ends with
							// a newline whatever line endings the file had.
							content.append(read + "\n");
						}
						String encodedParser = Base64.getEncoder().encodeToString((content.toString().getBytes()));
						br.close();

						Map<String, Object> sourceMap = new HashMap<>();
						sourceMap.put("fname", fname);
						sourceMap.put("technology", tech.toString());
						sourceMap.put("blob", encodedParser);
						if (fname.contains("input") || fname.contains("output")) {
							String trim = fname;
							if (fname.endsWith(".conf"))
								trim = fname.substring(0, fname.length() - 5);
							sourceMap.put("lname", trim);

						} else {
							// Files whose names contain neither input nor output are numbered in
							// visiting order, as filter-1, filter-2 and so on.
							sourceMap.put("lname", "filter-" + (++filterCount));
						}
						if (!tempIndexCreated) {
							super.createIndexOnSameNode(client, "parsers_all_index");
							tempIndexCreated = true;
						}
						super.addSourceInBulkProcessor(bulkProcessor, sourceMap, "parsers_all_index", "_doc");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (tmpF.isDirectory()) {
				// listFiles returns null if the directory cannot be read; such a directory is skipped.
				File[] f = tmpF.listFiles();
				if (f != null) for (File fpp : f) {
					dirStack.push(fpp);
				}
			}

		}
		if(tempIndexCreated) {
			super.insertUsingBulkProcessor(bulkProcessor, client, "parsers_all_index");
			return "Parsers indexed";
		}else {
			return "Parser directory or parsers not found";
		}
	}

}
