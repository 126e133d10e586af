/*
 * Walks a parse tree of the NetForest query grammar as an ANTLR listener and turns each finished
 * rule into search-side objects. Rex, eval, case, if and where rules become Painless scripts;
 * stats, join, sort, fetch, fit, apply and similar stages become condition objects. ANTLR's walker
 * runs a rule's exit handler after those of its children, so expression handlers push scripts onto
 * scriptStack and conditions and values into FIFO queues, and the enclosing eval, case or if
 * handler then drains them. Pipe stage exits append QueryObjectParts to queryObjectParts in
 * pipeline order, and the query, loki and fetch exits hand that list to compoundQueryObject;
 * exitQuery, exitQueryWithPipe and exitDedupStatement also fill queryObject. Stats, where, merge,
 * nomv and makemv exits clear GrammarUtil's field-script map, so fields scripted before those
 * stages are no longer treated as scripted. After the walk, callers read getResult or
 * getCompoundQueryObjectResult.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.StringJoiner;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ApplyCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ClassificationStatsCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ConfusionMatrixCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.DeleteModelCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.FitCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.SampleCountCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.SummaryCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.CompoundQueryObject;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart.QueryObjectType;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.GrammarPipeUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.GrammarUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.ScriptUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds state for a single walk: nothing in this class clears queryObjectParts, joinConditions or
 * scriptedObjectList, so each parsed query needs its own instance.
 */
public class NetForestWalker extends NetForestParserBaseListener {

	private static final NFLogger logger = NFLogManager.getLogger(NetForestWalker.class);

	/**
	 * Single-pipe result; its query text is overwritten by every exitQuery and exitQueryWithPipe,
	 * so it keeps whatever the last of those exits set.
	 */
	private QueryObject queryObject = new QueryObject();
	/**
	 * Code strings of the eval scripts, appended in the order the eval statements exit, after any
	 * params.rex renumbering done in exitEvalStatement.
	 */
	private List<String> scriptedFields = new ArrayList<String>();
	/**
	 * Every rex and eval field in the order created; handed to queryObject by exitQueryWithPipe in
	 * single-pipe mode, and trimmed in setScriptedFieldObjects when a field is redefined.
	 */
	private List<ScriptedField> scriptedObjectList = new ArrayList<ScriptedField>();
	/**
	 * Scripts built by function, case, if, time, other and stats-function exits; exitEvalStatement
	 * pops the top one, which is the script of its own expression because children exit first.
	 */
	private Stack<Script> scriptStack = new Stack<Script>();

	/**
	 * Conditions and branch values are consumed first in, first out, so the n-th condition pairs
	 * with the n-th value, and one value left over becomes the else branch.
	 */
	private Queue<Condition> conditionQueue = new LinkedList<Condition>();
	private Queue<String> valueQueue = new LinkedList<String>();
	/**
	 * Join conditions in exit order; each one's alias is its 1-based position in this list.
	 */
	private List<JoinCondition> joinConditions = new ArrayList<>();

	/**
	 * Characters escaped in rex patterns before they go between slashes in a Painless regex
	 * literal.
	 */
	private final String[] rexEscapedChars = { "/" };
	private GrammarUtil grammarUtil = null;
	private GrammarPipeUtil grammarPipeUtil = null;

	/**
	 * Written by exitCaseExpr and read by the exitCaseStatement that follows it, since the case
	 * expression rule exits before its statement.
	 */
	String caseConditionText;

	/**
	 * Receives queryObjectParts through setQueryObjectPartList in the query, loki, fetch and
	 * fetchlog exits.
	 */
	private CompoundQueryObject compoundQueryObject = new CompoundQueryObject();
	/**
	 * Pipeline parts in stage order; most exits append one part, while exitQuery and
	 * setScriptedFieldObjects may also remove the last part to replace or merge it.
	 */
	List<QueryObjectPart> queryObjectParts = new ArrayList<QueryObjectPart>();
	/**
	 * When false, exitQueryWithPipe copies scripted fields and join conditions into queryObject.
	 */
	private boolean methodtype = false;
	/**
	 * Names created by rex and eval; exitRexStatement checks it to decide whether its source field
	 * must be read through params instead of doc values.
	 */
	private HashSet<String> scriptFieldSet = new HashSet<String>();
	String message = "";
	/**
	 * When true, query text is rewritten by processMessage so bare terms are searched in the
	 * message field.
	 */
	private boolean appendMessage = false;
	private static final String PAINLESS = "painless";
	private String url = null;

	/**
	 * Refreshed from the node setting loki.enabled, default false, on every exitQuery;
	 * setScriptedFieldObjects reads the value set by the latest query exit.
	 */
	boolean lokiEnabled = false;
	private NodeClient client;
	/**
	 * Changes how setScriptedFieldObjects merges a rex or eval field with the part before it.
	 */
	private boolean isScriptField;

	/**
	 * Leaves client null and methodtype and isScriptField false; exitQuery reads settings through
	 * client, so walks that exit a query rule need the three-argument constructor.
	 */
	public NetForestWalker() {
		grammarUtil = new GrammarUtil();
	}

	/**
	 * Initialize parsers based on flag
	 *
	 * @param method - flag indicating the kind of query pipe/single pipe
	 *
	 * */
	public NetForestWalker(boolean method, NodeClient client, boolean scriptField) {

		// method selects single-pipe handling in exitQueryWithPipe when false; scriptField is
		// stored as isScriptField for the merge rules in setScriptedFieldObjects.
		methodtype = method;
		grammarUtil = new GrammarUtil();
		this.client = client;
		isScriptField = scriptField;

	}

	/**
	 * Must be set before the walk starts, since exitQuery reads it as each query rule exits.
	 */
	public void setAppendMessage(boolean appendMessage) {
		this.appendMessage = appendMessage;
	}

	/**
	 * WALKER FOR LOKI BLOCK - whenever a loki statement is present in the query, the loki raw query is added as a
	 * query part
	 *
	 * */
	@Override
	public void exitLokiStatement(NetForestParser.LokiStatementContext ctx) {

		// Takes the text of child 2; the loop below keeps everything after its first two
		// characters, the same result as substring(2), and is empty when the text is shorter.
		String query = ctx.getChild(2).getText();
		String lokiQuery = "";

		for (int i = 2; i < query.length(); i++) {
			lokiQuery = lokiQuery + query.charAt(i);

		}

		QueryObjectPart preQueryObjectPart = new QueryObjectPart();
		// Looks two and three levels up for a node whose first child's toString matches APPEND,
		// ignoring case, and otherwise for JOIN; append is tested first, so only one placeholder
		// is added.
		if ((ctx.getParent() != null && ctx.getParent().getParent() != null
				&& ctx.getParent().getParent().getChild(0) != null
				&& ctx.getParent().getParent().getChild(0).toString()
						.equalsIgnoreCase(QueryObjectType.APPEND.toString()))
				|| (ctx.getParent().getParent() != null
						&& ctx.getParent().getParent().getParent() != null
						&& ctx.getParent().getParent().getParent().getChild(0) != null
						&& ctx.getParent().getParent().getParent().getChild(0).toString()
								.equalsIgnoreCase(QueryObjectType.APPEND.toString()))) {

			// A PREAPPEND or PREJOIN part holding "*" goes before the LOKI part, which lets
			// setScriptedFieldObjects merge later fields with it instead of starting a separate
			// part.
			preQueryObjectPart.setQueryTypeName(QueryObjectType.PREAPPEND);
			preQueryObjectPart.setQueryObject("*");
			queryObjectParts.add(preQueryObjectPart);
		} else if ((ctx.getParent() != null && ctx.getParent().getParent() != null
				&& ctx.getParent().getParent().getChild(0) != null
				&& ctx.getParent().getParent().getChild(0).toString()
						.equalsIgnoreCase(QueryObjectType.JOIN.toString()))
				|| (ctx.getParent().getParent() != null
						&& ctx.getParent().getParent().getParent() != null
						&& ctx.getParent().getParent().getParent().getChild(0) != null
						&& ctx.getParent().getParent().getParent().getChild(0).toString()
								.equalsIgnoreCase(QueryObjectType.JOIN.toString()))) {

			preQueryObjectPart.setQueryTypeName(QueryObjectType.PREJOIN);
			preQueryObjectPart.setQueryObject("*");
			queryObjectParts.add(preQueryObjectPart);

		}

		// The LOKI part carries the raw text built above and is always appended, with or without a
		// placeholder before it.
		QueryObjectPart queryObjectPartLoki = new QueryObjectPart();
		queryObjectPartLoki.setQueryTypeName(QueryObjectType.LOKI);

		queryObjectPartLoki.setQueryObject(lokiQuery);

		queryObjectParts.add(queryObjectPartLoki);
		// Hands the current part list to the compound result so it reflects this statement.
		compoundQueryObject.setQueryObjectPartList(queryObjectParts);

	}

	/**
	 * WALKER FOR REX BLOCK - walker for rex command with regex group pattern and
	 * field name
	 *
	 */
	@Override
	public void exitRexStatement(NetForestParser.RexStatementContext ctx) {
		// Child 3 holds the pattern with one delimiter character at each end, which substring
		// removes; e.g. a child text of "id/(\d+)" in quotes becomes id/(\d+).
		String regexPattern = ctx.getChild(3).getText();
		String pattern = regexPattern.substring(1, regexPattern.length() - 1);

		// Escapes slashes so the pattern survives inside the /.../ literal; id/(\d+) becomes
		// id\/(\d+).
		pattern = sanitize(pattern, rexEscapedChars);

		Map<String, String> placeholderMap = new HashMap<String, String>();
		placeholderMap.put("regex", pattern);
		// Child 4 is the source field and child 1 the name of the field the rex creates.
		String field = ctx.getChild(4).getText();
		String fieldName = ctx.getChild(1).getText();

		// A source field made by an earlier rex or eval is read through params.rex rather than doc
		// values: the field name is passed as params.rex[0], and the script returns null when that
		// param is missing or empty.
		if (scriptFieldSet.contains(field)) {

			// matches() needs the whole value to fit the pattern; only then is capture group 1
			// returned.
			String rexString = "if(params.rex == null || params['rex'].length <= 0){return null} "
					+ "def m = /" + pattern + "/.matcher(params.rex[0]); "
					+ "if ( m.matches() ) { " + "return m.group(1) " + "}";
			Map<String, Object> params = new HashMap<String, Object>();

			ArrayList<Object> arrList = new ArrayList<Object>();
			arrList.add(field);
			params.put("rex", arrList);

			Script script = new Script(ScriptType.INLINE, PAINLESS, rexString, params);
			// Registering the name lets later stats functions find it in the field-script map and
			// reference it as params.rex[n].
			grammarUtil.populateFieldScriptMap(fieldName, script);

			setScriptedFieldObjects(script, fieldName, true);

		} else {

			// A field already in doc. form is placed into the script as it stands, and formatValue
			// supplies the name used in the emptiness check; any other field becomes
			// doc['field'].value.
			if (field.startsWith("doc.")) {
				placeholderMap.put("field", field);
				placeholderMap.put("fieldName", grammarUtil.formatValue(field));
			} else {
				placeholderMap.put("field", "doc['" + field + "'].value");
				placeholderMap.put("fieldName", field);
			}

			// renderScript fills the <fieldName>, <regex> and <field> placeholders; e.g. field
			// host and pattern a(\d) give a script that returns null for an empty host and
			// otherwise matches doc['host'].value against /a(\d)/.
			String rexString = ScriptUtil.renderScript(
					"if (doc['<fieldName>'].empty) {return null} " + "def m = /<regex>/.matcher(<field>); "
							+ "if ( m.matches() ) { " + "return m.group(1) " + "}",
					placeholderMap);

			Script script = new Script(ScriptType.INLINE, PAINLESS, rexString, new HashMap<String, Object>());

			grammarUtil.populateFieldScriptMap(fieldName, script);

			setScriptedFieldObjects(script, fieldName, true);

		}

		// Recorded after the script is built, so a rex reading a field of the same name still
		// treats the source by its earlier status.
		scriptFieldSet.add(fieldName);

	}

	/**
	 * Each listed character is escaped in turn with replaceAll; for "/" the replacement text
	 * yields a literal backslash, so every slash in the pattern becomes \/.
	 */
	private String sanitize(String rexString, String[] escapedChars) {
		for (String str : escapedChars) {
			if (str.equals("/")) {
				rexString = rexString.replaceAll(str, "\\\\" + str);
			} else {
				rexString = rexString.replaceAll(str, "\\" + str);
			}
		}
		return rexString;
	}

	/**
	 * Registers a scripted field and attaches it to the query part list, either as a
	 * separate rex/eval part or merged with the preceding part.
	 */
	private void setScriptedFieldObjects(Script script, String fieldName, boolean isRex) {
		// Every field is first added to scriptedObjectList; with no parts yet, nothing else
		// happens and the field lives only in that list.
		ScriptedField scriptedField = new ScriptedField();
		scriptedField.setFieldName(fieldName);
		scriptedField.setIgnoreFailure(false);
		scriptedField.setScript(script);
		scriptedField.setRex(isRex);
		scriptedObjectList.add(scriptedField);

		if (!(queryObjectParts.isEmpty())) {
			QueryObjectPart queryObjectPart = queryObjectParts.get(queryObjectParts.size() - 1);

			QueryObjectType queryObjectType = queryObjectPart.getQueryTypeName();

			// Unless the last part is QUERY, REX, EVAL, MULTIQUERYREXEVAL, PREAPPEND, or a PREJOIN
			// whose object text contains "*" or "_exists", the field gets a standalone REX or EVAL
			// part; e.g. an eval after a SORT part adds a separate EVAL part.
			if (!(queryObjectType.equals(QueryObjectType.QUERY) || queryObjectType.equals(QueryObjectType.REX)
					|| queryObjectType.equals(QueryObjectType.EVAL)
					|| queryObjectType.equals(QueryObjectType.MULTIQUERYREXEVAL)
					|| ((queryObjectType.equals(QueryObjectType.PREJOIN)
							&& (queryObjectPart.getQueryObject().toString().contains("*")
									|| queryObjectPart.getQueryObject().toString().contains("_exists")))
							|| queryObjectType.equals(QueryObjectType.PREAPPEND)))) {
				QueryObjectPart queryObjectPartNew = new QueryObjectPart();

				if (isRex) {
					queryObjectPartNew.setQueryTypeName(QueryObjectType.REX);
				} else {
					queryObjectPartNew.setQueryTypeName(QueryObjectType.EVAL);
				}

				queryObjectPartNew.setQueryObject(scriptedField);
				queryObjectParts.add(queryObjectPartNew);

			} else {

				// The last part stays when it is PREAPPEND, a qualifying PREJOIN, or QUERY, REX or
				// EVAL while isScriptField is set; any other last part is taken out here so a
				// merged part can replace it.
				if ((queryObjectType.equals(QueryObjectType.PREJOIN)
						&& (queryObjectPart.getQueryObject().toString().contains("*")
								|| queryObjectPart.getQueryObject().toString().contains("_exists")))
						|| queryObjectType.equals(QueryObjectType.PREAPPEND) || ((queryObjectType.equals(QueryObjectType.QUERY)
								|| queryObjectType.equals(QueryObjectType.REX) || queryObjectType.equals(QueryObjectType.EVAL)) && isScriptField)) {

				} else {
					queryObjectParts.remove(queryObjectPart);
				}

				// The previous part's object, or each element when it already holds a list, is
				// copied into a new list for the merged part; e.g. a QUERY holding "error" gives
				// ["error"].
				List<Object> queryObjectList = new ArrayList<Object>();
				if (queryObjectPart.getQueryObject() instanceof List) {

					queryObjectList.addAll((List<?>) queryObjectPart.getQueryObject());
				} else {
					queryObjectList.add(queryObjectPart.getQueryObject());
				}

				// A field defined again right after itself replaces the earlier definition: the
				// old entry leaves the merged list, and the entry before the new one in
				// scriptedObjectList, which is the old field, is removed too.
				if (queryObjectType.equals(QueryObjectType.MULTIQUERYREXEVAL)) {

					String prevFieldName = ((ScriptedField) queryObjectList.get(queryObjectList.size() - 1))
							.getFieldName();

					if (prevFieldName.equals(fieldName)) {

						queryObjectList.remove(queryObjectList.size() - 1);
						// Index size - 2 because the new field was already appended to
						// scriptedObjectList at the top of this method.
						scriptedObjectList.remove(scriptedObjectList.size() - 2);

					}

				}

				// The new field always goes at the end, so a MULTIQUERYREXEVAL list ends with a
				// ScriptedField, which the cast above relies on.
				queryObjectList.add(scriptedField);

				QueryObjectPart queryObjectPartNew = new QueryObjectPart();

				// With isScriptField set, a REX or EVAL predecessor is removed and merged with the
				// new field into one MULTIQUERYREXEVAL part, while a QUERY, PREAPPEND or
				// qualifying PREJOIN predecessor stays and is followed by a standalone REX or EVAL
				// part.
				if (isScriptField && !lokiEnabled) {

					if (isRex) {
						if (queryObjectType.equals(QueryObjectType.REX)
								|| queryObjectType.equals(QueryObjectType.EVAL)) {
							queryObjectParts.remove(queryObjectPart);

							queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
							queryObjectPartNew.setQueryObject(queryObjectList);
						} else {

							queryObjectPartNew.setQueryTypeName(QueryObjectType.REX);
							queryObjectPartNew.setQueryObject(scriptedField);
						}
					} else if (!isRex) {
						if (queryObjectType.equals(QueryObjectType.REX)
								|| queryObjectType.equals(QueryObjectType.EVAL)) {
							queryObjectParts.remove(queryObjectPart);

							queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
							queryObjectPartNew.setQueryObject(queryObjectList);
						} else {

							queryObjectPartNew.setQueryTypeName(QueryObjectType.EVAL);
							queryObjectPartNew.setQueryObject(scriptedField);

						}
					}

				} else if (isScriptField && lokiEnabled) {

					if (isRex) {
						if (queryObjectType.equals(QueryObjectType.REX)
								|| queryObjectType.equals(QueryObjectType.EVAL)) {
							queryObjectParts.remove(queryObjectPart);

							queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
							queryObjectPartNew.setQueryObject(queryObjectList);
						} else {

							queryObjectPartNew.setQueryTypeName(QueryObjectType.REX);
							queryObjectPartNew.setQueryObject(scriptedField);
						}
					} else if (!isRex) {
						if (queryObjectType.equals(QueryObjectType.EVAL)
								|| queryObjectType.equals(QueryObjectType.REX)) {
							queryObjectParts.remove(queryObjectPart);

							queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
							queryObjectPartNew.setQueryObject(queryObjectList);
						} else {

							queryObjectPartNew.setQueryTypeName(QueryObjectType.EVAL);
							queryObjectPartNew.setQueryObject(scriptedField);

						}
					}

				}

				else if (!isScriptField && lokiEnabled) {

					// Without isScriptField, in both lokiEnabled cases, one MULTIQUERYREXEVAL part
					// replaces the predecessor; e.g. [QUERY "error"] followed by rex f and eval g
					// ends as [MULTIQUERYREXEVAL ["error", f, g]].
					queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
					queryObjectPartNew.setQueryObject(queryObjectList);

				} else {

					queryObjectPartNew.setQueryTypeName(QueryObjectType.MULTIQUERYREXEVAL);
					queryObjectPartNew.setQueryObject(queryObjectList);

				}

				// The new part is appended last, so the list keeps pipeline order.
				queryObjectParts.add(queryObjectPartNew);
			}

		}
	}

	/**
	 * Runs once for every query rule, nested ones included; inner rules exit first, so an outer
	 * query replaces the part its inner query added.
	 */
	@Override
	public void exitQuery(NetForestParser.QueryContext ctx) {
		
		// Read through the node client on every query exit; the no-argument constructor leaves
		// client null.
		lokiEnabled = client.settings().getAsBoolean("loki.enabled", false);
		
		// A query starting with fetch is turned into a fetch request and gets no QUERY part.
		if (ctx.getChild(0).getText().equalsIgnoreCase("fetch")) {

			exitFetchCondition(ctx);

		} else if (ctx.getChild(0) != null && ctx.getChild(0).getChild(0) != null
				&& ctx.getChild(0).getChild(0).getText().equalsIgnoreCase("fetchlog")) {
			// fetchlog queries are handled by exitFetchlogQuery
		}  else {

			message = "";

			// With appendMessage set, bare search terms are prefixed with message: before the text
			// is stored.
			if (appendMessage) {

				queryObject.setQuery(processMessage(ctx));

			} else {

				queryObject.setQuery(ctx.getText());
			}

			// Works on the last part only: a QUERY from a nested query is dropped unless this
			// query sits under a join or append two or three levels up, and a trailing PREJOIN or
			// PREAPPEND is always dropped so this query's part replaces it.
			if (!(queryObjectParts.isEmpty())) {
				QueryObjectPart queryObjectPart = queryObjectParts.get(queryObjectParts.size() - 1);

				if (queryObjectPart.getQueryTypeName().equals(QueryObjectType.QUERY)) {
					if ((ctx.getParent() == null || ctx.getParent().getParent() == null
							|| ctx.getParent().getParent().getChild(0) == null || !(ctx.getParent().getParent()
									.getChild(0).toString().equalsIgnoreCase(QueryObjectType.JOIN.toString())))
							&& ((ctx.getParent().getParent() == null || ctx.getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.JOIN.toString()))))
							&& (ctx.getParent() == null || ctx.getParent().getParent() == null
									|| ctx.getParent().getParent().getChild(0) == null || !(ctx.getParent().getParent()
											.getChild(0).toString().equalsIgnoreCase(QueryObjectType.APPEND.toString())))
							&& ((ctx.getParent().getParent() == null || ctx.getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.APPEND.toString()))))) {

						queryObjectParts.remove(queryObjectPart);
					}

				}

				if (queryObjectPart.getQueryTypeName().equals(QueryObjectType.PREJOIN)) {
					queryObjectParts.remove(queryObjectPart);
				}

				if (queryObjectPart.getQueryTypeName().equals(QueryObjectType.PREAPPEND)) {
					queryObjectParts.remove(queryObjectPart);
				}

			}

			QueryObjectPart queryObjectPart = new QueryObjectPart();
			QueryObjectPart queryObjectPartLoki = new QueryObjectPart();

			// The new part becomes PREJOIN when a node two, three or four levels up starts with
			// JOIN text, and PREAPPEND when one starts with APPEND; the append test runs second,
			// so it wins when both match.
			if ((ctx.getParent() != null && ctx.getParent().getParent() != null
					&& ctx.getParent().getParent().getChild(0) != null && ctx.getParent().getParent().getChild(0)
							.toString().equalsIgnoreCase(QueryObjectType.JOIN.toString()))
					|| (ctx.getParent().getParent() != null && ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.JOIN.toString()))
					|| (ctx.getParent().getParent() != null && ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.JOIN.toString()))) {
				queryObjectPart.setQueryTypeName(QueryObjectType.PREJOIN);
			}

			if ((ctx.getParent() != null && ctx.getParent().getParent() != null
					&& ctx.getParent().getParent().getChild(0) != null && ctx.getParent().getParent().getChild(0)
							.toString().equalsIgnoreCase(QueryObjectType.APPEND.toString()))
					|| (ctx.getParent().getParent() != null && ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.APPEND.toString()))
					|| (ctx.getParent().getParent() != null && ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.APPEND.toString()))) {
				queryObjectPart.setQueryTypeName(QueryObjectType.PREAPPEND);
			}

			// Only when neither join nor append is found at any of those levels does the part
			// become a plain QUERY.
			if ((ctx.getParent() == null || ctx.getParent().getParent() == null
					|| ctx.getParent().getParent().getChild(0) == null
					|| !(ctx.getParent().getParent().getChild(0).toString()
							.equalsIgnoreCase(QueryObjectType.JOIN.toString())))
					&& ((ctx.getParent().getParent() == null || ctx.getParent().getParent().getParent() == null
							|| ctx.getParent().getParent().getParent().getChild(0) == null
							|| !(ctx.getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.JOIN.toString())))
							&& (ctx.getParent().getParent() == null || ctx.getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.JOIN.toString())))
							&& (ctx.getParent() == null || ctx.getParent().getParent() == null
									|| ctx.getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.APPEND.toString())))
							&& (ctx.getParent() == null || ctx.getParent().getParent() == null
									|| ctx.getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.APPEND.toString())))
							&& (ctx.getParent() == null || ctx.getParent().getParent() == null
									|| ctx.getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getParent() == null
									|| ctx.getParent().getParent().getParent().getParent().getChild(0) == null
									|| !(ctx.getParent().getParent().getParent().getParent().getChild(0).toString()
											.equalsIgnoreCase(QueryObjectType.APPEND.toString()))))) {

				if (lokiEnabled) {

					queryObjectPartLoki.setQueryObject(ctx.getText());

				}
				queryObjectPart.setQueryTypeName(QueryObjectType.QUERY);

			}

			// The part carries the query text itself even when typed PREJOIN or PREAPPEND, so
			// merging in setScriptedFieldObjects depends on that text containing "*" or "_exists".
			if (appendMessage) {
				queryObjectPart.setQueryObject(processMessage(ctx));
			} else {
				queryObjectPart.setQueryObject(ctx.getText());
			}

			// Appended after any removal above, so a nested query chain leaves one part for its
			// outermost query.
			queryObjectParts.add(queryObjectPart);

			compoundQueryObject.setQueryObjectPartList(queryObjectParts);

		}

	}

	/**
	 * WALKER FOR PIPE BLOCK - whenever a pipe is present in the query, query is
	 * appended to the queryobject
	 *
	 *
	 */

	@Override
	public void exitQueryWithPipe(NetForestParser.QueryWithPipeContext ctx) {
		// Child 0 is the query before the pipe; its text overwrites whatever exitQuery stored.
		queryObject.setQuery(ctx.getChild(0).getText());

		if (!methodtype) {
			// The field-script map is cleared by stats, where, merge, nomv and makemv exits, so
			// scripted fields are attached only when some were defined after the last such stage.
			if (grammarUtil.getFieldScriptMap().size() > 0) {
				queryObject.setScriptedFieldList(scriptedObjectList);
			}
			if (!joinConditions.isEmpty()) {
				queryObject.setJoinConditionList(joinConditions);
			}
		}

	}

	/**
	 * parses eval command statement.
	 *
	 * @param EvalStatementContext eval grammar walker context
	 */
	@Override
	public void exitEvalStatement(NetForestParser.EvalStatementContext ctx) {

		String fieldName = "";

		logger.debug("[NFSearchPlugin] Exiting Evalstatement: {}", ctx.getText());
		logger.debug("[NFSearchPlugin] Exiting Evalstatement childs: {}", ctx.getChildCount());

		// The target field's position depends on the form of the eval: four children put it at
		// child 1, five at child 2, and any other count at child 4.
		if (ctx.getChildCount() == 4) {
			fieldName = ctx.getChild(1).getText();
		} else if (ctx.getChildCount() == 5) {
			fieldName = ctx.getChild(2).getText();
		} else {
			fieldName = ctx.getChild(4).getText();
		}

		// With nothing on the stack only the name is recorded below; otherwise the popped script
		// is the one its expression's exit pushed just before.
		if (!scriptStack.isEmpty()) {
			Script script = scriptStack.pop();
			List<QueryObjectPart> queryObjectPartList = compoundQueryObject.getQueryObjectPartList();
			String updatedScriptContent = script.getIdOrCode();
			List<String> paramList = new ArrayList<String>();

			// paramList collects the names of scripted fields carried by parts seen so far; at
			// each STATS part they are compared with the popped script's params.rex names, and the
			// list restarts for the next stage.
			for (QueryObjectPart queryObjectPart : queryObjectPartList) {
				updateParamList(paramList, queryObjectPart);

				if (queryObjectPart.getQueryTypeName().equals(QueryObjectType.STATS)) {
					Map<String, Object> evalScriptParams = script.getParams();

					if (evalScriptParams != null) {
						// params.rex holds the names of scripted fields the expression reads, set
						// by exitStatsFunc and similar builders.
						List<String> paramValues = (List<String>) evalScriptParams.get("rex");

						if (paramValues != null) {
							int initialParamSize = paramValues.size();
							List<String> initialParamValues = new ArrayList<String>();
							initialParamValues.addAll(paramValues);

							// Names scripted before this STATS stage are treated as expired and
							// removed from the copy used to count the remaining params.
							List<String> outdatedParams = getExpiredParams(paramList, paramValues);
							initialParamValues.removeAll(outdatedParams);

							// Rewrites params.rex indexes in the code only; e.g. params.rex [a, b]
							// with a defined before the stats stage leaves [b], and params.rex[1]
							// in the code becomes params.rex[0].
							updatedScriptContent = updateScriptContent(script.getIdOrCode(), initialParamSize,
									initialParamValues);

							script = new Script(script.getType(), script.getLang(), updatedScriptContent,
									evalScriptParams);

							// Clearing after a STATS part means only fields defined between two
							// stats stages count for the next one.
							paramList.clear();
						}

					}

				}

			}

			// Holds the rewritten code, which equals the original code when no STATS part was met.
			scriptedFields.add(updatedScriptContent);

			// Eval fields go through the same merge rules as rex, with isRex false so standalone
			// parts are typed EVAL.
			setScriptedFieldObjects(script, fieldName, false);
			grammarUtil.populateFieldScriptMap(fieldName, script);
		}

		// Recorded even when no script was popped, so a later rex reads this name through params.
		scriptFieldSet.add(fieldName);

	}

	/**
	 * Returns the names from paramValues that also appear in paramList, in paramValues order;
	 * duplicates in paramValues are kept.
	 */
	private List<String> getExpiredParams(List<String> paramList, List<String> paramValues) {
		List<String> outdatedParams = new ArrayList<String>();

		for (Iterator<String> it = paramValues.iterator(); it.hasNext();) {
			String paramName = it.next();
			if (paramList.contains(paramName)) {
				outdatedParams.add(paramName);
			}
		}
		return outdatedParams;
	}

	/**
	 * Shifts params.rex[i] to params.rex[i-1] for i from 1 to the remaining count, and only when
	 * at least one param was dropped; ascending order matters, since going downward would turn
	 * rex[2] into rex[1] and then into rex[0].
	 */
	private String updateScriptContent(String updatedScriptContent, int initialParamSize,
			List<String> initialParamValues) {
		int updatedParamSize = initialParamValues.size();
		int sizeDiff = (initialParamSize - updatedParamSize);
		int index = 1;

		if (sizeDiff > 0) {
			while (updatedParamSize >= index) {
				updatedScriptContent = updatedScriptContent.replaceAll("rex\\[" + index + "\\]",
						"rex\\[" + (index - 1) + "\\]");
				index++;
			}
		}
		return updatedScriptContent;
	}

	/**
	 * Adds the name of each ScriptedField a part holds, whether held alone or in a list; parts
	 * holding anything else add nothing.
	 */
	private void updateParamList(List<String> paramList, QueryObjectPart queryObjectPart) {
		if (queryObjectPart.getQueryObject() instanceof List) {
			List<Object> queryObjectList = (List<Object>) queryObjectPart.getQueryObject();

			for (Object object : queryObjectList) {
				if (object instanceof ScriptedField) {
					ScriptedField scriptedField = (ScriptedField) object;
					paramList.add(scriptedField.getFieldName());
				}
			}
		} else if (queryObjectPart.getQueryObject() instanceof ScriptedField) {
			ScriptedField scriptedField = (ScriptedField) queryObjectPart.getQueryObject();
			paramList.add(scriptedField.getFieldName());
		}
	}

	/**
	 * parses function without parameters.
	 *
	 * @param NoParamFuncContext no param func walker context
	 */
	@Override
	public void exitNoParamFunc(NetForestParser.NoParamFuncContext ctx) {

		logger.debug("[NFSearchPlugin] Exiting NoParamFunc: {}", ctx.getText());
		logger.debug("[NFSearchPlugin] Exiting NoParamFunc childs: {}", ctx.getChildCount());

		// Functions without arguments get a script from GrammarUtil by name alone, pushed for the
		// enclosing eval.
		String functionName = ctx.getChild(0).getText();
		Script script = grammarUtil.getNoParamScript(functionName);
		scriptStack.push(script);

	}

	/**
	 * parses function with one parameter.
	 *
	 * @param OneParamFuncContext one param func walker context
	 */
	@Override
	public void exitOneParamFunc(NetForestParser.OneParamFuncContext ctx) {

		logger.debug("[NFSearchPlugin] Exiting Oneparamfunc: {}", ctx.getText());
		logger.debug("[NFSearchPlugin] Exiting Oneparamfunc childs: {}", ctx.getChildCount());

		// Arguments sit at even child positions from 2, with the function name at child 0.
		String param = ctx.getChild(2).getText();
		String functionName = ctx.getChild(0).getText();

		// round with one argument is built as the two-argument form with "0" as the second
		// argument.
		if (functionName.equalsIgnoreCase("round")) {
			Script script = grammarUtil.getTwoParamScript(param, "0", functionName, grammarUtil);
			scriptStack.push(script);
		} else {
			Script script = grammarUtil.getOneParamScript(param, functionName, grammarUtil);
			scriptStack.push(script);
		}

	}

	/**
	 * parses function with two parameters.
	 *
	 * @param TwoParamFuncContext two param func walker context
	 */
	@Override
	public void exitTwoParamFunc(NetForestParser.TwoParamFuncContext ctx) {

		logger.debug("[NFSearchPlugin] Exiting Twoparamfunc: {}", ctx.getText());
		logger.debug("[NFSearchPlugin] Exiting Twoparamfunc childs: {}", ctx.getChildCount());

		String functionName = ctx.getChild(0).getText();
		String param1 = ctx.getChild(2).getText();

		// A two-argument rule with no child 4 and named round falls back to the same "0" second
		// argument; otherwise child 4 is read as the second argument.
		if (ctx.getChild(4) == null && (functionName.equalsIgnoreCase("round"))) {
			Script script = grammarUtil.getTwoParamScript(param1, "0", functionName, grammarUtil);
			scriptStack.push(script);
		} else {
			String param2 = ctx.getChild(4).getText();

			// substr with two arguments is built as the three-argument form with "0" inserted
			// between them, so substr(s, 5) becomes the call for s, "0", 5.
			if (functionName.equalsIgnoreCase("substr")) {
				Script script = grammarUtil.getThreeParamScript(param1, "0", param2, functionName, grammarUtil);
				scriptStack.push(script);
			} else {
				Script script = grammarUtil.getTwoParamScript(param1, param2, functionName, grammarUtil);
				scriptStack.push(script);
			}
		}

	}

	/**
	 * parses function with three parameters.
	 *
	 * @param ThreeParamFuncContext three param func walker context
	 */
	@Override
	public void exitThreeParamFunc(NetForestParser.ThreeParamFuncContext ctx) {

		logger.debug("[NFSearchPlugin] Exiting Threeparamfunc: {}", ctx.getText());
		logger.debug("[NFSearchPlugin] Exiting Threeparamfunc childs: {}", ctx.getChildCount());

		String param1 = ctx.getChild(2).getText();
		String param2 = ctx.getChild(4).getText();
		String functionName = ctx.getChild(0).getText();
		Script script = null;

		// substr without a third argument gets the same "0" middle argument; any other function
		// reads child 6 as its third argument.
		if (functionName.equalsIgnoreCase("substr") && ctx.getChild(6) == null) {
			script = grammarUtil.getThreeParamScript(param1, "0", param2, functionName, grammarUtil);
		} else {

			String param3 = ctx.getChild(6).getText();
			script = grammarUtil.getThreeParamScript(param1, param2, param3, functionName, grammarUtil);
		}

		scriptStack.push(script);
	}

	/**
	 * Builds a chain of if / else if branches from the queued conditions and values, optionally
	 * wraps it to store the result in a typed local, and pushes the script for the enclosing eval.
	 */
	@Override
	public void exitCaseStatement(NetForestParser.CaseStatementContext ctx) {

		StringBuilder sb = new StringBuilder();

		int length = conditionQueue.size();

		// When the case text holds AND, OR or NOT, the whole condition text becomes one branch
		// returning only the first queued value, instead of one branch per queued condition.
		if (caseConditionText.contains(" AND ") || caseConditionText.contains(" OR ") || caseConditionText.contains(" NOT ")) {
			String value = valueQueue.poll();
			// like"x" becomes .contains("x") and every % is removed, so a like pattern turns into
			// a substring test.
			String condition = caseConditionText.replaceAll("like\"([^\"]*)\"", ".contains(\"$1\")").replace("%", "");

			// AND and OR become && and ||; a NOT clause runs to the next closing parenthesis, e.g.
			// " a==1 AND NOT b==2 " gives " a==1 && !(b==2 )".
			condition = condition.replace(" AND ", " && ").replace(" OR ", " || ").replaceAll(" NOT [^)]*", "!($0)")
					.replace(" NOT ", "");
			sb.append("if (" + condition + "){\n" + "return " + value + "\n" + "}");

		} else {

			// Each queued condition becomes one branch; the first is an if, the rest are else if,
			// in queue order.
			for (int i = 0; i < length; i++) {
				Condition conditionFromQueue = conditionQueue.poll();
				String condition = grammarUtil.getConditionStr(conditionFromQueue);
				// Finds the start of the operator to cut out the operand: == is tested first, then
				// like, >, < and !; e.g. doc['a'].value==1 gives doc['a'].value.
				int ind = (condition.contains("=="))
						? condition.indexOf("=")
						: (condition.contains("like")) ? condition.indexOf("like")
								: (condition.contains(">")) ? condition.indexOf(">") : (condition.contains("<"))
										? condition.indexOf("<")
										: (condition.contains("!")) ? condition.indexOf("!") : -1;
				String conditionCheck = condition.substring(0, ind);

				// The branch is guarded by a presence check on that operand: doc['a'].value
				// becomes !doc['a'].empty, and any other operand such as params.rex[0] becomes
				// params.rex[0]!=null.
				if (conditionCheck.startsWith("doc")) {
					conditionCheck = "!" + conditionCheck.replace("value", "empty");
				} else {
					conditionCheck += "!=null";
				}

				// Comparisons with >, < or != are rebuilt to compare as numbers; e.g. id
				// params.rex[0], operator > and value 5 give
				// Double.parseDouble(params.rex[0].toString())>5.
				if (conditionFromQueue.getOperator().contains(">") || conditionFromQueue.getOperator().contains("<")
						|| conditionFromQueue.getOperator().contains("!=")) {
					try {
						String id = conditionFromQueue.getId();
						condition = "Double.parseDouble(" + id + ".toString())" + conditionFromQueue.getOperator()
								+ conditionFromQueue.getValue();
					} catch (NumberFormatException ne) {
						logger.warn("number format exception.." + ne.toString());
					}

				}
				// like values keep their quotes, and % marks which end is open: "%foo%" gives
				// id.contains("foo"), "%foo" gives id.endsWith("foo"), and "foo%" gives
				// id.startsWith("foo").
				if (conditionFromQueue.getOperator() != null && conditionFromQueue.getOperator().equals("like")) {

					if (condition.startsWith("doc.")) {
						condition = "doc['" + grammarUtil.formatValue(condition) + "'].value";
					}
					String value = conditionFromQueue.getValue();
					String id = conditionFromQueue.getId();
					// A doc. form id becomes doc['name'].value through formatValue before the
					// string method is called on it.
					if (id.startsWith("doc.")) {
						id = "doc['" + grammarUtil.formatValue(id) + "'].value";
					}
					String sanitized = value.replace("%", "");

					if (value.startsWith("\"%") && value.endsWith("%\"")) {
						condition = id + ".contains(" + sanitized + ")";
					} else if (value.startsWith("\"%")) {
						condition = id + ".endsWith(" + sanitized + ")";
					} else if (value.endsWith("%\"")) {
						condition = id + ".startsWith(" + sanitized + ")";
					}

				}
				// Each branch takes the next queued value, so conditions and values must arrive in
				// the same order.
				String value = valueQueue.poll();
				if (i == 0) {
					sb.append("if (" + conditionCheck + " && " + condition + "){\n" + "return " + value + "\n" + "}");

				} else {
					sb.append("else if (" + conditionCheck + " && " + condition + "){\n" + "return " + value + "\n"
							+ "}");
				}

			}
		}

		// A value left after all branches becomes the else branch.
		if (valueQueue.size() > 0) {
			sb.append("else {\n" + "return " + valueQueue.poll() + "\n" + "}");
		}

		StringBuilder sbNew = new StringBuilder();
		// When any branch reads params.rex, the script first returns null if that param is missing
		// or empty; the guard is added outside sb, so its return is not rewritten below.
		if (sb.indexOf("params.rex") >= 0) {
			sbNew.append("if(params.rex == null || params['rex'].length <= 0){return null}\n");
		}

		// The case result is stored in a local when the node two levels up has five children, or
		// in element 0 of an array when it has seven; that node's child 1 names the type, and only
		// String and int add a declaration.
		if (ctx.getParent().getParent().getChildCount() == 5) {
			String dataType = ctx.getParent().getParent().getChild(1).getText();
			switch (dataType) {
			case "String":

				StringBuilder stringVarName = new StringBuilder("");

				// Draws numbers 0 to 99 until six fall in 65 to 90, the ASCII codes of A to Z,
				// giving a six-letter variable name.
				while (stringVarName.length() < 6) {
					int a = (int) (Math.random() * 100);
					if (a >= 65 && a <= 90) {
						char c = (char) a;
						stringVarName.append(c);
					}
				}
				// Every "return" in the branches becomes "return NAME=", so each branch both
				// assigns and returns; e.g. return 1 becomes return ABCDEF=1.
				sbNew.append("String " + stringVarName + "=\"\";"
						+ sb.toString().replace("return", "return " + stringVarName + "="));
				break;
			case "int":
				byte[] array1 = new byte[20]; // length is bounded by 20
				new SecureRandom().nextBytes(array1);
				String randomString1 = new String(array1, Charset.forName("UTF-8"));
				// Random bytes decoded as text are reduced to letters by removing every
				// non-alphanumeric character and every run of digits; the leading "v" keeps the
				// name a valid identifier even when nothing is left.
				String intVarName = "v" + randomString1.replaceAll("[^A-Za-z0-9]|[0-9]*", "");
				sbNew.append("int " + intVarName + "=0;"
						+ sb.toString().replace("return", "return " + intVarName + "="));
				break;
			}
		} else if (ctx.getParent().getParent().getChildCount() == 7) {
			String dataType = ctx.getParent().getParent().getChild(1).getText();
			switch (dataType) {
			case "String":
				byte[] array1 = new byte[20]; // length is bounded by 20
				new SecureRandom().nextBytes(array1);
				String randomString1 = new String(array1, Charset.forName("UTF-8"));
				String stringArray = "v" + randomString1.replaceAll("[^A-Za-z0-9]|[0-9]*", "");
				// For array types the first element takes the result: return x becomes return
				// vName[0]=x, after a five-element array is declared.
				sbNew.append("String[] " + stringArray + "=new String[5];"
						+ sb.toString().replace("return ", "return " + stringArray + "[0]="));
				break;
			case "int":
				byte[] array2 = new byte[20]; // length is bounded by 20
				new SecureRandom().nextBytes(array2);
				String randomString2 = new String(array2, Charset.forName("UTF-8"));
				String intArray = "v" + randomString2.replaceAll("[^A-Za-z0-9]|[0-9]*", "");
				sbNew.append("int[] " + intArray + "=new int[5];"
						+ sb.toString().replace("return ", "return " + intArray + "[0]="));
				break;
			}
		} else {
			sbNew.append(sb);
		}
		// Uses GrammarUtil's current params map, so params.rex references in the branches resolve
		// to the names collected while the conditions were built.
		Script script = new Script(ScriptType.INLINE, PAINLESS, sbNew.toString(), grammarUtil.getParamsMap());
		scriptStack.push(script);

	}

	@Override
	public void exitCaseExpr(NetForestParser.CaseExprContext ctx) {
		// blanks around each condition and AND, OR or NOT, so that these are told apart from names and values
		StringJoiner conditionText = new StringJoiner(" ", " ", " ");
		for (int i = 0; i < ctx.getChild(0).getChildCount(); i++) {
			conditionText.add(ctx.getChild(0).getChild(i).getText());
		}
		// Children's texts are joined with single blanks, since getText on a rule drops
		// whitespace; e.g. a==1, AND and b==2 give " a==1 AND b==2 ".
		caseConditionText = conditionText.toString();
	}

	@Override
	public void exitCaseCondition(NetForestParser.CaseConditionContext ctx) {

		// Children 0 to 2 are the operand, the operator and the value; both operand and value go
		// through setParamsField before the condition is built.
		String id = ctx.getChild(0).getText();
		String operator = ctx.getChild(1).getText();
		String value = ctx.getChild(2).getText();

		Condition condition = new Condition();

		id = grammarUtil.setParamsField(id, grammarUtil);
		value = grammarUtil.setParamsField(value, grammarUtil);

		grammarUtil.setCondition(condition, id, operator, value, false, null);

		// Queued for the enclosing case statement, which pairs it with the value queued at the
		// same position.
		conditionQueue.add(condition);

	}

	@Override
	public void exitIfStatement(NetForestParser.IfStatementContext ctx) {

		StringBuilder sb = new StringBuilder();

		int length = conditionQueue.size();
		// With no queued conditions no script is pushed, and an enclosing eval then only records
		// its field name.
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Condition conditionFromQueue = conditionQueue.poll();
				String condition = grammarUtil.getConditionStr(conditionFromQueue);
				String value = valueQueue.poll();
				if (i == 0) {
					// Same branch chain as a case statement, but without presence checks or
					// numeric rewriting: each condition string from GrammarUtil is used as it
					// stands.
					sb.append("if (" + condition + "){\n" + "return " + value + "\n" + "}");

				} else {
					sb.append("else if (" + condition + "){\n" + "return " + value + "\n" + "}");
				}

			}

			if (valueQueue.size() > 0) {
				sb.append("else{\n" + "return " + valueQueue.poll() + "\n" + "}");
			}

			Script script = new Script(ScriptType.INLINE, PAINLESS, sb.toString(), grammarUtil.getParamsMap());
			scriptStack.push(script);

		}

	}

	/**
	 * parses conditional expressions
	 *
	 * @param IfConditionContext ifCondition context
	 */
	@Override
	public void exitIfCondition(NetForestParser.IfConditionContext ctx) {

		Condition condition = new Condition();

		String child0 = ctx.getChild(0).getText();
		String child1 = ctx.getChild(1).getText();
		// isnull written first takes its field from child 2 and tests that the field is empty;
		// isnull written second takes the field from child 3 and tests that it is not empty.
		if (child0.equals("isnull")) {

			String id = grammarUtil.setParamsField(ctx.getChild(2).getText(), grammarUtil);

			// Only the segment after the first dot is kept, so doc.host becomes host and doc.a.b
			// becomes a.
			if (id.startsWith("doc.")) {
				String[] idArr = id.split("\\.");
				id = idArr[1];
			}
			String strCondition = "doc['" + id + "'].empty";
			grammarUtil.setCondition(condition, id, null, null, true, strCondition);

		} else if (child1.equals("isnull")) {

			String id = ctx.getChild(3).getText();
			id = grammarUtil.setParamsField(id, grammarUtil);

			if (id.startsWith("doc.")) {
				String[] idArr = id.split("\\.");
				id = idArr[1];
			}

			String strCondition = "!doc['" + id + "'].empty";
			grammarUtil.setCondition(condition, id, null, null, true, strCondition);

		} else {
			String id = ctx.getChild(0).getText();
			String operator = ctx.getChild(1).getText();
			String value = ctx.getChild(2).getText();

			id = grammarUtil.setParamsField(id, grammarUtil);
			value = grammarUtil.setParamsField(value, grammarUtil);

			// Any other condition is a plain comparison of children 0 to 2, handled the same way
			// as in exitCaseCondition.
			grammarUtil.setCondition(condition, id, operator, value, false, null);

		}

		conditionQueue.add(condition);

	}

	/**
	 * parses expressions with time utilities.
	 *
	 * @param TimeFuncContext timeFunc context
	 */
	@Override
	public void exitTimeFunc(NetForestParser.TimeFuncContext ctx) {

		Script script = null;
		String timeFunction = ctx.getChild(0).getText();

		// Dispatches on the function name at child 0; each branch builds its script through
		// GrammarUtil.
		if (timeFunction.equals("strftime")) {

			try {

				script = grammarUtil.strfTime(ctx, grammarUtil);

			} catch (ParseException e) {

			}
		} else if (timeFunction.equals("strptime")) {

			try {
				script = grammarUtil.strpTime(ctx, grammarUtil);
			} catch (ParseException e) {
				logger.debug("Exception in strptime ", e.getMessage());
			}
		} else if (timeFunction.equals("relative_time")) {

			// Removes digits, plus and minus signs and quotes from child 6 to leave the unit
			// pattern; e.g. "-1d@d" in quotes becomes d@d.
			String function = ctx.getChild(6).getText().replaceAll("[[0-9\\+\\-\"]+]", "");

			// Only the day, hour and minute forms are matched; any other pattern leaves script
			// unset.
			switch (function) {

			case "d@d":

				script = grammarUtil.relativeTime_Day(ctx);
				break;
			case "h@h":

				script = grammarUtil.relativeTime_Hour(ctx);
				break;
			case "m@m":

				script = grammarUtil.relativeTime_Minute(ctx);
				break;

			}
		} else if (timeFunction.equals("time")) {

			script = grammarUtil.time();

		} else if (timeFunction.equals("now")) {

			script = grammarUtil.now();

		}

		scriptStack.push(script);

	}

	/**
	 * parses if expression with conditional statement.
	 *
	 * @param OtherStatementContext otherStatement context
	 */
	@Override
	public void exitOtherStatement(NetForestParser.OtherStatementContext ctx) {

		// Drops two characters at each end of child 0's text, e.g. a text of length 12 keeps
		// characters 2 to 9.
		StringBuilder sb = new StringBuilder(ctx.getChild(0).getText());
		String str = sb.substring(2, sb.length() - 2);

		// A body without return is treated as one expression and made to return its value.
		if (!str.contains("return")) {

			str = "return " + str;

		}

		Script script = new Script(ScriptType.INLINE, PAINLESS, str, grammarUtil.getParamsMap());
		scriptStack.push(script);

	}

	/**
	 * parses if expressions with operands.
	 *
	 * @param ValueContext value context
	 */
	@Override
	public void exitValue(NetForestParser.ValueContext ctx) {

		// Queued for the next case or if statement, which consumes values in the order their rules
		// exit.
		valueQueue.add(ctx.getChild(0).getText());

	}

	/**
	 * parses stats function
	 *
	 * @param StatsFuncContext stats func context
	 */
	@Override
	public void exitStatsFunc(NetForestParser.StatsFuncContext ctx) {

		// Builds a Painless script over a fixed list of arguments for avg, sum, min or max;
		// scripted fields in the list are read from params.rex.
		String function = ctx.getChild(0).getText();
		logger.debug("[NFSearchPlugin] Exiting StatsFunc: {}", function);
		StringJoiner arrayBuilder = new StringJoiner(",");
		Map<String, Object> params = new HashMap<String, Object>();

		ArrayList<Object> rexParams = new ArrayList<Object>();

		// Children from 2 up to the one before last are argument tokens; a token may carry its
		// trailing comma, which is stripped before lookup.
		for (int i = 2; i < ctx.getChildCount() - 1; i++) {
			String currentToken = ctx.getChild(i).getText();
			if (currentToken.endsWith(",")) {
				String param = currentToken.substring(0, currentToken.length() - 1);

				// E.g. avg(a, 5, f) with f scripted gives the list doc['a'].value,5,params.rex[0]
				// and params.rex [f].
				currentToken = getCurrentTokenString(function, rexParams, currentToken, param);
			} else {
				currentToken = getCurrentTokenString(function, rexParams, currentToken, currentToken);
			}
			arrayBuilder.add(currentToken);
		}

		Map<String, String> placeholderMap = new HashMap<String, String>();
		placeholderMap.put("listVals", arrayBuilder.toString());

		String scriptStr = null;
		// <listVals> becomes the comma-joined argument list; min and max start from the first
		// element and compare every element, the first included.
		switch (function) {
		case "avg":

			scriptStr = ScriptUtil.renderScript("def list = [<listVals>]; def sum = 0.0; for (def item : list)"
					+ " {sum = sum + item} return sum/list.length;", placeholderMap);

			break;
		case "sum":
			scriptStr = ScriptUtil.renderScript(
					"def list = [<listVals>]; def sum = 0; for (def item : list)" + " {sum = sum + item} return sum;",
					placeholderMap);
			break;
		case "min":
			scriptStr = ScriptUtil.renderScript("def list = [<listVals>]; def min = list[0]; for (def item : list) "
					+ "{if(min > item) min=item;} return min;", placeholderMap);
			break;
		case "max":
			scriptStr = ScriptUtil.renderScript("def list = [<listVals>]; def max = list[0]; for (def item : list) "
					+ "{if(item > max) max=item;} return max;", placeholderMap);
			break;
		}

		// Holds the names of the scripted fields the list reads, in the order their params.rex
		// indexes were given.
		params.put("rex", rexParams);

		Script script = new Script(ScriptType.INLINE, PAINLESS,scriptStr,params);
		scriptStack.push(script);

	}

	/**
	 * Turns one argument into script text: a field in the field-script map becomes the next
	 * params.rex slot, a non-numeric name becomes doc['name'].value unless already in doc. form,
	 * and a number stays as written.
	 */
	private String getCurrentTokenString(String function, ArrayList<Object> rexParams, String currentToken, String param) {
		if (grammarUtil.getFieldScriptMap().containsKey(param)) {
			// The slot index is the list size before the add, so the first scripted field gets
			// params.rex[0], the next params.rex[1].
			currentToken = "params.rex[" + rexParams.size() + "]";
			rexParams.add(param);
		} else if (!isNumeric(param)) {
			if (!param.startsWith("doc.")) {

				currentToken = "doc['" + param + "'].value";
			}
			// A doc. form token is kept as it stands, so its trailing comma has to be stripped
			// here.
			if (currentToken.endsWith(",")) {
				currentToken = currentToken.substring(0, currentToken.length() - 1);
			}

		} else {
			if (currentToken.endsWith(",")) {
				currentToken = currentToken.substring(0, currentToken.length() - 1);
			}
		}
		return currentToken;
	}

	private String getCurrentTokenStringTempIndex(String function, ArrayList<Object> rexParams, String currentToken,
			String param) {
		if (grammarPipeUtil.getFieldScriptMap().containsKey(param)) {

			if (currentToken.endsWith(",")) {
				currentToken = "Double.parseDouble(doc['" + param + "'].value),";

			} else {
				currentToken = "Double.parseDouble(doc['" + param + "'].value)";

			}
			rexParams.add(currentToken);
		} else if (currentToken.startsWith("doc.")) {
			String field = currentToken.split("\\.")[1];
			Map<String, String> auxFieldMap = new HashMap<String, String>();
			auxFieldMap.put("field", field);
			auxFieldMap.put("function", function);

			Script script = new Script(ScriptUtil.renderScript(
					"!doc['<field>'].empty && 1>=doc['<field>'].length ? " + "doc['<field>'].value : doc['<field>']."
							+ "<function>()",
					auxFieldMap));

			String fieldName = function + new SecureRandom().nextInt(10000);
			setScriptedFieldObjects(script, fieldName, false);
			grammarPipeUtil.populateFieldScriptMap(fieldName, script);

			if (currentToken.endsWith(",")) {
				currentToken = "Double.parseDouble(" + param + "),";
			} else {
				currentToken = "Double.parseDouble(" + param + ")";
			}

			rexParams.add(fieldName);
		}
		return currentToken;
	}

	/**
	 * parses dedup statement. Number of docs and terms is identified here
	 *
	 * @param DedupStatementContext DedupStatement context
	 */
	@Override
	public void exitDedupStatement(NetForestParser.DedupStatementContext ctx) {

		DedupCondition condition = new DedupCondition();
		List<String> terms = new ArrayList<>();

		// An optional leading number sets how many documents to keep; the fields then start at
		// child 2 instead of child 1.
		if (isNumeric(ctx.getChild(1).getText())) {
			condition.setDedupDocs(Integer.valueOf(ctx.getChild(1).getText()));
			addDedupTerms(ctx, terms, 2);
		} else {

			addDedupTerms(ctx, terms, 1);
		}

		condition.setFields(terms);
		// The condition is stored both on queryObject for single-pipe use and as a DEDUP part.
		queryObject.setDedupCondition(condition);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.DEDUP);
		queryObjectPart.setQueryObject(condition);
		queryObjectParts.add(queryObjectPart);

	}

	@Override
	public void exitJoinStatement(NetForestParser.JoinStatementContext ctx) {
		String joinType = null;
		String joinColumn = null;
		String joinQuery = null;
		String maxmatch = "1";
		String[] overridefield = null;

		// "on" means a left join with the column at child 2; "left" and "inner" put the column at
		// child 3, and inner joins default maxmatch to 0 instead of 1.
		if (ctx.getChild(1).getText().equalsIgnoreCase("on")) {
			joinType = "left";
			joinColumn = ctx.getChild(2).getText();
		} else if (ctx.getChild(1).getText().equalsIgnoreCase("left")) {
			joinType = "left";
			joinColumn = ctx.getChild(3).getText();
		} else if (ctx.getChild(1).getText().equalsIgnoreCase("inner")) {
			joinType = "inner";
			joinColumn = ctx.getChild(3).getText();
			maxmatch = "0";
		}
		// Children 3 to 5 may each hold maxmatch:N or override:a,b; later positions win, so a
		// value at child 5 overrides one at child 3. The code reads children 3 to 5 without null
		// checks, so the rule needs at least six children.
		if (ctx.getChild(3).getText().toLowerCase().startsWith("maxmatch")) {
			maxmatch = ctx.getChild(3).getText().split(":")[1];
		}
		if (ctx.getChild(3).getText().toLowerCase().startsWith("override")) {
			overridefield = ctx.getChild(3).getText().split(":")[1].split(",");
		}

		if (ctx.getChild(4).getText().toLowerCase().startsWith("maxmatch")) {
			maxmatch = ctx.getChild(4).getText().split(":")[1];
		}
		if (ctx.getChild(4).getText().toLowerCase().startsWith("override")) {
			overridefield = ctx.getChild(4).getText().split(":")[1].split(",");
		}
		if (ctx.getChild(5).getText().toLowerCase().startsWith("maxmatch")) {
			maxmatch = ctx.getChild(5).getText().split(":")[1];
		}
		if (ctx.getChild(5).getText().toLowerCase().startsWith("override")) {
			overridefield = ctx.getChild(5).getText().split(":")[1].split(",");
		}
		// The join subquery is the child right after a "[" child, searched at children 3 to 6.
		if (ctx.getChild(3).getText().equals("[")) {
			joinQuery = ctx.getChild(4).getText();
		}
		if (ctx.getChild(4).getText().equals("[")) {
			joinQuery = ctx.getChild(5).getText();
		}
		if (ctx.getChild(5).getText().equals("[")) {
			joinQuery = ctx.getChild(6).getText();
		}
		if (ctx.getChildCount() > 6) {
			if (ctx.getChild(6).getText().equals("[")) {
				joinQuery = ctx.getChild(7).getText();
			}
		}

		JoinCondition joinCondition = new JoinCondition();
		joinCondition.setJoinColumn(joinColumn);
		joinCondition.setJoinQuery(joinQuery);
		joinCondition.setJointype(joinType);
		// maxmatch is parsed as an integer, so a non-numeric value after the colon makes parseInt
		// throw.
		joinCondition.setMaxmatch(Integer.parseInt(maxmatch));
		if (overridefield != null) {
			joinCondition.setOverridefield(overridefield);
		}
		joinConditions.add(joinCondition);
		// Set after the add, so the alias is the 1-based position; e.g. the second join gets alias
		// 2.
		joinCondition.setJoinAlias(joinConditions.size());
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.JOIN);
		queryObjectPart.setQueryObject(joinCondition);
		queryObjectParts.add(queryObjectPart);
	}

	@Override
	public void exitTableStatement(NetForestParser.TableStatementContext ctx) {
		// getText drops whitespace, so "a, b" yields the fields a and b.
		String[] field = ctx.getChild(1).getText().split(",");
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.TABLE);
		queryObjectPart.setQueryObject(field);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * parses stats statement. Number of stats func and columns is identified here
	 *
	 * @param StatsStatementContext StatsStatement context
	 */
	@Override
	public void exitStatsStatement(NetForestParser.StatsStatementContext ctx) {

		List<StatsCondition> statsConditionList = new ArrayList<>();
		List<String> statsByColumn = new LinkedList<>();
		String span = null;

		// A bare two-child form becomes function "all" over the column at child 1; a four-child
		// form with a leaf at child 1 uses that text as the function with no column.
		if (ctx.getChildCount() == 2 && ctx.getChild(1).getChildCount() == 0) {
			StatsCondition statsCondition = new StatsCondition();
			statsCondition.setStatsFunction("all");
			statsCondition.setStatsColumn(ctx.getChild(1).getText());
			statsConditionList.add(statsCondition);
			statsCondition.setStatsByColumn(statsByColumn);
		} else if (ctx.getChildCount() == 4 && ctx.getChild(1).getChildCount() == 0) {
			StatsCondition statsCondition = new StatsCondition();
			statsCondition.setStatsFunction(ctx.getChild(1).getText());
			statsConditionList.add(statsCondition);
			statsCondition.setStatsByColumn(statsByColumn);
		} else {
			if (ctx.getChildCount() > 2) {
				// After "by" the columns sit at odd positions from 3, skipping the commas between
				// them; e.g. by, host, ",", port gives [host, port].
				if (ctx.getChild(2).getText().equalsIgnoreCase("by")) {
					for (int i = 3; i < ctx.getChildCount(); i++) {
						if (i % 2 != 0) {
							statsByColumn.add(ctx.getChild(i).getText());
						}
					}
				} else if (ctx.getChild(2).getText().equalsIgnoreCase("span")) {
					// After "span" the span value is child 4 and the by columns sit at even
					// positions from 6.
					span = ctx.getChild(4).getText();
					if (ctx.getChildCount() > 5) {
						for (int i = 6; i < ctx.getChildCount(); i++) {
							if (i % 2 == 0) {
								statsByColumn.add(ctx.getChild(i).getText());
							}
						}
					}
				}
			}

			// Steps through the function list by hand: a plain function uses four children, name (
			// column ), plus two more for "as alias"; e.g. avg ( bytes ) as b max ( x ) gives avg
			// over bytes aliased b, then max over x.
			for (int i = 0; i < ctx.getChild(1).getChildCount();) {
				String function = ctx.getChild(1).getChild(i).getText();
				StatsCondition statsCondition = new StatsCondition();
				switch (function) {
				case "avg":
				case "count":
				case "min":
				case "max":
				case "sum":
				case "distinct_count":
				case "stdev":
				case "var":
				case "earliest":
				case "latest":
				case "sumsq":
				case "maxstr":
				case "minstr":
					statsCondition.setStatsFunction(function);
					// toString on the column node gives its text only when that node is a token.
					statsCondition.setStatsColumn(ctx.getChild(1).getChild(i + 2).toString());
					statsCondition.setStatsByColumn(statsByColumn);
					statsCondition.setSpan(span);

					i += 4;
					// The "as" check needs one child after it, which the bound below the last
					// index ensures.
					if (i < (ctx.getChild(1).getChildCount() - 1)) {
						if (ctx.getChild(1).getChild(i).toString().toLowerCase().equals("as")) {
							statsCondition.setStatsAlias(ctx.getChild(1).getChild(i + 1).toString());
							i += 2;
						}
					}
					statsConditionList.add(statsCondition);
					break;

				// perc reads its percentile from child i+2 and its column from i+4, using six
				// children plus two for an alias.
				case "perc":

					statsCondition.setStatsFunction(function);
					statsCondition.setStatsPercValue(Float.valueOf(ctx.getChild(1).getChild(i + 2).getText()));
					statsCondition.setStatsColumn(ctx.getChild(1).getChild(i + 4).toString());
					statsCondition.setStatsByColumn(statsByColumn);
					statsCondition.setSpan(span);

					i += 6;
					if (i < (ctx.getChild(1).getChildCount() - 1)) {
						if (ctx.getChild(1).getChild(i).toString().toLowerCase().equals("as")) {
							statsCondition.setStatsAlias(ctx.getChild(1).getChild(i + 1).toString());
							i += 2;
						}
					}
					statsConditionList.add(statsCondition);
					break;
				// Unknown functions are skipped with the same stride as plain ones, so the walk
				// stays aligned with the following function.
				default:
					logger.error("No supported function " + function + " , skipping the same.");
					i += 4;
					if (i < (ctx.getChild(1).getChildCount() - 1)) {
						if (ctx.getChild(1).getChild(i).toString().toLowerCase().equals("as")) {
							i += 2;
						}
					}
					break;
				}

			}
		}
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.STATS);
		queryObjectPart.setQueryObject(statsConditionList);
		queryObjectParts.add(queryObjectPart);

		// Cleared because fields scripted before the stats stage are not scripted for the stages
		// after it.
		grammarUtil.getFieldScriptMap().clear();
	}

	@Override
	public void exitDocStatsStatement(NetForestParser.DocStatsStatementContext ctx) {
		List<StatsCondition> statsConditionList = new ArrayList<>();
		List<String> statsByColumn = new LinkedList<>();

		// Same walk as exitStatsStatement but with a smaller function set, no span and no bare
		// "all" form.
		if (ctx.getChildCount() == 4 && ctx.getChild(1).getChildCount() == 0) {
			StatsCondition statsCondition = new StatsCondition();
			statsCondition.setStatsFunction(ctx.getChild(1).getText());
			statsConditionList.add(statsCondition);
			statsCondition.setStatsByColumn(statsByColumn);
		} else {
			if (ctx.getChildCount() > 2) {
				if (ctx.getChild(2).getText().equalsIgnoreCase("by")) {
					for (int i = 3; i < ctx.getChildCount(); i++) {
						if (i % 2 != 0) {
							statsByColumn.add(ctx.getChild(i).getText());
						}
					}
				}
			}

			for (int i = 0; i < ctx.getChild(1).getChildCount();) {
				String function = ctx.getChild(1).getChild(i).getText();
				StatsCondition statsCondition = new StatsCondition();
				switch (function) {
				case "avg":
				case "count":
				case "min":
				case "max":
				case "sum":
				case "maxstr":
				case "minstr":
					statsCondition.setStatsFunction(function);
					statsCondition.setStatsColumn(ctx.getChild(1).getChild(i + 2).toString());
					statsCondition.setStatsByColumn(statsByColumn);

					i += 4;
					if (i < (ctx.getChild(1).getChildCount() - 1)) {
						if (ctx.getChild(1).getChild(i).toString().toLowerCase().equals("as")) {
							statsCondition.setStatsAlias(ctx.getChild(1).getChild(i + 1).toString());
							i += 2;
						}
					}
					statsConditionList.add(statsCondition);
					break;

				default:
					logger.error("No supported function " + function + " , skipping the same.");
					i += 4;
					if (i < (ctx.getChild(1).getChildCount() - 1)) {
						if (ctx.getChild(1).getChild(i).toString().toLowerCase().equals("as")) {
							i += 2;
						}
					}
					break;
				}
			}
		}
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.DOCSTATS);
		queryObjectPart.setQueryObject(statsConditionList);
		queryObjectParts.add(queryObjectPart);

		grammarUtil.getFieldScriptMap().clear();
	}

	@Override
	public void exitStreamStatsStatement(NetForestParser.StreamStatsStatementContext ctx) {
		// Child 1 is the column; "as" at child 2 puts the alias at child 3.
		String statsColumn = ctx.getChild(1).getText();
		String alias = "";
		List<String> byColumns = new ArrayList<>();

		if (ctx.getChildCount() > 2) {
			if (ctx.getChild(2).getText().equalsIgnoreCase("as")) {
				alias = ctx.getChild(3).getText();
			}

			// By columns start at child 3 when "by" follows the column directly, or at child 5
			// after an alias, then take every second child; e.g. c, as, n, by, h, ",", p gives [h,
			// p].
			int i = -1;
			if (ctx.getChild(2).getText().equalsIgnoreCase("by")) {
				i = 3;
			} else if (ctx.getChildCount() > 4) {
				i = 5;
			}

			if (i != -1) {
				for (; i < ctx.getChildCount(); i += 2) {
					byColumns.add(ctx.getChild(i).getText());
				}
			}
		}

		StatsCondition statsCondition = new StatsCondition();
		statsCondition.setStatsColumn(statsColumn);
		statsCondition.setStatsByColumn(byColumns);
		statsCondition.setStatsAlias(alias);
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.STREAMSTATS);
		queryObjectPart.setQueryObject(statsCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * parses lookup statement. Lookup condition and table fields are identified here.
	 *
	 * @param LookupStatementContext LookupStatement context
	 */
	@Override
	public void exitLookupStatement(NetForestParser.LookupStatementContext ctx) {
		// Child 1 names the lookup file and child 2 the source field; children from 4 on are
		// joined and split on commas to give the output fields.
		String fileName = ctx.getChild(1).getText();
		String sourceField = ctx.getChild(2).getText();

		StringBuilder destFields = new StringBuilder();

		for (int x = 4; x < ctx.getChildCount(); x++) {
			destFields.append(ctx.getChild(x).getText());
		}

		String[] listOfFields = destFields.toString().split(",");

		LookupCondition lookupCondition = new LookupCondition();
		lookupCondition.setFileName(fileName);
		lookupCondition.setField1(sourceField);
		lookupCondition.setField2(listOfFields);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.LOOKUP);
		queryObjectPart.setQueryObject(lookupCondition);
		queryObjectParts.add(queryObjectPart);

	}

	/**
	 * parses where statement. ANd, or conditions are identified and group and Script is created here
	 *
	 * @param WhereStatementContext WhereStatementContext context
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void exitWhereStatement(NetForestParser.WhereStatementContext ctx) {

		// A where clause belonging to fetch or fetchlog is skipped here, since those builders read
		// it from the tree themselves.
		if (ctx.getParent().getChildCount() > 0) {
			if (ctx.getParent().getChild(0).getText().equalsIgnoreCase("fetch")) {
				return;
			}
		}
		
		if (ctx.getParent().getChildCount() > 0) {
			if (ctx.getParent().getChild(0).getText().equalsIgnoreCase("fetchlog")) {
				return;
			}
		}	

		int statementChildCount = ctx.getChildCount();
		StringBuffer whereString = new StringBuffer();
		// Child 0 is skipped; a leaf child is a logical word mapped to &&, || or !, and a child
		// with children is a comparison.
		for (int i = 1; i < statementChildCount; i++) {

			int childCount = ctx.getChild(i).getChildCount();
			if (childCount > 0) {
				for (int j = 0; j < childCount; j++) {

					// Inside a comparison, a child with its own children contributes only its
					// first child's text.
					if (ctx.getChild(i).getChild(j).getChildCount() > 0) {
						whereString.append(ctx.getChild(i).getChild(j).getChild(0).getText());
					} else {
						String fieldName = ctx.getChild(i).getChild(j).getText();
						if (!(fieldName.startsWith("doc["))) {
							// The first leaf is the field name: quotes are stripped and a
							// non-empty check is prepended, so status=="ok" becomes
							// doc['status'].size() != 0 && doc['status'].value=="ok"; names
							// already written as doc[...] are copied unchanged.
							if (j < 1) {
								if (fieldName.startsWith("\"") && fieldName.endsWith("\"")) {
									fieldName = fieldName.replace("\"", "");
									whereString.append("doc['" + fieldName + "'].size() != 0 && ")
											.append("doc['" + fieldName + "'].value");
								} else {
									whereString.append("doc['" + fieldName + "'].size() != 0 && ")
											.append("doc['" + fieldName + "'].value");
								}
							} else {
								whereString.append(fieldName);
							}
						} else {
							whereString.append(fieldName);
						}

					}

				}
			} else {
				whereString.append(getAndOrValue(ctx.getChild(i).getText()));
			}

		}
		// The script has no params, so where conditions read doc values only.
		Script script = new Script(ScriptType.INLINE, PAINLESS, whereString.toString(), new HashMap<String, Object>());
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.WHERE);
		queryObjectPart.setQueryObject(script);
		queryObjectParts.add(queryObjectPart);
		// Cleared so fields scripted before the filter are no longer treated as scripted
		// afterwards.
		grammarUtil.getFieldScriptMap().clear();
	}

	/**
	 * parses merge statement. Merge and result fields are identified here.
	 *
	 * @param MergeStatementContext mergeStatementContext
	 */
	@Override
	public void exitMergeStatement(NetForestParser.MergeStatementContext ctx) {

		ArrayList<String> mergeFields = new ArrayList<String>();
		ArrayList<String> resultFields = new ArrayList<String>();
		Map<String, List<String>> includeMap = new HashMap<>();
		Map<String, List<String>> excludeMap = new HashMap<>();
		Map<String, String> firstLastMap = new HashMap<>();
		String field;

		int childCount = ctx.getChildCount();

		// The last child lists the merge fields at every second position from 0, skipping the
		// separators.
		for (int i = 0; i < ctx.getChild(childCount - 1).getChildCount(); i += 2) {
			mergeFields.add(ctx.getChild(childCount - 1).getChild(i).getText());
		}

		// Children 1, 3, 5 up to the one before the last two each describe one result field, whose
		// name is the spec's last child.
		for (int i = 1; i < childCount - 2; i += 2) {
			List<String> list = new ArrayList<>();
			int count = ctx.getChild(i).getChildCount();
			field = ctx.getChild(i).getChild(count - 1).getText();

			resultFields.add(field);

			// A first child with its own children is an include or exclude clause whose values sit
			// at its child 3, comma-separated.
			if (count >= 2 && ctx.getChild(i).getChild(0).getChildCount() > 1) {
				String[] valArr = ctx.getChild(i).getChild(0).getChild(3).getText().split(",");
				for (int j = 0; j < valArr.length; j++) {
					if (valArr[j].startsWith("\"")) {
						// Values keep only the text between the first and last quote, so "a"
						// becomes a.
						valArr[j] = valArr[j].substring(1, valArr[j].lastIndexOf("\""));
					}
				}
				list.addAll(Arrays.asList(valArr));
				if (ctx.getChild(i).getChild(0).getChild(0).getText().equalsIgnoreCase("exclude")) {
					excludeMap.put(field, list);
				} else {
					includeMap.put(field, list);
				}

				// A three-child spec has its mode text at child 1; without one the mode defaults
				// to "first".
				if (count == 3) {
					firstLastMap.put(field, ctx.getChild(i).getChild(1).getText());
				} else {
					firstLastMap.put(field, "first");
				}
			} else {
				// Without a value clause, a two-child spec takes its mode from child 0, and a lone
				// field name gets "first".
				if (count == 2) {
					firstLastMap.put(field, ctx.getChild(i).getChild(0).getText());
				} else {
					firstLastMap.put(field, "first");
				}
			}
		}

		MergeCondition mergeCondition = new MergeCondition();
		mergeCondition.setMergeFields(mergeFields);
		mergeCondition.setResultFields(resultFields);
		mergeCondition.setIncludeMap(includeMap);
		mergeCondition.setExcludeMap(excludeMap);
		mergeCondition.setFirstLastMap(firstLastMap);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.MERGE);
		queryObjectPart.setQueryObject(mergeCondition);
		queryObjectParts.add(queryObjectPart);
		grammarUtil.getFieldScriptMap().clear();
	}

	/**
	 * parses nomv statement. Mv field is determined which is further processed.
	 *
	 * @param NomvStatementContext nomvStatementContext context
	 */
	@Override
	public void exitNomvStatement(NetForestParser.NomvStatementContext ctx) {
		String mvfieldName = ctx.getChild(1).getText();
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.NOMV);
		queryObjectPart.setQueryObject(mvfieldName);
		queryObjectParts.add(queryObjectPart);
		grammarUtil.getFieldScriptMap().clear();
	}

	/**
	 * parses makemv statement. Field name, options are identified here.
	 *
	 * @param MakemvStatementContext MakemvStatement context
	 */
	@Override
	public void exitMakemvStatement(NetForestParser.MakemvStatementContext ctx) {
		int c = ctx.getChildCount();
		String fieldName = ctx.getChild(c - 1).getText();

		List<String> options = new ArrayList<String>();
		// Children between the keyword and the last child are options, stored as text in order;
		// the last child is always the field.
		if (c > 2) {
			for (int i = 1; i < (c - 1); i++) {
				options.add(ctx.getChild(i).getText());
			}
		}

		MakemvCondition condition = new MakemvCondition();
		condition.setFieldName(fieldName);
		condition.setOptions(options);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.MAKEMV);
		queryObjectPart.setQueryObject(condition);
		queryObjectParts.add(queryObjectPart);
		grammarUtil.getFieldScriptMap().clear();
	}

	/**
	 * parses mvcombine statement. mvfield is identified here
	 *
	 * @param MvcombineStatementContext mvcombineStatementContext context
	 */
	@Override
	public void exitMvcombineStatement(NetForestParser.MvcombineStatementContext ctx) {
		int childCount = ctx.getChildCount();
		String fieldName = ctx.getChild(childCount - 1).getText();

		MvcombineCondition condition = new MvcombineCondition();
		condition.setFieldName(fieldName);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.MVCOMBINE);
		queryObjectPart.setQueryObject(condition);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * parses mvexpand statement. field name, optional input is identified and further processed.
	 *
	 * @param MvexpandStatementContext mvexpandStatementContext context
	 */
	@Override
	public void exitMvexpandStatement(NetForestParser.MvexpandStatementContext ctx) {
		String fieldName = ctx.getChild(1).getText();

		String optionalString = "";
		// The optional text at child 2 is stored as is and stays empty when absent.
		if (ctx.getChildCount() > 2)
			optionalString = ctx.getChild(2).getText();

		MvexpandCondition condition = new MvexpandCondition();
		condition.setFieldName(fieldName);
		condition.setOptionalString(optionalString);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.MVEXPAND);
		queryObjectPart.setQueryObject(condition);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * parses append statement.
	 *
	 * @param AppendStatementContext appendStatementContext context
	 */
	@Override
	public void exitAppendStatement(NetForestParser.AppendStatementContext ctx) {
		ctx.getChild(2).getText();
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.APPEND);

		// The part carries no object; the appended query's rules exit first, so their PREAPPEND
		// and related parts come before this APPEND part.
		queryObjectParts.add(queryObjectPart);

	}

	/**
	 * parses sort statement. sort order,sort fields,sort limit are identified.
	 *
	 * @param sortStatementContext context
	 */
	@Override
	public void exitSortStatement(NetForestParser.SortStatementContext ctx) {

		String sortLimit = null;
		String sortOrder = null;

		// asc or desc at child 1 sets the order with a limit of 10000; "all" takes the order from
		// child 2 with limit 0; otherwise child 1 is the numeric limit and child 2 the order.
		if (ctx.getChild(1).getText().equals("asc") || ctx.getChild(1).getText().equals("desc")) {
			sortOrder = ctx.getChild(1).getText();
			sortLimit = "10000";
		} else if (ctx.getChild(1).getText().equals("all")) {
			sortOrder = ctx.getChild(2).getText();
			sortLimit = "0";
		} else {
			sortOrder = ctx.getChild(2).getText();
			sortLimit = ctx.getChild(1).getText();
		}
		StringBuilder sortFields = new StringBuilder();

		// Fields start right after the order token; e.g. sort 5 desc a,b gives limit 5, order desc
		// and fields [a, b].
		if (ctx.getChild(1).getText().equals("asc") || ctx.getChild(1).getText().equals("desc")) {
			for (int x = 2; x < ctx.getChildCount(); x++) {
				sortFields.append(ctx.getChild(x).getText());
			}
		} else {
			for (int x = 3; x < ctx.getChildCount(); x++) {
				sortFields.append(ctx.getChild(x).getText());
			}
		}

		String[] listOfFields = sortFields.toString().split(",");

		SortCondition sortCondition = new SortCondition();
		sortCondition.setSortLimit(Integer.parseInt(sortLimit));
		sortCondition.setSortOrder(sortOrder);
		sortCondition.setSortfields(listOfFields);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.SORT);
		queryObjectPart.setQueryObject(sortCondition);
		queryObjectParts.add(queryObjectPart);

	}

	/**
	 * parses top statement. Top fields and by fields are identified.
	 *
	 * @param TopStatementContext TopStatementContext context
	 */
	@Override
	public void exitTopStatement(NetForestParser.TopStatementContext ctx) {

		int childCount = ctx.getChildCount();
		// Stays 10 when no limit is given.
		int limit = 10;
		ArrayList<String> topFields = new ArrayList<String>();
		ArrayList<String> byFields = new ArrayList<String>();

		// Two or four children mean the field list is at child 1; three or five mean child 1 is
		// the limit and child 2 the field list; four or five add by fields in the last child.
		// Lists are read at every second child to skip commas.
		if (childCount == 2 || childCount == 4) {
			for (int i = 0; i < ctx.getChild(1).getChildCount(); i += 2) {
				topFields.add(ctx.getChild(1).getChild(i).toString());
			}
		}
		if (childCount == 3 || childCount == 5) {
			for (int i = 0; i < ctx.getChild(2).getChildCount(); i += 2) {
				topFields.add(ctx.getChild(2).getChild(i).toString());
			}
			// When the limit child has several children the number is its third child, otherwise
			// its only child.
			limit = ctx.getChild(1).getChildCount() > 1 ? Integer.parseInt(ctx.getChild(1).getChild(2).toString())
					: Integer.parseInt(ctx.getChild(1).getChild(0).toString());
		}
		if (childCount == 4 || childCount == 5) {
			for (int i = 0; i < ctx.getChild(childCount - 1).getChildCount(); i += 2) {
				byFields.add(ctx.getChild(childCount - 1).getChild(i).toString());
			}
		}

		TopCondition condition = new TopCondition();
		condition.setByField(byFields);
		condition.setLimit(limit);
		condition.setTopFields(topFields);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.TOP);
		queryObjectPart.setQueryObject(condition);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * Converts "AND", "OR" and "NOT" to the matching script operator; any other text is returned unchanged.
	 *
	 * @param String text - indicates the statement to process.
	 */
	private String getAndOrValue(String text) {
		return (text.equals("AND") || text.equals(" AND ")) ? "&&"
				: (text.equals("OR") || text.equals(" OR ")) ? "||" : ((text.equals("NOT") || text.equals(" NOT ") ? "!" : text));
	}

	private void addDedupTerms(NetForestParser.DedupStatementContext ctx, List<String> terms, int firstTermIndex) {
		for (int i = firstTermIndex; i < ctx.getChildCount(); i++) {
			String fieldName = ctx.getChild(i).getText();

			// Fields in doc. form keep only the segment after the first dot.
			if (fieldName.startsWith("doc.")) {
				terms.add(fieldName.split("\\.")[1]);
			} else {
				terms.add(fieldName);
			}
		}
	}

	/**
	 * Identifies if the give string is numeric or not..
	 *
	 * @param String str - indicates the statement to process.
	 */
	private boolean isNumeric(String str) {
		// Double.parseDouble also accepts surrounding blanks, exponents such as 1e3, and NaN or
		// Infinity, so those texts count as numeric.
		try {
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * getter for the parsed query object.
	 */
	public QueryObject getResult() {
		return this.queryObject;
	}

	/**
	 * getter for multi query object.
	 */
	public CompoundQueryObject getCompoundQueryObjectResult() {
		return compoundQueryObject;
	}

	/**
	 * Rebuilds the query text, prefixing bare search terms with "message:".
	 *
	 * @param QueryContext context
	 */
	public String processMessage(NetForestParser.QueryContext ctx) {

		String message = "";
		// When child 0 is a token, only it is used: it gets a message: prefix unless it holds a
		// colon or is exactly NOT.
		if (ctx.getChild(0).getChildCount() == 0) {

			if (ctx.getChild(0).getText().indexOf(":") == -1 && !ctx.getChild(0).getText().matches("NOT")) {
				message = "message:" + ctx.getChild(0).getText() + " " + message;
			} else {
				message = ctx.getChild(0).getText() + " " + message;
			}
			return message;
		}
		int count = ctx.getChildCount();
		// Builds the text from right to left, prepending each child plus a blank, so the result
		// ends with a trailing blank.
		for (int i = count - 1; i >= 0; i--) {
			// A search term token keeps the blanks before it; the spacing is rebuilt here.
			String term = ctx.getChild(i).getText().trim();
			if (i == 0) {
				// Child 0 is the nested query, processed recursively; e.g. error AND timeout gives
				// "message:error AND message:timeout ".
				message = processMessage((NetForestParser.QueryContext) ctx.getChild(0)) + message;
			} else if (term.indexOf(":") == -1 && !term.matches("AND")
					&& !term.matches("OR") && !term.matches("NOT")) {
				// Terms without a colon that are not AND, OR or NOT are searched in message; an
				// opening parenthesis keeps its place, so (error becomes (message:error.
				if (term.startsWith("(")) {
					message = term.replace("(", "(message:") + " " + message;
				} else {
					message = "message:" + term + " " + message;
				}
			} else {
				message = term + " " + message;
			}
		}
		return message;
	}

	/**
	 * WALKER FOR FETCH BLOCK - whenever a fetch query is present in the query, a fetch request is built from its
	 * metrics, from and where clauses
	 *
	 * */
	@SuppressWarnings("unchecked")
	public void exitFetchCondition(NetForestParser.QueryContext ctx) {

		JSONObject queryRequest = new JSONObject();
		JSONObject fromObj = new JSONObject();
		JSONArray fromArray = new JSONArray();
		JSONArray whereFilterArray = new JSONArray();
		String mh = null;
		// Child 3 gives the upper-cased mh value and child 5 the metric groups, each group taking
		// five children with its name at i and its graph list at i+2.
		if (ctx.getChildCount() >= 6) {

			mh = ctx.getChild(3).getText().toUpperCase();
			int groupGraphCount = ctx.getChild(5).getChildCount();
			JSONArray metricArray = new JSONArray();
			for (int i = 0; i < groupGraphCount; i += 5) {
				JSONArray graphArray = new JSONArray();
				JSONObject metricObj = new JSONObject();
				metricObj.put("group", ctx.getChild(5).getChild(i));

				int graphCount = ctx.getChild(5).getChild(i + 2).getChildCount();
				// Each graph in the list runs up to the next "," token; j counts its tokens, r
				// marks the comma, and r++ moves past it to start the next graph.
				for (int k = 0, r = 0, tagCount = 1; k < graphCount; k = r) {
					int j = 0;
					JSONObject graphObj = new JSONObject();
					// E.g. max, (, cpu, ), ",", mem gives j=4 for max over cpu, then j=1 for mem,
					// which defaults to type avg.
					while (j + r < graphCount && !ctx.getChild(5).getChild(i + 2).getChild(r + j).getText().equals(",")) {
						j++;
					}
					r += j;

					ParseTree tag = null;
					// Graph n takes the first child of child 9's (2n-1)th child, i.e. the field of
					// the n-th where filter, and null when there is none; the count restarts for
					// each group.
					if (ctx.getChild(9) != null && ctx.getChild(9).getChild(tagCount) != null) tag = ctx.getChild(9).getChild(tagCount).getChild(0);
					tagCount += 2;
					// One- and three-token graphs name the metric first and use type avg; four-
					// and six-token graphs name the type first and the metric two tokens later.
					if (j == 1) {
						graphObj.put("metric", ctx.getChild(5).getChild(i + 2).getChild(k));
						graphObj.put("type", "avg");
						graphObj.put("tag", tag);
						graphArray.add(graphObj);
					} else if (j == 3) {
						graphObj.put("metric", ctx.getChild(5).getChild(i + 2).getChild(k));
						graphObj.put("type", "avg");
						graphObj.put("tag", tag);
						graphArray.add(graphObj);
					}
					else if (j == 4) {

						graphObj.put("type", ctx.getChild(5).getChild(i + 2).getChild(k).getText());
						graphObj.put("tag", tag);
						graphObj.put("metric", ctx.getChild(5).getChild(i + 2).getChild(k + 2));
						graphArray.add(graphObj);
					}
					else if (j == 6) {
						graphObj.put("type", ctx.getChild(5).getChild(i + 2).getChild(k).getText());
						graphObj.put("metric", ctx.getChild(5).getChild(i + 2).getChild(k + 2));
						graphObj.put("tag", tag);
						graphArray.add(graphObj);
					}
					r++;

				}
				metricObj.put("graphs", graphArray);
				metricArray.add(metricObj);
			}
			queryRequest.put("metrics", metricArray);
		}

		// Child 8 holds key and value pairs four children apart, the value two after its key; all
		// pairs go into one object inside the from array.
		if (ctx.getChildCount() >= 9) {
			int fromCount = ctx.getChild(8).getChildCount();
			for (int j = 0; j < fromCount; j = j + 4) {

				fromObj.put(ctx.getChild(8).getChild(j).getText(), ctx.getChild(8).getChild(j + 2));
			}
			fromArray.add(fromObj);
			queryRequest.put("from", fromArray);
		}

		if (ctx.getChildCount() >= 10) {
			JSONObject whereObj = new JSONObject();
			int whereChildCount = ctx.getChild(9).getChildCount();
			// Children of child 9 from 1 with at least three children are field, operator and
			// value filters; any other child is a logical word, the last one winning, with OR when
			// none is given.
			for (int i = 1; i < whereChildCount; i++) {
				int childCount = ctx.getChild(9).getChild(i).getChildCount();
				if (childCount >= 3) {
					JSONObject filterObj = new JSONObject();
					filterObj.put("field", ctx.getChild(9).getChild(i).getChild(0));
					filterObj.put("operator", ctx.getChild(9).getChild(i).getChild(1).getText());
					filterObj.put("value", ctx.getChild(9).getChild(i).getChild(2).getText());
					whereFilterArray.add(filterObj);
				} else {
					whereObj.put("logical", ctx.getChild(9).getChild(i).getText());
				}

			}
			if (whereObj.get("logical") == null) {
				whereObj.put("logical", "OR");
			}
			whereObj.put("filters", whereFilterArray);
			queryRequest.put("where", whereObj);

		}
		
		

		JSONObject jsonRequest = new JSONObject();
		// The request always asks for samples and wraps the query object built above.
		jsonRequest.put("samples", true);
		jsonRequest.put("query", queryRequest);
		FetchCondition fetchRequest = new FetchCondition();

		fetchRequest.setRequestJSON(jsonRequest);
		fetchRequest.setMH(mh);

		// Same append-then-join placeholder rule as in exitLokiStatement, so a fetch inside append
		// or join is preceded by a "*" part.
		QueryObjectPart preQueryObjectPart = new QueryObjectPart();
		if ((ctx.getParent() != null && ctx.getParent().getParent() != null
				&& ctx.getParent().getParent().getChild(0) != null
				&& ctx.getParent().getParent().getChild(0).toString()
						.equalsIgnoreCase(QueryObjectType.APPEND.toString()))
				|| (ctx.getParent().getParent() != null
						&& ctx.getParent().getParent().getParent() != null
						&& ctx.getParent().getParent().getParent().getChild(0) != null
						&& ctx.getParent().getParent().getParent().getChild(0).toString()
								.equalsIgnoreCase(QueryObjectType.APPEND.toString()))) {

			preQueryObjectPart.setQueryTypeName(QueryObjectType.PREAPPEND);
			preQueryObjectPart.setQueryObject("*");
			queryObjectParts.add(preQueryObjectPart);
		} else if ((ctx.getParent() != null && ctx.getParent().getParent() != null
				&& ctx.getParent().getParent().getChild(0) != null
				&& ctx.getParent().getParent().getChild(0).toString()
						.equalsIgnoreCase(QueryObjectType.JOIN.toString()))
				|| (ctx.getParent().getParent() != null
						&& ctx.getParent().getParent().getParent() != null
						&& ctx.getParent().getParent().getParent().getChild(0) != null
						&& ctx.getParent().getParent().getParent().getChild(0).toString()
								.equalsIgnoreCase(QueryObjectType.JOIN.toString()))) {

			preQueryObjectPart.setQueryTypeName(QueryObjectType.PREJOIN);
			preQueryObjectPart.setQueryObject("*");
			queryObjectParts.add(preQueryObjectPart);

		}
		
		// The FETCH part carries the request and mh value; it is the only part exitQuery adds for
		// a fetch query.
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.FETCH);

		
		
		queryObjectPart.setQueryObject(fetchRequest);
		queryObjectParts.add(queryObjectPart);
		compoundQueryObject.setQueryObjectPartList(queryObjectParts);

	}

	/**
	 * WALKER FOR FETCHlog BLOCK - whenever a fetchlog query is present in the query, a fetchlog request is built from
	 * its index, time range and filters
	 *
	 * */

	@SuppressWarnings("unchecked")
	public void exitFetchlogCondition(ParserRuleContext ctx) {

		JSONObject queryRequest = new JSONObject();
		JSONArray whereFilterArray = new JSONArray();
		FetchLogCondition condition = new FetchLogCondition();
		ParseTree child = ctx;
		if (child != null) {
			int currentchildCount = child.getChildCount();
			String index = null;

			// Seven children put the index at child 6 and four at child 3; five and eight or more
			// use the same positions and also carry filters in the last child.
			if (currentchildCount == 7) {
				index = child.getChild(6).getText();
				queryRequest.put("index", index);
			}

			if (currentchildCount == 4) {
				index = child.getChild(3).getText();
				queryRequest.put("index", index);
			}

			if (child.getChildCount() >= 8 || child.getChildCount() == 5) {
				int n = child.getChildCount();
				if (n == 5) {
					index = child.getChild(3).getText();
				}
				if (n >= 8) {
					index = child.getChild(6).getText();
				}

				JSONObject whereObj = new JSONObject();

				// The last child holds the filter list: its children from 1 are either three-part
				// entries or logical words.
				int upperChildCount = child.getChild(n - 1).getChildCount();
				JSONObject filterObj = null;
				for (int i = 1; i < upperChildCount; i++) {

					filterObj = new JSONObject();
					int childCount = child.getChild(n - 1).getChild(i).getChildCount();
					if (childCount >= 3) {

						 if (child.getChild(n - 1).getChild(i).getChild(0).getText()
								.equalsIgnoreCase("starttime")) {
							// Quotes are removed and the value is checked against three patterns;
							// a value accepted by the short pattern gets T00:00:00.000 appended,
							// and one accepted by the minute pattern gets :00.000, so
							// convertDateToEpoch receives a full timestamp.
							String startTimeText = child.getChild(n - 1).getChild(i).getChild(2).getText();
							startTimeText = startTimeText.replaceAll("\"", "");
							boolean standardDateFormat = TimeUtil.isValidDate(startTimeText,
									"yyyy-MM-dd'T'HH:mm:ss.SSS");
							boolean shortDateFormat = TimeUtil.isValidDate(startTimeText, "YYYY-MM-DD");
							boolean midDateFormat = TimeUtil.isValidDate(startTimeText, "yyyy-MM-dd'T'HH:mm");
							if (shortDateFormat) {
								startTimeText = (startTimeText.concat("T00:00:00.000"));
							}
							if (midDateFormat) {
								startTimeText = (startTimeText.concat(":00.000"));
							}
							// A value matching none of the patterns throws DateTimeParseException,
							// which ends the walk.
							if (shortDateFormat || standardDateFormat || midDateFormat) {

							} else {
								throw new DateTimeParseException("Invalid startTime format:" + startTimeText, "", 0);
							}
							// Stored as epoch text on the condition, not as a filter.
							long startTime = TimeUtil.convertDateToEpoch(startTimeText);
							condition.setStartTime(String.valueOf(startTime));

						} else if (child.getChild(n - 1).getChild(i).getChild(0).getText()
								.equalsIgnoreCase("endtime")) {
							String endTimeText = child.getChild(n - 1).getChild(i).getChild(2).getText();
							endTimeText = endTimeText.replaceAll("\"", "");
							boolean standardDateFormat = TimeUtil.isValidDate(endTimeText, "yyyy-MM-dd'T'HH:mm:ss.SSS");
							boolean shortDateFormat = TimeUtil.isValidDate(endTimeText, "YYYY-MM-DD");
							boolean midDateFormat = TimeUtil.isValidDate(endTimeText, "yyyy-MM-dd'T'HH:mm");
							if (shortDateFormat) {
								endTimeText = (endTimeText.concat("T00:00:00.000"));
							}
							if (midDateFormat) {
								endTimeText = (endTimeText.concat(":00.000"));
							}

							if (shortDateFormat || standardDateFormat || midDateFormat) {

							} else {
								throw new DateTimeParseException("Invalid endTime format:" + endTimeText, "", 0);
							}

							long endTime = TimeUtil.convertDateToEpoch(endTimeText);
							condition.setEndTime(String.valueOf(endTime));

						} else if (child.getChild(n - 1).getChild(i).getChild(0).getText()
								.equalsIgnoreCase("spanperiod")) {

							// The span value is stored as written on the condition.
							condition.setSpan((child.getChild(n - 1).getChild(i).getChild(2).getText()));

						}
						else if (child.getChild(n - 1).getChild(i).getChild(1).getText()
								.equalsIgnoreCase("IN")) {
							// An IN entry has the field at child 0 and values from child 3 up to
							// the one before the closing token.
							condition.setIn("in");
							String field = child.getChild(n - 1).getChild(i).getChild(0).toString();
							int length = child.getChild(n - 1).getChild(i).getChildCount();
							JSONObject valueFilterObj = null;
							JSONObject logicalObj = null;
							for (int j = 3; j < length - 1; j++) {
								valueFilterObj = new JSONObject();
								logicalObj = new JSONObject();
								String value = null;
								// With more than one value the first gets "(" prepended and the
								// last ")" appended; e.g. f, IN, (, a, ",", b, ) gives the filters
								// f == (a, OR, then f == b).
								if (j == 3 && length != 5) {
									value = '(' + (child.getChild(n - 1).getChild(i).getChild(j).getText());
								} else if (j == length - 2 && length != 5) {
									value = (child.getChild(n - 1).getChild(i).getChild(j).getText()) + ')';
								} else {
									value = child.getChild(n - 1).getChild(i).getChild(j).getText();
								}

								// Comma tokens are skipped; each earlier value adds a filter
								// followed by an OR entry, while the last value fills filterObj,
								// which is added after this branch.
								if (!value.equals(",")) {
									valueFilterObj.put("value", value);
									valueFilterObj.put("operator", "==");
									valueFilterObj.put("field", field);
									logicalObj.put("logical", "OR");
									if (j < length - 2) {
										whereFilterArray.add(valueFilterObj);
										whereFilterArray.add(logicalObj);
									} else {
										filterObj.put("value", value);
										filterObj.put("operator", "==");
										filterObj.put("field", field);
									}

								}
							}

						} else {
							// A plain comparison stores field, operator and value from children 0
							// to 2.
							filterObj.put("field", child.getChild(n - 1).getChild(i).getChild(0));
							filterObj.put("operator", child.getChild(n - 1).getChild(i).getChild(1).getText());
							filterObj.put("value", child.getChild(n - 1).getChild(i).getChild(2).getText());
						}

					}

					else {
						// A logical word is kept only when the next entry is a real filter, so no
						// operator is placed before starttime, endtime or spanperiod entries.
						String nextChild = "";
						if (i + 1 < upperChildCount && child.getChild(n - 1).getChild(i + 1) != null
								&& child.getChild(n - 1).getChild(i + 1).getChild(0) != null) {
							nextChild = child.getChild(n - 1).getChild(i + 1).getChild(0).getText();
						}

						if (!nextChild.equalsIgnoreCase("starttime") && !nextChild.equalsIgnoreCase("endtime")
								&& !nextChild.equalsIgnoreCase("spanperiod")) {
							filterObj.put("logical", child.getChild(n - 1).getChild(i).getText());
						}
					}

					// Added for every entry, filter or not.
					whereFilterArray.add(filterObj);

				}

				whereObj.put("filters", whereFilterArray);
				queryRequest.put("where", whereObj);

			}

			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("samples", true);
			jsonRequest.put("query", queryRequest);

			condition.setINDEX(index);
			condition.setRequestJSON(jsonRequest);

			// Unlike the fetch builder, append and join are tested separately, so both
			// placeholders are added when both match.
			if ((ctx.getParent() != null && ctx.getParent().getParent() != null
					&& ctx.getParent().getParent().getChild(0) != null
					&& ctx.getParent().getParent().getChild(0).toString()
							.equalsIgnoreCase(QueryObjectType.APPEND.toString()))
					|| (ctx.getParent().getParent() != null
							&& ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.APPEND.toString()))) {

				QueryObjectPart queryObjectPartAppend = new QueryObjectPart();

				queryObjectPartAppend.setQueryObject("*");
				queryObjectPartAppend.setQueryTypeName(QueryObjectType.PREAPPEND);
				queryObjectParts.add(queryObjectPartAppend);
			}
			if ((ctx.getParent() != null && ctx.getParent().getParent() != null
					&& ctx.getParent().getParent().getChild(0) != null
					&& ctx.getParent().getParent().getChild(0).toString()
							.equalsIgnoreCase(QueryObjectType.JOIN.toString()))
					|| (ctx.getParent().getParent() != null
							&& ctx.getParent().getParent().getParent() != null
							&& ctx.getParent().getParent().getParent().getChild(0) != null
							&& ctx.getParent().getParent().getParent().getChild(0).toString()
									.equalsIgnoreCase(QueryObjectType.JOIN.toString()))) {

				QueryObjectPart queryObjectPartJoin = new QueryObjectPart();

				queryObjectPartJoin.setQueryObject("*");

				queryObjectPartJoin.setQueryTypeName(QueryObjectType.PREJOIN);

				queryObjectParts.add(queryObjectPartJoin);

			}

			QueryObjectPart queryObjectPart = new QueryObjectPart();
			queryObjectPart.setQueryTypeName(QueryObjectType.FETCHLOG);

			queryObjectPart.setQueryObject(condition);
			queryObjectParts.add(queryObjectPart);

			// Called from exitFetchlogQuery, so the part list is handed over right after the
			// FETCHLOG part is added.
			compoundQueryObject.setQueryObjectPartList(queryObjectParts);
		}
	}

	/**
	 * parses Fetchlog statement.
	 *
	 * @param FetchlogQueryContext FetchlogQueryContext context
	 */
	@Override
	public void exitFetchlogQuery(NetForestParser.FetchlogQueryContext ctx) {

		exitFetchlogCondition(ctx);

	}

	/**
	 * parses Fit statement. It trains the model and fit the data accordingly.
	 *
	 * @param FitStatementContext FitstatemenContext context
	 */
	@Override
	public void exitFitStatement(NetForestParser.FitStatementContext ctx) {

		// Child 1 is the algorithm and child 2 the prediction field, which also heads the field
		// list.
		String algorithm = ctx.getChild(1).getText();
		String predictionField = ctx.getChild(2).getText();
		int childCount = ctx.getChildCount();

		StringBuilder fieldsText = new StringBuilder();
		fieldsText.append(ctx.getChild(2).getText()).append(",");

		// When the second-to-last child is "into", the last two children name the model and are
		// left out of the feature fields.
		if (ctx.getChild(childCount - 2).getText().equalsIgnoreCase("into")) {

			for (int x = 4; x < ctx.getChildCount() - 2; x++) {
				fieldsText.append(ctx.getChild(x).getText());
			}
		} else {
			for (int x = 4; x < ctx.getChildCount(); x++) {
				fieldsText.append(ctx.getChild(x).getText());
			}
		}

		// Children from 4 are joined without blanks and split on commas; e.g. prediction field y
		// with features a,b gives [y, a, b].
		String[] listOfFields = fieldsText.toString().split(",");

		String modelName;
		if (ctx.getChild(childCount - 2).getText().equalsIgnoreCase("into")) {
			modelName = ctx.getChild(childCount - 1).getText();
		} else {
			// An empty model name means no "into" clause was given.
			modelName = "";
		}

		FitCondition fitCondition = new FitCondition();
		fitCondition.setAlgorithm(algorithm);
		fitCondition.setPredictionField(predictionField);
		fitCondition.setListOfFields(listOfFields);
		fitCondition.setModelName(modelName);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.FIT);
		queryObjectPart.setQueryObject(fitCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/*
	 * parses Apply statement. It is applied with existing model.
	 *
	 * @param ApplyStatementContext ApplyStatementContext context
	 */
	@Override
	public void exitApplyStatement(NetForestParser.ApplyStatementContext ctx) {

		// Quotes are stripped from the model name at child 1.
		String model = ctx.getChild(1).getText().replace("\"", "");

		ApplyCondition applyCondition = new ApplyCondition();
		applyCondition.setModel(model);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.APPLY);
		queryObjectPart.setQueryObject(applyCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/* parses ClassificationStatistics statement. It displays the classifaction stats. */
	@Override
	public void exitClassificationstatistics(NetForestParser.ClassificationstatisticsContext ctx) {

		// Children 4 and 6 hold the actual and predicted target fields, with quotes stripped.
		String targetVar = ctx.getChild(4).getText().replace("\"", "");
		String predictTargetVar = ctx.getChild(6).getText().replace("\"", "");
		System.out.println("target var is " + targetVar);
		System.out.println("predict target var is " + predictTargetVar);

		ClassificationStatsCondition classificationStatsCondition = new ClassificationStatsCondition();
		classificationStatsCondition.setTargetVar(targetVar);
		classificationStatsCondition.setPredictedTargetVar(predictTargetVar);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.CLASSIFICATIONSTATISTICS);
		queryObjectPart.setQueryObject(classificationStatsCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/*
	 * parses Confusionmatrix statement. It displays the Confusion matrix for target and predictedtarget value.
	 *
	 *
	 * @param ConfusionmatrixContext ConfusionmatrixContext context
	 */
	@Override
	public void exitConfusionmatrix(NetForestParser.ConfusionmatrixContext ctx) {

		// Children 4 and 6 hold the actual and predicted target fields, with quotes stripped, as
		// in exitClassificationstatistics.
		String targetVar = ctx.getChild(4).getText().replace("\"", "");
		String predictTargetVar = ctx.getChild(6).getText().replace("\"", "");
		System.out.println("target var is " + targetVar);
		System.out.println("predict target var is " + predictTargetVar);

		ConfusionMatrixCondition confusionMatrixCondition = new ConfusionMatrixCondition();
		confusionMatrixCondition.setTargetVar(targetVar);
		confusionMatrixCondition.setPredictedTargetVar(predictTargetVar);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.CONFUSIONMATRIX);
		queryObjectPart.setQueryObject(confusionMatrixCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/*
	 *
	 *  parses sampleStatement statement. It greps sample docs for the query specified.
	 *
	 * @param SampleStatementContext Samplestatementcontext context
	 */
	@Override
	public void exitSampleStatement(NetForestParser.SampleStatementContext ctx) {
		// Child 1 names the sampling function and child 3 the document count, kept as text.
		String sampleFunction = ctx.getChild(1).getText();
		String sampleCount = ctx.getChild(3).getText();

		SampleCountCondition sampleCountCondition = new SampleCountCondition();
		sampleCountCondition.setSampleFunction(sampleFunction);
		sampleCountCondition.setDocCount(sampleCount);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.SAMPLE);
		queryObjectPart.setQueryObject(sampleCountCondition);
		queryObjectParts.add(queryObjectPart);
	}

	/**
	 * parses summary statement.
	 * */
	@Override
	public void exitSummaryStatement(NetForestParser.SummaryStatementContext ctx) {

		// The model name at child 1 is stored with quotes stripped.
		String model = ctx.getChild(1).getText().replace("\"", "");
		SummaryCondition summaryCondition = new SummaryCondition();
		summaryCondition.setModel(model);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.SUMMARY);
		queryObjectPart.setQueryObject(summaryCondition);
		queryObjectParts.add(queryObjectPart);
	}

	@Override
	public void exitListmodelsStatement(NetForestParser.ListmodelsStatementContext ctx) {

		// The part carries no object; its type alone marks the stage.
		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.LISTMODELS);
		queryObjectParts.add(queryObjectPart);
	}

	/*
	 * parses DeletemodelStatement statement. It deletes the model specified.
	 *
	 * @param DeletemodelStatementContext Deletemodelstatementcontext context
	 */
	@Override
	public void exitDeletemodelStatement(NetForestParser.DeletemodelStatementContext ctx) {

		// The model name is taken as written, quotes included, unlike the apply and summary
		// statements.
		String model = ctx.getChild(1).getText();
		DeleteModelCondition deleteModelCondition = new DeleteModelCondition();
		deleteModelCondition.setModel(model);

		QueryObjectPart queryObjectPart = new QueryObjectPart();
		queryObjectPart.setQueryTypeName(QueryObjectType.DELETEMODEL);
		queryObjectPart.setQueryObject(deleteModelCondition);
		queryObjectParts.add(queryObjectPart);

	}

}
