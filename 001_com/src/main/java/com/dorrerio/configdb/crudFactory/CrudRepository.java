/*
 * Abstract set of collection operations that take JSON text or json-simple objects, reached
 * through one lazily built shared instance. getInstance creates the Mongo-backed subclass the
 * first time it is asked for "MONGO" in any letter case, and from then on returns that same
 * object. Every operation names its collection and database per call, so one instance serves all
 * databases.
 */
package com.dorrerio.configdb.crudFactory;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class CrudRepository
{
  /**
   * Shared by all callers; stays null until a call passes "MONGO".
   */
  private static CrudRepository crudRepository=null;
  
  public static CrudRepository getInstance(String repoName)
  {
    // Once the instance is set, repoName is not read, so getInstance("other") returns the Mongo
    // instance; before that, a null repoName throws NullPointerException and any other name
    // returns null.
    if(crudRepository==null)
    {
      if(repoName.equalsIgnoreCase("MONGO"))
      {
        crudRepository = new MongoCrudRepository();
      }
    }
    return crudRepository;
  }
  
  public abstract JSONObject count(String collectionName,String dbName);  
  
  public abstract JSONObject insert(String collectionName, String json, String dbName);
  
  public abstract JSONObject update(String collectionName, String id, String json, String dbName);
  
  /**
   * Unlike the other update overloads, dbName comes second here, before the filter and document
   * objects.
   */
  public abstract JSONObject update(String collectionName, String dbName, JSONObject filter, JSONObject document);
  
  public abstract JSONObject updateByProperty(String collectionName, String property, String value, String valueType, String json, String dbName, boolean updateMultiple);
  
  public abstract JSONObject delete(String collectionName, String dbName);
  
  public abstract JSONObject deleteById(String collectionName, String id, String dbName);
  
  public abstract JSONObject deleteByFilter(String collectionName, String filter, String dbName);
  
  public abstract JSONArray find(String collectionName, String dbName);
  
  public abstract JSONArray find(String collectionName, String fields, String dbName);
  
  public abstract JSONObject findById(String collectionName, String id, String dbName);
  
  public abstract JSONObject findById(String collectionName, String id, String fields, String dbName);
  
  public abstract JSONArray findByFilter(String collectionName, String filter, String dbName);
    
  public abstract JSONArray findByFilter(String collectionName, String filter, String fields, String dbName);
  
  public abstract JSONArray findByFilterSortLimit(String collectionName, String filter, String sortKey, String order, Integer limit, String dbName);
  
  /**
   * Passing a literal null as the documents argument does not compile, since it fits the String,
   * String[], JSONObject and JSONArray insert overloads alike.
   */
  public abstract String[] insert(String collectionName,String[] documents,String dbName);
  
  public abstract String insert(String collectionName, JSONObject document, String dbName);

  public abstract JSONArray find_excludeId(String collectionName, String dbName);

  public abstract JSONArray findLimit(String collectionName, Integer limit, String dbName);

  public abstract JSONArray findSort(String collectionName, String sortKey,String order, String dbName);
  
  /**
   * The only operation here that declares a checked exception, so callers of this overload must
   * catch or rethrow Exception.
   */
  public abstract JSONArray find(String collectionName, String sortKey, String order, Integer limit, boolean showId, String dbName) throws Exception;
  
  public abstract JSONArray findSortLimit(String collectionName, String sortKey,String order, Integer limit, String dbName);
 
 public abstract JSONArray findSortLimit(String collectionName, String sortKey,String order,Integer limit, Integer skip, String dbName);

  /**
   * Here fields comes after dbName, while in the find and findById overloads fields comes before
   * it.
   */
  public abstract JSONArray findSortLimit(String collectionName, String sortKey,String order,Integer limit, Integer skip, String dbName, List<String>fields);
  
  public abstract String[] insert(String collectionName, JSONArray documents, String dbName);
  
  /**
   * Returns String, while the overload taking a list of ids returns JSONObject.
   */
  public abstract String deleteAll(String collectionName, String dbName);
  
  public abstract JSONObject deleteAll(String collectionName, List<String> ids, String dbName);
  
  public abstract boolean existsById(String collectionName, String id, String dbName);
  
  public abstract String update(String collectionName, String id, JSONObject document, String dbName);
  
  public abstract String update(String collectionName, String[] ids, JSONArray docs, String dbName);
  
  public abstract String update(String collectionName, String[] ids, String[] docs, String dbName);
  
  public abstract JSONArray aggregate(String collectionName, String pipeline, String dbName);
  
  public abstract String[] findAll(String collectionName,String dbName);
  
  public abstract JSONArray findAllByID(String collectionName,List<String> ids, String dbName);
  
  public abstract JSONObject deleteAndDrop(String collectionName, String dbName);
  
  public abstract String getDocumentId(String collectionName, String filter,String dbName);
}
