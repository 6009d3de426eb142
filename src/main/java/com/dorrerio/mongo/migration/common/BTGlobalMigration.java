/*
 * Keeps the bussiness_trans_global Mongo collection in line with the file data by supplying the
 * insert, delete and match steps that MongoMigration calls. Inserts take a new bt_global_id from
 * getMaxValue in place of any id the file carried. Deletes gather the profile_id of each Mongo
 * document at the given indexes of jsonInMongo and remove them all with one $in filter. Matching
 * compares only the configured searchField, and field updates do nothing.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BTGlobalMigration extends MongoMigration
{
  CrudRepository mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
  /**
   * Shared across calls and overwritten by each insert, so it only holds the id of the latest
   * inserted document.
   */
  long bt_global_id;
  private static final Logger logger = LogManager.getLogger(BTGlobalMigration.class);
  private final String btGlobalTable = "bussiness_trans_global";
  String searchField = mongoCollectionProp.searchField;

  public BTGlobalMigration(MongoCollectionProp mongoCollectionProp)
  {
    super(mongoCollectionProp);
  }

  @Override
  void insert(JSONObject jsonObject)
  {
    try {
      logger.debug("inserting business_trans_global in mongo, json is {}", jsonObject);
      bt_global_id = getMaxValue("bt_global_id", btGlobalTable);
      // Whatever bt_global_id the file supplied is dropped, so the stored document always carries
      // the value from getMaxValue.
      if (jsonObject.get("bt_global_id") != null)
      {
        jsonObject.remove("bt_global_id");
      }
      jsonObject.put("bt_global_id", bt_global_id);
      mongoRepositoryManager.insert(getMongoDBName(), btGlobalTable, jsonObject.toJSONString());
      logger.debug("inserted bt_global_id json in mongo {}", jsonObject);
    } catch (Exception e) {
      logger.error("error in inserting json {}", jsonObject, e);
    }
  }

  @Override
  void delete(ArrayList<Integer> sourceLocations)
  {
    ArrayList<Long> idToDeleteArray=new ArrayList<>();
    JSONArray sourceDoc;
    try {
      sourceDoc = mongoCollectionProp.jsonInMongo;

      for (Integer value : sourceLocations) {
        // Indexes refer to positions in jsonInMongo, so they must come from that same array.
        JSONObject objectToDelete = (JSONObject) sourceDoc.get(value);
        idToDeleteArray.add((Long)objectToDelete.get("profile_id"));
      }
      // ArrayList.toString yields the JSON-like list, so indexes holding profile_id 5 and 9 give
      // {"profile_id": {"$in": [5, 9]}}.
      String queryString = String.format("{ \"%s\": { \"$in\": %s } }", "profile_id", idToDeleteArray.toString());
      logger.debug("query string to delete bt_global_id data {}", queryString);
      JSONObject result = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), btGlobalTable, queryString); //mongoDbCrudRepository.deleteBy Filter is used to pass it filter
      logger.debug("filter for deletion is {} \n result of deletion from  bt_global_id is {} ", queryString, result);
    } catch (Exception e)
    {
      logger.error("error in deleting json of bt_global_id ids {} error is {}", idToDeleteArray.toString(), e);
    }
  }

  @Override
  void compareFieldandUpdate(JSONObject sourceObject, JSONObject destObject)
  {
  }

  @Override
  boolean isEqual(JSONObject sourceObj, JSONObject destDocObj) {
    // A missing searchField in the source object makes get return null and this call throw a
    // NullPointerException.
    if (sourceObj.get(searchField).equals(destDocObj.get(searchField)))
      return true;
    return false;
  }
}
