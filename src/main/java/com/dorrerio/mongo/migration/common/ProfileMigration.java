/*
 * Migrates the profile collection by insertion only. Profiles in the file whose search field
 * matches no Mongo profile are inserted unchanged; updates and deletions do nothing.
 * EntrypointMigration reads this collection by agent when it builds associations.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/*
* @ProfileMigration
* @class to migrate the profile collection for mongo
* 
*/



public class ProfileMigration extends MongoMigration{
    
    CrudRepository mongoRepositoryManager;
    
    private static final Logger logger = LogManager.getLogger(ProfileMigration.class);
    
    private final String profileTable = "profile";
    
    String searchField = mongoCollectionProp.searchField; // the field used to match objects of the json file with objects in mongo
        
    public ProfileMigration(MongoCollectionProp mongoCollectionProp) {
        super(mongoCollectionProp);
        mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
    }
    
    @Override
    void insert(JSONObject jsonObject) {
        try{
            logger.debug("inserting profile in mongo, json is {}",jsonObject);
            // No id is assigned, unlike the keyword and backend point inserts, so any profile_id
            // comes straight from the file.
            mongoRepositoryManager.insert(getMongoDBName(), profileTable, jsonObject.toJSONString());
            logger.debug("inserted Profile json in mongo {}", jsonObject);
        }
        catch(Exception e){
            logger.error("error in inserting json {}", jsonObject, e);
        }
    }
    
    @Override
    void delete(ArrayList<Integer> sourceLocations) {
        // Profiles found only in Mongo are kept.
        return;
    }

    @Override
    void compareFieldandUpdate(JSONObject sourceObject, JSONObject destObject) {
        // Matched profiles stay as they are in Mongo, even when file fields differ.
        return;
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
