package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/** 
 * This class defines a complete listener for a parse tree produced by
 * {@link NetForestParser}.
 */
public interface NetForestParserListener extends ParseTreeListener {
	/** 
	 * Enter a parse tree produced by {@link NetForestParser#unaryOperator}.
	 */
	void enterUnaryOperator(@NotNull NetForestParser.UnaryOperatorContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#unaryOperator}.
	 */
	void exitUnaryOperator(@NotNull NetForestParser.UnaryOperatorContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#tableStatement}.
	 */
	void enterTableStatement(@NotNull NetForestParser.TableStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#tableStatement}.
	 */
	void exitTableStatement(@NotNull NetForestParser.TableStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#jsonValue}.
	 */
	void enterJsonValue(@NotNull NetForestParser.JsonValueContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#jsonValue}.
	 */
	void exitJsonValue(@NotNull NetForestParser.JsonValueContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#caseCondition}.
	 */
	void enterCaseCondition(@NotNull NetForestParser.CaseConditionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#caseCondition}.
	 */
	void exitCaseCondition(@NotNull NetForestParser.CaseConditionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#statsStatement}.
	 */
	void enterStatsStatement(@NotNull NetForestParser.StatsStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#statsStatement}.
	 */
	void exitStatsStatement(@NotNull NetForestParser.StatsStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#loghostname}.
	 */
	void enterLoghostname(@NotNull NetForestParser.LoghostnameContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#loghostname}.
	 */
	void exitLoghostname(@NotNull NetForestParser.LoghostnameContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#program}.
	 */
	void enterProgram(@NotNull NetForestParser.ProgramContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#program}.
	 */
	void exitProgram(@NotNull NetForestParser.ProgramContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#statsfield}.
	 */
	void enterStatsfield(@NotNull NetForestParser.StatsfieldContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#statsfield}.
	 */
	void exitStatsfield(@NotNull NetForestParser.StatsfieldContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#oneParamFunc}.
	 */
	void enterOneParamFunc(@NotNull NetForestParser.OneParamFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#oneParamFunc}.
	 */
	void exitOneParamFunc(@NotNull NetForestParser.OneParamFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#confusionmatrix}.
	 */
	void enterConfusionmatrix(@NotNull NetForestParser.ConfusionmatrixContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#confusionmatrix}.
	 */
	void exitConfusionmatrix(@NotNull NetForestParser.ConfusionmatrixContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#twoParamFunc}.
	 */
	void enterTwoParamFunc(@NotNull NetForestParser.TwoParamFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#twoParamFunc}.
	 */
	void exitTwoParamFunc(@NotNull NetForestParser.TwoParamFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#lookupStatement}.
	 */
	void enterLookupStatement(@NotNull NetForestParser.LookupStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#lookupStatement}.
	 */
	void exitLookupStatement(@NotNull NetForestParser.LookupStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mvexpandoption}.
	 */
	void enterMvexpandoption(@NotNull NetForestParser.MvexpandoptionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mvexpandoption}.
	 */
	void exitMvexpandoption(@NotNull NetForestParser.MvexpandoptionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#number}.
	 */
	void enterNumber(@NotNull NetForestParser.NumberContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#number}.
	 */
	void exitNumber(@NotNull NetForestParser.NumberContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#ippart}.
	 */
	void enterIppart(@NotNull NetForestParser.IppartContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#ippart}.
	 */
	void exitIppart(@NotNull NetForestParser.IppartContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#timeFunc}.
	 */
	void enterTimeFunc(@NotNull NetForestParser.TimeFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#timeFunc}.
	 */
	void exitTimeFunc(@NotNull NetForestParser.TimeFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mvoption}.
	 */
	void enterMvoption(@NotNull NetForestParser.MvoptionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mvoption}.
	 */
	void exitMvoption(@NotNull NetForestParser.MvoptionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#otherParam}.
	 */
	void enterOtherParam(@NotNull NetForestParser.OtherParamContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#otherParam}.
	 */
	void exitOtherParam(@NotNull NetForestParser.OtherParamContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#deletemodelStatement}.
	 */
	void enterDeletemodelStatement(@NotNull NetForestParser.DeletemodelStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#deletemodelStatement}.
	 */
	void exitDeletemodelStatement(@NotNull NetForestParser.DeletemodelStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mergeoptions}.
	 */
	void enterMergeoptions(@NotNull NetForestParser.MergeoptionsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mergeoptions}.
	 */
	void exitMergeoptions(@NotNull NetForestParser.MergeoptionsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#threeParamFunc}.
	 */
	void enterThreeParamFunc(@NotNull NetForestParser.ThreeParamFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#threeParamFunc}.
	 */
	void exitThreeParamFunc(@NotNull NetForestParser.ThreeParamFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#sortlimit}.
	 */
	void enterSortlimit(@NotNull NetForestParser.SortlimitContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#sortlimit}.
	 */
	void exitSortlimit(@NotNull NetForestParser.SortlimitContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mergeoption}.
	 */
	void enterMergeoption(@NotNull NetForestParser.MergeoptionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mergeoption}.
	 */
	void exitMergeoption(@NotNull NetForestParser.MergeoptionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#unsignedNumber}.
	 */
	void enterUnsignedNumber(@NotNull NetForestParser.UnsignedNumberContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#unsignedNumber}.
	 */
	void exitUnsignedNumber(@NotNull NetForestParser.UnsignedNumberContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#overridefield}.
	 */
	void enterOverridefield(@NotNull NetForestParser.OverridefieldContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#overridefield}.
	 */
	void exitOverridefield(@NotNull NetForestParser.OverridefieldContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#topOption}.
	 */
	void enterTopOption(@NotNull NetForestParser.TopOptionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#topOption}.
	 */
	void exitTopOption(@NotNull NetForestParser.TopOptionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#rexStatement}.
	 */
	void enterRexStatement(@NotNull NetForestParser.RexStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#rexStatement}.
	 */
	void exitRexStatement(@NotNull NetForestParser.RexStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#query}.
	 */
	void enterQuery(@NotNull NetForestParser.QueryContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#query}.
	 */
	void exitQuery(@NotNull NetForestParser.QueryContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#topFields}.
	 */
	void enterTopFields(@NotNull NetForestParser.TopFieldsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#topFields}.
	 */
	void exitTopFields(@NotNull NetForestParser.TopFieldsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#joinStatement}.
	 */
	void enterJoinStatement(@NotNull NetForestParser.JoinStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#joinStatement}.
	 */
	void exitJoinStatement(@NotNull NetForestParser.JoinStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#makemvStatement}.
	 */
	void enterMakemvStatement(@NotNull NetForestParser.MakemvStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#makemvStatement}.
	 */
	void exitMakemvStatement(@NotNull NetForestParser.MakemvStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#whereStatement}.
	 */
	void enterWhereStatement(@NotNull NetForestParser.WhereStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#whereStatement}.
	 */
	void exitWhereStatement(@NotNull NetForestParser.WhereStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#classificationstatistics}.
	 */
	void enterClassificationstatistics(@NotNull NetForestParser.ClassificationstatisticsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#classificationstatistics}.
	 */
	void exitClassificationstatistics(@NotNull NetForestParser.ClassificationstatisticsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#regex}.
	 */
	void enterRegex(@NotNull NetForestParser.RegexContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#regex}.
	 */
	void exitRegex(@NotNull NetForestParser.RegexContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#lastParam}.
	 */
	void enterLastParam(@NotNull NetForestParser.LastParamContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#lastParam}.
	 */
	void exitLastParam(@NotNull NetForestParser.LastParamContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#graphfield}.
	 */
	void enterGraphfield(@NotNull NetForestParser.GraphfieldContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#graphfield}.
	 */
	void exitGraphfield(@NotNull NetForestParser.GraphfieldContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#dedupStatement}.
	 */
	void enterDedupStatement(@NotNull NetForestParser.DedupStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#dedupStatement}.
	 */
	void exitDedupStatement(@NotNull NetForestParser.DedupStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#exitCondition}.
	 */
	void enterExitCondition(@NotNull NetForestParser.ExitConditionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#exitCondition}.
	 */
	void exitExitCondition(@NotNull NetForestParser.ExitConditionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#docStatsStatement}.
	 */
	void enterDocStatsStatement(@NotNull NetForestParser.DocStatsStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#docStatsStatement}.
	 */
	void exitDocStatsStatement(@NotNull NetForestParser.DocStatsStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#fields}.
	 */
	void enterFields(@NotNull NetForestParser.FieldsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#fields}.
	 */
	void exitFields(@NotNull NetForestParser.FieldsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mergeFields}.
	 */
	void enterMergeFields(@NotNull NetForestParser.MergeFieldsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mergeFields}.
	 */
	void exitMergeFields(@NotNull NetForestParser.MergeFieldsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#evalExpr}.
	 */
	void enterEvalExpr(@NotNull NetForestParser.EvalExprContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#evalExpr}.
	 */
	void exitEvalExpr(@NotNull NetForestParser.EvalExprContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#streamStatsStatement}.
	 */
	void enterStreamStatsStatement(@NotNull NetForestParser.StreamStatsStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#streamStatsStatement}.
	 */
	void exitStreamStatsStatement(@NotNull NetForestParser.StreamStatsStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#caseStatement}.
	 */
	void enterCaseStatement(@NotNull NetForestParser.CaseStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#caseStatement}.
	 */
	void exitCaseStatement(@NotNull NetForestParser.CaseStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#appendStatement}.
	 */
	void enterAppendStatement(@NotNull NetForestParser.AppendStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#appendStatement}.
	 */
	void exitAppendStatement(@NotNull NetForestParser.AppendStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#values}.
	 */
	void enterValues(@NotNull NetForestParser.ValuesContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#values}.
	 */
	void exitValues(@NotNull NetForestParser.ValuesContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mvcombineStatement}.
	 */
	void enterMvcombineStatement(@NotNull NetForestParser.MvcombineStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mvcombineStatement}.
	 */
	void exitMvcombineStatement(@NotNull NetForestParser.MvcombineStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#indexpattern}.
	 */
	void enterIndexpattern(@NotNull NetForestParser.IndexpatternContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#indexpattern}.
	 */
	void exitIndexpattern(@NotNull NetForestParser.IndexpatternContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#maxmatchdoc}.
	 */
	void enterMaxmatchdoc(@NotNull NetForestParser.MaxmatchdocContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#maxmatchdoc}.
	 */
	void exitMaxmatchdoc(@NotNull NetForestParser.MaxmatchdocContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#applyStatement}.
	 */
	void enterApplyStatement(@NotNull NetForestParser.ApplyStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#applyStatement}.
	 */
	void exitApplyStatement(@NotNull NetForestParser.ApplyStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#queryVal}.
	 */
	void enterQueryVal(@NotNull NetForestParser.QueryValContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#queryVal}.
	 */
	void exitQueryVal(@NotNull NetForestParser.QueryValContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#noParamFunc}.
	 */
	void enterNoParamFunc(@NotNull NetForestParser.NoParamFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#noParamFunc}.
	 */
	void exitNoParamFunc(@NotNull NetForestParser.NoParamFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#tdpStatement}.
	 */
	void enterTdpStatement(@NotNull NetForestParser.TdpStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#tdpStatement}.
	 */
	void exitTdpStatement(@NotNull NetForestParser.TdpStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#nomvStatement}.
	 */
	void enterNomvStatement(@NotNull NetForestParser.NomvStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#nomvStatement}.
	 */
	void exitNomvStatement(@NotNull NetForestParser.NomvStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#fromFields}.
	 */
	void enterFromFields(@NotNull NetForestParser.FromFieldsContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#fromFields}.
	 */
	void exitFromFields(@NotNull NetForestParser.FromFieldsContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#evalStatement}.
	 */
	void enterEvalStatement(@NotNull NetForestParser.EvalStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#evalStatement}.
	 */
	void exitEvalStatement(@NotNull NetForestParser.EvalStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#ifCondition}.
	 */
	void enterIfCondition(@NotNull NetForestParser.IfConditionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#ifCondition}.
	 */
	void exitIfCondition(@NotNull NetForestParser.IfConditionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#array}.
	 */
	void enterArray(@NotNull NetForestParser.ArrayContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#array}.
	 */
	void exitArray(@NotNull NetForestParser.ArrayContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#statTwoParamFunc}.
	 */
	void enterStatTwoParamFunc(@NotNull NetForestParser.StatTwoParamFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#statTwoParamFunc}.
	 */
	void exitStatTwoParamFunc(@NotNull NetForestParser.StatTwoParamFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#statement}.
	 */
	void enterStatement(@NotNull NetForestParser.StatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#statement}.
	 */
	void exitStatement(@NotNull NetForestParser.StatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#exitIfCondition}.
	 */
	void enterExitIfCondition(@NotNull NetForestParser.ExitIfConditionContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#exitIfCondition}.
	 */
	void exitExitIfCondition(@NotNull NetForestParser.ExitIfConditionContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#json}.
	 */
	void enterJson(@NotNull NetForestParser.JsonContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#json}.
	 */
	void exitJson(@NotNull NetForestParser.JsonContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#sortStatement}.
	 */
	void enterSortStatement(@NotNull NetForestParser.SortStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#sortStatement}.
	 */
	void exitSortStatement(@NotNull NetForestParser.SortStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#fitStatement}.
	 */
	void enterFitStatement(@NotNull NetForestParser.FitStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#fitStatement}.
	 */
	void exitFitStatement(@NotNull NetForestParser.FitStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#listmodelsStatement}.
	 */
	void enterListmodelsStatement(@NotNull NetForestParser.ListmodelsStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#listmodelsStatement}.
	 */
	void exitListmodelsStatement(@NotNull NetForestParser.ListmodelsStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#value}.
	 */
	void enterValue(@NotNull NetForestParser.ValueContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#value}.
	 */
	void exitValue(@NotNull NetForestParser.ValueContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#tablefield}.
	 */
	void enterTablefield(@NotNull NetForestParser.TablefieldContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#tablefield}.
	 */
	void exitTablefield(@NotNull NetForestParser.TablefieldContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#sampleStatement}.
	 */
	void enterSampleStatement(@NotNull NetForestParser.SampleStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#sampleStatement}.
	 */
	void exitSampleStatement(@NotNull NetForestParser.SampleStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#uripart}.
	 */
	void enterUripart(@NotNull NetForestParser.UripartContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#uripart}.
	 */
	void exitUripart(@NotNull NetForestParser.UripartContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#lokiStatement}.
	 */
	void enterLokiStatement(@NotNull NetForestParser.LokiStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#lokiStatement}.
	 */
	void exitLokiStatement(@NotNull NetForestParser.LokiStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#summaryStatement}.
	 */
	void enterSummaryStatement(@NotNull NetForestParser.SummaryStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#summaryStatement}.
	 */
	void exitSummaryStatement(@NotNull NetForestParser.SummaryStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#jointype}.
	 */
	void enterJointype(@NotNull NetForestParser.JointypeContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#jointype}.
	 */
	void exitJointype(@NotNull NetForestParser.JointypeContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#queryWithPipe}.
	 */
	void enterQueryWithPipe(@NotNull NetForestParser.QueryWithPipeContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#queryWithPipe}.
	 */
	void exitQueryWithPipe(@NotNull NetForestParser.QueryWithPipeContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#statsFunc}.
	 */
	void enterStatsFunc(@NotNull NetForestParser.StatsFuncContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#statsFunc}.
	 */
	void exitStatsFunc(@NotNull NetForestParser.StatsFuncContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#topStatement}.
	 */
	void enterTopStatement(@NotNull NetForestParser.TopStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#topStatement}.
	 */
	void exitTopStatement(@NotNull NetForestParser.TopStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#floatVal}.
	 */
	void enterFloatVal(@NotNull NetForestParser.FloatValContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#floatVal}.
	 */
	void exitFloatVal(@NotNull NetForestParser.FloatValContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#ifStatement}.
	 */
	void enterIfStatement(@NotNull NetForestParser.IfStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#ifStatement}.
	 */
	void exitIfStatement(@NotNull NetForestParser.IfStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#ifexpr}.
	 */
	void enterIfexpr(@NotNull NetForestParser.IfexprContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#ifexpr}.
	 */
	void exitIfexpr(@NotNull NetForestParser.IfexprContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#pair}.
	 */
	void enterPair(@NotNull NetForestParser.PairContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#pair}.
	 */
	void exitPair(@NotNull NetForestParser.PairContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#whereQuery}.
	 */
	void enterWhereQuery(@NotNull NetForestParser.WhereQueryContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#whereQuery}.
	 */
	void exitWhereQuery(@NotNull NetForestParser.WhereQueryContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#otherStatement}.
	 */
	void enterOtherStatement(@NotNull NetForestParser.OtherStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#otherStatement}.
	 */
	void exitOtherStatement(@NotNull NetForestParser.OtherStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mvexpandStatement}.
	 */
	void enterMvexpandStatement(@NotNull NetForestParser.MvexpandStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mvexpandStatement}.
	 */
	void exitMvexpandStatement(@NotNull NetForestParser.MvexpandStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#mergeStatement}.
	 */
	void enterMergeStatement(@NotNull NetForestParser.MergeStatementContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#mergeStatement}.
	 */
	void exitMergeStatement(@NotNull NetForestParser.MergeStatementContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#lokiStatementWithPipe}.
	 */
	void enterLokiStatementWithPipe(@NotNull NetForestParser.LokiStatementWithPipeContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#lokiStatementWithPipe}.
	 */
	void exitLokiStatementWithPipe(@NotNull NetForestParser.LokiStatementWithPipeContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#obj}.
	 */
	void enterObj(@NotNull NetForestParser.ObjContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#obj}.
	 */
	void exitObj(@NotNull NetForestParser.ObjContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#caseExpr}.
	 */
	void enterCaseExpr(@NotNull NetForestParser.CaseExprContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#caseExpr}.
	 */
	void exitCaseExpr(@NotNull NetForestParser.CaseExprContext ctx);

	/** 
	 * Enter a parse tree produced by {@link NetForestParser#fetchlogQuery}.
	 */
	void enterFetchlogQuery(@NotNull NetForestParser.FetchlogQueryContext ctx);

	/** 
	 * Exit a parse tree produced by {@link NetForestParser#fetchlogQuery}.
	 */
	void exitFetchlogQuery(@NotNull NetForestParser.FetchlogQueryContext ctx);
}
