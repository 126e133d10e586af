/*
 * Creates and caches one database manager per database name, with null standing for the default
 * name "config_db". A missing entry causes a new Mongo manager to be created, loaded from the
 * properties file, initialized, and stored in a static map shared by all callers. The shared
 * repository is replaced on every creation.
 */
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerImpl.MongoDBManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBManagerFactory
{

	private static final Logger logger = LogManager.getLogger(DBManagerFactory.class);
	
	static Map<String,DBManager> dbManagers;
	
	private DBManagerFactory() 
	{
		
	}
	
	public static DBManager getDBManagerInstance() 
	{
		return DBManagerFactory.getDBManagerInstance(null);
	}

	public static DBManager getDBManagerInstance(String db_name)
	{
		logger.info("dbManager: {} and db_name: {} ",  dbManagers, db_name);
		// A null name looks up the "config_db" key, and a map that was never created counts as
		// missing.
		boolean isNotAvailableDbManager = dbManagers != null ? (db_name == null ? dbManagers.get("config_db") == null : dbManagers.get(db_name) == null): true;
		logger.info("isNotAvailableDbManager: {} ",  isNotAvailableDbManager);
		if (isNotAvailableDbManager) 
		{
			logger.debug("DBmanager not initialized yet. So, going to load db configuration and intialize db manager.");
			synchronized (DBManagerFactory.class) 
			{
				if (isNotAvailableDbManager) 
				{
					MongoDBManager mongoDBManager = new MongoDBManager();
					boolean isLoaded = mongoDBManager.loadConfiguartion(db_name);
					if (isLoaded) 
					{	
						mongoDBManager.initializeMongoDBManager();
						if(dbManagers == null){
							dbManagers = new LinkedHashMap<String,DBManager>();
						}
						// Chosen by the configured DBType, and assigned even when the type is not
						// MONGO.
						DBManager.crudRepo = CrudRepository.getInstance(DBManager.dbType);
						// Only a MONGO type, in any case, stores the manager; otherwise it is not
						// cached, and a later call with the same name builds another one.
						if(DBManager.dbType.equalsIgnoreCase("MONGO"))
						{
							 if(db_name == null){
								 dbManagers.put("config_db", mongoDBManager); 
							 }
							 else{
								 dbManagers.put(db_name, mongoDBManager);
							 }
						}
					} 
					else 
					{
						logger.error("DB configuration not loaded successfully");
					}
				}
			}
		}
		else
		{
			logger.debug("DBmanager already initialized. Returning the dbManager.");
		}
		logger.trace("dbmanagerMap -- {}", dbManagers);
		// Null when no load has ever succeeded, so callers must handle a null manager.
		if (dbManagers == null)
			return null;
		return db_name == null ? dbManagers.get("config_db") : dbManagers.get(db_name);
	}

	
}
