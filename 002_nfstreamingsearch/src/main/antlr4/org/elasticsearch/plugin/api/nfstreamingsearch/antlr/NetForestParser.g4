/*
 * The NetForest query language. NetForestWalker reads the contexts by child position while the
 * parser runs (it is a parse listener), so the order of the children of each rule below is what
 * the walker expects; the rule names are those of the committed NetForestParserListener.
 */
parser grammar NetForestParser;

options { tokenVocab=NetForestLexer; }

program : ( queryWithPipe | lokiStatementWithPipe ) EOF ;

queryWithPipe : query ( PIPE statement )* ;

lokiStatementWithPipe : lokiStatement ( PIPE statement )* ;

// Left recursive, so that every level of a search text exits with the same parent.
query
	: FETCH ID EQ ID LPAREN fields RPAREN FROM fromFields whereStatement
	| fetchlogQuery
	| S_TERM
	| query S_TERM
	;

// fetch groups: group [ graphs ] , ...
fields : ID LBRACK graphfield RBRACK ( COMMA ID LBRACK graphfield RBRACK )* ;

// metric | metric as tag | type ( metric ) | type ( metric ) as tag, comma separated
graphfield
	: ( ID ( AS ID )? | ( ID | AVG | MIN | MAX | SUM | COUNT ) LPAREN ID RPAREN ( AS ID )? )
	  ( COMMA ( ID ( AS ID )? | ( ID | AVG | MIN | MAX | SUM | COUNT ) LPAREN ID RPAREN ( AS ID )? ) )*
	;

fromFields : ID EQ ( STRING | ID ) ( COMMA ID EQ ( STRING | ID ) )* ;

fetchlogQuery : FETCHLOG ( ID EQ loghostname )? ID EQ indexpattern whereStatement? ;

loghostname : ID | STRING ;

indexpattern : STRING | ID ;

lokiStatement : LOKI EQ LOKI_QUERY LOKI_END ;

statement
	: rexStatement
	| evalStatement
	| statsStatement
	| docStatsStatement
	| streamStatsStatement
	| dedupStatement
	| joinStatement
	| appendStatement
	| tableStatement
	| lookupStatement
	| whereStatement
	| mergeStatement
	| nomvStatement
	| makemvStatement
	| mvcombineStatement
	| mvexpandStatement
	| sortStatement
	| topStatement
	| fitStatement
	| applyStatement
	| classificationstatistics
	| confusionmatrix
	| sampleStatement
	| summaryStatement
	| listmodelsStatement
	| deletemodelStatement
	;

rexStatement : REX ID EQ regex ID ;

regex : STRING ;

evalStatement : EVAL ( ( TYPE_STRING | TYPE_INT ) ( LBRACK RBRACK )? )? ID EQ evalExpr ;

evalExpr
	: noParamFunc
	| oneParamFunc
	| twoParamFunc
	| threeParamFunc
	| statsFunc
	| timeFunc
	| caseStatement
	| ifStatement
	| otherStatement
	;

noParamFunc : RANDOM LPAREN RPAREN ;

oneParamFunc : ( ABS | SQRT | FLOOR | CEILING | LEN | MIN | MAX | EXEC | ROUND ) LPAREN queryVal RPAREN ;

twoParamFunc : ( POW | ROUND | INDEXOF | SUBSTR ) LPAREN queryVal COMMA queryVal RPAREN ;

threeParamFunc : SUBSTR LPAREN queryVal COMMA queryVal COMMA queryVal RPAREN ;

// The walker takes each argument with its trailing comma.
statsFunc
	: ( AVG | SUM ) LPAREN otherParam* lastParam RPAREN
	| ( MIN | MAX ) LPAREN otherParam+ lastParam RPAREN
	;

otherParam : ( ID | number ) COMMA ;

lastParam : ID | number ;

timeFunc
	: STRFTIME LPAREN ( NOW LPAREN RPAREN | queryVal ) COMMA STRING RPAREN
	| STRPTIME LPAREN queryVal COMMA STRING RPAREN
	| RELATIVE_TIME LPAREN NOW LPAREN RPAREN COMMA STRING RPAREN
	| TIME LPAREN RPAREN
	| NOW LPAREN RPAREN
	;

caseStatement : CASE LPAREN caseExpr COMMA value ( COMMA caseExpr COMMA value )* ( COMMA value )? RPAREN ;

caseExpr : exitCondition ;

exitCondition : NOT? caseCondition ( ( AND | OR ) NOT? caseCondition )* ;

caseCondition : queryVal ( EQEQ | NEQ | GT | LT | GTE | LTE | LIKE ) queryVal ;

ifStatement : IF LPAREN ifexpr COMMA value ( COMMA ifexpr COMMA value )* ( COMMA value )? RPAREN ;

ifexpr : ifCondition ;

ifCondition
	: ISNULL LPAREN ID RPAREN
	| unaryOperator ISNULL LPAREN ID RPAREN
	| queryVal ( EQEQ | NEQ | GT | LT | GTE | LTE ) queryVal
	;

unaryOperator : BANG ;

value : ID | STRING | number ;

otherStatement : PAINLESS ;

queryVal : ID | STRING | number | SPANVAL ;

number : MINUS? ( unsignedNumber | floatVal ) ;

unsignedNumber : INT ;

floatVal : FLOAT ;

dedupStatement : DEDUP INT? ID+ ;

joinStatement
	: JOIN ( ON | jointype ON ) ID ( maxmatchdoc overridefield? | overridefield maxmatchdoc? )?
	  LBRACK ( queryWithPipe | lokiStatementWithPipe ) RBRACK
	;

jointype : LEFT | INNER ;

maxmatchdoc : MAXMATCH COLON INT ;

overridefield : OVERRIDE COLON ( ID | STRING ) ( COMMA ( ID | STRING ) )* ;

appendStatement : APPEND LBRACK ( queryWithPipe | lokiStatementWithPipe ) RBRACK ;

tableStatement : TABLE tablefield ;

tablefield : ID ( COMMA ID )* ;

statsStatement
	: STATS ID
	| STATS COUNT LPAREN RPAREN
	| STATS statsfield ( BY ID ( COMMA ID )* | SPAN EQ SPANVAL ( BY ID ( COMMA ID )* )? )?
	;

// Not comma separated: the walker reads the functions in steps of four (six for perc).
statsfield
	: ( ( ( AVG | COUNT | MIN | MAX | SUM | DISTINCT_COUNT | STDEV | VAR | EARLIEST | LATEST | SUMSQ | MAXSTR | MINSTR )
	      LPAREN ID RPAREN
	    | PERC LPAREN number COMMA ID RPAREN
	    ) ( AS ID )?
	  )+
	;

docStatsStatement
	: DOCSTATS COUNT LPAREN RPAREN
	| DOCSTATS statsfield ( BY ID ( COMMA ID )* )?
	;

streamStatsStatement : STREAMSTATS ID ( AS ID )? ( BY ID ( COMMA ID )* )? ;

lookupStatement : LOOKUP ID ID OUTPUT ID ( COMMA ID )* ;

whereStatement : WHERE ( whereQuery | AND | OR | NOT | LPAREN | RPAREN )+ ;

whereQuery
	: ( ID | STRING ) ( EQEQ | NEQ | GT | LT | GTE | LTE | EQ ) queryVal
	| ( ID | STRING ) IN LPAREN queryVal ( COMMA queryVal )* RPAREN
	;

mergeStatement : MERGE mergeoptions ( COMMA mergeoptions )* BY mergeFields ;

mergeoptions : mergeoption? ( FIRST | LAST )? ID ;

mergeoption : ( INCLUDE | EXCLUDE ) EQ LPAREN values RPAREN ;

values : queryVal ( COMMA queryVal )* ;

mergeFields : ID ( COMMA ID )* ;

nomvStatement : NOMV ID ;

makemvStatement : MAKEMV ( mvoption mvoption? )? ID ;

mvoption : ( DELIM | TOKENIZER ) EQ STRING | ALLOWEMPTY EQ ID ;

mvcombineStatement : MVCOMBINE mvoption? ID ;

mvexpandStatement : MVEXPAND ID mvexpandoption? ;

mvexpandoption : LIMIT EQ INT ;

sortStatement : SORT sortlimit? ( ASC | DESC ) ID ( COMMA ID )* ;

sortlimit : INT | ALL ;

topStatement : TOP topOption? topFields ( BY topFields )? ;

topOption : INT | LIMIT EQ INT ;

topFields : ID ( COMMA ID )* ;

fitStatement : FIT ID ID FROM ID ( COMMA ID )* ( INTO ID )? ;

applyStatement : APPLY ( STRING | ID ) ;

classificationstatistics : CLASSIFICATIONSTATISTICS LPAREN ID EQ ( ID | STRING ) COMMA ( ID | STRING ) RPAREN ;

confusionmatrix : CONFUSIONMATRIX LPAREN ID EQ ( ID | STRING ) COMMA ( ID | STRING ) RPAREN ;

sampleStatement : SAMPLE ( RANDOM | ID ) EQ INT ;

summaryStatement : SUMMARY ( STRING | ID ) ;

listmodelsStatement : LISTMODELS ;

deletemodelStatement : DELETEMODEL ID ;

// Named by the committed listener, but no command of the language reaches them.
statTwoParamFunc : PERC LPAREN number COMMA ID RPAREN ;

exitIfCondition : ifCondition ( ( AND | OR ) ifCondition )* ;

tdpStatement : ID ( ippart | uripart )* ;

ippart : INT | FLOAT ;

uripart : STRING ;

json : obj | array ;

obj : LBRACE ( pair ( COMMA pair )* )? RBRACE ;

pair : STRING COLON jsonValue ;

array : LBRACK ( jsonValue ( COMMA jsonValue )* )? RBRACK ;

jsonValue : STRING | number | ID | obj | array ;
