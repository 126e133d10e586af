/*
 * Reads database connection settings from a properties file under the work path and keeps them for
 * subclasses that build the actual connection and repository. Host, port, credentials, pool sizes,
 * database type and controller name are static, so each successful load overwrites them for every
 * manager instance. The database name is the only per-instance setting. loadConfiguartion must run
 * before a subclass builds its connection from these fields.
 */
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.util.ConfigDBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DBManager 
{
	/**
	 * Per-instance database name; only this value differs between managers cached under different
	 * names.
	 */
	protected String DB_Name="config_db";
	protected static String controllerName="";
	protected static String dbType = "MONGO";
	protected static String userName = "appuser";
	protected static String password = "CHANGE_ME";
	protected static String Host = "localhost";
	protected static int Port = 27017;
	protected static String Auth_DB= "admin";
	protected static int MaxPoolSize = 10;
	protected static int MinPoolSize = 2;
	/**
	 * Set by the factory each time a manager is created, so all managers share the latest
	 * repository.
	 */
	protected static CrudRepository crudRepo;
	/**
	 * Holds the driver client created by a subclass; being static, a later initialization replaces
	 * it for all instances.
	 */
	protected static Object connectionObject;
	
	private static final Logger logger = LogManager.getLogger(DBManager.class);


	public abstract Object getDBConnection() throws Exception;
	public abstract CrudRepository getRepository();
	
	/**
	 * Fills the fields from the file and returns true, or returns false if the file is missing or
	 * any other exception occurs; fields assigned before the failure keep their new values.
	 */
	public boolean loadConfiguartion(String db_name)
	{	
		try{
		    logger.info("db_name: {} ",  db_name);
			Properties configProp = new Properties();
			configProp.load(new FileReader(new File(ConfigDBUtil.getWorkPath() + "/webapps/sys/nosqlConfiguration.properties")));
			
			if(configProp.get("DBType") != null)
			{
				dbType = configProp.get("DBType").toString();
				logger.debug("Configured DB type is {}", dbType);
			}
			else
			{
				logger.error("Missing keyword {} in file,using Default DBType {}", "DBType", dbType);
			}
			
			if(configProp.get("UserName") != null)
			{
				userName = configProp.get("UserName").toString();
				logger.debug("Configured userName is {}", userName);
			}
			else
			{
				logger.error("Missing Keyword {} in file,using Default Username {}", "UserName", userName);
			}
			
			if(configProp.get("Password") != null)
			{
				password = configProp.get("Password").toString();
				logger.debug("Configured password is set");
			}
			else
			{
				logger.error("Missing Keyword {} in file,using Default Password", "Password");
			}
		
			if(configProp.get("Host") != null)
			{
				Host = configProp.get("Host").toString();	
				logger.debug("DB Server host is {} ", Host );
			}
			else
			{
				logger.error("Mandatory missing keyword {} in file,using Default Host {}", "Host", Host);
			}
		
			if(configProp.get("Port") != null)
			{
				try{
					// A value such as "27x" fails to parse, and Port keeps its current value:
					// 27017 on first load, or whatever an earlier load set.
					Port = Integer.parseInt(configProp.get("Port").toString());
					logger.debug("DB Server port {} ", Port);
				}catch (NumberFormatException ex)
				{
					logger.error("Configured PORT is not a valid integer. So setting default PORT {}", Port);
				}
			}
			else
			{
				logger.error("Mandatory missing keyword {} in file,using Default Port {}", "Port", Port);
			}
			
			if(configProp.get("AuthDB") != null)
			{
				Auth_DB = configProp.get("AuthDB").toString();
				logger.debug("Authentication database is {}", Auth_DB );
			}
			else
			{
				logger.error("Mandatory missing keyword {} in file,using Default Auth_DB {}", "AuthDB", Auth_DB);
			}
			
			if(configProp.get("DBName") != null)
				DB_Name = configProp.get("DBName").toString();
			else
				logger.error("Mandatory missing keyword {} in file,using Default Database {}", "DBName", DB_Name);
			
			// Without a Controller key, the name is the last segment of the work path; for
			// example, "/home/appuser/work" gives "work".
			if(configProp.get("Controller") != null)
				controllerName = configProp.get("Controller").toString();
			else
				controllerName = ConfigDBUtil.getControllerName();
			
			// Non-default controllers get their own database suffix
			if(!controllerName.equals("work"))
				DB_Name = DB_Name + "_" + controllerName; 
			
			// An explicit name replaces both the configured name and the controller suffix; for
			// example, DBName=config_db with controller "ctrl1" gives "config_db_ctrl1", unless
			// db_name is passed.
			if(db_name != null) 
				DB_Name=db_name;

			logger.debug("Database for connecting {} ", DB_Name );
			
			// An absent pool size is not logged and leaves the current value, 10 for max and 2 for
			// min by default.
			if(configProp.get("MaxPoolSize") != null)
			{
				try
				{
					MaxPoolSize = Integer.parseInt(configProp.get("MaxPoolSize").toString());
					logger.debug("Max Pool Size {}", MaxPoolSize);
				}catch (NumberFormatException ex){
					logger.error("Configured Max pool size is not a valid integer. So setting default Max pool size {}", MaxPoolSize);
				}
			}
			
			if(configProp.get("MinPoolSize") != null)
			{
				try{
					MinPoolSize = Integer.parseInt(configProp.get("MinPoolSize").toString());
					logger.debug("Min Pool Size {} ", MinPoolSize);
				}catch (NumberFormatException ex){
					logger.error("Configured Min pool size is not a valid integer. So setting default Min pool size = {}", MinPoolSize, ex);
				}

			}
			return true;
		}catch(FileNotFoundException e)
		{
			logger.error("Provided db configuration file not found. Exception = ", e);
			return false;
		}catch(Exception e){
			logger.error("Exception = ", e);
			return false;
		}
	}
}
