package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.Condition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.NetForestParser;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class GrammarUtil {
	/**
	 * Both maps are ConcurrentHashMap, which rejects null keys and values, so populating with null
	 * throws NullPointerException.
	 */
	private Map<String, Script> fieldScriptMap = new ConcurrentHashMap<>();
	private Map<String, Object> paramsMap = new ConcurrentHashMap<>();

	public GrammarUtil() {
	}

	public Map<String, Script> getFieldScriptMap() {
		return fieldScriptMap;
	}

	/*
	 * Populates fieldScriptMap object with field name and corresponding Script for
	 * that field.
	 */
	public void populateFieldScriptMap(String name, Script s) {
		fieldScriptMap.put(name, s);
	}

	public Map<String, Object> getParamsMap() {
		return paramsMap;
	}

	public void populateParamsMap(String paramName, ArrayList<Object> paramlist) {
		paramsMap.put(paramName, paramlist);
	}

	public Script getNoParamScript(String functionName) {
		Script script = null;
		switch (functionName) {
		case "random":
			// nextInt with bound 2147483647 returns 0 to 2147483646, so n ranges from 1 to
			// 2147483647.
			script = new Script(ScriptUtil.renderScript(
					"Random rand = new Random();" + "int  n = rand.nextInt((Math.pow(2,31)-1).intValue()) + 1;"
							+ "return n;", //$NON-NLS-1$
					null));
			break;
		}
		// Unknown function names return null; a null name throws NullPointerException in the
		// switch.
		return script;
	}

	/**
	 * returns script with one parameter
	 * 
	 * @param param
	 * @param functionName
	 * @param grammarUtil
	 * @return
	 */
	public Script getOneParamScript(String param, String functionName, GrammarUtil grammarUtil) {
		Script script = null;
		switch (functionName) {
		case "abs":
			script = getOneParamFuncScript(param, "abs", grammarUtil);
			break;
		case "sqrt":
			script = getOneParamFuncScript(param, "sqrt", grammarUtil);
			break;
		case "floor":
			script = getOneParamFuncScript(param, "floor", grammarUtil);
			break;
		case "ceiling":
			script = getOneParamFuncScript(param, "ceil", grammarUtil);
			break;
		case "len":
			// Field-map names go through params.rex; a quoted literal or a doc. expression is used
			// as is; a bare name is read as doc.<name>.value.
			if (grammarUtil.getFieldScriptMap().containsKey(param)) {
				Map<String, Object> params = new HashMap<>();
				ArrayList<Object> arr = new ArrayList<>();
				arr.add(param);
				params.put("rex", arr); //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return params.rex[0].length()", params); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (param.startsWith("\"")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return " + param + ".length()", new HashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (param.startsWith("doc.")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return " + param + ".length()", new HashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else {
				script = new Script(ScriptType.INLINE, "painless", "return doc." + param + ".value.length()", //$NON-NLS-1$ //$NON-NLS-2$
						new HashMap<>());
			}
			break;
		case "min":
			if (param.startsWith("doc.")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return " + param + ".min()", new HashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				script = new Script(ScriptType.INLINE, "painless", "return doc." + param + ".value.min()", //$NON-NLS-1$ //$NON-NLS-2$
						new HashMap<>());
			}
			break;
		case "max":
			if (param.startsWith("doc.")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return " + param + ".max()", new HashMap<>()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				script = new Script(ScriptType.INLINE, "painless", "return doc." + param + ".value.max()", //$NON-NLS-1$ //$NON-NLS-2$
						new HashMap<>());
			}
			break;
		case "exec":
			// Drops the first and last character, normally the enclosing quotes; a parameter
			// shorter than two characters throws StringIndexOutOfBoundsException.
			param = param.substring(1, param.length() - 1);
			param = param.trim();
			if (param.indexOf("$") > -1) { //$NON-NLS-1$
				Map<String, Object> params = new HashMap<>();
				ArrayList<Object> arr = new ArrayList<>();
				params.put("rex", arr); //$NON-NLS-1$
				// Each pass rewrites the leftmost $name$ pair, so the loop ends once no '$' is
				// left; a '$' with no closing '$' makes the inner indexOf return -1 and substring
				// throws.
				while (param.indexOf("$") > -1) { //$NON-NLS-1$
					int pos = param.indexOf("$"); //$NON-NLS-1$
					String paramSubStr = param.substring(pos + 1, param.indexOf("$", pos + 1)); //$NON-NLS-1$
					if (grammarUtil.getFieldScriptMap().containsKey(paramSubStr)) {
						// The index is read before arr.add, so the first field becomes
						// params.rex[0], the next params.rex[1], and so on.
						param = param.replace("$" + paramSubStr + "$", "params.rex[" + arr.size() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// Every known field wraps the whole script built so far in another null
						// guard. For example, "$a$ + 1" with a in the field map becomes
						// if(params.rex[0] != null){params.rex[0] + 1}.
						param = "if(params.rex[" + arr.size() + "] != null){" + param + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						arr.add(paramSubStr);
					} else {
						// Names not in the field map are read straight from the document, for
						// example $b$ becomes doc['b'].value.
						param = param.replace("$" + paramSubStr + "$", "doc['" + paramSubStr + "'].value"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				if (arr.size() > 0) {
					script = new Script(ScriptType.INLINE, "painless", param, params); //$NON-NLS-1$
				} else {
					script = new Script(ScriptType.INLINE, "painless", param, new HashMap<>()); //$NON-NLS-1$
				}
			} else {
				script = new Script(ScriptType.INLINE, "painless", param, new HashMap<>()); //$NON-NLS-1$
			}
			break;
		}
		return script;
	}

	/**
	 * returns script of functions such as abs, sqrt
	 * 
	 * @param param
	 * @param function
	 * @param grammarUtil
	 * @return script
	 */
	private Script getOneParamFuncScript(String param, String function, GrammarUtil grammarUtil) {
		Script script;
		// Field values are turned into a string and parsed, so any stored type reaches Math as a
		// double.
		if (grammarUtil.getFieldScriptMap().containsKey(param)) {
			Map<String, Object> params = new HashMap<>();
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param);
			params.put("rex", arr); //$NON-NLS-1$
			script = new Script(ScriptType.INLINE, "painless", //$NON-NLS-1$
					"return Math." + function + "(Double.parseDouble(params.rex[0] + \"\"))", params); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			if (param.startsWith("doc.")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return Math." + function + "(" + param + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						new HashMap<>());
			} else {
				script = new Script(ScriptType.INLINE, "painless", "return Math." + function + "(" + param + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						new HashMap<>());
			}

		}

		return script;
	}

	/**
	 * returns script with two parameter
	 * 
	 * @param param1
	 * @param param2
	 * @param functionName
	 * @param grammarUtil
	 * @return
	 */
	public Script getTwoParamScript(String param1, String param2, String functionName, GrammarUtil grammarUtil) {
		Script script = null;
		switch (functionName) {
		case "pow":
			script = getTwoParamFuncScript(param1, param2, "pow", grammarUtil);
			break;
		case "round":
			script = getTwoParamFuncScript(param1, param2, "round", grammarUtil);
			break;
		case "indexof":
			script = getTwoParamFuncScript(param1, param2, "indexOf", grammarUtil);
			break;
		case "substr":
			Map<String, Object> params = new HashMap<>();
			// Without a "doc." prefix, param1 is taken as a field name and read as
			// doc['param1'].value.
			if (param1.startsWith("doc.")) { //$NON-NLS-1$
				script = new Script(ScriptType.INLINE, "painless", "return " + param1 + ".substring(" + param2 + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						params);
			} else {
				script = new Script(ScriptType.INLINE, "painless", //$NON-NLS-1$
						"return doc['" + param1 + "'].value.substring(" + param2 + ")", params); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			break;
		}
		return script;
	}

	/**
	 * returns script of functions such as pow, round
	 * 
	 * @param param1
	 * @param param2
	 * @param function
	 * @param grammarUtil
	 * @return
	 */
	private Script getTwoParamFuncScript(String param1, String param2, String function, GrammarUtil grammarUtil) {
		String prefix = "return Math."; //$NON-NLS-1$
		Script script;
		// Four branches, one for each combination of which operands are field-map names. Field
		// names go into the rex list in argument order, and literals are inlined into the script.
		if (grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2)) {
			Map<String, Object> params = new HashMap<>();
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			arr.add(param2);
			params.put("rex", arr); //$NON-NLS-1$
			String suffix = "(params.rex[0], params.rex[1])"; //$NON-NLS-1$
			if (function.equalsIgnoreCase("pow")) { //$NON-NLS-1$
				suffix = "(Double.parseDouble(params.rex[0] + \"\"), Double.parseDouble(params.rex[1] + \"\"))"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			String scriptStr = prefix + function + suffix;
			// indexOf is a String method, so it is called on the first operand instead of through
			// Math.
			if (function.equals("indexOf")) { //$NON-NLS-1$
				prefix = "params.rex[0]."; //$NON-NLS-1$
				suffix = "(params.rex[1])"; //$NON-NLS-1$
				scriptStr = prefix + function + suffix;
			} else if (function.equalsIgnoreCase("round")) { //$NON-NLS-1$
				Map<String, String> placeHolderMap = new HashMap<>();
				placeHolderMap.put("value", "Double.parseDouble(params.rex[0] + \"\")"); //$NON-NLS-1$ //$NON-NLS-2$
				// setScale needs an int, so the parsed double is truncated.
				placeHolderMap.put("places", "(int) Double.parseDouble(params.rex[1] + \"\")"); //$NON-NLS-1$ //$NON-NLS-2$
				// Rounds through BigDecimal built from Double.toString, so 2.345 with places 2
				// gives 2.35 under HALF_UP rather than being affected by the binary value.
				scriptStr = ScriptUtil.renderScript(
						"def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", //$NON-NLS-1$
						placeHolderMap);
			}
			script = new Script(ScriptType.INLINE, "painless", scriptStr, params); //$NON-NLS-1$
		} else if (grammarUtil.getFieldScriptMap().containsKey(param1)
				&& !grammarUtil.getFieldScriptMap().containsKey(param2)) {
			Map<String, Object> params = new HashMap<>();
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			params.put("rex", arr); //$NON-NLS-1$
			String suffix = "(params.rex[0]," + param2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			if (function.equals("pow")) { //$NON-NLS-1$
				suffix = "(Double.parseDouble(params.rex[0]+ \"\")," + param2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			String scriptStr = prefix + function + suffix;
			if (function.equals("indexOf")) { //$NON-NLS-1$
				prefix = "params.rex[0]."; //$NON-NLS-1$
				suffix = "(" + param2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				scriptStr = prefix + function + suffix;
			} else if (function.equalsIgnoreCase("round")) { //$NON-NLS-1$
				Map<String, String> placeHolderMap = new HashMap<>();
				placeHolderMap.put("value", "Double.parseDouble(params.rex[0] + \"\")"); //$NON-NLS-1$ //$NON-NLS-2$
				placeHolderMap.put("places", param2); //$NON-NLS-1$
				scriptStr = ScriptUtil.renderScript(
						"def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", //$NON-NLS-1$
						placeHolderMap);
			}
			script = new Script(ScriptType.INLINE, "painless", scriptStr, params); //$NON-NLS-1$
		} else if (!grammarUtil.getFieldScriptMap().containsKey(param1)
				&& grammarUtil.getFieldScriptMap().containsKey(param2)) {
			Map<String, Object> params = new HashMap<>();
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param2);
			params.put("rex", arr); //$NON-NLS-1$
			String suffix = "(" + param1 + ", params.rex[0])"; //$NON-NLS-1$ //$NON-NLS-2$
			if (function.equalsIgnoreCase("pow")) { //$NON-NLS-1$
				suffix = "(" + param1 + ", Double.parseDouble(params.rex[0] + \"\"))"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			String scriptStr = prefix + function + suffix;
			if (function.equals("indexOf")) { //$NON-NLS-1$
				prefix = param1 + "."; //$NON-NLS-1$
				suffix = "(params.rex[0])"; //$NON-NLS-1$
				scriptStr = prefix + function + suffix;
			} else if (function.equalsIgnoreCase("round")) { //$NON-NLS-1$
				Map<String, String> placeHolderMap = new HashMap<>();
				placeHolderMap.put("value", param1); //$NON-NLS-1$
				placeHolderMap.put("places", "(int) Double.parseDouble(params.rex[0] + \"\")"); //$NON-NLS-1$ //$NON-NLS-2$
				scriptStr = ScriptUtil.renderScript(
						"def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", //$NON-NLS-1$
						placeHolderMap);
			}
			script = new Script(ScriptType.INLINE, "painless", scriptStr, params); //$NON-NLS-1$
		} else {
			String suffix = "(" + param1 + "," + param2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String scriptStr = prefix + function + suffix;
			if (function.equals("indexOf")) { //$NON-NLS-1$
				prefix = param1 + "."; //$NON-NLS-1$
				suffix = "(" + param2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				scriptStr = prefix + function + suffix;
			} else if (function.equalsIgnoreCase("round")) { //$NON-NLS-1$
				Map<String, String> placeHolderMap = new HashMap<>();
				placeHolderMap.put("value", param1); //$NON-NLS-1$
				placeHolderMap.put("places", param2); //$NON-NLS-1$
				scriptStr = ScriptUtil.renderScript(
						"def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", //$NON-NLS-1$
						placeHolderMap);
			}
			script = new Script(ScriptType.INLINE, "painless", scriptStr, new HashMap<>()); //$NON-NLS-1$
		}
		return script;
	}

	/**
	 * returns script with three parameter
	 * 
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param functionName
	 * @param grammarUtil
	 * @return
	 */
	public Script getThreeParamScript(String param1, String param2, String param3, String functionName,
			GrammarUtil grammarUtil) {
		Script script = null;
		switch (functionName) {
		case "substr":
			script = getThreeParamFuncScript(param1, param2, param3, "substring", grammarUtil);
			break;
		}
		return script;
	}

	/**
	 * returns script of functions such as substring
	 * 
	 * @param param1
	 * @param param2
	 * @param param3
	 * @param function
	 * @param grammarUtil
	 * @return
	 */
	private Script getThreeParamFuncScript(String param1, String param2, String param3, String function,
			GrammarUtil grammarUtil) {
		Script script;
		// rex slots are filled in argument order for the field-map operands only. For example,
		// when param2 is a literal, param3 becomes params.rex[1].
		if (grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2)
				&& grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = "params.rex[0]." + function + "(params.rex[1], params.rex[2])"; //$NON-NLS-1$ //$NON-NLS-2$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			arr.add(param2);
			arr.add(param3);
			script = createScriptField(scriptStr, arr);
		} else if (grammarUtil.getFieldScriptMap().containsKey(param1)
				&& grammarUtil.getFieldScriptMap().containsKey(param2)
				&& !grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = "params.rex[0]." + function + "(params.rex[1], " + param3 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			arr.add(param2);
			script = createScriptField(scriptStr, arr);
		} else if (grammarUtil.getFieldScriptMap().containsKey(param1)
				&& !grammarUtil.getFieldScriptMap().containsKey(param2)
				&& grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = "params.rex[0]." + function + "(" + param2 + ",params.rex[1])"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			arr.add(param3);
			script = createScriptField(scriptStr, arr);
		} else if (!grammarUtil.getFieldScriptMap().containsKey(param1)
				&& grammarUtil.getFieldScriptMap().containsKey(param2)
				&& grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = param1 + "." + function + "(params.rex[0],params.rex[1])"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param2);
			arr.add(param3);
			script = createScriptField(scriptStr, arr);
		} else if (!grammarUtil.getFieldScriptMap().containsKey(param1)
				&& !grammarUtil.getFieldScriptMap().containsKey(param2)
				&& grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = param1 + "." + function + "(" + param2 + ",params.rex[0])"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param3);
			script = createScriptField(scriptStr, arr);
		} else if (!grammarUtil.getFieldScriptMap().containsKey(param1)
				&& grammarUtil.getFieldScriptMap().containsKey(param2)
				&& !grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = param1 + "." + function + "(params.rex[0]," + param3 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param2);
			script = createScriptField(scriptStr, arr);
		} else if (grammarUtil.getFieldScriptMap().containsKey(param1)
				&& !grammarUtil.getFieldScriptMap().containsKey(param2)
				&& !grammarUtil.getFieldScriptMap().containsKey(param3)) {
			String scriptStr = "params.rex[0]." + function + "(" + param2 + "," + param3 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ArrayList<Object> arr = new ArrayList<>();
			arr.add(param1);
			script = createScriptField(scriptStr, arr);
		} else {
			Map<String, Object> params = new HashMap<>();
			script = new Script(ScriptType.INLINE, "painless", //$NON-NLS-1$
					"return " + param1 + "." + function + "(" + param2 + "," + param3 + ")", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					params);
		}

		return script;
	}

	/**
	 * create script for the given script string and arguments
	 * 
	 * @param scriptStr
	 * @param arr
	 * @return script
	 */
	private Script createScriptField(String scriptStr, ArrayList<Object> arr) {
		Map<String, Object> params = new HashMap<>();
		params.put("rex", arr); //$NON-NLS-1$
		return new Script(ScriptType.INLINE, "painless", "return " + scriptStr, params); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * sets params field
	 * 
	 * @param id
	 * @param grammarUtil
	 * @return
	 */
	public String setParamsField(String id, GrammarUtil grammarUtil) {
		// Only names in the field map are turned into references; any other id is returned
		// unchanged as script text.
		if (grammarUtil.getFieldScriptMap().containsKey(id)) {
			// The shared "rex" list in paramsMap is extended rather than replaced, so indexes
			// handed out earlier stay valid across calls on this instance.
			ArrayList<Object> params = (ArrayList<Object>) grammarUtil.getParamsMap().get("rex"); //$NON-NLS-1$
			if (params == null) {
				params = new ArrayList<>();
			}
			int size = params.size();
			// Repeated names reuse their slot. For example, fields x, y, x give params.rex[0],
			// params.rex[1], params.rex[0].
			if (!params.contains(id)) {
				params.add(id);
				grammarUtil.getParamsMap().put("rex", params); //$NON-NLS-1$
				id = "params.rex[" + size + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				int index = params.indexOf(id);
				id = "params.rex[" + index + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return id;
	}

	/**
	 * based on type of condition, retrieve the condition. It is stored in the
	 * condition string / id-operator-value triplet.
	 * 
	 * @param conditionFromQueue
	 * @return the condition string
	 */
	public String getConditionStr(Condition conditionFromQueue) {
		String condition;
		if (conditionFromQueue.isUseConditionField()) {
			condition = conditionFromQueue.getCondition();
		} else {
			String id = conditionFromQueue.getId();
			if (id.startsWith("doc.")) { //$NON-NLS-1$
				id = "doc['" + formatValue(id) + "'].value"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			// Parts are joined without spaces. For example, id doc.a.value, operator ">", value 5
			// gives doc['a'].value>5.
			condition = id + conditionFromQueue.getOperator() + conditionFromQueue.getValue();
		}
		return condition;
	}

	/**
	 * sets the condition, depending on whether conditionField is used.
	 * 
	 * @param condition
	 * @param id
	 * @param operator
	 * @param value
	 * @param useConditionField
	 * @param strCondition
	 */
	public void setCondition(Condition condition, String id, String operator, String value, boolean useConditionField,
			String strCondition) {
		condition.setId(id);
		condition.setUseConditionField(useConditionField);
		// use the condition string if the condition field is used
		if (useConditionField == true) {
			condition.setCondition(strCondition);
		} else { // assign operator/value
			condition.setOperator(operator);
			condition.setValue(value);
		}
	}

	/**
	 * formats value fields
	 * 
	 * @param value
	 * @return new value
	 */
	public String formatValue(String value) {
		StringBuilder newValue = new StringBuilder();
		if (value.startsWith("doc.")) { //$NON-NLS-1$
			// Worked examples: "doc.a.b.value" splits into 4 parts and yields "a.b"; "doc.a.value"
			// yields "a"; "doc.a" also yields "a". Input not starting with "doc." yields "", and
			// "doc." alone throws ArrayIndexOutOfBoundsException.
			String[] idArr = value.split("\\."); //$NON-NLS-1$
			int len = idArr.length;
			if (len > 3) {
				for (int i = 1; i < len - 1; i++) {
					newValue.append(idArr[i]);
					if (i != len - 2) {
						newValue.append("."); //$NON-NLS-1$
					}
				}
			} else {
				newValue.append(idArr[1]);
			}
		}
		return newValue.toString();
	}

	/**
	 * returns timestamp of day based on given inputs
	 * 
	 * @param ctx
	 * @return script
	 */
	public Script relativeTime_Day(NetForestParser.TimeFuncContext ctx) {
		// The result is in epoch seconds, not milliseconds.
		long unixTime = System.currentTimeMillis() / 1000L;
		long relative_Time = 0L;
		int daysCount = 0;
		// The operator is the second character of the argument text.
		String opeartor = ctx.getChild(6).getText().substring(1, 2);
		// Removes lowercase letters, '+', '-', '@' and double quotes so that only the digits
		// remain; text that still fails to parse leaves the count at zero, and the script returns
		// the current time.
		String daysText = ctx.getChild(6).getText().replaceAll("[[a-z\\+\\-\\@\"]]", "");
		try {
			daysCount = Integer.parseInt(daysText);
		} catch (NumberFormatException e) {
			// count stays zero
		}
		// Any operator other than "+" subtracts. With daysCount 2 the shift is 2 * 86400 = 172800
		// seconds.
		if (opeartor.equals("+")) { //$NON-NLS-1$
			relative_Time = unixTime + (24 * 60 * 60) * daysCount;
		} else {
			relative_Time = unixTime - (24 * 60 * 60) * daysCount;
		}
		return new Script(ScriptType.INLINE, "painless", "return " + relative_Time, new HashMap<>());
	}

	/**
	 * returns the current timestamp shifted by the given hours
	 * 
	 * @param ctx
	 * @return script object
	 */
	public Script relativeTime_Hour(NetForestParser.TimeFuncContext ctx) {
		long unixTime = System.currentTimeMillis() / 1000L;
		long relative_Time = 0L;
		int hoursCount = 0;
		String opeartor = ctx.getChild(6).getText().substring(1, 2);
		String hoursText = ctx.getChild(6).getText().replaceAll("[[a-z\\+\\@\\-\"]]", "");
		try {
			hoursCount = Integer.parseInt(hoursText);
		} catch (NumberFormatException e) {
			// count stays zero
		}
		if (opeartor.equals("+")) { //$NON-NLS-1$
			// With hoursCount 3 the shift is 3 * 3600 = 10800 seconds; any operator other than "+"
			// subtracts.
			relative_Time = unixTime + 60 * 60 * hoursCount;
		} else {
			relative_Time = unixTime - 60 * 60 * hoursCount;
		}
		return new Script(ScriptType.INLINE, "painless", "return " + relative_Time, new HashMap<>());
	}

	/**
	 * Shifts the current time by the given minutes using the operator, and returns
	 * the script.
	 * 
	 * @param ctx
	 * @return the script
	 */
	public Script relativeTime_Minute(NetForestParser.TimeFuncContext ctx) {
		long unixTime = System.currentTimeMillis() / 1000L;
		Script script = null;
		long relative_Time = 0L;
		int minutesCount = 0;
		String opeartor = ctx.getChild(6).getText().substring(1, 2);
		String minutes = ctx.getChild(6).getText().replaceAll("[[a-z\\+\\@\"\\-]+]", "");
		try {
			minutesCount = Integer.valueOf(minutes);
		} catch (NumberFormatException e) {
			// count stays zero
		}
		// Unlike the day and hour variants, an operator other than "+" or "-" gives a null script.
		if (opeartor.equals("+")) { //$NON-NLS-1$
			relative_Time = unixTime + 60 * minutesCount;
			script = new Script(ScriptType.INLINE, "painless", "return " + relative_Time, new HashMap<>());
		} else if (opeartor.equals("-")) {
			relative_Time = unixTime - 60 * minutesCount;
			script = new Script(ScriptType.INLINE, "painless", "return " + relative_Time, new HashMap<>());
		}
		return script;
	}

	/**
	 * returns the given time in the given time format
	 * 
	 * @param ctx
	 * @param grammarUtil
	 * @return the script
	 * @throws ParseException
	 */
	public Script strfTime(NetForestParser.TimeFuncContext ctx, GrammarUtil grammarUtil) throws ParseException {
		String format = "", timeStr = "";
		Script script = null;
		String starttime = ctx.getChild(2).getText();
		String timeFormat = ctx.getChild(4).getText();
		// SimpleDateFormat has no '%' directives, so they are stripped, and T is quoted so it is
		// emitted as a literal.
		if (timeFormat.contains("%") || timeFormat.contains("T")) {
			format = timeFormat.replaceAll("%", "").replaceAll("T", "'T'").replaceAll("V", "W");
		} else {
			format = timeFormat;
		}
		// find out if the timestamp is a document field, now, or an epoch or
		// relative timestamp.
		if (starttime.startsWith("doc.") && starttime.endsWith(".value")) {
			// The format text is pasted into the script as the SimpleDateFormat argument, so it
			// must already be a Painless string expression with its own quotes.
			timeStr = "doc['" + formatValue(starttime) + "'].value";
			// Date fields expose epoch milliseconds through .millis, so no scaling is needed here.
			script = new Script(ScriptType.INLINE, "painless",
					"return new SimpleDateFormat(" + format + ").format(new Date(" + timeStr + ".millis))",
					new HashMap<>());
		} else if (starttime.startsWith("now")) { // new Date()
			// The "now" branch takes its format from child 6, not from the converted format in
			// child 4.
			String nowFormat = ctx.getChild(6).getText().replaceAll("[\\%]+", "");
			script = new Script(ScriptType.INLINE, "painless",
					"return new SimpleDateFormat(" + nowFormat + ").format(new Date(new Date().getTime()))",
					new HashMap<>());
		} else { // epoch and relative timestamp
			String param2 = setParamsField(starttime, grammarUtil);
			// Epoch input is in seconds and is multiplied by 1000 for Date. The shared params map
			// is passed because setParamsField may just have added the start time to its rex list.
			script = new Script(ScriptType.INLINE, "painless",
					"long pilli=" + param2 + ";long pilli1=pilli*1000;return new SimpleDateFormat(" + format
							+ ").format(new Date(pilli1));",
					grammarUtil.getParamsMap());
		}
		return script;
	}

	/**
	 * returns time in epoch format
	 * 
	 * @param ctx
	 * @param grammarUtil
	 */
	public Script strpTime(NetForestParser.TimeFuncContext ctx, GrammarUtil grammarUtil) throws ParseException {
		String strFormat = "";
		Script script = null;
		StringBuilder fields = new StringBuilder();
		// Joins all children between the parentheses and then splits on ','. The text needs at
		// least one comma, or strpTimeArray[1] throws. A comma inside the time or the format also
		// splits it.
		for (int x = 2; x < ctx.getChildCount() - 1; x++) {
			fields.append(ctx.getChild(x).getText());
		}
		String[] strpTimeArray = fields.toString().split(",");
		String time = strpTimeArray[0];
		String matchTimeFormat = strpTimeArray[1];
		if (matchTimeFormat.contains("%") || matchTimeFormat.contains("T")) {
			strFormat = matchTimeFormat.replaceAll("%", "").replaceAll("T", "'T'");
		} else {
			strFormat = matchTimeFormat;
		}
		// A time starting with "doc." produces no script and the method returns null.
		if (!time.startsWith("doc.")) {
			String param1 = setParamsField(time, grammarUtil);
			script = new Script(ScriptType.INLINE, "painless",
					"return " + "new SimpleDateFormat(" + strFormat + ").parse(" + param1 + ").getTime()/1000",
					grammarUtil.getParamsMap());
		}
		return script;
	}

	public Script time() {
		// Epoch seconds as a string.
		return new Script(ScriptType.INLINE, "painless", "Long.toString(new Date().getTime()/1000)", new HashMap<>());
	}

	public Script now() {
		return new Script(ScriptType.INLINE, "painless", "Long.toString(new Date().getTime()/1000)", new HashMap<>());
	}
}
