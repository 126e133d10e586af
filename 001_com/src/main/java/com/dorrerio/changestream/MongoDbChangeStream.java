package com.dorrerio.changestream;

import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.changestream.constants.ChangeStreamOperationTypeEnum;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.configdb.util.ConfigDBUtil;
import com.mongodb.MongoCommandException;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Runs one change stream on one collection forever, reconnecting a minute after any failure and
 * resuming from the last token saved to a file.
 */
public abstract class MongoDbChangeStream extends Thread
{
  private Logger logger = LogManager.getLogger(MongoDbChangeStream.class);
 
  protected ChangeStreamEnum moduleName;
  protected String collectionName;
  protected ArrayList<ChangeStreamOperationTypeEnum> changestreamOperationTypeList;
  protected ArrayList<String> operationList;
  private StringBuffer errMsg = new StringBuffer();
  
  //constructor in which logger is instantiated 
  public MongoDbChangeStream(ChangeStreamEnum moduleName, String collectionName, ArrayList<ChangeStreamOperationTypeEnum> changestreamOperationTypeList)
  {
    this.moduleName = moduleName;
    this.collectionName = collectionName;
    this.changestreamOperationTypeList = changestreamOperationTypeList;
  }

  //constructor in which a logger object is passed in order to use already created instance
  public MongoDbChangeStream(ChangeStreamEnum moduleName, String collectionName, ArrayList<ChangeStreamOperationTypeEnum> changestreamOperationTypeList, Logger logger)
  {
    this.logger = logger;
    this.moduleName = moduleName;
    this.collectionName = collectionName;
    this.changestreamOperationTypeList = changestreamOperationTypeList;
  }
  
   //Constructor without operation type list, all operations are watched
  public MongoDbChangeStream(ChangeStreamEnum moduleName, String collectionName)
  {
    this.moduleName = moduleName;
    this.collectionName = collectionName;
  }
  
  /**
   * Caches the result in operationList, so later calls to run reuse the first conversion even if
   * the enum list changes afterwards.
   */
  public ArrayList<String> getOperationTypeList(ArrayList<ChangeStreamOperationTypeEnum> changestreamOperationTypeList)
  {
     // to convert changestreamOperationTypeList Arraylist to operation Arraylist in order to filter operation like insert , update and delete
      operationList = new ArrayList<>();    
      for (ChangeStreamOperationTypeEnum operationType : changestreamOperationTypeList)
      {
        operationList.add(operationType.toString());
      }
      return operationList;
  }
  
  public String getErrorMessage() {
    return errMsg.toString();
  }
  
  @Override
  public void run()
  {
    //Set the thread name as collection name
    setName(collectionName);
    
    //Create cursor 
    MongoChangeStreamCursor<ChangeStreamDocument<Document>> changeStreamCursor = null;
    
    //Create Document for resume token
    BsonDocument resumeToken; // Document for access the resume token.

    //Resume token json document name
    File resumeTokenFile =  new File(ConfigDBUtil.getWorkPath() + "/webapps/sys/ResumeToken" + moduleName.toString() + "_" + collectionName + "_resumeToken.json");

    logger.info("MongoDbChangeStream thread started for module = " + moduleName.toString() + ", collectionName = " + collectionName + ", ResumeTokenFile = " + resumeTokenFile);
    // The loop never ends; an interrupt during the sleep is only logged, so the thread keeps
    // reconnecting.
    while(true)
    {
      try //Start of try block
      {
        // Cleared on each attempt, so getErrorMessage reports only the failure of the latest
        // attempt.
        errMsg.setLength(0);
        //Cursor of a previous attempt is already closed
        changeStreamCursor = null;
        ChangeStreamIterable<Document> changeStreamIterable = null;
        resumeToken = null;

        logger.debug("Getting connection of mongoDB = " + DBManagerFactory.getDBManagerInstance().toString() + ", collectionName = " + collectionName);
  
        //Get the MongoDatabase Object 
        MongoDatabase mongoDataBase =  (MongoDatabase) DBManagerFactory.getDBManagerInstance().getDBConnection();

        logger.debug("Got connection of mongoDB = " + mongoDataBase.getName() + ", collectionName = " + collectionName);

        //Get the MongoCollection Object
        MongoCollection<Document> collection = mongoDataBase.getCollection(collectionName);

        logger.debug("Got collection of mongoDB = " + mongoDataBase.getName() + ", collectionName = " + collectionName + ", collection document " + collection);

        List<Bson> operationTypeFilter = null; // Pipeline filtering the watched operation types

        //Build the operation type filter only when operation types are given
        if(changestreamOperationTypeList != null)
        {
          if (operationList == null)
          {
            operationTypeFilter = Collections.singletonList(Aggregates.match(Filters.in("operationType", getOperationTypeList(changestreamOperationTypeList))));
          }
          else
          {
            operationTypeFilter = Collections.singletonList(Aggregates.match(Filters.in("operationType", operationList)));
          }
        }
        
        //Checking for a Resume Token file to be present or not
        if(resumeTokenFile.exists() && resumeTokenFile.length() != 0)
        {
          JSONParser parser = new JSONParser();
          JSONObject jobj = null;
          try (FileReader resumeTokenFileReader = new FileReader(resumeTokenFile))
          {
            jobj = (JSONObject) parser.parse(resumeTokenFileReader); // parse throws Exception
          }
          catch (Exception e)
          {
            // A truncated or malformed file is not usable, so a new stream is opened below
            logger.error("Exception in Resume Token file : ", e);
          }
          logger.debug("Resume Token File is present with contents " + jobj);

          if(jobj != null)
          {
            //Getting ResumeTokenFile content in document resumeToken
            resumeToken = BsonDocument.parse(jobj.toString());
            if(operationTypeFilter == null)
            {
              // startAfter is used rather than resumeAfter, so resuming still works when the saved
              // token belongs to an invalidate event.
              changeStreamIterable = collection.watch().startAfter(resumeToken).fullDocument(FullDocument.UPDATE_LOOKUP);
            }
            else
            {
              changeStreamIterable = collection.watch(operationTypeFilter).startAfter(resumeToken).fullDocument(FullDocument.UPDATE_LOOKUP);
            }
            
            try
            {
              changeStreamCursor = changeStreamIterable.cursor();
            }
            catch (MongoCommandException e)
            {
              logger.error("Exception in Resume Token file : ", e);
              changeStreamCursor = null;
            } 
          }
        }
        
        //If ResumeTokenFile not present or not usable, changeStreamCursor is null
        if(changeStreamCursor == null)
        {
          if(operationTypeFilter == null)
          {
            changeStreamIterable = collection.watch().fullDocument(FullDocument.UPDATE_LOOKUP);  
          }
          else
          {
            changeStreamIterable = collection.watch(operationTypeFilter).fullDocument(FullDocument.UPDATE_LOOKUP);
          }
          changeStreamCursor = changeStreamIterable.cursor();
        }

        logger.debug("Going in a loop for changes...");

        //Each time cursor position is iterated
        while(changeStreamCursor.hasNext())
        {
          //Getting event of type Document  
          ChangeStreamDocument<Document> event = changeStreamCursor.next();

          logger.debug("Got change event for collectionName = " + collectionName + ". Calling handle change for Event = " + event);
  
          //After getting event calling implemented handle change
          handleChange(event);

          //Getting resume token of the event
          resumeToken = event.getResumeToken();

          logger.debug("Resume token = " + resumeToken + ", collectionName = " + collectionName);
   
          //Writing the document to the Json ResumeToken file 
          FileWriter resumeTokenFileWriter = null;
          try
          {
            // The file is rewritten for every event, and a crash mid-write can leave it empty or
            // truncated.
            resumeTokenFileWriter = new FileWriter(resumeTokenFile);
            resumeTokenFileWriter.write(resumeToken.toJson());
            resumeTokenFileWriter.close();
          } 
          catch(Exception e)
          {
            logger.error("Exception Occurred- Reason :", e);
          }
          finally
          {
            if(resumeTokenFileWriter != null)
              resumeTokenFileWriter.close();
          } 
        }
      } //End of try block
      catch(MongoCommandException me)
      {  
        errMsg.append(me.getMessage());
        logger.error("Exception occurred related to mongo: {}", me);
      }
      catch(Exception e)
      {
        logger.error("Exception Occurred- Reason : " , e);
      }
      finally
      {
        if(changeStreamCursor != null)
          changeStreamCursor.close();

        logger.info("Change Stream Cursor is closed");
      }

      try
      {
        logger.info("Sleeping for 1 minute to reconnect to MongoDB");
        // Fixed 60000 ms delay before reconnecting, with no backoff.
        Thread.sleep(60000);
      }
      catch(InterruptedException e)
      {
        logger.error("Exception Occurred In sleep - Reason :", e);       
      }
    }
  }
  
  //Method for handleChange which all the class extending MongoDbChangeStream will implement
  /**
   * Handles one change stream event.
   * @param event
   */
  public abstract void handleChange(ChangeStreamDocument<Document> event) ;
}
