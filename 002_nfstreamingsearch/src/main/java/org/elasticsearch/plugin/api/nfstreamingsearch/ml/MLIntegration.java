/*
 * Trains and evaluates models from CSV files under the node's config/ml directory and stores the
 * results in Elasticsearch indices. fit picks a family by matching the algorithm name against
 * three enums, ignoring case. A family method then builds a Loader on "<algo>_fit_trainData.csv"
 * and runs the library algorithm. It writes the encoded model text, header and summary to the
 * index named by the ml.model.index setting; text longer than 32766 characters is split into
 * numbered fields. apply loads "<algo>_apply_trainData.csv" with a given encoded model and target
 * column, runs it, and writes accuracy-type or error metrics to .ml_stats. Every write goes
 * through one blocking bulk helper, and the shared singleton's instance fields are only read.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.ml;

import com.cav.ml.Helper.Loader;
import com.cav.ml.classifiers.DecisionTree;
import com.cav.ml.classifiers.Evaluation.ClassifierStats;
import com.cav.ml.classifiers.LogisticRegression;
import com.cav.ml.regressors.Evaluation.RegressorStats;
import com.cav.ml.regressors.Linear_Regression;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.node.NodeClient;

public class MLIntegration {
    /**
     * Classifier names accepted by fit. fitClassifier trains only for the exact strings
     * "DecisionTree" and "LogisticRegression"; "naivebayes" is accepted but does nothing.
     */
    enum Classifiers{
        DECISIONTREE,
        LOGISTICREGRESSION,
        NAIVEBAYES,
    }

    /**
     * Clustering names accepted by fit. fitClustering performs no training for any of them.
     */
    enum Clustering{
        KMEANS,
    }

    enum Regression{
        LINEARREGRESSION,
    }

    private static final Logger logger = LogManager.getLogger(MLIntegration.class);
    /**
     * Arrays of each enum's constants, used by fit only for name matching and never modified, so
     * concurrent callers of the singleton read the same values.
     */
    private Classifiers[] classifierAlgo = Classifiers.values();
    private Clustering[] clusteringAlgo=Clustering.values();
    private Regression[] regressionAlgo=Regression.values();
    private static final String ELASTIC_PATH ="es.path.home";
    private static final String CONFIG_ML ="config/ml";
    /**
     * Suffix appended to the algorithm name; for example "DecisionTree" gives
     * <home>/config/ml/DecisionTree_fit_trainData.csv.
     */
    private static final String TRAINDATA_CSV ="_fit_trainData.csv";
    /**
     * Key of a node setting whose value is the model index name; it is read through
     * client.settings() on every save and log line.
     */
    private final static String ML_MODEL_INDEX = "ml.model.index";

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private MLIntegration() {

    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation runs that only once, even under concurrent calls.
     */
    private static class MLIntegrationSingleton {
        private static final MLIntegration INSTANCE = new MLIntegration();
    }
    public static MLIntegration getInstance(){
        return MLIntegrationSingleton.INSTANCE;
    }

    /**
     * Upper-cases the name, then compares it with each enum constant ignoring case, so
     * "decisiontree" and "DecisionTree" both select the classifier family. The family method
     * receives the original algo string and switches on it exactly, so that string's spelling also
     * decides which trainer runs. A null algo throws NullPointerException at the first line,
     * before any lookup.
     */
    public void fit(String algo, String modelName,String predictedField,NodeClient client){

      String algorithmName= algo.toUpperCase();
       List<Classifiers> classifiersList= Arrays.stream(classifierAlgo).collect(Collectors.toList());
       Optional<Classifiers> classifiersOptional= classifiersList.stream().filter(name-> name.toString().equalsIgnoreCase(algorithmName)).findAny();

      List<Regression> regressionList= Arrays.stream(regressionAlgo).collect(Collectors.toList());
       Optional<Regression> regressionOptional=regressionList.stream().filter(name->name.toString().equalsIgnoreCase(algorithmName)).findAny();

      List<Clustering> clusteringList= Arrays.stream(clusteringAlgo).collect(Collectors.toList());
       Optional<Clustering> clusteringOptional=clusteringList.stream().filter(name->name.toString().equalsIgnoreCase(algorithmName)).findAny();

      // Classifiers are tested first, then regression, then clustering. A name found in none of
      // the enums is only logged and nothing is trained.
      if(classifiersOptional.isPresent()){
          fitClassifier(algo,modelName,predictedField,client);}
      else if (regressionOptional.isPresent()){
          fitRegression(algo,modelName,predictedField,client);
         }
      else if (clusteringOptional.isPresent()){
          fitClustering(algo,modelName,predictedField,client);}
        else
          logger.error("algorithm -> " +algo+ " does not exist");

    }

    /**
     * Builds the fit CSV path, then creates a Loader with its first flag false, the fit CSV, a
     * result.csv path under config/ml, and the values 50 and 0 passed as given. Training and
     * saving happen only when modelName is non-null; with null, the Loader and algorithm are built
     * but nothing runs or is stored.
     */
    private void fitClassifier(String algo,String modelName , String predictField, NodeClient client){
        String  nfdbHome= System.getProperty(ELASTIC_PATH);
        String trainDataPath= nfdbHome+ File.separator + CONFIG_ML + File.separator + algo + TRAINDATA_CSV;
        switch (algo){
            case "DecisionTree":
                // This branch uses the five-argument Loader constructor. The LogisticRegression
                // branch passes algo as an extra first argument.
                Loader fitModel_DT = new Loader(false,trainDataPath,nfdbHome+ File.separator+CONFIG_ML+File.separator+"result.csv",50,0);
                DecisionTree decisionTree = new DecisionTree(fitModel_DT);

                try {

                    if(modelName!=null) {
                        // The model text, header and summary are read from the same Loader the
                        // algorithm was constructed on, after execute has run.
                        decisionTree.execute();
                        String encodedModel = fitModel_DT.getModelAsText();
                        String header = fitModel_DT.getHeader();
                        String summary=fitModel_DT.getmodelSummary();
                        int modelSize= encodedModel.length();

                        // A text of exactly 32766 characters goes to saveModel as a single "model"
                        // field. One of 32767 characters goes to chunkModelNSave and becomes
                        // fields "0" and "1".
                        if(modelSize > 32766) {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            chunkModelNSave(modelName, header, encodedModel,summary, algo,predictField,client);
                        }else {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            saveModel(modelName, header, encodedModel,summary, algo,predictField,client);


                        }

                    }

                } catch (IOException | ClassNotFoundException e) {
                    // IOException from the save and ClassNotFoundException are only logged here.
                    // fit then returns normally, so its caller cannot tell that training or
                    // storage failed.
                    logger.error("Exception : {}",e.getMessage());
                }
                break;

            case "LogisticRegression":
                Loader fitModel_LogisticR = new Loader(algo,false,trainDataPath,nfdbHome+File.separator+CONFIG_ML+File.separator+"result.csv",50,0);
                LogisticRegression logisticRegression= new LogisticRegression(fitModel_LogisticR);
                try {
                    if(modelName!=null) {
                        logisticRegression.execute();
                        String encodedModel = fitModel_LogisticR.getModelAsText();
                        String header = fitModel_LogisticR.getHeader();
                        String summary=fitModel_LogisticR.getmodelSummary();
                        int modelSize= encodedModel.length();

                        if(modelSize > 32766) {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            chunkModelNSave(modelName, header, encodedModel,summary, algo,predictField,client);
                        }else {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            saveModel(modelName, header, encodedModel,summary, algo,predictField,client);
                        }
                    }
                } catch (IOException | ClassNotFoundException e) {
                    logger.error("Exception : {}",e.getMessage());
                }
                break;

            // Matches only this exact lowercase string and does no work.
            case "naivebayes": break;

            default:
                logger.info("Algorithm Not found : {}",algo);
        }
    }

    /**
     * Recognises only the exact string "kmeans", which performs no training or saving. Any other
     * value is logged as not found.
     */
    private void fitClustering(String algo,String modelName ,String predictField,NodeClient client){
        String  nfdbHome= System.getProperty(ELASTIC_PATH);
        String trainDataPath= nfdbHome+ File.separator + CONFIG_ML + File.separator + algo + TRAINDATA_CSV;
        switch (algo){
            case "kmeans" : break;

            default :
                logger.info("Algorithm Not found : {}",algo);
        }
    }

    /**
     * Handles "LinearRegression" the same way fitClassifier handles DecisionTree: the same Loader
     * arguments, the same null-modelName gate and the same 32766-character size rule. Exceptions
     * here are logged at info level.
     */
    private void fitRegression( String algo,String modelName, String predictField, NodeClient client){
        String  nfdbHome= System.getProperty(ELASTIC_PATH);
        String trainDataPath= nfdbHome+ File.separator + CONFIG_ML + File.separator + algo + TRAINDATA_CSV;
        switch (algo){
            case "LinearRegression" :
                Loader fitModel_LinearR= new Loader(false,trainDataPath,nfdbHome+File.separator+CONFIG_ML+File.separator+"result.csv",50,0);
                Linear_Regression linearRegression= new Linear_Regression(fitModel_LinearR);
                try {
                    if(modelName!=null) {
                        linearRegression.execute();
                        String encodedModel = fitModel_LinearR.getModelAsText();
                        String header = fitModel_LinearR.getHeader();
                        String summary=fitModel_LinearR.getmodelSummary();
                        int modelSize= encodedModel.length();

                        if(modelSize > 32766) {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            chunkModelNSave(modelName, header, encodedModel,summary, algo,predictField,client);
                        }else {
                            logger.info("Saving model " + modelName.toUpperCase() + " with headers [" + header + "]");
                            saveModel(modelName, header, encodedModel,summary, algo,predictField,client);
                        }
                    }
                }
                catch (IOException | ClassNotFoundException e){
                    logger.info("Exception : {}",e.getMessage());
                }
                break;

            default :
                logger.error("Algorithm Not found : {}",algo);
        }
    }

    /**
     * Evaluates an already encoded model instead of training one. The Loader gets its flag set to
     * true, the apply CSV and targetVarIndex, and setModel installs the encoded text before the
     * algorithm is constructed. After execute, getstats reads the metrics from the same Loader,
     * and the metrics are written to .ml_stats. The algorithm string is switched on exactly,
     * without changing its case. Each branch catches every exception, including a failed metrics
     * write, and only logs it.
     */
    public void apply(String algorithm, String encodedModel,int targetVarIndex, NodeClient client){

        String  nfdbHome= System.getProperty(ELASTIC_PATH);
        // For example, "LinearRegression" reads
        // <home>/config/ml/LinearRegression_apply_trainData.csv.
        String applyTrainDataPath= nfdbHome+ File.separator + CONFIG_ML + File.separator + algorithm + "_apply_trainData.csv";

        switch (algorithm){
            case "DecisionTree":
                Loader applyModel_DT= new Loader(true,applyTrainDataPath,nfdbHome+File.separator+CONFIG_ML+File.separator+"result.csv",50,targetVarIndex);
                applyModel_DT.setModel(encodedModel);
                DecisionTree decisionTree= new DecisionTree(applyModel_DT);

                try {
                    decisionTree.execute();
                    ClassifierStats classifierStats=decisionTree.getstats(applyModel_DT);

                    // The metrics start at 0.0. If any of the four is NaN, all four are stored as
                    // 0.0 and the document is still written, together with the confusion matrix.
                    double w_accuracy=0.0;
                    double w_precision=0.0;
                    double w_recall=0.0;
                    double w_fscore=0.0;

                    if(!classifierStats.getAccuracy().isNaN() && !classifierStats.getWeighted_pecision().isNaN() && !classifierStats.getWeighted_recall().isNaN() && !classifierStats.getWeighted_Fmeasure().isNaN()){

                    // truncate each metric to its first six characters
                    if( classifierStats.getAccuracy().toString().length()>=6 && classifierStats.getWeighted_Fmeasure().toString().length()>=6 && classifierStats.getWeighted_recall().toString().length()>=6 && classifierStats.getWeighted_pecision().toString().length()>=6 ) {

                        // Truncation works on the decimal string. For example, 0.857142857 gives
                        // "0.8571", which parses to 0.8571. The branch needs all four strings to
                        // have at least six characters; if one is shorter, such as 1.0 or 0.75,
                        // none of the four is truncated.
                        w_accuracy = Double.parseDouble(classifierStats.getAccuracy().toString().substring(0, 6));
                        w_precision =  Double.parseDouble(classifierStats.getWeighted_pecision().toString().substring(0, 6));
                        w_recall = Double.parseDouble(classifierStats.getWeighted_recall().toString().substring(0, 6));
                        w_fscore = Double.parseDouble(classifierStats.getWeighted_Fmeasure().toString().substring(0, 6));
                    }
                    else {
                        w_accuracy = classifierStats.getAccuracy();
                        w_precision = classifierStats.getWeighted_pecision();
                        w_recall = classifierStats.getWeighted_recall();
                        w_fscore = classifierStats.getWeighted_Fmeasure();
                    }
                    }
                    else {
                        logger.error("unable to save metrics for classification stats due to NaN result");
                    }

                     // The confusion matrix is read and saved whether or not the NaN check passed.
                     String confusionMatrix=classifierStats.getConfusionMatrixString();
                        saveClassificationMetrics(w_accuracy,w_precision,w_recall,w_fscore,confusionMatrix, client);

                        // This line is reached only after saveClassificationMetrics returns. A
                        // failed write throws and goes to the catch instead.
                        logger.info(  "classification stats saved in index : .ml_stats ");

                } catch (Exception e) {
                    logger.warn("unable to calculate classification stats due to  "+e.getMessage());
                }
                break;

            case "LogisticRegression":
                Loader applyModel_LogisticR= new Loader(algorithm,true,applyTrainDataPath,nfdbHome+File.separator+CONFIG_ML+File.separator+"result.csv",50,targetVarIndex);
                applyModel_LogisticR.setModel(encodedModel);
                LogisticRegression logisticRegression= new LogisticRegression(applyModel_LogisticR);
                try {
                    logisticRegression.execute();
                    ClassifierStats classifierStats=logisticRegression.getstats(applyModel_LogisticR);

                    // Unlike the DecisionTree branch, each metric is checked separately. A NaN
                    // metric stays 0.0 and logs its own error, while the other metrics are still
                    // stored. The same rule applies: truncation to six characters happens only
                    // when all four strings are at least six characters long.
                    double w_accuracy=0.0;
                    double w_precision=0.0;
                    double w_recall=0.0;
                    double w_fscore=0.0;

                    if( classifierStats.getAccuracy().toString().length()>=6 && classifierStats.getWeighted_Fmeasure().toString().length()>=6 && classifierStats.getWeighted_recall().toString().length()>=6 && classifierStats.getWeighted_pecision().toString().length()>=6 ) {

                        if(!classifierStats.getAccuracy().isNaN()) {
                            w_accuracy = Double.parseDouble(classifierStats.getAccuracy().toString().substring(0, 6));
                        } else
                        logger.error("unable to save metrics for accuracy stats due to NaN result");

                        if(!classifierStats.getWeighted_pecision().isNaN()) {
                            w_precision = Double.parseDouble(classifierStats.getWeighted_pecision().toString().substring(0, 6));
                        } else
                            logger.error("unable to save metrics for precision stats due to NaN result");

                        if(!classifierStats.getWeighted_recall().isNaN()) {
                            w_recall = Double.parseDouble(classifierStats.getWeighted_recall().toString().substring(0, 6));
                        } else
                            logger.error("unable to save metrics for recall stats due to NaN result");

                        if(!classifierStats.getWeighted_Fmeasure().isNaN()) {
                            w_fscore = Double.parseDouble(classifierStats.getWeighted_Fmeasure().toString().substring(0, 6));
                       } else
                                logger.error("unable to save metrics for f1 stats due to NaN result");
                    }
                    else {
                        // Short strings are stored unchanged, with the same NaN check applied to
                        // each metric.
                        if(!classifierStats.getAccuracy().isNaN()){
                        w_accuracy = classifierStats.getAccuracy();}
                        else
                        logger.error("unable to save metrics for accuracy stats due to NaN result");

                        if(!classifierStats.getWeighted_pecision().isNaN()) {
                        w_precision = classifierStats.getWeighted_pecision();
                        } else
                            logger.error("unable to save metrics for precision stats due to NaN result");

                        if(!classifierStats.getWeighted_recall().isNaN()){
                        w_recall = classifierStats.getWeighted_recall();}
                        else
                            logger.error("unable to save metrics for recall stats due to NaN result");

                        if(!classifierStats.getWeighted_Fmeasure().isNaN()){
                        w_fscore = classifierStats.getWeighted_Fmeasure();}
                        else
                            logger.error("unable to save metrics for f1 stats due to NaN result");
                    }
                    String confusionMatrix=classifierStats.getConfusionMatrixString();
                    saveClassificationMetrics(w_accuracy,w_precision,w_recall,w_fscore,confusionMatrix, client);
                    logger.info(  "classification stats saved in index : .ml_stats ");


                } catch (Exception e) {
                    logger.error("Exception : {}",e.getMessage());
                }
                break;

            case "LinearRegression":
                // Uses the five-argument Loader constructor, like DecisionTree, with
                // targetVarIndex as the last argument.
                Loader applyModel_LinearR= new Loader(true,applyTrainDataPath,nfdbHome+File.separator+CONFIG_ML+File.separator+"result.csv",50,targetVarIndex);
                applyModel_LinearR.setModel(encodedModel);

                Linear_Regression linearRegression= new Linear_Regression(applyModel_LinearR);
                try{
                    linearRegression.execute();
                    RegressorStats regressorStats= linearRegression.getstats(applyModel_LinearR);
                    double meanAbsError=0.0;
                    double rootMeanSqrError=0.0;

                    // Both errors are stored only if neither is NaN. Otherwise both stay 0.0.
                    if(!regressorStats.getRootmeansquarederror().isNaN() && !regressorStats.getMeanabsoluteerror().isNaN()) {
                    meanAbsError = regressorStats.getMeanabsoluteerror();
                    rootMeanSqrError= regressorStats.getRootmeansquarederror();
                } else {
                    logger.error("unable to save metrics for classification stats due to NaN result");}
                    // The regression document is written even when the NaN check failed, in which
                    // case it carries the two 0.0 values.
                    saveRegressionStatistics(meanAbsError,rootMeanSqrError, client);

                }
                catch ( Exception e ){
                    logger.info("Exception : {}",e.getMessage());
                }
                break;

            default:
                  logger.info("Algorithm Not found : {}",algorithm);

        }
    }

    /**
     * Stores a model whose encoded text is longer than 32766 characters as one document split into
     * fields "0", "1", "2", ... in order. The document has no "model" field, so a reader must join
     * the numbered fields in numeric order to rebuild the text. Example: a 70000-character model
     * gives fullChunks 2, so the chunks are [0,32766), [32766,65532) and [65532,70000).
     */
    private void chunkModelNSave(String modelName, String header , String encodedModel, String summary, String algorithm, String predictedField, NodeClient client) throws IOException{

        LocalDate nowDate = LocalDate.now(ZoneOffset.UTC);
        LocalTime nowTime =LocalTime.now(ZoneOffset.UTC);
        ZonedDateTime currentTime=ZonedDateTime.of(nowDate,nowTime,ZoneOffset.UTC);
        // Chunked documents carry "default" and "DefaultQuery" for these fields, whereas saveModel
        // stores empty strings.
        String user ="default";
        String searchQuery="DefaultQuery";
        int modelSize= encodedModel.length();
        // Integer division counts only whole chunks. For example, 32767 characters give 1 full
        // chunk plus a 1-character remainder.
        int fullChunks=modelSize/32766;
        int min=0;
        int max= 32766;

        // split the encoded model into 32766-character chunks, stored as fields "0", "1", ...
        List<String> chunks= new ArrayList<>();
        // Each pass takes one full 32766-character chunk and moves the window forward. After the
        // loop, max is always (fullChunks + 1) * 32766, which is past the end of the string.
        for ( int i = 1; i <= fullChunks; i++ ){
            chunks.add(encodedModel.substring(min,max));
            min=max;
            max += 32766;
        }

        // When modelSize is an exact multiple, for example 65532, the last added piece is
        // substring(65532, 65532). That is an empty string, stored as field "2".
        if (max > modelSize){
            max = modelSize;
            chunks.add(encodedModel.substring(min,max));}

        Map<String,Object> sourceMap =new HashMap<>();
        sourceMap.put("targetVar",predictedField);
        sourceMap.put("algorithm",algorithm);
        sourceMap.put("feature_variables",header);
        sourceMap.put("searchQuery",searchQuery);
        sourceMap.put("summary",summary);
        sourceMap.put("@timestamp",currentTime);
        sourceMap.put("user",user);
        sourceMap.put("modelName",modelName);

        // Field names follow list order starting at "0". None of the metadata keys is numeric, so
        // no chunk overwrites metadata.
        int count=0;
        for (String chunk:
            chunks ) {
            sourceMap.put(""+count,chunk);
            count++;
        }
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        // The document id is modelName, so a later fit under the same name replaces the whole
        // source. A switch between chunked and whole storage therefore leaves no fields from the
        // earlier form.
        bulkRequestBuilder.add(client.prepareIndex()
                .setIndex(client.settings().get(ML_MODEL_INDEX))
                .setId(modelName)
                .setSource(sourceMap));
                insertBulkRequestBuilder(bulkRequestBuilder);

        logger.info("model created, saved in _index:"+client.settings().get(ML_MODEL_INDEX)+" _type:"+modelName);

    }
    /**
     * Stores the full model text in one "model" field alongside the metadata. It uses the same
     * index and the same modelName id as the chunked form, so either form replaces the other. The
     * IOException from the bulk helper propagates to the fit methods, which catch it.
     */
    private void saveModel(String modelName, String header , String encodedModel, String summary, String algorithm, String predictedField, NodeClient client) throws IOException{

        LocalDate nowDate = LocalDate.now(ZoneOffset.UTC);
        LocalTime nowTime =LocalTime.now(ZoneOffset.UTC);
        // The timestamp is stored as the current UTC date-time.
        ZonedDateTime currentTime=ZonedDateTime.of(nowDate,nowTime, ZoneOffset.UTC);
        String user ="";
        String searchQuery="";

        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        bulkRequestBuilder
                .add(client.prepareIndex()
                        .setIndex(client.settings().get(ML_MODEL_INDEX))
                        .setId(modelName)
                        .setSource(
                                "feature_variables", header,
                                "algorithm", algorithm,
                                "modelName", modelName,
                                "model", encodedModel,
                                "summary", summary,
                                "@timestamp", currentTime,
                                "targetVar", predictedField,
                                "user", user,
                                "searchQuery", searchQuery
                                ));

          insertBulkRequestBuilder(bulkRequestBuilder);

        logger.info("model created, saved in _index:"+client.settings().get(ML_MODEL_INDEX)+" _type:"+modelName);

    }

    /**
     * Adds a new document to .ml_stats on every call, because no id is set and Elasticsearch
     * generates one, so earlier metrics are kept rather than replaced. "class" is always "Weighted
     * Average". The double values from apply are autoboxed into these Double parameters.
     */
    private void saveClassificationMetrics(Double accuracy,Double precision, Double recall, Double fscore, String confusionMatrix, NodeClient client) throws IOException{
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
            LocalDate nowDate = LocalDate.now(ZoneOffset.UTC);
            LocalTime nowTime = LocalTime.now(ZoneOffset.UTC);
            ZonedDateTime currentTime = ZonedDateTime.of(nowDate, nowTime, ZoneOffset.UTC);
            bulkRequestBuilder.add(client.prepareIndex(".ml_stats", "_doc")
                    .setSource("class", "Weighted Average", "accuracy", accuracy,
                            "precision", precision,
                            "recall", recall,
                            "f1", fscore,
                            "@timestamp", currentTime,
                            "confusionMatrix",confusionMatrix
                    ));
            insertBulkRequestBuilder(bulkRequestBuilder);

    }

    /**
     * Works like saveClassificationMetrics but stores the two regression errors instead of the
     * classification metrics. Each call appends a new .ml_stats document.
     */
    private void saveRegressionStatistics( double meanAbsError,double rootMeanSqrError, NodeClient client) throws IOException{
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        LocalDate nowDate = LocalDate.now(ZoneOffset.UTC);
        LocalTime nowTime = LocalTime.now(ZoneOffset.UTC);
        ZonedDateTime currentTime = ZonedDateTime.of(nowDate, nowTime, ZoneOffset.UTC);
        bulkRequestBuilder.add(client.prepareIndex(".ml_stats", "_doc")
                .setSource("class", "Weighted Average", "meanAbsError", meanAbsError,
                            "rootMeanSqrError",rootMeanSqrError,
                            "@timestamp", currentTime
                ));
        insertBulkRequestBuilder(bulkRequestBuilder);
    }

    /**
     * Blocks until the bulk request completes. IMMEDIATE refresh makes the document searchable as
     * soon as this returns. A failed request or item is logged and thrown, so callers do not go on
     * as if the write succeeded.
     */
    private void insertBulkRequestBuilder(BulkRequestBuilder bulkBuilder) throws IOException{

        try {
            BulkResponse bulkResponse =bulkBuilder.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                    .execute().actionGet();
        // Item responses are logged before the failure check, so failed batches are still shown at
        // debug level.
        printBulkResponse(bulkResponse);
            // This IOException is caught by the catch below and wrapped again, so callers receive
            // an IOException whose cause is this one.
            if (bulkResponse.hasFailures())
                throw new IOException(bulkResponse.buildFailureMessage());
        }catch (Exception e){
            logger.error("Exception : {}",e.getMessage());
            // Any exception, including failures raised by actionGet, leaves as an IOException with
            // the original exception as its cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Logs each item's response at debug level, so nothing is printed unless debug logging is
     * enabled for this class's logger.
     */
    private void printBulkResponse(BulkResponse bulkResponse){
        for(BulkItemResponse bulkItemResponse : bulkResponse.getItems()){
            logger.debug("BulkItemResp: {}",bulkItemResponse.getResponse());
        }
    }
}
