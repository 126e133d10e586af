/*
 * Tokens of the NetForest query language: a search text, or a fetch / fetchlog / loki source,
 * followed by "| command" pipes.
 *
 * The search text becomes the Elasticsearch query string through getText(), which joins token
 * texts only, so in the search mode every term keeps the whitespace before it. Commands skip
 * whitespace. The '[' after join or append opens a sub-query lexed from the default mode again,
 * and its ']' returns to the command mode.
 */
lexer grammar NetForestLexer;

@members {
	/** Set by join and append: the next '[' opens a sub-query. */
	private boolean subQueryNext = false;
	/** Open '[' of commands (eval String [ ], fetch groups) in the current sub-query. */
	private int brackets = 0;
	private java.util.ArrayDeque<Integer> outerBrackets = new java.util.ArrayDeque<Integer>();

	private void openBracket() {
		if (subQueryNext) {
			subQueryNext = false;
			outerBrackets.push(brackets);
			brackets = 0;
			pushMode(DEFAULT_MODE);
		} else {
			brackets++;
		}
	}

	private void closeBracket() {
		if (brackets > 0) {
			brackets--;
		} else if (!outerBrackets.isEmpty()) {
			brackets = outerBrackets.pop();
			popMode();
		}
	}
}

// Default mode: the start of the query and of a sub-query.
FETCH : 'fetch' -> mode(CMD) ;
FETCHLOG : 'fetchlog' -> mode(CMD) ;
LOKI : 'loki' -> mode(LOKI_MODE) ;
SOURCE_WS : WS -> skip ;
FIRST_TERM : TERM_CHARS -> type(S_TERM), mode(SEARCH) ;
SOURCE_ERR : . -> type(ERRCHAR) ;

fragment WS : [ \t\r\n]+ ;
// A search term: a quoted phrase, a [..] or {..} range, or other characters up to a blank or '|'.
// ']' is written \u005D in the first set: an escaped ] there would also exclude '\' (Lucene escapes).
fragment TERM_CHARS : ( ~[ \t\r\n|"[\u005D{}] | '"' ( '\\' . | ~["\\] )* '"' | '[' ~[\]|]* ']' | '{' ~[}|]* '}' )+ ;

mode SEARCH;
S_PIPE : WS? '|' -> type(PIPE), mode(CMD) ;
S_RBRACK : WS? ']' { closeBracket(); } -> type(RBRACK) ;
S_TERM : WS? TERM_CHARS ;
S_WS : WS -> skip ;
S_ERR : . -> type(ERRCHAR) ;

mode LOKI_MODE;
L_WS : WS -> skip ;
L_EQ : [=] -> type(EQ) ;
// The LogQL text, opened by "[[" (the walker drops these two characters) and closed by "]]".
LOKI_QUERY : '[[' ( ~[\]] | ']' ~[\]] )* ;
LOKI_END : ']]' -> mode(CMD) ;
L_ERR : . -> type(ERRCHAR) ;

mode CMD;
PIPE : '|' ;
REX : 'rex' ;
EVAL : 'eval' ;
STATS : 'stats' ;
DOCSTATS : 'docstats' ;
STREAMSTATS : 'streamstats' ;
DEDUP : 'dedup' ;
JOIN : 'join' { subQueryNext = true; } ;
APPEND : 'append' { subQueryNext = true; } ;
TABLE : 'table' ;
LOOKUP : 'lookup' ;
WHERE : 'where' ;
MERGE : 'merge' ;
NOMV : 'nomv' ;
MAKEMV : 'makemv' ;
MVCOMBINE : 'mvcombine' ;
MVEXPAND : 'mvexpand' ;
SORT : 'sort' ;
TOP : 'top' ;
FIT : 'fit' ;
APPLY : 'apply' ;
CLASSIFICATIONSTATISTICS : 'classificationstatistics' ;
CONFUSIONMATRIX : 'confusionmatrix' ;
SAMPLE : 'sample' ;
SUMMARY : 'summary' ;
LISTMODELS : 'listmodels' ;
DELETEMODEL : 'deletemodel' ;

RANDOM : 'random' ;
ABS : 'abs' ;
SQRT : 'sqrt' ;
FLOOR : 'floor' ;
CEILING : 'ceiling' ;
LEN : 'len' ;
EXEC : 'exec' ;
ROUND : 'round' ;
POW : 'pow' ;
INDEXOF : 'indexof' ;
SUBSTR : 'substr' ;
STRFTIME : 'strftime' ;
STRPTIME : 'strptime' ;
RELATIVE_TIME : 'relative_time' ;
TIME : 'time' ;
NOW : 'now' ;
CASE : 'case' ;
IF : 'if' ;
ISNULL : 'isnull' ;
LIKE : 'like' ;

AVG : 'avg' ;
COUNT : 'count' ;
MIN : 'min' ;
MAX : 'max' ;
SUM : 'sum' ;
DISTINCT_COUNT : 'distinct_count' ;
STDEV : 'stdev' ;
VAR : 'var' ;
EARLIEST : 'earliest' ;
LATEST : 'latest' ;
SUMSQ : 'sumsq' ;
MAXSTR : 'maxstr' ;
MINSTR : 'minstr' ;
PERC : 'perc' ;

AS : 'as' ;
BY : 'by' ;
SPAN : 'span' ;
ON : 'on' ;
LEFT : 'left' ;
INNER : 'inner' ;
MAXMATCH : 'maxmatch' ;
OVERRIDE : 'override' ;
OUTPUT : 'output' | 'OUTPUT' ;
INCLUDE : 'include' ;
EXCLUDE : 'exclude' ;
FIRST : 'first' ;
LAST : 'last' ;
DELIM : 'delim' ;
TOKENIZER : 'tokenizer' ;
ALLOWEMPTY : 'allowempty' ;
LIMIT : 'limit' ;
ASC : 'asc' ;
DESC : 'desc' ;
ALL : 'all' ;
FROM : 'from' ;
INTO : 'into' ;
TYPE_STRING : 'String' ;
TYPE_INT : 'int' ;
AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;
IN : 'IN' | 'in' ;

EQEQ : '==' ;
NEQ : '!=' ;
GTE : '>=' ;
LTE : '<=' ;
GT : '>' ;
LT : '<' ;
EQ : '=' ;
BANG : '!' ;
MINUS : '-' ;
COMMA : ',' ;
COLON : ':' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACK : '[' { openBracket(); } ;
RBRACK : ']' { closeBracket(); } ;
LBRACE : '{' ;
RBRACE : '}' ;

// Raw painless code between {{ and }}.
PAINLESS : '{{' .*? '}}' ;
STRING : '"' ( '\\' . | ~["\\\r\n] )* '"' ;
// An interval such as 1h or 2d.
SPANVAL : [0-9]+ [a-zA-Z]+ ;
FLOAT : [0-9]+ '.' [0-9]+ ;
INT : [0-9]+ ;
ID : [a-zA-Z_@] [a-zA-Z0-9_.@\-]* ;
CMD_WS : WS -> skip ;
ERRCHAR : . ;
