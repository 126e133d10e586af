/*
 * A watcher thread that ignores every change event; its main starts one that watches only delete
 * events on the "monitors" collection for the MONITOR module.
 */
package com.dorrerio.changestream;

import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.changestream.constants.ChangeStreamOperationTypeEnum;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import java.util.ArrayList;

import org.bson.Document;

public class MongoDbChangeStreamImpl extends MongoDbChangeStream
{
      public MongoDbChangeStreamImpl(ChangeStreamEnum moduleName, String collectionName)
      {
        super(moduleName , collectionName);
      }
      
       public MongoDbChangeStreamImpl(ChangeStreamEnum moduleName, String collectionName, ArrayList<ChangeStreamOperationTypeEnum> changestreamOperationTypeList)
      {
        super(moduleName , collectionName, changestreamOperationTypeList);
      }
     
      /**
       * The inherited loop saves each event's resume token right after this returns, so ignored
       * events still move the saved position forward.
       */
      @Override
      public void handleChange(ChangeStreamDocument< Document> event)
      {
        // Events are ignored in this implementation
      }
      
      public static void main(String[] args)
      {
        
        ArrayList<ChangeStreamOperationTypeEnum> changeType = new ArrayList<>(); // Operation types to watch
        changeType.add(ChangeStreamOperationTypeEnum.delete); // operation type which is provided by user 
        MongoDbChangeStreamImpl impl =  new MongoDbChangeStreamImpl(ChangeStreamEnum.MONITOR, "monitors", changeType); // Pass ModuleName enum, collection name, operation list
        // The inherited run loop never returns: whenever the stream ends or fails, it reopens the
        // stream after a one-minute pause.
        impl.start();
      }
}
