/*
 * Migrates backend points and their per-profile associations from the desired JSON file into
 * Mongo, as the subclass that the base migrate loop calls for each object. The constructor loads
 * the profile_backend_point_asso JSON file into a static array. Every later step reads that array
 * to find the enabled flag for a file-side end_point_id. insert assigns a new end_point_id, writes
 * the point unless its end_point_fqm is already stored, then adds one association per profile of
 * the point's agent. compareFieldandUpdate syncs the enabled flag of the default-profile
 * association and re-maps the backend type id by name and agent; delete removes non-custom points
 * together with their associations.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.mongo.migration.MongoMigrationManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class EntrypointMigration extends MongoMigration{    
    
    CrudRepository mongoRepositoryManager;
    
    long endPointId; // end point id assigned to the last inserted backend point
    
    /**
     * Set by insert before insertAssociations runs, which reads it only for logging.
     */
    String endPointFqm;
    
    private static final Logger logger = LogManager.getLogger(EntrypointMigration.class);
    
    private static String profileBackendPointAssoc = "profile_backend_point_asso";
    
    private static String BACKENDTYPEID = "backend_type_id";
        
    /**
     * Static, so every instance shares the array loaded by the most recent constructor; it stays
     * null if no constructor has read the file, and getEntryEnableFromProfileAssoc then throws.
     */
    private static JSONArray assoc;
        
    private static final String end_point_id = "end_point_id";
            
    private static final String end_point_fqm = "end_point_fqm";
    
    private static final String enabled = "enabled";
    
    /**
     * Runs after the super constructor has stored mongoCollectionProp, so it picks up the search
     * field of this collection's wrapper.
     */
    String searchField = mongoCollectionProp.searchField;
        
    /**
     * Static and filled only after the association file was read, since the puts sit inside the
     * same try; an agent missing from the map gives a null profile_id in compareFieldandUpdate's
     * filter.
     */
    private static HashMap<String, Long> profileIdMap = new HashMap<String, Long>();
        
    /*Default profile id for each agent type (update if new profile type added)*/
        
    public EntrypointMigration(MongoCollectionProp mongoCollectionProp) {
        super(mongoCollectionProp);
        mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
        // If the file can't be opened or parsed, the catch only logs, leaving assoc and
        // profileIdMap as they were.
        try(FileReader assocReader = new FileReader(getJsonFilePath(profileBackendPointAssoc))){
            //initializing the backendPoint Object with association json file
            assoc = (JSONArray) (JSONValue.parse(assocReader));
            logger.debug("initializing backend points class with assoc file address {} file {}" , getJsonFilePath(profileBackendPointAssoc), assoc);    
                
            //initializing default profile id for each agent type
                
            profileIdMap.put("Java", 1L);
            profileIdMap.put("NodeJS", 777777L);
            profileIdMap.put("Dot Net", 888888L);
            profileIdMap.put("Php", 666666L);
            profileIdMap.put("Python", 999999L);
            profileIdMap.put("Go", 555555L);
            profileIdMap.put("DotNetC", 444444L);
        }
        catch(Exception e){   
            logger.error("the {} file does not exist, is a directory rather than a regular file, or for some other reason cannot be opened for reading" , profileBackendPointAssoc);
        }
    }
    
        
    @Override
    void insert(JSONObject jsonObject) {
        try{
            endPointFqm = (String) jsonObject.get(end_point_fqm);
            logger.debug("inserting in mongo collection backend_points, json is {}",jsonObject);
            Long oldFQMId = (Long) jsonObject.get(end_point_id);
            // Read before any write, so a point whose old id is absent from the association file,
            // or whose enabled is null, is never inserted; the thrown exception is caught below
            // and only logged.
            Boolean enabled = getEntryEnableFromProfileAssoc(oldFQMId);
            if(enabled == null){ // if we are not able to get enable for fqm id then we are aborting the insertion
                logger.debug("enabled found null for end point id in base json {}", jsonObject.get(end_point_id));
                throw new Exception("enabled found null ");
            }               
            // getMaxValue returns the collection's highest end_point_id plus one, e.g. 43 when the
            // max is 42; the file's own id is replaced and survives only in oldFQMId for the
            // association lookup.
            endPointId = getMaxValue("end_point_id", "backend_points");
            if(jsonObject.get("end_point_id") != null){
                jsonObject.remove("end_point_id");
            }
            jsonObject.put("end_point_id", endPointId);
                
            // checking if documents already exist for this endPointFqm and aborting insertion
            JSONObject filterJson = new JSONObject();
            filterJson.put("end_point_fqm", endPointFqm);
            // Matches on end_point_fqm rather than on the new id, so a rerun, or a point already
            // present under another id, is skipped along with its associations.
            JSONArray backendPointArray = mongoRepositoryManager.findByFilter(getMongoDBName(), "backend_points", filterJson.toJSONString());
            
            if(backendPointArray.size() == 0){                          
                JSONObject result = mongoRepositoryManager.insert(getMongoDBName(), "backend_points", jsonObject.toJSONString());
                logger.debug("inserted in mongo collection backend_points, json is {}, result is {}",jsonObject, result);
                // Runs only after the insert call returns and reuses endPointId, so every
                // association points at the id just written.
                insertAssociations(jsonObject, oldFQMId);
            }
            else{
                logger.debug("json object alreadey found in mongo so aborting insertion json found {}", backendPointArray);
            }
        }
        catch(Exception e){
            logger.error("error in inserting json {} exception {} with stack trace {}" , jsonObject, e, e.getStackTrace());
        }
    }
        
    
    void insertAssociations(JSONObject jsonObject, Long oldFQMId){
        try{
            logger.debug("inserting associations for {} in table profile_backend_point_asso" , endPointFqm);
            // Looked up again by the old file id, with the same null rule as insert.
            Boolean enabled = getEntryEnableFromProfileAssoc(oldFQMId);
            if(enabled == null){ // if we are not able to get enable for fqm id then we are aborting the insertion
                logger.debug("profile enable is found null so aborting inserting associations");
                throw new Exception("enabled found null ");
            }
            String agentType = (String) jsonObject.get("agent");
            JSONObject filterJson = new JSONObject();
            filterJson.put("agent", agentType);
            logger.debug("filter json is {}", filterJson.toJSONString());
            JSONArray profileList = mongoRepositoryManager.findByFilter(getMongoDBName(), "profile", filterJson.toJSONString());
            logger.debug("list of profile {}", profileList.toJSONString());

            int profileListSize = profileList.size();
            
            // One association per profile whose agent matches the point's; if no profile matches,
            // none is written. Each pass asks getMaxValue again, so assoc_id grows by one per
            // inserted row.
            for(int i = 0; i<profileListSize; i++){
                
                JSONObject profile = (JSONObject) profileList.get(i);
                logger.debug("looping on profile {}", profile.toJSONString());
                long assocId = getMaxValue("assoc_id", profileBackendPointAssoc);
                Long profileId = (Long) profile.get("profile_id");
                JSONObject assocObject = new JSONObject();
                assocObject.put("assoc_id", assocId);
                assocObject.put("enabled", enabled);
                assocObject.put(end_point_id, endPointId);
                assocObject.put("profile_id", profileId);
                JSONObject resultObject = mongoRepositoryManager.insert(getMongoDBName(), profileBackendPointAssoc, assocObject.toJSONString());
                logger.debug("inserted json -> {} result is {}", assocObject, resultObject);
            }
        }
        catch(Exception e){
            logger.error("Exception in inserting associations for json {} exception {}", jsonObject, e);
        }
    }
        
    @Override
    void delete(ArrayList<Integer> sourceLocations) {
        ArrayList<Long> idToDeleteArray = new ArrayList<Long>();
        try{
            JSONArray sourceDoc = mongoCollectionProp.jsonInMongo;
            for(Integer value: sourceLocations){
                JSONObject objectToDelete = (JSONObject) sourceDoc.get(value);                    
                Boolean isCustomEntry = (Boolean) objectToDelete.get("custom_entry");
                // Unboxing custom_entry means a missing flag throws, and the catch below skips the
                // whole deletion; custom entries are always kept.
                if(!isCustomEntry){//only deliting non custom entries
                    idToDeleteArray.add((Long)objectToDelete.get(end_point_id));
                }
            }
            // ArrayList.toString yields a JSON array, e.g. ids 5 and 9 give { "end_point_id": {
            // "$in": [5, 9] } }; if every entry is custom the list is empty and nothing matches.
            String queryString = String.format("{ \"%s\": { \"$in\": %s } }", end_point_id, idToDeleteArray.toString());
            logger.debug("query string to delete backend_points data ", queryString);
            // Associations are deleted first with the same filter, so both collections lose the
            // same end point ids.
            JSONObject resultAssoc = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), profileBackendPointAssoc, queryString);
            JSONObject resultBackend = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), "backend_points", queryString);
            logger.debug("filter for deletion is {} \n result of deletion from profileBackendPointAssoc table is {} \n result of deletion from backend_points is {} ", queryString, resultAssoc, resultBackend);
        }
        catch(Exception e){
            logger.error("error in deleting json of end point ids " + idToDeleteArray.toString(), e);
        }
    }

    @Override
    void compareFieldandUpdate(JSONObject sourceObject, JSONObject destObject) {
        try{
            // The file object's id is the old one keyed in the association file, while
            // sourceObject carries the id already stored in Mongo.
            Long oldFQMId = (Long) destObject.get(end_point_id);

            Boolean isEnabledInFile = getEntryEnableFromProfileAssoc(oldFQMId);
            if(isEnabledInFile == null){
                throw new Exception("enabled found null in json file");
            }
            // Only the association of the agent's default profile is compared; associations of
            // other profiles are not touched here.
            Long defaultProfileId = profileIdMap.get(sourceObject.get("agent"));
            
            JSONObject filterJson = new JSONObject();
            filterJson.put("profile_id", defaultProfileId);
            filterJson.put(end_point_id, (Long) sourceObject.get("end_point_id"));
            
            JSONArray resultArr = mongoRepositoryManager.findByFilter(getMongoDBName(), profileBackendPointAssoc, filterJson.toJSONString());
            // If no association matches, get(0) throws and the catch returns before the backend
            // type is checked.
            JSONObject resultObj = (JSONObject)resultArr.get(0);
            
            Boolean isEnabledInMongo = (Boolean) resultObj.get(enabled);
            if(isEnabledInMongo == null){
                throw new Exception("enabled found null in json Mongo");
            }
            // The file's flag wins: Mongo's value is overwritten only when it differs.
            if(!isEnabledInMongo.equals(isEnabledInFile)){                
                JSONObject updateObj = new JSONObject();
                updateObj.put(enabled, isEnabledInFile);
                JSONObject result = mongoRepositoryManager.update(getMongoDBName(), profileBackendPointAssoc, filterJson, updateObj);
                logger.debug("updated profile backend point asso with filter {} update object {} and result is {}", filterJson, updateObj, result);
            }
            
            // A positive id means the Mongo point's backend type differs from the one the file
            // names; -1 means no change.
            long backendTypeId = getUpdatedBackendTypeId(sourceObject, destObject);
            if(backendTypeId>0){
                JSONObject filterJsonBackendPoint = new JSONObject();
                filterJsonBackendPoint.put(end_point_fqm, destObject.get(end_point_fqm));
            
                // This aliases destObject, so the file-side object itself now holds Mongo's
                // backend type id and Mongo's end_point_id. The stored id stays stable while the
                // remaining fields come from the file.
                JSONObject updateObj = destObject;
                updateObj.put(BACKENDTYPEID, backendTypeId);
                updateObj.put(end_point_id, sourceObject.get(end_point_id));
            
                JSONObject result = mongoRepositoryManager.update(getMongoDBName(), "backend_points" , filterJsonBackendPoint, updateObj);
                logger.debug("update backend point with filter {} , update object {} and result is {}", filterJsonBackendPoint, updateObj, result);
            }
            
        }
        catch(Exception e){
            logger.error("Exception while comparing and updating Exception {} with stack trace {} returning without updating object {}", e, e.getStackTrace(), destObject);
            return;
        }
    }

    @Override
    boolean isEqual(JSONObject sourceObj, JSONObject destDocObj) {
        // A null search field on the Mongo object throws, and migrate's catch then ends this
        // collection's run.
        if(sourceObj.get(searchField).equals(destDocObj.get(searchField))){
            return true;
        }
        
        else{
            return false;
        }
    }
    
    /*
    @GetEntryEnableFromProfileAssoc
    @Function to retrive the old enabled entry from assoc table as it is needed for comparison from file and mongo
    @Param: old fqm id
    @return: boolean
    */
    Boolean getEntryEnableFromProfileAssoc(long oldEndPointId) throws Exception{
        
        // Precondition: the constructor must have parsed the association file.
        if(assoc == null){
            throw new Exception("association file found null");
        }          
                
        // Linear scan that returns the first entry whose end_point_id matches; that entry's
        // enabled may be null, which callers treat as a reason to abort. No match throws rather
        // than returning null.
        for(int i = 0; i<assoc.size() ; i++){
            JSONObject jo = (JSONObject) assoc.get(i);
            Long entryIdassoc = (Long) jo.get(end_point_id);
            if(entryIdassoc.equals(oldEndPointId)){
                return (Boolean) (jo.get(enabled));            
            }
        }
        
        throw new Exception("association not found in assoc file");
    } 
       
    long getUpdatedBackendTypeId(JSONObject sourceObject, JSONObject destObject){
        // Maps a backend type across id spaces. The file point's backend_type_id is resolved to a
        // name and agent in the file's backend_type list, and that pair is then looked up in
        // Mongo's list. E.g. file id 3 names a type whose Mongo id is 12: a Mongo point already on
        // 12 returns -1, one on 7 returns 12.
        long backendTypeIdInFile = (Long) destObject.get(BACKENDTYPEID);
        MongoCollectionProp backendTypeProp = MongoMigrationManager.collectionNamePropMap.get("backend_type");
        JSONArray backendTypeArr = backendTypeProp.jsonInFile;
        JSONObject backendTypeInFile = new JSONObject();
        for(Object obj:backendTypeArr){
            JSONObject jobj = (JSONObject) obj;
            if(jobj.get(BACKENDTYPEID).equals(backendTypeIdInFile)){          
                backendTypeInFile = jobj;
                break;
            }
        }
        
        if(!backendTypeInFile.isEmpty()){// backendTypeInFile is empty when the backend type id was not found in file      
            String backendTypeName = (String) backendTypeInFile.get("backend_type_name");
            String agent = (String) backendTypeInFile.get("agent");
            
            JSONArray backendTypeArrMongo = backendTypeProp.jsonInMongo;
            JSONObject backendTypeInMongo = new JSONObject();
            for(Object obj:backendTypeArrMongo){
                JSONObject jobj = (JSONObject) obj;
                // If no Mongo type has that name and agent, backendTypeInMongo stays empty and the
                // get below returns null, so equals throws and compareFieldandUpdate's catch skips
                // the update.
                if(jobj.get("backend_type_name").equals(backendTypeName) && jobj.get("agent").equals(agent)){
                    backendTypeInMongo = jobj;
                    break;
                }
            }
            
            if(backendTypeInMongo.get(BACKENDTYPEID).equals(sourceObject.get(BACKENDTYPEID))){ // backend point already has the backend type id in mongo
                // no update needed hence return -1 as no update is needed
                return -1;
            }
            
            logger.debug("update needed when source {} dest {} backendType in file {}, backend type in mongo {}", sourceObject, destObject, backendTypeInFile, backendTypeInMongo);
            return (long)backendTypeInMongo.get(BACKENDTYPEID);
        }
        
        return -1;
    }
}
