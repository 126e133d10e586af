/*
 * Turns grammar function calls and conditions into Painless inline scripts for Elasticsearch.
 * Names registered in fieldScriptMap count as document fields. The builders read them as
 * doc['name'].value and list them under the "rex" key of the script params, while any other
 * argument is pasted into the source text as written. Dispatch methods map a function name of a
 * given arity to a private builder and return null for names they do not match. setParamsField and
 * getConditionStr rewrite identifiers the same way for conditions, and setParamsField collects
 * field names into the shared paramsMap.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.Condition;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class GrammarPipeUtil {
    /**
     * Names registered as fields. The builders test only key membership here, not the Script
     * values, to choose how an argument is rendered. ConcurrentHashMap rejects null keys and
     * values, so populating with null throws.
     */
    private Map<String, Script> fieldScriptMap = new ConcurrentHashMap<>();
    /**
     * Script parameters gathered across calls; setParamsField keeps its running list of field
     * names here under "rex".
     */
    private Map<String, Object> paramsMap = new ConcurrentHashMap<>();

    public Map<String, Script> getFieldScriptMap() {
        return fieldScriptMap;
    }

    public void populateFieldScriptMap(String name, Script script) {
        fieldScriptMap.put(name, script);
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public void populateParamsMap(String paramName, ArrayList<Object> paramlist) {
        paramsMap.put(paramName, paramlist);
    }

    /**
     * Returns null for any name other than "random". That script draws rand.nextInt with a bound
     * of 2^31−1 and adds 1, so results run from 1 to 2147483647.
     */
    public Script getNoParamScript(String functionName) {
        Script script = null;
        switch (functionName) {

            case "random":
                script = new Script(ScriptUtil.renderScript("Random rand = new Random();" +
                        "int  n = rand.nextInt((Math.pow(2,31)-1).intValue()) + 1;return n;", null));
                break;

        }
        return script;
    }

    /**
     * Returns null for an unmatched name. Field membership is checked in the grammarUtil
     * argument's map, not in this object's, unless the caller passes this. "ceiling" is rendered
     * as Math.ceil.
     */
    public Script getOneParamScript(String param, String functionName, GrammarPipeUtil grammarUtil) {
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
            // There are four renderings. A registered field returns null when the document has no
            // value, and otherwise doc['p'].value.length(). A quoted literal calls length() on
            // itself. Text already starting with "doc." gets ".length()" appended. Anything else
            // becomes "doc.p.value.length()".
            case "len":
                if (grammarUtil.getFieldScriptMap().containsKey(param)) {
                    Map<String, Object> params = new HashMap<>();
                    ArrayList<Object> arr = new ArrayList<>();
                    arr.add(param);
                    params.put("rex", arr);
                    script = new Script(ScriptType.INLINE, "painless", "if (doc['" + param + "'].empty) {return null} doc['" +
                            param + "'].value.length()", params);
                } else {
                    if (param.startsWith("\"")) {
                        script = new Script(ScriptType.INLINE, "painless", param + ".length()", new HashMap<>());

                    } else {
                        if (param.startsWith("doc.")) {
                            script = new Script(ScriptType.INLINE, "painless", param + ".length()", new HashMap<>());
                        } else {
                            script = new Script(ScriptType.INLINE, "painless", "doc." + param + ".value.length()", new HashMap<>());
                        }
                    }

                }
                break;
            // min and max skip the field-map check, so even a registered name is rendered as
            // "doc.name.value.min()" rather than through doc['name'].
            case "min":
                if (param.startsWith("doc.")) {
                    script = new Script(ScriptType.INLINE, "painless", param + ".min()", new HashMap<>());
                } else {
                    script = new Script(ScriptType.INLINE, "painless", "doc." + param + ".value.min()", new HashMap<>());
                }
                break;
            case "max":
                if (param.startsWith("doc.")) {
                    script = new Script(ScriptType.INLINE, "painless", param + ".max()", new HashMap<>());
                } else {
                    script = new Script(ScriptType.INLINE, "painless", "doc." + param + ".value.max()", new HashMap<>());
                }
                break;

        }
        return script;

    }

    /**
     * For a registered field "price" and function "abs", the result is "if (doc['price'].empty)
     * {return null} Math.abs(Double.parseDouble(doc['price'].value + \"\"))" with rex ["price"].
     * Appending "" turns the value into text first, so parseDouble reads numeric and string values
     * alike. Otherwise the parameter is inlined as "Math.abs(<param>)" with empty params.
     */
    private Script getOneParamFuncScript(String param, String function, GrammarPipeUtil grammarUtil) {
        Script script;
        if (grammarUtil.getFieldScriptMap().containsKey(param)) {
            Map<String, Object> params = new HashMap<>();
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param);
            params.put("rex", arr);
            script = new Script(ScriptType.INLINE, "painless", "if (doc['" + param + "'].empty) {return null} Math." + function
                    + "(Double.parseDouble(doc['" + param + "'].value + \"\"))", params);
        } else {
            if (param.startsWith("doc.")) {
                script = new Script(ScriptType.INLINE, "painless", "Math." + function + "(" + param + ")", new HashMap<>());
            } else {
                script = new Script(ScriptType.INLINE, "painless", "Math." + function + "(" + param + ")", new HashMap<>());
            }
        }
        return script;
    }

    /**
     * Maps "pow", "round" and "indexof" (rendered as indexOf) to the two-argument builder; any
     * other name yields null.
     */
    public Script getTwoParamScript(String param1, String param2, String functionName, GrammarPipeUtil grammarUtil) {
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
        }
        return script;
    }

    /**
     * Branches on which of the two arguments are registered fields: both, first only, second only,
     * or neither. Each field argument becomes doc['p'].value and is listed in rex in argument
     * order. The default text is "Math.<function>(a, b)". pow wraps field values in parseDouble,
     * indexOf switches to receiver form "a.indexOf(b)", and round replaces the text with a
     * BigDecimal template.
     */
    private Script getTwoParamFuncScript(String param1, String param2, String function, GrammarPipeUtil grammarUtil) {
        Script script;
        String prefix = "Math.";

        // Example: pow with fields x and y gives "Math.pow(Double.parseDouble(doc['x'].value +
        // \"\"), Double.parseDouble(doc['y'].value + \"\"))" with rex ["x", "y"].
        if (grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2)) {
            Map<String, Object> params = new HashMap<>();
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            arr.add(param2);
            params.put("rex", arr);
            String suffix = "(" + "doc['" + param1 + "'].value" + ", " + "doc['" + param2 + "'].value" + ")";

            if (function.equalsIgnoreCase("pow")) {
                suffix = "(" + "Double.parseDouble(doc['" + param1 + "'].value + \"\")" + ", " + "Double.parseDouble(doc['" + param2 + "'].value + \"\")" + ")";

            }
            String scriptStr = prefix + function + suffix;
            // indexOf is a string method, not a Math one, so the prefix becomes the first
            // argument. For fields name and key the result is
            // "doc['name'].value.indexOf(doc['key'].value)".
            if (function.equals("indexOf")) {
                prefix = "doc['" + param1 + "'].value.";
                suffix = "(" + "doc['" + param2 + "'].value)";
                scriptStr = prefix + function + suffix;
            } else if (function.equalsIgnoreCase("round")) {
                Map<String, String> placeHolderMap = new HashMap<>();
                placeHolderMap.put("value", "Double.parseDouble(doc['" + param1 + "'].value + \"\")");
                // The places value is parsed as a double and cast to int, because setScale needs
                // an int scale.
                placeHolderMap.put("places", "(int) Double.parseDouble(doc['" + param2 + "'].value + \"\")");
                scriptStr = ScriptUtil.renderScript("def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); " +
                        "bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", placeHolderMap);
            }
            script = new Script(ScriptType.INLINE, "painless", scriptStr, params);

        } else if (grammarUtil.getFieldScriptMap().containsKey(param1) && !grammarUtil.getFieldScriptMap().containsKey(param2)) {
            Map<String, Object> params = new HashMap<>();
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            params.put("rex", arr);
            String suffix = "(" + "doc['" + param1 + "'].value" + "," + param2 + ")";

            if (function.equals("pow")) {
                suffix = "(" + "Double.parseDouble(doc['" + param1 + "'].value + \"\")" + "," + param2 + ")";
            }
            String scriptStr = prefix + function + suffix;
            if (function.equals("indexOf")) {
                prefix = "doc['" + param1 + "'].value.";
                suffix = "(" + param2 + ")";
                scriptStr = prefix + function + suffix;
            } else if (function.equalsIgnoreCase("round")) {
                Map<String, String> placeHolderMap = new HashMap<>();
                placeHolderMap.put("value", "Double.parseDouble(doc['" + param1 + "'].value + \"\")");
                placeHolderMap.put("places", param2);
                scriptStr = ScriptUtil.renderScript("def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); " +
                        "bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", placeHolderMap);
            }
            script = new Script(ScriptType.INLINE, "painless", scriptStr, params);
        } else if (!grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2)) {
            Map<String, Object> params = new HashMap<>();
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param2);
            params.put("rex", arr);
            String suffix = "(" + param1 + ", " + "doc['" + param2 + "'].value" + ")";

            if (function.equalsIgnoreCase("pow")) {
                suffix = "(" + param1 + ", " + "Double.parseDouble(doc['" + param2 + "'].value + \"\")" + ")";
            }
            String scriptStr = prefix + function + suffix;
            if (function.equals("indexOf")) {
                prefix = param1 + ".";
                suffix = "(" + "doc['" + param2 + "'].value)";
                scriptStr = prefix + function + suffix;
            } else if (function.equalsIgnoreCase("round")) {
                Map<String, String> placeHolderMap = new HashMap<>();
                placeHolderMap.put("value", param1);
                placeHolderMap.put("places", "(int) Double.parseDouble(doc['" + param2 + "'].value + \"\")");
                scriptStr = ScriptUtil.renderScript("def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); " +
                        "bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", placeHolderMap);
            }
            script = new Script(ScriptType.INLINE, "painless", scriptStr, params);
        } else {
            String suffix = "(" + param1 + "," + param2 + ")";
            String scriptStr = prefix + function + suffix;
            if (function.equals("indexOf")) {
                prefix = param1 + ".";
                suffix = "(" + param2 + ")";
                scriptStr = prefix + function + suffix;
            } else if (function.equalsIgnoreCase("round")) {
                Map<String, String> placeHolderMap = new HashMap<>();
                placeHolderMap.put("value", param1);
                placeHolderMap.put("places", param2);
                scriptStr = ScriptUtil.renderScript("def value=<value>; def places=<places>; BigDecimal bd = new BigDecimal(Double.toString(value)); " +
                        "bd = bd.setScale(places, RoundingMode.HALF_UP); return bd.doubleValue();", placeHolderMap);
            }
            script = new Script(ScriptType.INLINE, "painless", scriptStr, new HashMap<>());

        }
        return script;
    }

    /**
     * Only "substr" is matched, and it is rendered as the string method substring; any other name
     * yields null.
     */
    public Script getThreeParamScript(String param1, String param2, String param3, String functionName, GrammarPipeUtil grammarUtil) {
        Script script = null;
        switch (functionName) {

            case "substr":
                script = getThreeParamFuncScript(param1, param2, param3, "substring", grammarUtil);
                break;
        }
        return script;
    }

    /**
     * The seven explicit branches cover every mix of field and non-field arguments except "none
     * are fields". Each field argument is rendered as doc['p'].value and added to rex in argument
     * order. Example: substr with registered field title, "0" and "5" takes the first-only branch
     * and gives "doc['title'].value.substring(0,5)" with rex ["title"].
     */
    private Script getThreeParamFuncScript(String param1, String param2, String param3, String function, GrammarPipeUtil grammarUtil) {
        Script script;

        if (grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2) && grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = "doc['" + param1 + "'].value." + function + "(" + "doc['" + param2 + "'].value," + " doc['" + param3 + "'].value)";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            arr.add(param2);
            arr.add(param3);
            script = createScriptField(scriptStr, arr);

        } else if (grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2) && !grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = "doc['" + param1 + "'].value." + function + "(doc['" + param2 + "'].value," + param3 + ")";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            arr.add(param2);
            script = createScriptField(scriptStr, arr);
        } else if (grammarUtil.getFieldScriptMap().containsKey(param1) && !grammarUtil.getFieldScriptMap().containsKey(param2) && grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = "doc['" + param1 + "'].value." + function + "(" + param2 + ",doc['" + param3 + "'].value)";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            arr.add(param3);
            script = createScriptField(scriptStr, arr);
        } else if (!grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2) && grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = param1 + "." + function + "(doc['" + param2 + "'].value," + "doc['" + param3 + "'].value)";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param2);
            arr.add(param3);
            script = createScriptField(scriptStr, arr);
        } else if (!grammarUtil.getFieldScriptMap().containsKey(param1) && !grammarUtil.getFieldScriptMap().containsKey(param2) && grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = param1 + "." + function + "(" + param2 + ",doc['" + param3 + "'].value)";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param3);
            script = createScriptField(scriptStr, arr);
        } else if (!grammarUtil.getFieldScriptMap().containsKey(param1) && grammarUtil.getFieldScriptMap().containsKey(param2) && !grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = param1 + "." + function + "(doc['" + param2 + "'].value," + param3 + ")";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param2);
            script = createScriptField(scriptStr, arr);
        } else if (grammarUtil.getFieldScriptMap().containsKey(param1) && !grammarUtil.getFieldScriptMap().containsKey(param2) && !grammarUtil.getFieldScriptMap().containsKey(param3)) {
            String scriptStr = "doc['" + param1 + "'].value." + function + "(" + param2 + "," + param3 + ")";
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(param1);
            script = createScriptField(scriptStr, arr);
        } else {
            script = new Script(ScriptType.INLINE, "painless", param1 + "." + function + "(" + param2 + "," + param3 + ")", new HashMap<>());

        }
        return script;

    }

    /**
     * Wraps a finished source string in an inline Painless script whose params map has the given
     * field list under "rex".
     */
    private Script createScriptField(String scriptStr, ArrayList<Object> arr) {
        Map<String, Object> params = new HashMap<>();
        params.put("rex", arr);
        return new Script(ScriptType.INLINE, "painless", scriptStr, params);
    }

    /**
     * A registered id is added once to the shared "rex" list in grammarUtil's paramsMap; the list
     * is created on first use. The method then returns "doc['id'].value". Any other id is returned
     * unchanged and the map is left alone.
     */
    public String setParamsField(String id, GrammarPipeUtil grammarUtil) {
        if (grammarUtil.getFieldScriptMap().containsKey(id)) {
            ArrayList<Object> params = (ArrayList<Object>) grammarUtil.getParamsMap().get("rex");
            if (params == null) {
                params = new ArrayList<>();
            }
            // The contains check keeps a field from being listed twice when a condition refers to
            // it more than once; either way the same doc['id'].value text is returned.
            if (!params.contains(id)) {
                params.add(id);
                grammarUtil.getParamsMap().put("rex", params);
                id = "doc['" + id + "'].value";
            } else {
                id = "doc['" + id + "'].value";
            }
        }
        return id;
    }

    /**
     * With useConditionField set, the stored condition text is returned as is. Otherwise id,
     * operator and value are joined with no spaces added. A "doc."-prefixed id is rewritten
     * through formatValue, so id "doc.age.value", operator ">" and value "30" give
     * "doc['age'].value>30".
     */
    public String getConditionStr(Condition conditionFromQueue) {
        String condition;
        if (conditionFromQueue.isUseConditionField()) {
            condition = conditionFromQueue.getCondition();
        } else {
            String id = conditionFromQueue.getId();
            if (id.startsWith("doc.")) {
                id = "doc['" + formatValue(id) + "'].value";
            }
            condition = id + conditionFromQueue.getOperator() + conditionFromQueue.getValue();
        }
        return condition;
    }

    /**
     * Depending on the flag, only the raw condition or only the operator and value are written.
     * The other fields of the Condition are left untouched by this call.
     */
    public void setCondition(Condition condition, String id, String operator, String value, boolean useConditionField, String strCondition) {
        condition.setId(id);
        condition.setUseConditionField(useConditionField);
        if (useConditionField) {
            condition.setCondition(strCondition);
        } else {
            condition.setOperator(operator);
            condition.setValue(value);
        }

    }

    /**
     * Drops the leading "doc" segment and the last one. "doc.age.value" splits into 3 parts and
     * yields "age", while "doc.a.b.value" splits into 4 parts and yields "a.b". With 2 parts, as
     * in "doc.age", arr[1] gives "age". Input not starting with "doc." returns an empty string.
     */
    public String formatValue(String value) {
        StringBuilder newValue = new StringBuilder();
        if (value.startsWith("doc.")) {
            String arr[] = value.split("\\.");
            int len = arr.length;
            if (len > 3) {
                for (int i = 1; i < len - 1; i++) {
                    newValue.append(arr[i]);
                    if (i != len - 2)
                        newValue.append(".");
                }
            } else {
                newValue.append(arr[1]);
            }
        }
        return newValue.toString();
    }
}
