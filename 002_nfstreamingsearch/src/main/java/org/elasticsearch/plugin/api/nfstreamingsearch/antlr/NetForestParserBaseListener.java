package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link NetForestParserListener}, which can be extended
 * to create a listener which only needs to handle a subset of the available methods.
 */
public class NetForestParserBaseListener implements NetForestParserListener {
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterUnaryOperator(@NotNull NetForestParser.UnaryOperatorContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitUnaryOperator(@NotNull NetForestParser.UnaryOperatorContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTableStatement(@NotNull NetForestParser.TableStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTableStatement(@NotNull NetForestParser.TableStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterJsonValue(@NotNull NetForestParser.JsonValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitJsonValue(@NotNull NetForestParser.JsonValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterCaseCondition(@NotNull NetForestParser.CaseConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitCaseCondition(@NotNull NetForestParser.CaseConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStatsStatement(@NotNull NetForestParser.StatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStatsStatement(@NotNull NetForestParser.StatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterLoghostname(@NotNull NetForestParser.LoghostnameContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitLoghostname(@NotNull NetForestParser.LoghostnameContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterProgram(@NotNull NetForestParser.ProgramContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitProgram(@NotNull NetForestParser.ProgramContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStatsfield(@NotNull NetForestParser.StatsfieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStatsfield(@NotNull NetForestParser.StatsfieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterOneParamFunc(@NotNull NetForestParser.OneParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitOneParamFunc(@NotNull NetForestParser.OneParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterConfusionmatrix(@NotNull NetForestParser.ConfusionmatrixContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitConfusionmatrix(@NotNull NetForestParser.ConfusionmatrixContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTwoParamFunc(@NotNull NetForestParser.TwoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTwoParamFunc(@NotNull NetForestParser.TwoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterLookupStatement(@NotNull NetForestParser.LookupStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitLookupStatement(@NotNull NetForestParser.LookupStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMvexpandoption(@NotNull NetForestParser.MvexpandoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMvexpandoption(@NotNull NetForestParser.MvexpandoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterNumber(@NotNull NetForestParser.NumberContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitNumber(@NotNull NetForestParser.NumberContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterIppart(@NotNull NetForestParser.IppartContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitIppart(@NotNull NetForestParser.IppartContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTimeFunc(@NotNull NetForestParser.TimeFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTimeFunc(@NotNull NetForestParser.TimeFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMvoption(@NotNull NetForestParser.MvoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMvoption(@NotNull NetForestParser.MvoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterOtherParam(@NotNull NetForestParser.OtherParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitOtherParam(@NotNull NetForestParser.OtherParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterDeletemodelStatement(@NotNull NetForestParser.DeletemodelStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitDeletemodelStatement(@NotNull NetForestParser.DeletemodelStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMergeoptions(@NotNull NetForestParser.MergeoptionsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMergeoptions(@NotNull NetForestParser.MergeoptionsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterThreeParamFunc(@NotNull NetForestParser.ThreeParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitThreeParamFunc(@NotNull NetForestParser.ThreeParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterSortlimit(@NotNull NetForestParser.SortlimitContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitSortlimit(@NotNull NetForestParser.SortlimitContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMergeoption(@NotNull NetForestParser.MergeoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMergeoption(@NotNull NetForestParser.MergeoptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterUnsignedNumber(@NotNull NetForestParser.UnsignedNumberContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitUnsignedNumber(@NotNull NetForestParser.UnsignedNumberContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterOverridefield(@NotNull NetForestParser.OverridefieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitOverridefield(@NotNull NetForestParser.OverridefieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTopOption(@NotNull NetForestParser.TopOptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTopOption(@NotNull NetForestParser.TopOptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterRexStatement(@NotNull NetForestParser.RexStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitRexStatement(@NotNull NetForestParser.RexStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterQuery(@NotNull NetForestParser.QueryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitQuery(@NotNull NetForestParser.QueryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTopFields(@NotNull NetForestParser.TopFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTopFields(@NotNull NetForestParser.TopFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterJoinStatement(@NotNull NetForestParser.JoinStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitJoinStatement(@NotNull NetForestParser.JoinStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMakemvStatement(@NotNull NetForestParser.MakemvStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMakemvStatement(@NotNull NetForestParser.MakemvStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterWhereStatement(@NotNull NetForestParser.WhereStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitWhereStatement(@NotNull NetForestParser.WhereStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterClassificationstatistics(@NotNull NetForestParser.ClassificationstatisticsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitClassificationstatistics(@NotNull NetForestParser.ClassificationstatisticsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterRegex(@NotNull NetForestParser.RegexContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitRegex(@NotNull NetForestParser.RegexContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterLastParam(@NotNull NetForestParser.LastParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitLastParam(@NotNull NetForestParser.LastParamContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterGraphfield(@NotNull NetForestParser.GraphfieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitGraphfield(@NotNull NetForestParser.GraphfieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterDedupStatement(@NotNull NetForestParser.DedupStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitDedupStatement(@NotNull NetForestParser.DedupStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterExitCondition(@NotNull NetForestParser.ExitConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitExitCondition(@NotNull NetForestParser.ExitConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterDocStatsStatement(@NotNull NetForestParser.DocStatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitDocStatsStatement(@NotNull NetForestParser.DocStatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterFields(@NotNull NetForestParser.FieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitFields(@NotNull NetForestParser.FieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMergeFields(@NotNull NetForestParser.MergeFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMergeFields(@NotNull NetForestParser.MergeFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterEvalExpr(@NotNull NetForestParser.EvalExprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitEvalExpr(@NotNull NetForestParser.EvalExprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStreamStatsStatement(@NotNull NetForestParser.StreamStatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStreamStatsStatement(@NotNull NetForestParser.StreamStatsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterCaseStatement(@NotNull NetForestParser.CaseStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitCaseStatement(@NotNull NetForestParser.CaseStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterAppendStatement(@NotNull NetForestParser.AppendStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitAppendStatement(@NotNull NetForestParser.AppendStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterValues(@NotNull NetForestParser.ValuesContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitValues(@NotNull NetForestParser.ValuesContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMvcombineStatement(@NotNull NetForestParser.MvcombineStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMvcombineStatement(@NotNull NetForestParser.MvcombineStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterIndexpattern(@NotNull NetForestParser.IndexpatternContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitIndexpattern(@NotNull NetForestParser.IndexpatternContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMaxmatchdoc(@NotNull NetForestParser.MaxmatchdocContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMaxmatchdoc(@NotNull NetForestParser.MaxmatchdocContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterApplyStatement(@NotNull NetForestParser.ApplyStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitApplyStatement(@NotNull NetForestParser.ApplyStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterQueryVal(@NotNull NetForestParser.QueryValContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitQueryVal(@NotNull NetForestParser.QueryValContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterNoParamFunc(@NotNull NetForestParser.NoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitNoParamFunc(@NotNull NetForestParser.NoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTdpStatement(@NotNull NetForestParser.TdpStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTdpStatement(@NotNull NetForestParser.TdpStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterNomvStatement(@NotNull NetForestParser.NomvStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitNomvStatement(@NotNull NetForestParser.NomvStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterFromFields(@NotNull NetForestParser.FromFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitFromFields(@NotNull NetForestParser.FromFieldsContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterEvalStatement(@NotNull NetForestParser.EvalStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitEvalStatement(@NotNull NetForestParser.EvalStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterIfCondition(@NotNull NetForestParser.IfConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitIfCondition(@NotNull NetForestParser.IfConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterArray(@NotNull NetForestParser.ArrayContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitArray(@NotNull NetForestParser.ArrayContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStatTwoParamFunc(@NotNull NetForestParser.StatTwoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStatTwoParamFunc(@NotNull NetForestParser.StatTwoParamFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStatement(@NotNull NetForestParser.StatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStatement(@NotNull NetForestParser.StatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterExitIfCondition(@NotNull NetForestParser.ExitIfConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitExitIfCondition(@NotNull NetForestParser.ExitIfConditionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterJson(@NotNull NetForestParser.JsonContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitJson(@NotNull NetForestParser.JsonContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterSortStatement(@NotNull NetForestParser.SortStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitSortStatement(@NotNull NetForestParser.SortStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterFitStatement(@NotNull NetForestParser.FitStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitFitStatement(@NotNull NetForestParser.FitStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterListmodelsStatement(@NotNull NetForestParser.ListmodelsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitListmodelsStatement(@NotNull NetForestParser.ListmodelsStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterValue(@NotNull NetForestParser.ValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitValue(@NotNull NetForestParser.ValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTablefield(@NotNull NetForestParser.TablefieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTablefield(@NotNull NetForestParser.TablefieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterSampleStatement(@NotNull NetForestParser.SampleStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitSampleStatement(@NotNull NetForestParser.SampleStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterUripart(@NotNull NetForestParser.UripartContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitUripart(@NotNull NetForestParser.UripartContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterLokiStatement(@NotNull NetForestParser.LokiStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitLokiStatement(@NotNull NetForestParser.LokiStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterSummaryStatement(@NotNull NetForestParser.SummaryStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitSummaryStatement(@NotNull NetForestParser.SummaryStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterJointype(@NotNull NetForestParser.JointypeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitJointype(@NotNull NetForestParser.JointypeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterQueryWithPipe(@NotNull NetForestParser.QueryWithPipeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitQueryWithPipe(@NotNull NetForestParser.QueryWithPipeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterStatsFunc(@NotNull NetForestParser.StatsFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitStatsFunc(@NotNull NetForestParser.StatsFuncContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterTopStatement(@NotNull NetForestParser.TopStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitTopStatement(@NotNull NetForestParser.TopStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterFloatVal(@NotNull NetForestParser.FloatValContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitFloatVal(@NotNull NetForestParser.FloatValContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterIfStatement(@NotNull NetForestParser.IfStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitIfStatement(@NotNull NetForestParser.IfStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterIfexpr(@NotNull NetForestParser.IfexprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitIfexpr(@NotNull NetForestParser.IfexprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterPair(@NotNull NetForestParser.PairContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitPair(@NotNull NetForestParser.PairContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterWhereQuery(@NotNull NetForestParser.WhereQueryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitWhereQuery(@NotNull NetForestParser.WhereQueryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterOtherStatement(@NotNull NetForestParser.OtherStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitOtherStatement(@NotNull NetForestParser.OtherStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMvexpandStatement(@NotNull NetForestParser.MvexpandStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMvexpandStatement(@NotNull NetForestParser.MvexpandStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterMergeStatement(@NotNull NetForestParser.MergeStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitMergeStatement(@NotNull NetForestParser.MergeStatementContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterLokiStatementWithPipe(@NotNull NetForestParser.LokiStatementWithPipeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitLokiStatementWithPipe(@NotNull NetForestParser.LokiStatementWithPipeContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterObj(@NotNull NetForestParser.ObjContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitObj(@NotNull NetForestParser.ObjContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterCaseExpr(@NotNull NetForestParser.CaseExprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitCaseExpr(@NotNull NetForestParser.CaseExprContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void enterFetchlogQuery(@NotNull NetForestParser.FetchlogQueryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override
	public void exitFetchlogQuery(@NotNull NetForestParser.FetchlogQueryContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterEveryRule(@NotNull ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitEveryRule(@NotNull ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitTerminal(@NotNull TerminalNode node) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitErrorNode(@NotNull ErrorNode node) { }
}
