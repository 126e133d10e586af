package com.dorrerio.configdb.crudFactory;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Storage-neutral CRUD API that returns JSON results; one shared instance serves the whole
 * process.
 */
public abstract class CrudRepository
{
  /**
   * Created lazily and never replaced, so the first repoName used decides the implementation for
   * all later callers.
   */
  private static CrudRepository crudRepository=null;
  
  /**
   * Returns null when the first call passes a name other than MONGO, and later calls can then
   * still create the instance. Not synchronized, so concurrent first calls may each create one.
   */
  public static CrudRepository getInstance(String repoName)
  {
    if(crudRepository==null)
    {
      // Matched ignoring case, so "mongo" also works; repoName must not be null while no instance
      // exists.
      if(repoName.equalsIgnoreCase("MONGO"))
      {
        crudRepository = new MongoCrudRepository();
      }
    }
    return crudRepository;
  }
  
  public abstract JSONObject count(String dbName,String collectionName);  
  
  public abstract JSONObject insert(String dbName, String collectionName, String json);
  
  public abstract JSONObject update(String dbName, String collectionName, String id, String json);
  
  public abstract JSONObject update(String dbName, String collectionName, JSONObject filter, JSONObject document);
  
  public abstract JSONObject updateByProperty(String dbName, String collectionName, String property, String value, String newProperty, String newValue, boolean upsert);
  
  public abstract JSONObject delete(String dbName, String collectionName);
  
  public abstract JSONObject deleteById(String dbName, String collectionName, String id);
  
  public abstract JSONObject deleteByFilter(String dbName, String collectionName, String filter);
  
  public abstract JSONArray find(String dbName, String collectionName);
  
  public abstract JSONArray find(String dbName, String collectionName, String filter);
  
  public abstract JSONObject findById(String dbName, String collectionName, String id);
  
  public abstract JSONObject findById(String dbName, String collectionName, String id, String fields);
  
  public abstract JSONArray findByFilter(String dbName, String collectionName, String filter);
    
  public abstract JSONArray findByFilter(String dbName, String collectionName, String filter, String fields);
  
  public abstract JSONArray findByFilterSortLimit(String dbName, String collectionName, String filter, String sort, Integer limit, String fields);
  
  public abstract String[] insert(String dbName,String[] documents,String collectionName);
  
  public abstract String insert(String dbName, JSONObject document, String collectionName);

  public abstract JSONArray find_excludeId(String dbName, String collectionName);

  public abstract JSONArray findLimit(String dbName, Integer limit, String collectionName);

  public abstract JSONArray findSort(String dbName, String collectionName,String filter, String sort);
  
  public abstract JSONArray find(String dbName, String collectionName, String filter, Integer limit, boolean sorted, String sort) throws Exception;
  
  public abstract JSONArray findSortLimit(String dbName, String collectionName,String filter, Integer limit, String sort);
 
 public abstract JSONArray findSortLimit(String dbName, String collectionName,String filter,Integer skip, Integer limit, String sort);

  public abstract JSONArray findSortLimit(String dbName, String collectionName,String filter,Integer skip, Integer limit, String sort, List<String>fields);
  
  public abstract String[] insert(String dbName, JSONArray documents, String collectionName);
  
  public abstract String deleteAll(String dbName, String collectionName);
  
  public abstract JSONObject deleteAll(String dbName, List<String> ids, String collectionName);
  
  public abstract boolean existsById(String dbName, String collectionName, String id);
  
  public abstract String update(String dbName, String collectionName, JSONObject filter, String json);
  
  public abstract String update(String dbName, String[] ids, JSONArray docs, String collectionName);
  
  public abstract String update(String dbName, String[] ids, String[] docs, String collectionName);
  
  public abstract JSONArray aggregate(String dbName, String collectionName, String pipeline);
  
  public abstract String[] findAll(String dbName,String collectionName);
  
  public abstract JSONArray findAllByID(String dbName,List<String> ids, String collectionName);
  
  public abstract JSONObject deleteAndDrop(String dbName, String collectionName);
  
  public abstract String getDocumentId(String dbName, String collectionName,String document);
}
