/*
 * String keys for database connection settings (host, port, credentials, auth database, type,
 * name, pool sizes), plus a controller key and a default database name; MONGO_DB_TYPE matches the
 * name that CrudRepository.getInstance accepts, ignoring case.
 */
package com.dorrerio.configdb.constants;

/**
 * Contains constants related to databases.
 * 
 */
public class DBConstants
{
  public static final String HOST = "Host";
  public static final String PORT = "Port";
  public static final String USER = "UserName";
  public static final String PWD = "Password";
  public static final String AUTH_DB = "AuthDB";
  public static final String DB_TYPE = "DBType";
  public static final String DB_NAME = "DBName";
  public static final String MAX_POOL_SIZE = "MaxPoolSize";
  public static final String MIN_POOL_SIZE = "MinPoolSize";
  
  //DBTypes
  public static final String MONGO_DB_TYPE = "MONGO";
  
  //Controllers
  public static final String CONTROLLER_NAME = "Controller";
  
  public static final String DEFAULT_DB_NAME = "config_db";
}
