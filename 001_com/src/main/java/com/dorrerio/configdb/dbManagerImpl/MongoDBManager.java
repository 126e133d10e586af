/*
 * Builds a MongoDB client from the static connection settings loaded by DBManager and hands out
 * the database named by this instance. initializeMongoDBManager turns host, port, credentials and
 * pool sizes into one shared client. getDBConnection then uses that client, opening and closing a
 * session as a check before returning the database. The factory calls loadConfiguartion, then
 * initializeMongoDBManager, before any getDBConnection.
 */
package com.dorrerio.configdb.dbManagerImpl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManager;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.mongodb.Block;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;
import com.mongodb.session.ClientSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MongoDBManager extends DBManager
{
	private static final Logger logger = LogManager.getLogger(DBManagerFactory.class);

	@Override
	public MongoDatabase getDBConnection() throws Exception 
	{
		ClientSession mongoClientSession = null;
		try
		{
			logger.debug("Going to create a db session from connection pool.");
			// The session is not returned, so it is closed again before the database is returned.
			mongoClientSession = ((MongoClient) connectionObject).startSession();
			logger.debug("Mongo Client session created successfully.");
			mongoClientSession.close();
			return ((MongoClient) connectionObject).getDatabase(DB_Name);
		}catch(Exception e){
			logger.error("Exception in creating Mongo DB Client session. Exception = ", e);
			if(mongoClientSession != null)
			{
					logger.error("Going to close MongoClient session");
					mongoClientSession.close();
			}
			throw e;
		}
	}
	
	@Override
	public CrudRepository getRepository() 
	{
		// Returns the static repository set by the factory, which is the same for every manager.
		return crudRepo;
	}
	
	public void initializeMongoDBManager()
	{	
		try
		{
		    logger.info("Host: {} and Port: {} ",  Host, Port);
			ConnectionString conn = new ConnectionString("mongodb://" + Host +":"+ Port);
			logger.info("Connection string = {}", conn.toString());
			
			// The user is authenticated against Auth_DB, "admin" by default, not against the
			// database being returned.
			MongoCredential adminDBCredential = MongoCredential.createCredential(userName, Auth_DB, password.toCharArray());
			
			Block<ClusterSettings.Builder> clusterSettings = new Block<ClusterSettings.Builder>() 
			{
			    @Override
			    public void apply(final ClusterSettings.Builder clusteSettingBuilder) 
			    {
			    	clusteSettingBuilder.applyConnectionString(conn);
			    }
			};
			
			Block<ConnectionPoolSettings.Builder> connectionPoolSettings = new Block<ConnectionPoolSettings.Builder>() 
			{
			    @Override
			    public void apply(final ConnectionPoolSettings.Builder connPoolBuilder) 
			    {
			    	// Pool limits from the connection string are applied first, then overridden by
			    	// the configured sizes, for example 10 and 2.
			    	connPoolBuilder.applyConnectionString(conn)
			    				.maxSize(MaxPoolSize)
			    				.minSize(MinPoolSize);
			    }
			};
			
			Block<ServerSettings.Builder> serverSettings = new Block<ServerSettings.Builder>() 
			{
			    @Override
			    public void apply(final ServerSettings.Builder serverSettingsBuilder) 
			    {
			    	serverSettingsBuilder.applyConnectionString(conn);
			    }
			};	
			
			Block<SslSettings.Builder> sslSettings = new Block<SslSettings.Builder>() 
			{		
			    @Override
			    public void apply(final SslSettings.Builder sslSettingsBuilder) 
			    {
			    	sslSettingsBuilder.applyConnectionString(conn);
			    }
			};
	
			Block<SocketSettings.Builder> socketSettings  = new Block<SocketSettings.Builder>() 
			{		
			    @Override
			    public void apply(final SocketSettings.Builder socketSettingsBuilder) 
			    {
			    	socketSettingsBuilder.applyConnectionString(conn);
			    }
			};
			
			// Create settings
			MongoClientSettings.Builder builder = MongoClientSettings.builder()
			                                        .applyToClusterSettings(clusterSettings)
			                                        .applyToConnectionPoolSettings(connectionPoolSettings)
			                                        .applyToServerSettings(serverSettings)
			                                        .applyToSslSettings(sslSettings)
			                                        .applyToSocketSettings(socketSettings);
			
			builder.credential(adminDBCredential);
			// A failure here is only logged, so connectionObject keeps its earlier value, null on
			// first use, and getDBConnection fails later.
			connectionObject = MongoClients.create(builder.build());
		}catch(Exception e){
			logger.error("Exception occur while creating Mongo DB connection pool object. Exception = ", e);
		}
	}

}
