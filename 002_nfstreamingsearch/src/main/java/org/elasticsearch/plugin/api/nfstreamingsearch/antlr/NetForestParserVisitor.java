package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link NetForestParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface NetForestParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link NetForestParser#unaryOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnaryOperator(@NotNull NetForestParser.UnaryOperatorContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#tableStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableStatement(@NotNull NetForestParser.TableStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#jsonValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJsonValue(@NotNull NetForestParser.JsonValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#caseCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCaseCondition(@NotNull NetForestParser.CaseConditionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#statsStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsStatement(@NotNull NetForestParser.StatsStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#loghostname}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLoghostname(@NotNull NetForestParser.LoghostnameContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#program}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProgram(@NotNull NetForestParser.ProgramContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#statsfield}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsfield(@NotNull NetForestParser.StatsfieldContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#oneParamFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOneParamFunc(@NotNull NetForestParser.OneParamFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#confusionmatrix}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConfusionmatrix(@NotNull NetForestParser.ConfusionmatrixContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#twoParamFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTwoParamFunc(@NotNull NetForestParser.TwoParamFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#lookupStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupStatement(@NotNull NetForestParser.LookupStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mvexpandoption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMvexpandoption(@NotNull NetForestParser.MvexpandoptionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(@NotNull NetForestParser.NumberContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#ippart}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIppart(@NotNull NetForestParser.IppartContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#timeFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeFunc(@NotNull NetForestParser.TimeFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mvoption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMvoption(@NotNull NetForestParser.MvoptionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#otherParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOtherParam(@NotNull NetForestParser.OtherParamContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#deletemodelStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeletemodelStatement(@NotNull NetForestParser.DeletemodelStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mergeoptions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMergeoptions(@NotNull NetForestParser.MergeoptionsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#threeParamFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThreeParamFunc(@NotNull NetForestParser.ThreeParamFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#sortlimit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortlimit(@NotNull NetForestParser.SortlimitContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mergeoption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMergeoption(@NotNull NetForestParser.MergeoptionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#unsignedNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnsignedNumber(@NotNull NetForestParser.UnsignedNumberContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#overridefield}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOverridefield(@NotNull NetForestParser.OverridefieldContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#topOption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopOption(@NotNull NetForestParser.TopOptionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#rexStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRexStatement(@NotNull NetForestParser.RexStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#query}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuery(@NotNull NetForestParser.QueryContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#topFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopFields(@NotNull NetForestParser.TopFieldsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#joinStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinStatement(@NotNull NetForestParser.JoinStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#makemvStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMakemvStatement(@NotNull NetForestParser.MakemvStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#whereStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhereStatement(@NotNull NetForestParser.WhereStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#classificationstatistics}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassificationstatistics(@NotNull NetForestParser.ClassificationstatisticsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#regex}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRegex(@NotNull NetForestParser.RegexContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#lastParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLastParam(@NotNull NetForestParser.LastParamContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#graphfield}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGraphfield(@NotNull NetForestParser.GraphfieldContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#dedupStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDedupStatement(@NotNull NetForestParser.DedupStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#exitCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExitCondition(@NotNull NetForestParser.ExitConditionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#docStatsStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDocStatsStatement(@NotNull NetForestParser.DocStatsStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#fields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFields(@NotNull NetForestParser.FieldsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mergeFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMergeFields(@NotNull NetForestParser.MergeFieldsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#evalExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEvalExpr(@NotNull NetForestParser.EvalExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#streamStatsStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStreamStatsStatement(@NotNull NetForestParser.StreamStatsStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#caseStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCaseStatement(@NotNull NetForestParser.CaseStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#appendStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAppendStatement(@NotNull NetForestParser.AppendStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#values}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValues(@NotNull NetForestParser.ValuesContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mvcombineStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMvcombineStatement(@NotNull NetForestParser.MvcombineStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#indexpattern}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIndexpattern(@NotNull NetForestParser.IndexpatternContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#maxmatchdoc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMaxmatchdoc(@NotNull NetForestParser.MaxmatchdocContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#applyStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApplyStatement(@NotNull NetForestParser.ApplyStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#queryVal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQueryVal(@NotNull NetForestParser.QueryValContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#noParamFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNoParamFunc(@NotNull NetForestParser.NoParamFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#tdpStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTdpStatement(@NotNull NetForestParser.TdpStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#nomvStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNomvStatement(@NotNull NetForestParser.NomvStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#fromFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFromFields(@NotNull NetForestParser.FromFieldsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#evalStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEvalStatement(@NotNull NetForestParser.EvalStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#ifCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfCondition(@NotNull NetForestParser.IfConditionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#array}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray(@NotNull NetForestParser.ArrayContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#statTwoParamFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatTwoParamFunc(@NotNull NetForestParser.StatTwoParamFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(@NotNull NetForestParser.StatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#exitIfCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExitIfCondition(@NotNull NetForestParser.ExitIfConditionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#json}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJson(@NotNull NetForestParser.JsonContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#sortStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortStatement(@NotNull NetForestParser.SortStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#fitStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFitStatement(@NotNull NetForestParser.FitStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#listmodelsStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitListmodelsStatement(@NotNull NetForestParser.ListmodelsStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(@NotNull NetForestParser.ValueContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#tablefield}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTablefield(@NotNull NetForestParser.TablefieldContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#sampleStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSampleStatement(@NotNull NetForestParser.SampleStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#uripart}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUripart(@NotNull NetForestParser.UripartContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#lokiStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLokiStatement(@NotNull NetForestParser.LokiStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#summaryStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSummaryStatement(@NotNull NetForestParser.SummaryStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#jointype}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJointype(@NotNull NetForestParser.JointypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#queryWithPipe}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQueryWithPipe(@NotNull NetForestParser.QueryWithPipeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#statsFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsFunc(@NotNull NetForestParser.StatsFuncContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#topStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopStatement(@NotNull NetForestParser.TopStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#floatVal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatVal(@NotNull NetForestParser.FloatValContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#ifStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfStatement(@NotNull NetForestParser.IfStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#ifexpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfexpr(@NotNull NetForestParser.IfexprContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#pair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPair(@NotNull NetForestParser.PairContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#whereQuery}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhereQuery(@NotNull NetForestParser.WhereQueryContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#otherStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOtherStatement(@NotNull NetForestParser.OtherStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mvexpandStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMvexpandStatement(@NotNull NetForestParser.MvexpandStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#mergeStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMergeStatement(@NotNull NetForestParser.MergeStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#lokiStatementWithPipe}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLokiStatementWithPipe(@NotNull NetForestParser.LokiStatementWithPipeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#obj}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObj(@NotNull NetForestParser.ObjContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#caseExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCaseExpr(@NotNull NetForestParser.CaseExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link NetForestParser#fetchlogQuery}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFetchlogQuery(@NotNull NetForestParser.FetchlogQueryContext ctx);
}
