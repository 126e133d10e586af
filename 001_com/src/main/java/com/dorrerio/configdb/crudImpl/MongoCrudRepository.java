/*
 * Implements CrudRepository's document operations on MongoDB. Every operation that touches the
 * database resolves a MongoDatabase for the given database name through DBManagerFactory, fetches
 * the named collection, runs one driver call and turns the outcome into json-simple JSONObject or
 * JSONArray values. Most methods catch their failures and report them in the same shape as a
 * result, with status false, collectionName and a msg, so read methods return an array holding one
 * error object where documents would be. Documents are returned by writing each Document to JSON
 * with the shared writerSettings and reparsing it, except in aggregate, which walks them with
 * parseDocument. Many overloads are adapters that serialize their arguments and delegate, e.g. the
 * JSONArray insert to the String[] insert to the single JSONObject insert, and the list updates to
 * the string replace-by-id.
 */
package com.dorrerio.configdb.crudImpl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class MongoCrudRepository extends CrudRepository{
	
	
	/**
	 * Built with the builder's defaults and shared by every instance; ObjectIds are written as
	 * {"$oid":"hex"}, the form getDocumentId reads back.
	 */
	static JsonWriterSettings writerSettings = JsonWriterSettings.builder().build();
	private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(MongoCrudRepository.class);
	/**
	 * Fixed reply text for MongoTimeoutException, used in place of the driver's own message.
	 */
	String connMsg = "Error in making connection to mongodb. Check whether database is running.";
	
	public MongoCrudRepository(){
		
	}

	
	/**
	 * Reports how many documents a collection holds, as {collectionName, documentCount, status}. A
	 * failure still yields documentCount 0 plus the exception text under msg, so callers must read
	 * status to tell an empty collection from an error.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject count(String collectionName,String db_name){
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);		 
		try {		
		  MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		  if(collection == null){
			  jobj.put("documentCount", 0);
		  }else{
			  // countDocuments with no filter counts the whole collection; a collection that does
			  // not exist counts as 0 rather than failing.
			  jobj.put("documentCount", collection.countDocuments());
		  }
		  jobj.put("status", true);
		  return jobj;
		} catch (Exception e) {
			logger.error("Exception Occured while get total document count",e);
			jobj.put("documentCount", 0);
			jobj.put("msg", e.getMessage());
			jobj.put("status", false);
			jobj.put("collectionName", collectionName);
		}
		return jobj;
	}

	/**
	 * Parses one JSON text, stores it through the JSONObject overload and answers {_id, status,
	 * collectionName}. That overload returns "-1" for ordinary failures but rethrows
	 * MongoTimeoutException, which is why the timeout gets its own catch here with the fixed
	 * connection message. Unparseable text lands in the generic catch with the parser's message.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject insert(String collectionName, String document,String db_name) {
		
			JSONObject documentJsonObj =  null;									 
			try{
			JSONParser parser = new JSONParser();
			documentJsonObj  =  (JSONObject) parser.parse(document);
			String _id = insert(collectionName, documentJsonObj, db_name);
			// The parsed object is emptied and reused as the reply, so none of the stored fields
			// are echoed back, only the new id.
			documentJsonObj.clear();
			documentJsonObj.put("_id", _id);
			// "-1" is the sentinel the inner insert returns on a non-timeout failure; an _id of
			// "-1" therefore gives status false.
			documentJsonObj.put("status", !"-1".equals(_id));
			documentJsonObj.put("collectionName",collectionName);
			}catch(MongoTimeoutException e){
				logger.error(connMsg,e);
				JSONObject jobj = new JSONObject();
				jobj.put("status", false);
				jobj.put("collectionName", collectionName);
				jobj.put("msg", connMsg);
				return jobj;
			}catch(Exception e){	
				logger.error("Exception Occured while insert document",e);
				documentJsonObj = new JSONObject();
				documentJsonObj.put("msg", e.getMessage());
				documentJsonObj.put("status", false);
				documentJsonObj.put("collectionName",collectionName);
				return documentJsonObj;
			}	
		return documentJsonObj;
	}

	
	/**
	 * Resolves the hex ObjectId of a document matching filterJson, or null when nothing matches or
	 * any step fails. It goes through the projecting findByFilter with projection "_id", so the
	 * filter is URL-decoded there and each row is {"_id":{"$oid":"..."}}, from which the hex
	 * string is read. If findByFilter returned its error object instead, that object has no _id,
	 * the $oid lookup throws, and the catch turns it into null.
	 */
	public String getDocumentId(String collectionName, String filterJson, String db_name) {
		
		String obid = null;
		try{
			 JSONArray _idArr =  findByFilter(collectionName, filterJson, "_id",db_name); 
			 Iterator<JSONObject> _idArrIterator = _idArr.iterator();
			 
			 // Only the first match is used; its order is whatever the server returns, as no sort
			 // is applied.
			 if(_idArrIterator.hasNext()){
				 JSONObject _idObj = _idArrIterator.next();							
				 JSONObject oidObj = (JSONObject)_idObj.get("_id");										 										
				 obid = oidObj.get("$oid").toString();
			 }
		}catch(Exception e){
			logger.error("Exception Occured while get document",e);
			return null;
		}
		return obid;
	}

	/**
	 * Replaces the whole document whose _id equals the given hex id with the parsed body; fields
	 * absent from the body are gone afterward, unlike the $set path of updateByProperty. An id
	 * that isn't valid ObjectId hex makes the ObjectId constructor throw, and an id with no match
	 * leaves findOneAndReplace returning null so reading its _id throws; both end in the generic
	 * catch with status false. The timeout reply carries no collectionName.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject update(String collectionName, String _id, String document,String db_name) {				
		
		JSONObject jobj = new JSONObject();		
		JSONParser parser = new JSONParser();		
		try{	
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);		
		JSONObject documentJsonObj = (JSONObject) parser.parse(document);
		// An _id inside the body is dropped so the replacement keeps the stored _id; the target
		// comes only from the _id parameter.
		documentJsonObj.remove("_id");
		BasicDBObject dbObject = new BasicDBObject(documentJsonObj);						
		Document doc = new Document(dbObject);						
		// findOneAndReplace returns the matched document as it was before the replace by default;
		// only its _id is read, which the replace does not change.
		Document updatedDoc = collection.findOneAndReplace(Filters.eq("_id",new ObjectId(_id)), doc);
		jobj.put("_id", updatedDoc.get("_id").toString());
		jobj.put("status", true);
		jobj.put("collectionName",collectionName);
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			jobj.put("status", false);
			jobj.put("msg",connMsg );
			return jobj;
		}catch(Exception e){
			logger.error("Exception Occured while update document",e);
			jobj.put("collectionName",collectionName);
			jobj.put("_id",_id );
			jobj.put("status", false);
			jobj.put("msg",e.getMessage() );
			return jobj;
		}
		
		return jobj;		
	}
	
	
	/**
	 * Updates by an arbitrary field instead of _id. propertyValue arrives as text and valueType
	 * picks how it is typed in the filter, since MongoDB treats 42 and "42" as different values.
	 * With updateMultiple the body's fields are merged into every match via $set; without it one
	 * match is replaced whole. Errors come back as status false with the exception message; a null
	 * valueType also ends there.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject updateByProperty(String collectionName, String propertyName,String propertyValue,String valueType,  String document, String db_name,boolean updateMultiple) {			 
	    JSONObject jobj = new JSONObject();
	    JSONParser parser = new JSONParser();

	    try {
	        MongoCollection<Document> collection = ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
	        JSONObject documentJsonObj = (JSONObject) parser.parse(document);
	        documentJsonObj.remove("_id");
	        BasicDBObject dbObject = new BasicDBObject(documentJsonObj);
	        Document doc = new Document(dbObject);
	        Object convertedValue; 
	        // valueType is compared in lower case: ("LONG","42") gives 42L, ("int","7") gives 7,
	        // ("double","2.5") gives 2.5. Any other type name keeps the raw string. A number that
	        // doesn't parse throws NumberFormatException into the generic catch.
	        switch (valueType.toLowerCase()) {
            case "long":
                convertedValue = Long.parseLong(propertyValue);
                break;
            case "int":
                convertedValue = Integer.parseInt(propertyValue);
                break;
            case "double":
                convertedValue = Double.parseDouble(propertyValue);
                break;
            case "boolean":
                // parseBoolean yields true only for "true" in any case; every other text, such as
                // "yes" or "1", becomes false and so matches documents whose field is false.
                convertedValue = Boolean.parseBoolean(propertyValue);
                break;
            default:
                convertedValue = propertyValue;
                break;
        }
	        Bson filter = Filters.eq(propertyName, convertedValue);

	        if (updateMultiple) {
	           
	            // $set writes only the listed fields and leaves the rest of each matched document
	            // untouched.
	            Bson updateOperation = new Document("$set", doc);
	            UpdateResult result = collection.updateMany(filter, updateOperation);
	            long modifiedCount = result.getModifiedCount();
	            // status follows the matched count, not the modified count: if 3 documents match
	            // but all already hold the new values, status is true with updatedCount 0.
	            jobj.put("status", result.getMatchedCount() > 0);
	            jobj.put("updatedCount", modifiedCount);
	            jobj.put("collectionName", collectionName);

	            if (result.getMatchedCount() == 0) {
	                jobj.put("msg", "No documents found with the given property.");
	            }
	        } else {
	          
	            // Replaces a single matching document entirely; which one, when several match, is
	            // not fixed by any sort here. The returned document is the pre-replace version,
	            // used only for its _id.
	            Document updatedDoc = collection.findOneAndReplace(filter, doc);

	            if (updatedDoc != null) {
	                jobj.put("_id", updatedDoc.get("_id").toString());
	                jobj.put("status", true);
	                jobj.put("collectionName", collectionName);
	            } else {
	                jobj.put("status", false);
	                jobj.put("msg", "No document found with the given property.");
	            }
	        }
	     
	    } catch (MongoTimeoutException e) {
	        // The timeout reply holds status and msg only, without collectionName.
	        logger.error("Database connection timeout", e);
	        jobj.put("status", false);
	        jobj.put("msg", "Database connection timeout");
	    } catch (Exception e) {
	        logger.error("Exception occurred while updating document", e);
	        jobj.put("collectionName", collectionName);
	        jobj.put("propertyName", propertyName);
	        jobj.put("propertyValue", propertyValue);
	        jobj.put("status", false);
	        jobj.put("msg", e.getMessage());
	    }

	    return jobj;
	}

	
	/**
	 * Removes every document in the collection but keeps the collection itself and its indexes. An
	 * already empty collection reports deletedDocCount 0 with status false, so false here does not
	 * by itself mean an exception occurred; only the msg text differs.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject delete(String collectionName,String db_name) {
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		try{			
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);		
		// An empty BasicDBObject used as a filter matches all documents.
		BasicDBObject document = new BasicDBObject();
		DeleteResult res = collection.deleteMany(document);
		jobj.put("deletedDocCount", res.getDeletedCount());							
		if(res.getDeletedCount() == 0){
			jobj.put("msg", "Provided document id not found.");
			jobj.put("status", false);
		}else{
			jobj.put("status", true);
		}	
		}catch(Exception e){
			logger.error("Exception Occured while delete all document ",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			
		}
		return jobj;
	}

	/**
	 * Deletes at most one document by hex _id. status false means either no match or a thrown
	 * exception, such as an id that isn't valid ObjectId hex; msg holds the reason.
	 * MongoTimeoutException has no branch of its own here and goes to the generic catch.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject deleteById(String collectionName, String _id,String db_name) {
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		jobj.put("_id", _id);
		try{			
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);		
		BasicDBObject query = new BasicDBObject("_id",new ObjectId(_id));
		DeleteResult res = collection.deleteOne(query);
		if(res.getDeletedCount() == 0){
			jobj.put("msg", "Provided document id not found.");
			jobj.put("status", false);
		}else{
			jobj.put("status", true);
		}	
		return jobj;
		}catch(Exception e){
			logger.error("Exception Occured while delete a document by id ",e);
			jobj.put("status", false);
			jobj.put("msg", e.getMessage());
			jobj.put("_id",_id );
			jobj.put("collectionName",collectionName);
		}
		return jobj;		
	}

	/**
	 * Deletes all documents matching filterJson, a MongoDB query in JSON such as {"type":"tmp"}.
	 * Unlike findByFilter the text is parsed as-is, without URL decoding. An empty filter {}
	 * removes everything; zero matches give status false with deletedDocCount 0.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject deleteByFilter(String collectionName, String filterJson,String db_name) {
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
	
		try{			
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		BsonDocument filter = BsonDocument.parse(filterJson);
		DeleteResult res = collection.deleteMany(filter);							
		jobj.put("deletedDocCount", res.getDeletedCount());							
		if(res.getDeletedCount()==0){
			jobj.put("msg", "No filter matched. Nothing deleted.");
			jobj.put("status", false);
		}else{
			jobj.put("status", true);
		}	
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			jobj.put("status", false);
			jobj.put("msg",connMsg );
			return jobj;
		}catch(Exception e){
			logger.error("Exception Occured while delete a document by filter ",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("msg",e.getMessage());
			jobj.put("collectionName",collectionName);
		}
		return jobj;
	}

	/**
	 * Returns every document as a JSONArray of JSONObjects. Each Document is written to JSON text
	 * with writerSettings and read back by json-simple, so ObjectIds and similar BSON types appear
	 * as nested objects like {"$oid":"..."}. On failure the array instead holds one error object
	 * with status false, so callers must check for a status key.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray find(String collectionName,String db_name) {
		
		JSONArray arr = new JSONArray();
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		FindIterable<Document> docs = collection.find();						
		JSONParser parser = new JSONParser();
		
		 for(Iterator iterator = docs.iterator(); iterator.hasNext();) {												
			   Document doc = (Document)iterator.next();										   									   						
			   JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
			   arr.add(jobj);		
		 }
		 return arr;		  
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			JSONObject jobj = new JSONObject();
			// The read error object carries deletedDocCount too, fixed at 0.
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);
			arr.add(jobj);
			return arr;
		}catch(Exception e){
			logger.error("Exception Occured while finding document ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			arr.add(jobj);
			return arr;
		}				
	}

	/**
	 * Same as the full find but keeps only the listed fields. projection is URL-decoded and split
	 * on commas: "name%2Cage" becomes ["name","age"]. An inclusion projection still returns _id.
	 * Names are not trimmed, so "name, age" asks for a field named " age", and URLDecoder turns a
	 * plus sign into a space.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray find(String collectionName, String projection,String db_name) {
		
		JSONArray arr = new JSONArray();
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);

		List<String> projectionsList = Arrays.asList(URLDecoder.decode(projection, "UTF-8").split(","));
		FindIterable<Document> docs = collection.find().projection(Projections.include(projectionsList));						
		JSONParser parser = new JSONParser();
		
		 for(Iterator iterator = docs.iterator(); iterator.hasNext();) {												
			   Document doc = (Document)iterator.next();										   									   						
			   JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
			   arr.add(jobj);		
		 }
		 return arr;		  
		}catch(Exception e){
			logger.error("Exception Occured while finding a document with projection ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			arr.add(jobj);
			return arr;
		}	
	}

	/**
	 * Fetches one document by hex _id. If nothing matches, first() returns null and converting it
	 * throws, so a missing id and a malformed id both return the status-false object that echoes
	 * _id and the message.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject findById(String collectionName, String _id,String db_name) {
		 
		try{					
	      MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);	        
	      JSONParser parser = new JSONParser();
	      Document doc = collection.find(Filters.eq("_id", new ObjectId(_id))).first();		 
	      return (JSONObject) parser.parse(doc.toJson(writerSettings));
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);
			return jobj;	
		}catch(Exception e){
			logger.error("Exception Occured while finding a document by id ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("_id",_id );
			jobj.put("msg",e.getMessage());
			return jobj;	
		}				
	}	
	/**
	 * Like findById plus a comma-separated, URL-decoded field list, with _id still included. Every
	 * failure, a timeout included, shares the one catch.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject findById(String collectionName, String _id,String projection,String db_name) {
		 
		try{					
	      MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);	        
	      JSONParser parser = new JSONParser();
	      List<String> projectionsList = Arrays.asList(URLDecoder.decode(projection, "UTF-8").split(","));
	      Document doc = collection.find(Filters.eq("_id", new ObjectId(_id))).projection(Projections.include(projectionsList)).first();		 
	      return (JSONObject) parser.parse(doc.toJson(writerSettings));
		}catch(Exception e){
			logger.error("Exception Occured while finding a document by id and projection ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("_id",_id );
			jobj.put("msg",e.getMessage());
			return jobj;	
		}				
	}	

	/**
	 * Returns all documents matching filterJson. The filter is URL-decoded before parsing, so it
	 * may arrive percent-encoded: "%7B%22age%22%3A30%7D" becomes {"age":30}; a literal + must be
	 * sent as %2B or it turns into a space. Errors come back as a one-element array whose object
	 * was created before the try and already holds collectionName.
	 */
	@SuppressWarnings({ "unchecked"})
	public JSONArray findByFilter(String collectionName,String filterJson,String db_name) {
			
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		JSONArray jarr = new JSONArray();
		try{					
	      MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
	      JSONParser parser = new JSONParser();
	      filterJson = URLDecoder.decode(filterJson, "UTF-8");
	      // BsonDocument.parse reads MongoDB extended JSON, so a filter can use query operators
	      // such as $gt and name ObjectIds as {"_id":{"$oid":"..."}}.
	      BsonDocument filter = BsonDocument.parse(filterJson);	      
	      FindIterable<Document> iterabledoc = collection.find(filter);		 				  	
		  for(Iterator iterator = iterabledoc.iterator(); iterator.hasNext();) {												
		     Document doc = (Document)iterator.next();										   									   						
			 jarr.add(parser.parse(doc.toJson(writerSettings)));
		 }		 	
		  return jarr;		  
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);
			jarr.add(jobj);
			return jarr;
		}catch(Exception e){
			logger.error("Exception Occured while finding document by filter ",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			jarr.add(jobj);
			return jarr;
		}				
	}
	
	/**
	 * Applies $set with updateObj's fields to documents matching filterObj. The count taken first
	 * picks the call: more than one match uses updateMany, otherwise updateOne. Status is true
	 * when something changed or when matches existed but already held the values; false only when
	 * the count found nothing or an exception occurred. Exceptions are not logged here and their
	 * reply lacks collectionName and updatedCount.
	 */
	public JSONObject update(String collectionName, String dbName, JSONObject filterObj, JSONObject updateObj) {
	    JSONObject resultObj = new JSONObject();
	    try {
	        MongoDatabase database = (MongoDatabase) DBManagerFactory.getDBManagerInstance(dbName).getDBConnection();
	        MongoCollection<Document> collection = database.getCollection(collectionName);
	        // The json-simple objects are serialized to text and reparsed into driver Documents.
	        Document filterDoc = Document.parse(filterObj.toJSONString());
	        Document updateDoc = new Document("$set", Document.parse(updateObj.toJSONString()));
	        // Example: the filter matches 3 documents and 2 already hold the new values, so
	        // updateMany runs, modifiedCount is 1, status is true and msg reports 1 modified. With
	        // 0 matches updateOne runs anyway and modifies nothing.
	        long matchingDocsCount = collection.countDocuments(filterDoc);
	        UpdateResult updateResult;
	        if (matchingDocsCount > 1) {
	            updateResult = collection.updateMany(filterDoc, updateDoc);
	        } else {
	            updateResult = collection.updateOne(filterDoc, updateDoc);
	        }

	        if (updateResult.getModifiedCount() > 0) {
	            resultObj.put("status", true);
	            resultObj.put("msg", "Update successful. Documents modified: " + updateResult.getModifiedCount());
	        } else if (matchingDocsCount > 0) {
	            resultObj.put("status", true);
	            resultObj.put("msg", "No changes made. The provided values are the same as the existing ones.");
	        } else {
	            resultObj.put("status", false);
	            resultObj.put("msg", "No documents found matching the filter criteria.");
	        }
	        resultObj.put("updatedCount", updateResult.getModifiedCount());
	        resultObj.put("collectionName", collectionName);
	    } catch (Exception e) {
	        resultObj.put("status", false);
	        resultObj.put("msg", "Error occurred: " + e.getMessage());
	    }

	    return resultObj;
	}

	
	/**
	 * Runs an aggregation pipeline given as a JSON array of stage objects, e.g.
	 * [{"$match":{"a":1}},{"$group":{"_id":"$b","n":{"$sum":1}}}]. Results are converted with
	 * parseDocument rather than toJson, so leaf values keep their driver types, such as ObjectId
	 * or Date, instead of becoming {"$oid":...} objects. Failures, timeouts included, return a
	 * one-element array with status false and the exception message; nothing is logged.
	 */
	public JSONArray aggregate(String collectionName, String filterJson,String dbName) {
	   
	    JSONArray jsonArray = new JSONArray();
	    JSONObject jsonObject = new JSONObject();  
	    
	    try {
	        MongoDatabase database = (MongoDatabase) DBManagerFactory.getDBManagerInstance(dbName).getDBConnection();
	        MongoCollection<Document> collection = database.getCollection(collectionName);

	       
	        List<Document> pipeline = parseFilterJson(filterJson);
	        // The aggregate call is lazy; iterating resultIterable below sends it to the server,
	        // so server errors surface inside the loop and reach the same catches.
	        AggregateIterable<Document> resultIterable = collection.aggregate(pipeline);
	        for (Document doc : resultIterable) {
	        	JSONObject docObject = new JSONObject();
	            parseDocument(doc, docObject);
	            jsonArray.add(docObject);
	        }
	        
	    } catch (MongoTimeoutException e) {
	    	jsonObject.put("status", false);
	    	jsonObject.put("collectionName", collectionName);
	    	jsonObject.put("msg", e.getMessage());
	    	jsonArray.add(jsonObject);
	    } catch (Exception e) {
	    	jsonObject.put("status", false);
	    	jsonObject.put("collectionName", collectionName);
	    	jsonObject.put("msg", e.getMessage());
	    	jsonArray.add(jsonObject);
	    }

	return jsonArray;
}

/**
 * Copies a driver Document into a JSONObject key by key, recursing into nested documents and into
 * documents held in arrays. Arrays are rebuilt as JSONArrays, but an array directly inside an
 * array is added unchanged rather than rebuilt. Example: {a:{b:1}, c:[{d:2}, 3]} becomes
 * {"a":{"b":1},"c":[{"d":2},3]}.
 */
private static void parseDocument(Document document, JSONObject jsonObject) {
    for (String key : document.keySet()) {
        Object value = document.get(key);
        // Strings are not Iterable, so text values fall through to the scalar branch at the end.
        if (value instanceof Document) {
            // Nested document
            JSONObject nestedObject = new JSONObject();
            parseDocument((Document) value, nestedObject);
            jsonObject.put(key, nestedObject);
        } else if (value instanceof Iterable) {
            // Array of documents or simple values
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                if (item instanceof Document) {
                    JSONObject nestedObject = new JSONObject();
                    parseDocument((Document) item, nestedObject);
                    array.add(nestedObject);
                } else {
                    array.add(item);
                }
            }
            jsonObject.put(key, array);
        } else {
            jsonObject.put(key, value);
        }
    }
}

/**
 * Splits the pipeline text into stages: json-simple parses the outer array and each element's JSON
 * text is parsed again by Document.parse. Input that is not a JSON array makes the cast or the
 * loop throw, which aggregate reports as an error. An empty array [] gives an empty pipeline,
 * which returns every document of the collection.
 */
private List<Document> parseFilterJson(String filterJson) {
    List<Document> pipeline = new ArrayList<>();
    JSONArray filterArray = (JSONArray) JSONValue.parse(filterJson);
    for (Object obj : filterArray) {
        // toString of a json-simple object is its JSON text, which Document.parse needs; extended
        // JSON such as $oid inside a stage is read back as the BSON type.
        pipeline.add(Document.parse(obj.toString()));
    }
    return pipeline;
}
	
	/**
	 * Combines findByFilter's URL-decoded filter with the comma-separated field list of the
	 * projecting find. Any failure, a timeout included, gives the one-element error array.
	 * getDocumentId depends on this overload with projection "_id".
	 */
	@SuppressWarnings("unchecked")
	public JSONArray findByFilter(String collectionName,String filterJson, String projection,String db_name) {
			
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		JSONArray jarr = new JSONArray();
		try{					
	      MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
	      JSONParser parser = new JSONParser();
	      filterJson = URLDecoder.decode(filterJson, "UTF-8");
	      BsonDocument filter = BsonDocument.parse(filterJson);	      
	      List<String> projectionsList = Arrays.asList(URLDecoder.decode(projection, "UTF-8").split(","));

	      FindIterable<Document> iterabledoc = collection.find(filter).projection(Projections.include(projectionsList));		 				  	
		  for(Iterator iterator = iterabledoc.iterator(); iterator.hasNext();) {												
		     Document doc = (Document)iterator.next();										   									   						
			 jarr.add(parser.parse(doc.toJson(writerSettings)));
		 }			 	
		  return jarr;		  
		}catch(Exception e){
			logger.error("Exception Occured while finding document by filter and projection",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			jarr.add(jobj);
			return jarr;
		}				
	}
	
	/**
	 * Filters, sorts on one key and caps the count; filterJson is parsed without URL decoding
	 * here. An order other than asc or desc in any case runs no query and returns an empty array,
	 * not an error object. A null limit fails on unboxing and is reported by the generic catch;
	 * limit 0 means no limit to MongoDB. Example: filter {"type":"log"}, sortKey "ts", "desc", 5
	 * gives the five matching documents with the largest ts.
	 */
	@SuppressWarnings("unchecked")	
	public JSONArray findByFilterSortLimit(String collectionName, String filterJson, String sortKey, String order, Integer limit,String db_name) {	
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		JSONArray jarr = new JSONArray();
		try{					
	      MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
	      // The two branches differ only in Sorts.ascending versus Sorts.descending.
	      if(order.equalsIgnoreCase("asc")){		
	      JSONParser parser = new JSONParser();
	      BsonDocument filter = BsonDocument.parse(filterJson);	      
	      FindIterable<Document> iterabledoc = collection.find(filter).sort(Sorts.ascending(sortKey)).limit(limit);		 				  	
		  for(Iterator iterator = iterabledoc.iterator(); iterator.hasNext();) {												
		     Document doc = (Document)iterator.next();										   									   						
			 jarr.add(parser.parse(doc.toJson(writerSettings)));
		 }		 	
	      }else if(order.equalsIgnoreCase("desc")){		
		      JSONParser parser = new JSONParser();
		      BsonDocument filter = BsonDocument.parse(filterJson);	      
		      FindIterable<Document> iterabledoc = collection.find(filter).sort(Sorts.descending(sortKey)).limit(limit);		 				  	
			  for(Iterator iterator = iterabledoc.iterator(); iterator.hasNext();) {												
			     Document doc = (Document)iterator.next();										   									   						
				 jarr.add(parser.parse(doc.toJson(writerSettings)));
			 }		 	
		      }
		  return jarr;		  
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);
			jarr.add(jobj);
			return jarr;
		}catch(Exception e){
			logger.error("Exception Occured while finding document by filter ",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());
			jarr.add(jobj);
			return jarr;
		}	
	}
	
	/**
	 * Stores each JSON text separately and returns ids aligned with the input, so ids[i] belongs
	 * to documentArr[i]. Unparseable text, non-object JSON such as [1], and non-timeout store
	 * failures give "-1" at that index and the loop continues, keeping earlier inserts. A
	 * MongoTimeoutException from the single insert is not caught here and leaves the method,
	 * abandoning the remaining documents.
	 */
	@Override
	public String[] insert(String collectionName,String[] documentArr,String db_name) {
			
		String[] ids = new String[documentArr.length];
		JSONParser parser = new JSONParser();
		for(int i = 0; i < documentArr.length; i++){
			JSONObject documentJsonObj;
			try{
				documentJsonObj = (JSONObject) parser.parse(documentArr[i]);
			}catch(Exception e){
				logger.error("Exception Occured while insert document",e);
				ids[i] = "-1";
				continue;
			}
			ids[i] = insert(collectionName, documentJsonObj, db_name);
		}
		return ids;
	}
	/**
	 * Stores one document and returns its _id as text. insertOne adds a generated ObjectId to doc
	 * when the body has no _id, which is why the id is read from doc after the call; an _id
	 * already in the body is kept and returned via toString. Timeouts are rethrown so callers can
	 * report a connection fault; any other failure returns "-1".
	 */
	@Override
	public String insert(String collectionName,JSONObject document,String db_name) {
		
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		Document doc = new Document(document);
		collection.insertOne(doc);
		// An ObjectId's toString is its 24-character hex form, the same form findById and
		// deleteById accept.
		return doc.get("_id").toString();
		}catch (MongoTimeoutException e) {
			throw e;
		}catch (Exception e) {
			logger.error("Exception Occured while insert document",e);
			return "-1";			
		}
	}
	
	/**
	 * Returns every document without its _id field. Failures give the one-element error array and
	 * are not logged.
	 */
	@Override
	public JSONArray find_excludeId(String collectionName,String db_name) {
		
		JSONArray arr = new JSONArray();
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		// Projections.excludeId removes only _id; all other fields come back.
		FindIterable<Document> docs = collection.find().projection(Projections.excludeId());
		JSONParser parser = new JSONParser();
		MongoCursor cursor = docs.iterator();
		while(cursor.hasNext()){
			 Document doc = (Document)cursor.next();										   										   						
			 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
			 arr.add(jobj);					 
		 }  		  
		}catch(Exception e){
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName", collectionName);
			jobj.put("msg", e.getMessage());		
			arr.add(jobj);
			return arr;
		}
		return arr;
	}
	/**
	 * Returns at most limit documents in whatever order the server yields them, as no sort is
	 * applied; limit 0 returns all. A null limit fails on unboxing and lands in the generic catch.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray findLimit(String collectionName,Integer limit,String db_name) {
		
		JSONArray arr = new JSONArray();
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		FindIterable<Document> docs = collection.find().limit(limit);						
		JSONParser parser = new JSONParser();
		
		 for(Iterator iterator = docs.iterator(); iterator.hasNext();) {												
			   Document doc = (Document)iterator.next();										   									   						
			   JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
			   arr.add(jobj);		
		 }
		 return arr;		  
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			JSONObject jobj = new JSONObject();
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);		
			arr.add(jobj);
			return arr;
		}catch(Exception e){
			logger.error("Exception Occured while finding document ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());		
			arr.add(jobj);
			return arr;
		}			
	}
	
	/**
	 * Returns the whole collection sorted on one field. order is matched ignoring case; anything
	 * besides asc or desc gives an error object rather than an empty result. Documents missing
	 * sortKey compare as null, which MongoDB places before other values when ascending.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray findSort(String collectionName, String sortKey, String order,String db_name) {
		
		JSONArray arr = new JSONArray();
		try{
		  MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);	  
		  if(order.equalsIgnoreCase("asc")){			  
		      FindIterable<Document> docs = collection.find().sort(Sorts.ascending(sortKey));					
			  JSONParser parser = new JSONParser();
			
			 for(Iterator iterator = docs.iterator(); iterator.hasNext();) {												
				   Document doc = (Document)iterator.next();										   									   						
				   JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
				   arr.add(jobj);		
			 }
			 return arr;
		  }else if(order.equalsIgnoreCase("desc")){		  
			  FindIterable<Document> docs = collection.find().sort(Sorts.descending(sortKey));					
			  JSONParser parser = new JSONParser();
			
			   for(Iterator iterator = docs.iterator(); iterator.hasNext();) {												
				   Document doc = (Document)iterator.next();										   									   						
				   JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
				   arr.add(jobj);		
			   }
			   return arr;
		  }else{
			 logger.error("Sorting order should be 'asc' or 'desc'");
			 JSONObject jobj = new JSONObject();
			 jobj.put("deletedDocCount", 0);
			 jobj.put("status", false);
			 jobj.put("collectionName",collectionName);
			 jobj.put("msg","Sorting order should be 'asc' or 'desc'");		
			 arr.add(jobj);
			 return arr;
		  }
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			JSONObject jobj = new JSONObject();
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);		
			arr.add(jobj);
			return arr;
		}catch(Exception e){
			logger.error("Exception Occured while finding document ",e);
			JSONObject jobj = new JSONObject();
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());		
			arr.add(jobj);
			return arr;
		}			
	}

	
	/**
	 * Chooses a query by which of sortKey, order and limit are set, with showId deciding whether
	 * _id is returned. With showId the work goes to findSortLimit, findSort, find or findLimit,
	 * which report errors inside the array. Without it the queries run inline with _id excluded
	 * and no catch, so driver and parse exceptions leave through the throws clause.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray find(String collectionName, String sortKey, String order, Integer limit, boolean showId,String db_name) throws Exception {
		
		JSONArray arr = new JSONArray();
		if(showId){
			 // Four shapes are handled: all three set, sort without limit, nothing set, limit
			 // only. Mixes such as sortKey without order match no branch and return the empty
			 // array.
			 if(sortKey!=null &&  order!=null && limit!=null) {
				 // The five-argument findSortLimit fills offset 0 and an empty projection, so all
				 // fields of the first limit documents are returned.
				 arr = findSortLimit(collectionName, sortKey, order, limit,db_name);
			 } else if(sortKey!=null && order!=null && limit==null) {
				 arr = findSort(collectionName, sortKey, order,db_name);
			 } else if(sortKey==null && order==null && limit==null) {
				 arr = find(collectionName,db_name);			
			 } else if(sortKey==null && order==null && limit!=null) {
				 arr = findLimit(collectionName, limit,db_name);	   
			 }	
		}else{
		 // In the inline branches below, an order other than asc or desc matches neither inner
		 // branch and leaves the array empty.
		 MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		if(sortKey!=null &&  order!=null && limit!=null){			  
		     if(order.equalsIgnoreCase("asc")){
	     	  FindIterable<Document> docs = collection.find().
	     			  projection(Projections.excludeId()).sort(Sorts.ascending(sortKey)).limit(limit);
	     	  JSONParser parser = new JSONParser();
	 		
	     	  MongoCursor cursor = docs.iterator();
	     	  
			  while(cursor.hasNext()){
				 Document doc = (Document)cursor.next();										   										   						
				 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
				 arr.add(jobj);					 
			  }		
		     }else if(order.equalsIgnoreCase("desc")){
		     	  FindIterable<Document> docs = collection.find().
		     			  projection(Projections.excludeId()).sort(Sorts.descending(sortKey)).limit(limit);
		     	  JSONParser parser = new JSONParser();
		     	  MongoCursor cursor = docs.iterator();
		     	 
				  while(cursor.hasNext()){
					 Document doc = (Document)cursor.next();										   										   						
					 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
					 arr.add(jobj);					 
				 }		
		     }			   
		}else if(sortKey!=null && order!=null && limit==null) {
			if(order.equalsIgnoreCase("asc")){
		     	  FindIterable<Document> docs = collection.find().
		     			  projection(Projections.excludeId()).sort(Sorts.ascending(sortKey));
		     	  JSONParser parser = new JSONParser();	
		     	  MongoCursor cursor = docs.iterator();
				  while(cursor.hasNext()){
					 Document doc = (Document)cursor.next();										   										   						
					 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
					 arr.add(jobj);					 
				 }		
			}else if(order.equalsIgnoreCase("desc")){
			     	  FindIterable<Document> docs = collection.find().
			     		projection(Projections.excludeId()).sort(Sorts.descending(sortKey));
			     	  JSONParser parser = new JSONParser();
			     	  MongoCursor cursor = docs.iterator();
			     	 
					  while(cursor.hasNext()){
						 Document doc = (Document)cursor.next();										   										   						
						 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
						 arr.add(jobj);					 
					 }
			} 
		}else if(sortKey==null && order==null && limit==null) {
		     	  FindIterable<Document> docs = collection.find().
		     			  projection(Projections.excludeId());
		     	  JSONParser parser = new JSONParser();
		     
		     	  
				  MongoCursor cursor = docs.iterator();
				  while(cursor.hasNext()){
					 Document doc = (Document)cursor.next();										   										   						
					 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
					 arr.add(jobj);					 
				 }		
		}else if(sortKey==null && order==null && limit!=null) {
		     	  FindIterable<Document> docs = collection.find().
		     			  projection(Projections.excludeId()).limit(limit);
		     	  JSONParser parser = new JSONParser();
		     	 
		     	  
				  MongoCursor cursor = docs.iterator();
				  while(cursor.hasNext()){
					 Document doc = (Document)cursor.next();										   										   						
					 JSONObject jobj  = (JSONObject) parser.parse(doc.toJson(writerSettings));
					 arr.add(jobj);					 
				 }		
			}		
		}		
		return arr;
	}	
	
	/**
	 * Sorted, paged and optionally projected read. offset is skipped before limit applies: offset
	 * 20, limit 10 returns the 21st to 30th documents in sort order. A null offset or limit fails
	 * on unboxing and comes back through the generic catch, as does a null projectionFields; an
	 * order other than asc or desc returns an error object without running a query.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray findSortLimit(String collectionName, String sortKey, String order, Integer limit, Integer offset,String db_name, List<String> projectionFields) {
	    JSONArray arr = new JSONArray();

	    try {
	        MongoCollection<Document> collection = ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name)
	                                                             .getDBConnection())
	                                                             .getCollection(collectionName);
	       
	        // Each field becomes an inclusion and Projections.fields merges them: ["name","age"]
	        // gives {name:1, age:1}, still returning _id. An empty list gives an empty projection,
	        // which returns every field.
	        Bson projection = Projections.fields(
	                projectionFields.stream()
	                                .map(field -> Projections.include(field))
	                                .toArray(Bson[]::new)
	        );
	        FindIterable<Document> docs;
	        if (order.equalsIgnoreCase("asc")) {
	            docs = collection.find()
	            		.projection(projection)
	                             .sort(Sorts.ascending(sortKey))
	                             .skip(offset)
	                             .limit(limit);
	        } else if (order.equalsIgnoreCase("desc")) {
	            docs = collection.find()
	            		.projection(projection)
	                             .sort(Sorts.descending(sortKey))
	                             .skip(offset)
	                             .limit(limit);
	        } else {
	            logger.error("Sorting order should be 'asc' or 'desc'");
	            JSONObject jobj = new JSONObject();
	            jobj.put("deletedDocCount", 0);
	            jobj.put("status", false);
	            jobj.put("collectionName", collectionName);
	            jobj.put("msg", "Sorting order should be 'asc' or 'desc'");
	            arr.add(jobj);
	            return arr;
	        }

	        JSONParser parser = new JSONParser();
	        // Iterating the FindIterable is what runs the query, so server errors also surface
	        // here and reach the catches below.
	        for (Document doc : docs) {
	            JSONObject jobj = (JSONObject) parser.parse(doc.toJson(writerSettings));
	            arr.add(jobj);
	        }
	        
	       
	        return arr;
	    } catch (MongoTimeoutException e) {
	        logger.error("Connection Timeout Error: ", e);
	        JSONObject jobj = new JSONObject();
	        jobj.put("deletedDocCount", 0);
	        jobj.put("status", false);
	        jobj.put("collectionName", collectionName);
	        jobj.put("msg", "Connection Timeout Error");
	        arr.add(jobj);
	        return arr;
	    } catch (Exception e) {
	        logger.error("Exception Occurred while finding document ", e);
	        JSONObject jobj = new JSONObject();
	        jobj.put("status", false);
	        jobj.put("collectionName", collectionName);
	        jobj.put("msg", e.getMessage());
	        arr.add(jobj);
	        return arr;
	    }
	}

	/**
	 * Overrides the CrudRepository form with no skip and no projection.
	 */
	@Override
	public JSONArray findSortLimit(String collectionName, String sortKey, String order, Integer limit, String db_name) {
	    return findSortLimit(collectionName, sortKey, order, limit, 0, db_name, Collections.emptyList());
	}
	
	/**
	 * Same with a caller-chosen offset and still no projection.
	 */
	@Override
	public JSONArray findSortLimit(String collectionName, String sortKey, String order, Integer limit, Integer offset, String db_name) {
	    return findSortLimit(collectionName, sortKey, order, limit, offset, db_name, Collections.emptyList());
	}
	
	/**
	 * Turns each array element back into JSON text so the String[] overload can parse and insert
	 * it; ids line up with array positions, and a non-object element such as a number becomes "-1"
	 * there.
	 */
	@Override
	public String[] insert(String collectionName, JSONArray documentArr,String db_name) {
		String[] documents = new String[documentArr.size()];
		for(int i = 0; i < documents.length; i++){
			documents[i] = JSONValue.toJSONString(documentArr.get(i));
		}
		return insert(collectionName, documents, db_name);
	}	
	/**
	 * Empties the collection through delete and returns that reply as JSON text, including the
	 * status-false reply for an already empty collection.
	 */
	@Override
	public String deleteAll(String collectionName,String db_name) {
		
		return delete(collectionName, db_name).toJSONString();
	}

	/**
	 * true when some document has the given hex _id. A malformed id or other non-timeout failure
	 * yields false, so false cannot tell absence from error; timeouts are rethrown.
	 */
	@Override
	public boolean existsById(String collectionName, String _id,String db_name) {
		
		try{
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);
		// The count on an _id filter is at most 1, since _id values are unique within a
		// collection.
		return collection.countDocuments(Filters.eq("_id", new ObjectId(_id))) > 0;
		}catch (MongoTimeoutException e) {
			throw e;
		}catch (Exception e) {
			logger.error("Exception Occured while checking a document by id ",e);
			return false;
		}
	}

	/**
	 * Returns the full find result with each object as JSON text. If find failed, the single
	 * element is the error object's text, so a one-element result can be an error reply.
	 */
	@Override
	public String[] findAll(String collectionName,String db_name) {
		
		JSONArray arr = find(collectionName, db_name);
		String[] documents = new String[arr.size()];
		for(int i = 0; i < documents.length; i++){
			documents[i] = ((JSONObject) arr.get(i)).toJSONString();
		}
		return documents;
	}	

	/**
	 * Serializes the object and reuses the string replace-by-id, returning its reply as JSON text.
	 */
	@Override
	public String update(String collectionName, String _id, JSONObject document,String db_name) {
		
		return update(collectionName, _id, document.toJSONString(), db_name).toJSONString();
	}

	/**
	 * Converts each element to JSON text and forwards to the String[] overload, keeping positions
	 * paired with ids.
	 */
	@Override
	public String update(String collectionName, String[] ids, JSONArray documentArr,String db_name) {
	
		String[] documents = new String[documentArr.size()];
		for(int i = 0; i < documents.length; i++){
			documents[i] = JSONValue.toJSONString(documentArr.get(i));
		}
		return update(collectionName, ids, documents, db_name);
	}

	/**
	 * Replaces document[i] into the document with ids[i], collecting each reply in order and
	 * returning the array as JSON text; each pair succeeds or fails on its own. The loop runs over
	 * ids, so a shorter document array throws ArrayIndexOutOfBoundsException out of the method,
	 * and extra documents are ignored.
	 */
	@Override
	public String update(String collectionName, String[] ids, String[] document,String db_name) {
		
		JSONArray results = new JSONArray();
		for(int i = 0; i < ids.length; i++){
			results.add(update(collectionName, ids[i], document[i], db_name));
		}
		return results.toJSONString();
	}

	/**
	 * Deletes every document and then drops the collection, so its indexes go with it. status is
	 * true whether or not any documents were present; deletedDocCount reports how many the delete
	 * removed. If the drop itself throws, the generic catch resets deletedDocCount to 0 even
	 * though the deletion already took place.
	 */
	@Override
	public JSONObject deleteAndDrop(String collectionName, String db_name) {
		
		JSONObject jobj = new JSONObject();
		jobj.put("collectionName", collectionName);
		try{			
		MongoCollection<Document> collection =  ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name).getDBConnection()).getCollection(collectionName);		
		BasicDBObject document = new BasicDBObject();
		DeleteResult res = collection.deleteMany(document);
		jobj.put("deletedDocCount", res.getDeletedCount());							
		if(res.getDeletedCount() == 0){
			jobj.put("msg", "No documents found. Collection dropped.");
			jobj.put("status", true);
		}else{
			jobj.put("status", true);
			jobj.put("msg", "Collection dropped.");
		}	
		// The drop runs only after deleteMany succeeded; if the delete throws, the collection is
		// left in place.
		collection.drop();
		}catch(MongoTimeoutException e){
			logger.error(connMsg,e);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",connMsg);
			return jobj;
		}catch(Exception e){
			logger.error("Exception Occured while delete all document ",e);
			jobj.put("deletedDocCount", 0);
			jobj.put("status", false);
			jobj.put("collectionName",collectionName);
			jobj.put("msg",e.getMessage());			
		}
		return jobj;
	}
	
	/**
	 * Deletes documents whose _id is in the given hex id list with one $in query. Every id is
	 * converted before anything runs, so a single malformed id aborts the whole call with nothing
	 * deleted. Duplicate ids match their document once. deletedCount appears only when something
	 * was deleted; zero deletions give status false. The id list is echoed in every reply.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject deleteAll(String collectionName, List<String> ids, String db_name) {
	    JSONObject jobj = new JSONObject();
	    jobj.put("collectionName", collectionName);
	    jobj.put("ids", ids);

	    try {
	        MongoCollection<Document> collection = ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name)
	            .getDBConnection())
	            .getCollection(collectionName);

	        BasicDBObject query = new BasicDBObject("_id", 
	            new BasicDBObject("$in", ids.stream()
	                .map(ObjectId::new)
	                .collect(Collectors.toList())));

	        DeleteResult res = collection.deleteMany(query);

	        if (res.getDeletedCount() == 0) {
	            jobj.put("msg", "No documents found for provided IDs.");
	            jobj.put("status", false);
	        } else {
	            jobj.put("status", true);
	            jobj.put("deletedCount", res.getDeletedCount());
	        }
	    } catch (Exception e) {
	        logger.error("Exception occurred while deleting documents by IDs", e);
	        jobj.put("status", false);
	        jobj.put("msg", e.getMessage());
	        jobj.put("ids", ids);
	        jobj.put("collectionName", collectionName);
	        return jobj;
	    }
	    return jobj;
	}
	
	/**
	 * Fetches documents whose _id is in the id list with one $in query. Ids with no document are
	 * simply missing, so the result can be shorter than the list and positions do not map to input
	 * ids. A malformed id throws during conversion and yields the one-element error array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray findAllByID(String collectionName, List<String> _ids, String db_name) {
	    JSONObject jobj = new JSONObject();
	    JSONArray results = new JSONArray();
	    JSONParser parser = new JSONParser();

	    try {
	        MongoCollection<Document> collection = ((MongoDatabase) DBManagerFactory.getDBManagerInstance(db_name)
	            .getDBConnection())
	            .getCollection(collectionName);
	        List<ObjectId> objectIds = _ids.stream()
	            .map(ObjectId::new)
	            .collect(Collectors.toList());

	        FindIterable<Document> docs = collection.find(Filters.in("_id", objectIds));

	        for (Iterator iterator = docs.iterator(); iterator.hasNext(); ) {
	            Document doc = (Document)iterator.next();										   										   						
	            results.add(parser.parse(doc.toJson(writerSettings)));
	        }
	        return results;
	    } catch (MongoTimeoutException e) {
	        logger.error(connMsg, e);
	        jobj.put("status", false);
	        jobj.put("collectionName", collectionName);
	        jobj.put("msg", connMsg);
	        results.add(jobj);
	        return results;
	    } catch (Exception e) {
	        logger.error("Exception Occured while finding document by filter ", e);
	        jobj.put("status", false);
	        jobj.put("collectionName", collectionName);
	        jobj.put("msg", e.getMessage());
	        results.add(jobj);
	        return results;
	    }  
	}

	
}
