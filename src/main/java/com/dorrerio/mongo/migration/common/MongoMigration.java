package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * migrate diffs the file against mongo. Paired objects go to compareFieldandUpdate, unpaired file
 * objects to insert, and unpaired mongo objects to delete.
 */
abstract class MongoMigration {
    
    MongoCollectionProp mongoCollectionProp;
    
    JSONArray jsonInFile;
    
    JSONArray jsonInMongo;
    
    private static final String relativeMongoPath = "/etc/dbconf/mongoJson/";
    
    /**
     * Static, so it is shared by every subclass and obtained once when the class loads.
     */
    static CrudRepository mongoDbCrudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
    
    private static Long globalId = 10000l; // this is used if there are no data till then for a field for example its used while inserting data in the table if no data is present use this gloabl id to initalise key_id
    
    private static final Logger logger = LogManager.getLogger(MongoMigration.class);
    
    public static String MONGO_DB_NAME = "config_db";
    
    public static String workPath = null;
    
    public MongoMigration(MongoCollectionProp mongoCollectionProp){
        this.mongoCollectionProp = mongoCollectionProp;
        jsonInFile = mongoCollectionProp.jsonInFile;
        jsonInMongo = mongoCollectionProp.jsonInMongo;
    }
    
    /*
    @Migrate
    @Function to migrate a particular collection on mongo we create a mongoCollectionProp wrapper and work on it
    @Param: None
    @Return: void
    */
        
    public void migrate(){
        
        /* Defining Exception here as if any one collection fails as there is no dependancy to next collection we catch error and move onto next collection*/
        try{
            logger.debug("checking difference in file json and mongo json migrating ... ");
            JSONArray destinationDoc = mongoCollectionProp.jsonInFile; // this is the json that is desired json in mongo
        
            int destSize = destinationDoc.size();

            JSONArray sourceDoc = mongoCollectionProp.jsonInMongo; //this is the json data in mongo

            int sourceSize = sourceDoc.size();
        
            String searchField = mongoCollectionProp.searchField; // the field used to match objects of the json file with objects in mongo
                    
            for(int i=0;i<destSize;i++){
                JSONObject destDocObj = (JSONObject) destinationDoc.get(i);
                boolean isFound = false;
                for(int j=0;j<sourceSize;j++){
                    JSONObject sourceObj = (JSONObject) sourceDoc.get(j);

                    // Keep isEqual in line with the searchField check in the deletion pass.
                    // Otherwise one object could be both updated and deleted. The first match
                    // wins.
                    if(isEqual(sourceObj, destDocObj)){
                        /*Call comparision method here to check for the rest of the fields if all good no updates needed...*/
                        isFound = true;
                        compareFieldandUpdate(sourceObj, destDocObj);
                        break;
                    }
                }
                if(!isFound){
                    // we can directly insert here as well
                    insert(destDocObj);
                }
            }
        
            // checking if something has been deleted in file or not and adding in the deleted list

            ArrayList<Integer> sourceIndex = new ArrayList<Integer>(); //index to be deleted from mongo
            // sourceDoc is the snapshot taken before this run. Documents inserted above are not in
            // it and cannot be picked for deletion.
            for(int i=0;i<sourceSize;i++){
                Boolean isFound = false;
                JSONObject sourceObject = (JSONObject) sourceDoc.get(i);
                for(int j=0;j<destSize;j++){
                    JSONObject destObject = (JSONObject) destinationDoc.get(j);
                    if(sourceObject.get(searchField).equals(destObject.get(searchField))){
                        isFound = true;
                        break;
                    }
                }
                if(!isFound){
                    // These are indexes into jsonInMongo, which delete reads back by position.
                    sourceIndex.add(i);
                }
            }

            if(sourceIndex.size()>0)
                delete(sourceIndex);
        }
        catch(Exception e){
            // Failure stops the remaining steps of this collection only. Other collections still
            // run.
            logger.error("exception in migrate method when called from {} exception {} with stack trace {}", this.getClass(), e, e.getStackTrace());
            return;
        }
    }
    
    /*
    @Insert
    @Abstract method
    @Param: json object from file to be inserted in mongo
    */
    abstract void insert(JSONObject jsonObject);
    
    /*
    @Delete
    @Abstract method
    @Param: Index array Destination JSON(the) array to be delete form mongo
    */
    abstract void delete(ArrayList<Integer> sourceLocations);
    
    /*
    @compareFields
    @Function to compare a matched object in mongo with the one in file and update mongo if needed
    @Param: source Doc dest Doc
    */
    abstract void compareFieldandUpdate(JSONObject sourceObject, JSONObject destObject) throws Exception;
    
    /*
    @isEqual
    @Function to check if two objects are equal
    @return: boolean
    */
    abstract boolean isEqual(JSONObject sourceObj, JSONObject destDocObj);
    
    public JSONArray getProfileList(String agentType){
        System.out.println("getting profile list for agent type ->" + agentType);
        JSONObject filterJson = new JSONObject();
        filterJson.put("agent", agentType);
        JSONArray profileList = mongoDbCrudRepository.findByFilter(getMongoDBName(), "profile", filterJson.toJSONString());
        return profileList;
    }
    
    /*
    @getMaxValue
    @Function To get the max id of the element that has max id
    @desc The main thing here is to use $max aggregation so that we dont have to load all the data in the memory to find the max id which in some case might be too much
    @param fieldName
    @param collectionName
    @return: long
    */
    public static long getMaxValue(String fieldName, String collectionName){
        // For key_id this is [{"$group":{"_id":null,"maxId":{"$max":"$key_id"}}}].
        String filterJson = ("[{\"$group\":{\"_id\":null,\"maxId\":{\"$max\":\"$"+fieldName+"\"}}}]");
        JSONArray aggregateResult = mongoDbCrudRepository.aggregate(getMongoDBName(), collectionName, filterJson);

        if(aggregateResult == null || aggregateResult.isEmpty()){
            // Empty collection: returns globalId + 1 and advances globalId. The first call gives
            // 10001, and the next empty collection gets 10002.
            return globalId = globalId + 1;
        }
        
        JSONObject resultObject = (JSONObject)aggregateResult.get(0);
        long maxId = 0l;
        if(resultObject.get("maxId")== null){
            // No document has the field: globalId + 1 is used as the max, so from 10000 the result
            // is 10002.
            maxId = globalId = globalId + 1;
        }
        else{
            maxId = ((Number)resultObject.get("maxId")).longValue();
        }
        logger.debug("max id for field name {} collection name {} is {}" ,fieldName, collectionName, resultObject);
        // Max 120 returns 121.
        return maxId + 1l;
    }
    
    /*
    @getMongoDBName
    @Function To get mongo db name according the name of work folder
        
    @param: None
    @return: String
    */
    public static String getMongoDBName() {
        String DB_NAME = "";
        // Folder "work" maps to config_db. A work path ending in work2 maps to config_db_work2.
        String controllerName = getWorkPath().substring(getWorkPath().lastIndexOf("/") + 1);
        if (controllerName.equals("work")) {
            DB_NAME = MONGO_DB_NAME;
        } else {
            DB_NAME = MONGO_DB_NAME + "_" + controllerName;
        }
        return DB_NAME;
    }

    
    /*
    @getWorkPath
    @Function To get the work path either from java property or env
        
    @param: None
    @return: String
    */
    public static String getWorkPath() {
        // Order is the cached value, then the NS_WDIR property, then the NS_WDIR environment
        // variable, then a platform default. Exceptions are ignored and the current value is
        // returned.
        try {
            if (workPath != null) {
                return workPath;
            }
            String osName = System.getProperty("os.name").trim().toLowerCase();
            workPath = System.getProperty("NS_WDIR");

            // For getting env variable:
            if (workPath == null) {
                workPath = System.getenv("NS_WDIR");
                if (workPath != null) {
                    return workPath;
                }

                if (osName.startsWith("win")) {
                    workPath = "C:/home/dorrerio/work";
                } else {
                    workPath = "/home/dorrerio/work";
                }
            }
            return workPath;

        } catch (Exception ex) {
        }
        return workPath;
    }

    /**
    @getJsonFilePath
    @Function to build the path of a json file in the mongo json folder of the work path
    @Param: file name without extension
    @return: String
    */
    public static String getJsonFilePath(String fileName) {
        // profile_backend_point_asso becomes
        // /home/dorrerio/work/etc/dbconf/mongoJson/profile_backend_point_asso.json.
        return (getWorkPath() + relativeMongoPath + fileName + ".json");
    }

}
