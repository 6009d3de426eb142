/*
 * Syncs the entry_type collection from the file data. migrate matches file and Mongo entries on
 * searchField alone, inserts file entries that have no match and passes the indexes of unmatched
 * Mongo entries to delete. insert gives the document a new entry_type_id from getMaxValue. delete
 * and compareFieldandUpdate only log, and isEqual returns false for any input.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class EntryTypeMigration extends MongoMigration
{
  private static final Logger logger = LogManager.getLogger(EntryTypeMigration.class);
  CrudRepository mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
  private String entryTypeTable = "entry_type";
  private static final String agent="agent";
  public EntryTypeMigration(MongoCollectionProp mongoCollectionProp) {
    super(mongoCollectionProp);
  }

  @Override
  public void migrate()
  {
    try {
      logger.debug("checking difference in file json and mongo json migrating ... ");
      JSONArray destinationDoc = mongoCollectionProp.jsonInFile;
      int destSize = destinationDoc.size();
      JSONArray sourceDoc = mongoCollectionProp.jsonInMongo;
      int sourceSize = sourceDoc.size();
      // Read from the collection properties at each call instead of being kept in a field.
      String searchField = mongoCollectionProp.searchField;
      for (int i = 0; i < destSize; i++) {

        JSONObject destDocObj = (JSONObject) destinationDoc.get(i);
        boolean isFound = false;

        for (int j = 0; j < sourceSize; j++) {
          JSONObject sourceObj = (JSONObject) sourceDoc.get(j);
          // A source entry without searchField throws here, and the catch below then abandons the
          // rest of the migration.
          if ((sourceObj.get(searchField).equals(destDocObj.get(searchField)))) {
            isFound = true;
            compareFieldandUpdate(sourceObj, destDocObj);
            break;
          }
        }
        if (!isFound) {
          insert(destDocObj);
        }
      }
      // Positions in jsonInMongo whose searchField value appears nowhere in the file data are
      // gathered for delete.
      ArrayList<Integer> sourceIndex = new ArrayList<>();
      for (int i = 0; i < sourceSize; i++) {
        Boolean isFound = false;
        JSONObject sourceObject = (JSONObject) sourceDoc.get(i);

        for (int j = 0; j < destSize; j++) {
          JSONObject destObject = (JSONObject) destinationDoc.get(j);
          if (sourceObject.get(searchField).equals(destObject.get(searchField))) {
            isFound = true;
            break;
          }
        }
        if (!isFound) {
          sourceIndex.add(i);
        }
      }
      // delete is skipped when every Mongo entry has a file counterpart.
      if (sourceIndex.size() > 0) {
        delete(sourceIndex);
      }
    }
    catch (Exception e)
    {
      logger.error("exception in migrate method when called from {} exception {} with stack trace {}", this.getClass(), e, e.getStackTrace());
    }
  }

  @Override
  void insert(JSONObject jsonObject)
  {
    try {
      logger.debug("inserting entry type in mongo, json is {}", jsonObject);
      long keyId = getMaxValue("entry_type_id",entryTypeTable);
      long entryTypeIdInFile=(Long)jsonObject.get("entry_type_id");
      // Replaces the file's id, so the stored entry_type_id always comes from getMaxValue.
      jsonObject.put("entry_type_id", keyId);
      mongoRepositoryManager.insert(getMongoDBName(), entryTypeTable, jsonObject.toJSONString());
      logger.debug("inserted json in mongo {}", jsonObject);
    }
    catch (Exception e)
    {
      // A failed insert is logged and migrate carries on with the next file entry.
      logger.error("error in inserting json {} error is {} stack trace is {}", jsonObject,e ,e.getStackTrace());
    }
  }

  @Override
  void delete(ArrayList<Integer> fqmToDelete)
  {
    logger.debug("deletion is not supported, not going to delete {} entry type id's", fqmToDelete.size());
  }

  @Override
  void compareFieldandUpdate(JSONObject sourceObject, JSONObject destDocObject) throws Exception
  {
    logger.debug("update is not supported for entry type, method is empty");

  }

  @Override
  boolean isEqual(JSONObject sourceObj, JSONObject destDocObject)
  {
   // Returns false for any pair of objects, without looking at their fields.
   return false;
  }

}
