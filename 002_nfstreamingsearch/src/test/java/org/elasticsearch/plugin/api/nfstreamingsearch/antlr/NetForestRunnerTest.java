package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ClassificationStatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.FitCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.SampleCountCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart.QueryObjectType;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.UserMessages;
import org.elasticsearch.script.Script;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Parses queries the way NFSearchRestAction does (NetForestRunner.runTempIndex) and checks the
 * query parts NetForestWalker builds from the parse tree.
 */
class NetForestRunnerTest {

	private final NodeClient client = new NodeClient(Settings.EMPTY, null);
	private List<QueryObjectPart> parts;

	private List<QueryObjectType> run(String query) {
		parts = new NetForestRunner(false).runTempIndex(query, client, false).getQueryObjectPartList();
		List<QueryObjectType> types = new ArrayList<>();
		parts.forEach(p -> types.add(p.getQueryTypeName()));
		return types;
	}

	@SuppressWarnings("unchecked")
	private <T> T part(int i) {
		return (T) parts.get(i).getQueryObject();
	}

	private static String code(Object scriptedField) {
		return ((ScriptedField) scriptedField).getScript().getIdOrCode();
	}

	@Test
	void searchRexEvalWhereStatsSort() {
		assertEquals(List.of(QueryObjectType.MULTIQUERYREXEVAL, QueryObjectType.WHERE, QueryObjectType.STATS,
				QueryObjectType.SORT),
				run("error | rex f=\"a(.*)\" msg | eval n = abs(-5) | where n > 2 | stats count(host) by host"
						+ " | sort desc count_host"));
		List<Object> rexEval = part(0);
		assertEquals("error", rexEval.get(0));
		assertEquals("f", ((ScriptedField) rexEval.get(1)).getFieldName());
		assertTrue(code(rexEval.get(1)).contains("/a(.*)/.matcher(doc['msg'].value)"));
		assertEquals("return Math.abs(-5)", code(rexEval.get(2)));
		assertEquals("doc['n'].size() != 0 && doc['n'].value>2", this.<Script>part(1).getIdOrCode());
		StatsCondition stats = this.<List<StatsCondition>>part(2).get(0);
		assertEquals(List.of("count", "host", List.of("host")),
				List.of(stats.getStatsFunction(), stats.getStatsColumn(), stats.getStatsByColumn()));
		SortCondition sort = part(3);
		assertEquals("desc", sort.getSortOrder());
		assertEquals(10000, sort.getSortLimit());
		assertArrayEquals(new String[] { "count_host" }, sort.getSortfields());
	}

	@Test
	void searchTextKeepsItsBlanksAndSubQueriesNest() {
		assertEquals(List.of(QueryObjectType.QUERY, QueryObjectType.PREJOIN, QueryObjectType.STATS, QueryObjectType.JOIN,
				QueryObjectType.PREAPPEND, QueryObjectType.LOKI, QueryObjectType.TABLE, QueryObjectType.APPEND),
				run("err  warn (a OR b) f:[1 TO 5] | join inner on host maxmatch:3 override:a,\"b\""
						+ " [ x y | stats count(z) by host ] | append [ loki = [[ {job=\"a\"} |= \"e\" ]] | table a ]"));
		assertEquals("err  warn (a OR b) f:[1 TO 5]", part(0));
		assertEquals("x y", part(1));
		JoinCondition join = part(3);
		assertEquals(List.of("inner", "host", 3), List.of(join.getJointype(), join.getJoinColumn(), join.getMaxmatch()));
		assertEquals(Set.of("a", "b"), join.getOverridefield());
		assertEquals("{job=\"a\"} |= \"e\"", this.<String>part(5).trim());
	}

	@Test
	void evalFunctions() {
		assertEquals(List.of(QueryObjectType.MULTIQUERYREXEVAL),
				run("* | eval String lvl = case(bytes > 100, \"big\", \"small\") | eval i = if(!isnull(x), \"x\", \"none\")"
						+ " | eval t = strftime(now(), \"yyyy-MM-dd\") | eval z = avg(a, b, 3)"
						+ " | eval p = {{ doc.x.value * 2 }} | eval s = substr(doc.s.value, 1, 3)"));
		List<Object> evals = part(0);
		assertTrue(code(evals.get(1)).startsWith("String "));
		assertTrue(code(evals.get(1)).contains("Double.parseDouble(bytes.toString())>100){\nreturn "));
		assertTrue(code(evals.get(2)).startsWith("if (!doc['x'].empty){\nreturn \"x\""));
		assertTrue(code(evals.get(3)).contains("new SimpleDateFormat(\"yyyy-MM-dd\")"));
		assertTrue(code(evals.get(4)).startsWith("def list = [doc['a'].value,doc['b'].value,3];"));
		assertEquals("return  doc.x.value * 2 ", code(evals.get(5)));
		assertEquals("return doc.s.value.substring(1,3)", code(evals.get(6)));
		// the typed case's variable has a name on every parse
		for (int i = 0; i < 1000; i++) {
			run("* | eval int n = case(bytes > 100, 1, 0)");
			String typed = code(this.<List<Object>>part(0).get(1));
			assertTrue(typed.matches("(?s)int \\w+=0;.*"), typed);
		}
	}

	@Test
	void statsFamily() {
		assertEquals(List.of(QueryObjectType.QUERY, QueryObjectType.STATS, QueryObjectType.DOCSTATS,
				QueryObjectType.STREAMSTATS, QueryObjectType.TOP, QueryObjectType.SORT),
				run("* | stats perc(95, lat) as p95 max(b) span = 1h by host | docstats count(x) as c by host"
						+ " | streamstats bytes as total by host, region | top limit=3 a, b by c | sort all asc d, e"));
		List<StatsCondition> stats = part(1);
		assertEquals(List.of("perc", "lat", "p95", "1h", List.of("host")), List.of(stats.get(0).getStatsFunction(),
				stats.get(0).getStatsColumn(), stats.get(0).getStatsAlias(), stats.get(0).getSpan(),
				stats.get(0).getStatsByColumn()));
		assertEquals(95f, stats.get(0).getStatsPercValue());
		assertEquals("max", stats.get(1).getStatsFunction());
		StatsCondition doc = this.<List<StatsCondition>>part(2).get(0);
		assertEquals(List.of("count", "x", "c"), List.of(doc.getStatsFunction(), doc.getStatsColumn(), doc.getStatsAlias()));
		StatsCondition stream = part(3);
		assertEquals(List.of("bytes", "total", List.of("host", "region")),
				List.of(stream.getStatsColumn(), stream.getStatsAlias(), stream.getStatsByColumn()));
		TopCondition top = part(4);
		assertEquals(List.of(3, List.of("a", "b"), List.of("c")), List.of(top.getLimit(), top.getTopFields(), top.getByFields()));
		SortCondition sort = part(5);
		assertEquals(List.of("asc", 0L), List.of(sort.getSortOrder(), sort.getSortLimit()));
		assertArrayEquals(new String[] { "d", "e" }, sort.getSortfields());
	}

	@Test
	void fieldAndMultivalueCommands() {
		assertEquals(List.of(QueryObjectType.QUERY, QueryObjectType.WHERE, QueryObjectType.DEDUP, QueryObjectType.TABLE,
				QueryObjectType.LOOKUP, QueryObjectType.MERGE, QueryObjectType.MAKEMV, QueryObjectType.MVCOMBINE,
				QueryObjectType.MVEXPAND, QueryObjectType.NOMV),
				run("* | where a == 1 AND NOT (b != \"x\") | dedup 2 host doc.region | table a, b"
						+ " | lookup hosts src output f1, f2 | merge exclude=(\"v1\",\"v2\") last r1, r2 by f1, f2"
						+ " | makemv delim=\";\" allowempty=true f | mvcombine g | mvexpand h limit=5 | nomv n"));
		assertEquals("doc['a'].size() != 0 && doc['a'].value==1&&!(doc['b'].size() != 0 && doc['b'].value!=\"x\")",
				this.<Script>part(1).getIdOrCode());
		DedupCondition dedup = part(2);
		assertEquals(List.of(2, List.of("host", "region")), List.of(dedup.getDedupDocs(), dedup.getFields()));
		assertArrayEquals(new String[] { "a", "b" }, part(3));
		LookupCondition lookup = part(4);
		assertEquals(List.of("hosts.json", "src", List.of("f1", "f2")),
				List.of(lookup.getFileName(), lookup.getField1(), Arrays.asList(lookup.getField2())));
		MergeCondition merge = part(5);
		assertEquals(List.of(List.of("f1", "f2"), List.of("r1", "r2"), Map.of("r1", List.of("v1", "v2"))),
				List.of(merge.getMergeFields(), merge.getResultFields(), merge.getExcludeMap()));
		assertEquals(Map.of("r1", "last", "r2", "first"), merge.getFirstLastMap());
		MakemvCondition makemv = part(6);
		assertEquals(List.of("f", ";", true), List.of(makemv.getFieldName(), makemv.getSeparator(), makemv.getAllowempty()));
		assertEquals("g", this.<MvcombineCondition>part(7).getFieldName());
		assertEquals(5, this.<MvexpandCondition>part(8).getLimit());
		assertEquals("n", part(9));
	}

	@Test
	void fetchAndFetchlogSources() {
		assertEquals(List.of(QueryObjectType.FETCH), run("fetch mh = nd ( G1 [ avg(m1), m2 as x ] )"
				+ " from Tier = \"T1\" , Server = \"S1\" where t1 == 1 AND t2 == 2"));
		FetchCondition fetch = part(0);
		assertEquals("ND", fetch.getMH());
		JSONObject query = (JSONObject) ((JSONObject) fetch.getRequestJSON()).get("query");
		JSONObject group = (JSONObject) ((JSONArray) query.get("metrics")).get(0);
		assertEquals("G1", group.get("group").toString());
		JSONObject graph = (JSONObject) ((JSONArray) group.get("graphs")).get(0);
		assertEquals(List.of("avg", "m1", "t1"),
				List.of(graph.get("type"), graph.get("metric").toString(), graph.get("tag").toString()));
		assertEquals("\"S1\"", ((JSONObject) ((JSONArray) query.get("from")).get(0)).get("Server").toString());
		assertEquals("AND", ((JSONObject) query.get("where")).get("logical"));
		// each group lists its own graphs only
		run("fetch mh = nd ( G1 [ m1 ] , G2 [ m2 ] ) from Tier = \"T1\" where t1 == 1");
		JSONArray metrics = (JSONArray) ((JSONObject) ((JSONObject) this.<FetchCondition>part(0).getRequestJSON()).get("query")).get("metrics");
		List<String> g2 = new ArrayList<>();
		for (Object g : (JSONArray) ((JSONObject) metrics.get(1)).get("graphs"))
			g2.add(((JSONObject) g).get("metric").toString());
		assertEquals(List.of("m2"), g2);

		assertEquals(List.of(QueryObjectType.FETCHLOG, QueryObjectType.TABLE), run("fetchlog host = h1 index = \"idx-*\""
				+ " where starttime = \"2024-01-01T10:00\" AND level == \"ERROR\" AND code IN (1, 2) | table a"));
		FetchLogCondition log = part(0);
		assertEquals(List.of("\"idx-*\"", "1704103200000", "in"), List.of(log.getINDEX(), log.getStartTime(), log.getIn()));
		JSONArray filters = (JSONArray) ((JSONObject) ((JSONObject) ((JSONObject) log.getRequestJSON()).get("query"))
				.get("where")).get("filters");
		JSONObject level = (JSONObject) filters.get(2);
		assertEquals(List.of("level", "==", "\"ERROR\""),
				List.of(level.get("field").toString(), level.get("operator"), level.get("value")));
		assertEquals("2)", ((JSONObject) filters.get(filters.size() - 1)).get("value"));
	}

	@Test
	void mlCommands() {
		assertEquals(List.of(QueryObjectType.QUERY, QueryObjectType.FIT, QueryObjectType.APPLY, QueryObjectType.LISTMODELS,
				QueryObjectType.CLASSIFICATIONSTATISTICS, QueryObjectType.SAMPLE),
				run("* | fit DecisionTree target from f1, f2 into m1 | apply \"m1\" | listmodels"
						+ " | classificationstatistics ( target = \"a\" , \"p\" ) | sample random = 100"));
		FitCondition fit = part(1);
		assertEquals(List.of("DecisionTree", "target", "m1", List.of("target", "f1", "f2")), List.of(fit.getAlgorithm(),
				fit.getPredictionField(), fit.getModelName(), Arrays.asList(fit.getListOfFields())));
		ClassificationStatsCondition cs = part(4);
		assertEquals(List.of("a", "p"), List.of(cs.getTargetVar(), cs.getPredictedTargetVar()));
		SampleCountCondition sample = part(5);
		assertEquals(List.of("random", "100"), List.of(sample.getSampleFunction(), sample.getDocCount()));
	}

	@Test
	void syntaxErrorsAreReportedTogether() {
		NFSearchException rex = assertThrows(NFSearchException.class, () -> run("* | rex f \"a(.*)\" msg"));
		assertTrue(rex.getMessage().startsWith("[missing '=' at '\"a(.*)\"' ,at line no: 1 and at char no: 10."));
		assertTrue(rex.getMessage().endsWith(UserMessages.REX_MSG.getMessageString() + "]"));
		NFSearchException reserved = assertThrows(NFSearchException.class, () -> run("* | eval count = abs(-5)"));
		assertEquals("[" + UserMessages.CONSTRUCT_VAR_MSG.getMessageString() + "]", reserved.getMessage());
		// a runner used again after a syntax error reports nothing of it for the next query
		NetForestRunner runner = new NetForestRunner(false);
		assertThrows(NFSearchException.class, () -> runner.runTempIndex("* | rex f \"a(.*)\" msg", client, false));
		assertEquals(2, runner.runTempIndex("* | table a", client, false).getQueryObjectPartList().size());
	}
}
