/*
 * Migrates the keywords collection. Keywords matched on the search field get their default, min
 * and max values copied from the file, missing ones are inserted with a fresh key_id, and ones
 * absent from the file are deleted by key_id. Each method catches and logs its own exceptions, so
 * a failure ends only that call while the base migrate loop goes on to the next keyword.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class KeywordMigration extends MongoMigration{
        
    CrudRepository mongoRepositoryManager;

    long keyId;
    
    private static final Logger logger = LogManager.getLogger(KeywordMigration.class);
    
    private final String keywordsTable = "keywords";
    
    /**
     * Runs after the super constructor has stored mongoCollectionProp, so it reads this
     * collection's search field.
     */
    String searchField = mongoCollectionProp.searchField;
        
    public KeywordMigration(MongoCollectionProp mongoCollectionProp) {
        super(mongoCollectionProp);
        mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
    }

    @Override
    void insert(JSONObject jsonObject) {
        try{
            logger.debug("inserting keyword in mongo, json is {}", jsonObject);
            // Highest key_id plus one, e.g. 101 when the max is 100; any key_id from the file is
            // replaced.
            keyId = getMaxValue("key_id",keywordsTable);           
            if(jsonObject.get("key_id") != null){
                jsonObject.remove("key_id");
            }
            jsonObject.put("key_id", keyId);
            mongoRepositoryManager.insert(getMongoDBName(), keywordsTable, jsonObject.toJSONString());
            
            logger.debug("inserted json in mongo {}", jsonObject);
        }
        catch(Exception e){
            logger.error("error in inserting json {}", jsonObject, e);
        }
    }
    
    
    @Override
    void delete(ArrayList<Integer> sourceLocations) {
        ArrayList<Long> idToDeleteArray = new ArrayList<Long>();
        try{
            JSONArray sourceDoc = mongoCollectionProp.jsonInMongo;
            for(Integer value: sourceLocations){
                JSONObject objectToDelete = (JSONObject) sourceDoc.get(value);                    
                idToDeleteArray.add((Long)objectToDelete.get("key_id"));
            }
            // Every unmatched keyword is deleted, with no custom-entry check; e.g. ids 7 and 8
            // give { "key_id": { "$in": [7, 8] } }.
            String queryString = String.format("{ \"%s\": { \"$in\": %s } }", "key_id", idToDeleteArray.toString());
            logger.debug("query string to delete keyword data {}", queryString);
            JSONObject result = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), keywordsTable, queryString);            
            logger.debug("filter for deletion is {} \n result of deletion from  keywords is {} ", queryString, result);
        }
        catch(Exception e){
            logger.error("error in deleting json of keyworkd ids {} error is {}" + idToDeleteArray.toString(), e);
        }
    }

    @Override
    void compareFieldandUpdate(JSONObject sourceObject, JSONObject destObject) {
        JSONObject updateObject = new JSONObject();
        try{
            // Objects.equals treats two nulls as equal and a null on one side as a change, so a
            // field present only in Mongo is put into the update object with a null value.
            if(!Objects.equals(sourceObject.get("key_def_value"), destObject.get("key_def_value"))){
                updateObject.put("key_def_value", destObject.get("key_def_value"));
            }
            if(!Objects.equals(sourceObject.get("key_min"), destObject.get("key_min"))){
                updateObject.put("key_min", destObject.get("key_min"));
            }
            if(!Objects.equals(sourceObject.get("key_max"), destObject.get("key_max"))){
                updateObject.put("key_max", destObject.get("key_max"));
            }
            // Only changed fields are sent, filtered by the key_id already in Mongo; e.g. key_min
            // 0 in Mongo and 5 in the file sends {"key_min":5}.
            if(!updateObject.isEmpty()){
                JSONObject filterObj = new JSONObject();
                filterObj.put("key_id", sourceObject.get("key_id"));
                JSONObject result = mongoDbCrudRepository.update(getMongoDBName(), keywordsTable, filterObj, updateObject);
                logger.debug("filter for updation is {} update object is {} result of updation is {}", filterObj, updateObject, result);
                updateObject.clear();
            }
        }
        catch(Exception e){
            logger.error("error in updating object {} error is {} with stack trace {}", sourceObject, e ,e.getStackTrace());
            updateObject.clear();
            return;
        }
    }

    @Override
    boolean isEqual(JSONObject sourceObj, JSONObject destDocObj) {
        // A null search field on the Mongo object throws, ending migrate's run for this
        // collection.
        if(sourceObj.get(searchField).equals(destDocObj.get(searchField))){
            return true;
        }
        
        else{
            return false;
        }
    }
    
}
