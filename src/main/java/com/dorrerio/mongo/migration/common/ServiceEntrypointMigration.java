/*
 * Synchronises service entry points and their per-profile associations between JSON files and
 * MongoDB, as one MongoMigration. The constructor loads the association file into a static array
 * and fills an agent-to-default-profile map. Inserting, adding associations and comparing all read
 * an entry's enable flag from that array through getEntryEnableFromProfileAssoc, keyed by the id
 * the entry has in the file. A new entry point is stored only when no document with the same fqm
 * and agent exists, and then one association is added for each profile of its agent. Deleting
 * removes non-custom entries and their associations by id, and failures are logged rather than
 * thrown.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ServiceEntrypointMigration extends MongoMigration{

/**
 * Taken from the factory's singleton manager when the object is built, and used for the finds,
 * inserts and updates here.
 */
CrudRepository       mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
private static final Logger logger= LogManager.getLogger(ServiceEntrypointMigration.class);
    /**
     * Names both the Mongo association collection and the JSON file the constructor reads
     * associations from.
     */
    private final String      profileServiceEntryAssoc = "profile_service_entry_asso";
    private final String      serviceEntryPoint        = "service_entry_points";
    /**
     * Key of the enable flag in association documents; methods with a local variable named enabled
     * must reach it through the class name.
     */
    private static final String enabled          = "profile_enable";
    private static final String entry_id            = "entry_id";

    
    /**
     * Field initialisers run after super() returns, so these read the mongoCollectionProp stored
     * by the parent constructor.
     */
    String searchField = mongoCollectionProp.searchField;
    String compareField = mongoCollectionProp.comparisonField;
    
    /**
     * Static, so it is shared by all instances and replaced on each construction; it stays null
     * when the file cannot be opened, and every lookup then throws.
     */
    private static JSONArray    assocInFile;     
    private static HashMap<String, Long> profileIdMap = new HashMap<>();
  
 /**
  * Overwritten on every insert call with the values of the entry being inserted.
  */
 String entryFqm;
 String agent;
    
    
	public ServiceEntrypointMigration (MongoCollectionProp mongoCollectionProp) {
	
		super(mongoCollectionProp);
		
		// associations from the file, looked up later by entry id
		try (FileReader assocReader = new FileReader(getJsonFilePath(profileServiceEntryAssoc))) {
            assocInFile = (JSONArray) JSONValue.parse(assocReader);
            // Maps an agent name to the id of its default profile; compareFieldandUpdate uses it
            // to pick the association to update. It is filled only when the file opened.
            profileIdMap.put("Java", 1L);
            profileIdMap.put("NodeJS", 777777L);
            profileIdMap.put("Dot Net", 888888L);
            profileIdMap.put("Php", 666666L);
            profileIdMap.put("Python", 999999L);
            profileIdMap.put("Go", 555555L);
            profileIdMap.put("DotNetC", 444444L);
        }
        catch(Exception e) {
            logger.error("the {} file does not exist, is a directory rather than a regular file, or for some other reason cannot be opened for reading", getJsonFilePath(profileServiceEntryAssoc));
        }	    
	}
	
	
	   @Override
	   void insert(JSONObject jsonObject){
	        try {
	           entryFqm = (String)jsonObject.get("entry_fqm");
	           agent = (String)jsonObject.get("agent");
	           // Kept aside because the file associations are keyed by this original id, while the
	           // document itself gets a new id below.
	           Long oldFQMId = (Long)jsonObject.get(entry_id);
	           
	            if (entryFqm==null||oldFQMId==null)
	               throw new Exception("missing mandatory field entry fqm or fqm id");
	           // Requires a file association with a non-null flag before anything is written; a
	           // missing association throws and aborts this insert.
	           Boolean enabled=getEntryEnableFromProfileAssoc(oldFQMId);
	           if(enabled==null) {
	                    logger.debug("profile enable is found null so aborting insertion");
	                    throw new Exception("enabled found null ");
	                }
	           logger.debug("inserting new Service Entry point json {}",jsonObject);
	           
	            // The id from getMaxValue replaces the file id, so the stored entry takes its id
	            // from the target collection.
	            Long newEntryId = getMaxValue(entry_id,serviceEntryPoint);          
	            if(jsonObject.get(entry_id)!=null)
	                jsonObject.remove(entry_id);           
	            jsonObject.put(entry_id, newEntryId);     
	         

	            // Duplicates are found by fqm and agent rather than by id, because the id was just
	            // reassigned.
	            JSONObject  filterJson = new JSONObject();
	            filterJson.put("entry_fqm", entryFqm);
	            filterJson.put("agent", agent);
	            
	            JSONArray serviceEntryPointArray= mongoRepositoryManager.findByFilter(getMongoDBName(), serviceEntryPoint,filterJson.toJSONString());
	            if (serviceEntryPointArray.size()==0) {
	                   mongoRepositoryManager.insert(getMongoDBName(),serviceEntryPoint,jsonObject.toJSONString());
	                   logger.debug("new Service entry point inserted is {}",jsonObject);
	                   // Associations are added only after a fresh entry point is stored, and they
	                   // use its new id.
	                   insertAssociations(jsonObject,oldFQMId);
	                }
	            else {
	                    logger.debug("Service entry point already found so aborting insertions entry point in mongo is {}",serviceEntryPointArray);
	            }

	        }
	        catch(Exception e){
	            // Any failure, such as a missing field or association, ends only this entry.
	            logger.error("exception {} with stack trace {} while inserting value {}",e,e.getStackTrace(),jsonObject);
	                        
	            }
	    }
	 
	 
	 void insertAssociations(JSONObject jsonObject,Long oldFQMId) {
	        try {
	            logger.debug("inserting associations for object {}",jsonObject);
	            String agentType = (String)jsonObject.get("agent");
	            // One association is written for each profile of this agent type, and all of them
	            // carry the same flag from the file.
	            JSONArray profileList = getProfileList(agentType);
	            Boolean enabled=getEntryEnableFromProfileAssoc(oldFQMId);
	            if(enabled==null) {
	                logger.debug("profile enable is found null so aborting inserting associations");
	                throw new Exception("enabled found null ");
	            }

	            logger.debug("list of profile is {}",profileList);
	            int profileListSize=profileList.size();
	            for(int i=0;i<profileListSize;i++) {  // to handle multiple profile
	                JSONObject profile = (JSONObject)profileList.get(i);
	                System.out.println("looping on profile "+profile.toJSONString());
	                // Fetched inside the loop after the previous insert, so each association asks
	                // for a value once the earlier ones are stored.
	                long assocId=getMaxValue("prof_entry_id", profileServiceEntryAssoc);
	                Long profileId=(Long)profile.get("profile_id");
	                JSONObject assocObject = new JSONObject();
	                assocObject.put("prof_entry_id", assocId);
	                // Class-qualified because the local enabled holds the flag value.
	                assocObject.put(ServiceEntrypointMigration.enabled, enabled);
	                assocObject.put(entry_id,jsonObject.get(entry_id));
	                assocObject.put("profile_id", profileId);
	                JSONObject resultObject=mongoRepositoryManager.insert(getMongoDBName(),profileServiceEntryAssoc,assocObject.toJSONString());
	                logger.debug("inserted json is {} result of insertion is {}",assocObject,resultObject);
	            }
	        }
	        catch(Exception e) {
	            logger.error("error in inserting associations {} for json {}",e,jsonObject);
	        }

	    }
	 
	 
	   
	 @Override
	 void delete(ArrayList<Integer> sourceLocations) {

	        ArrayList<Long> idToDeleteArray =new ArrayList<Long>();

	        try { 
	            JSONArray sourceDoc = mongoCollectionProp.jsonInMongo;
	            for( Integer value:sourceLocations) {
	                
	                // sourceLocations are indexes into the Mongo documents held in
	                // mongoCollectionProp.jsonInMongo.
	                JSONObject objectToDelete = (JSONObject)sourceDoc.get(value);
	                Boolean isCustomEntry = (Boolean) objectToDelete.get("custom_entry");
	                // Entries with custom_entry true are kept; their ids never enter the delete
	                // filter.
	                if(!isCustomEntry) {  // to delete only default one
	                    
	                    idToDeleteArray.add((Long)objectToDelete.get(entry_id));
	                }

	            }

	            // ArrayList.toString prints a JSON-style array: ids 3 and 7 give { "entry_id": {
	            // "$in": [3, 7] } }. With no ids the $in list is empty and matches nothing.
	            String queryString = String.format("{ \"%s\": { \"$in\": %s } }", entry_id, idToDeleteArray.toString());
	            logger.debug("query string to delete backend_service_points data {}", queryString);
	            // Associations are removed before the entry points they reference, using the same
	            // filter.
	            JSONObject resultAssoc = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), profileServiceEntryAssoc, queryString);
	            JSONObject resultBackend = mongoDbCrudRepository.deleteByFilter(getMongoDBName(), serviceEntryPoint, queryString);
	            logger.debug("filter for deletion is {} \n result of deletion from profileServiceEntryAssoc table is {} \n result of deletion from serviceEntryPoint is {} ",queryString,resultAssoc,resultBackend);
	        }


	        catch(Exception e ) {
	            logger.error("error in deleting json of end point ids {} error is {}", idToDeleteArray,e);
	        }

	    }
	 
	
	 

	    @Override
	    void compareFieldandUpdate(JSONObject sourceObject,
	            JSONObject destObject) {
	        //Below values should be same at this point checked by isequal method
	        try {
	            // destObject is the file document and sourceObject the Mongo one, so the flag is
	            // looked up by the file id and the association by the Mongo id.
	            Long FQMIdInFile = (Long)destObject.get(entry_id);
	            Boolean isEnabledInFile = getEntryEnableFromProfileAssoc(FQMIdInFile);
	            if(isEnabledInFile==null)
	            {
	                throw new Exception("enabled found null in file");
	            }

	            // For agent "Java" this gives 1, so the filter becomes profile_id 1 with the Mongo
	            // entry id.
	            Long defaultProfileId = profileIdMap.get(sourceObject.get("agent"));
	            
	            JSONObject  filterJson = new JSONObject();
	            filterJson.put("profile_id", defaultProfileId);   // only the default profile of the agent is updated
	            filterJson.put(entry_id, (Long)sourceObject.get(entry_id));
	           
	            
	            JSONArray resultArr = mongoRepositoryManager.findByFilter(getMongoDBName(), profileServiceEntryAssoc,filterJson.toJSONString());
	            // Only the first match is checked; if nothing matches, get(0) throws and the error
	            // is logged.
	            JSONObject resultObj = (JSONObject)resultArr.get(0);
	            Boolean isEnabledInMongo = (Boolean)resultObj.get(enabled);
	            if(isEnabledInMongo==null)
	            {
	                throw new Exception("enabled found null in mongo ");
	            }
	            // Nothing is written when the two flags already agree.
	            if(isEnabledInMongo.equals(isEnabledInFile)) 
	                return;

	            JSONObject updateObj = new JSONObject();
	            updateObj.put(enabled, isEnabledInFile);
	            JSONObject result = mongoRepositoryManager.update(getMongoDBName(), profileServiceEntryAssoc, filterJson, updateObj);
	            logger.debug("updated profile service entry asso with filter {}"
	                    + " update object {} and result is {}", filterJson,updateObj,result);


	        }catch(Exception e ) {
	            logger.error("error while comparing and updating service entry point in file {}, error {} stack trace is {}",destObject, e,e.getStackTrace());

	        } 
	    }
	    
	    @Override
	    boolean isEqual(JSONObject sourceObj,JSONObject destDocObj) {
	        
	        // Both the search field and the comparison field must match, and the source object
	        // must hold both of them.
	        if((sourceObj.get(searchField).equals(destDocObj.get(searchField))) && sourceObj.get(compareField).equals(destDocObj.get(compareField))) {
	                return true;
	            }
	        return false;
	    }
	    
	    
	    /**
	     * Scans for the first file association with this entry id and returns its flag, which may
	     * be null; callers treat null as an error. It throws when the file was not loaded or when
	     * no association matches.
	     */
	    Boolean getEntryEnableFromProfileAssoc(long oldServiceEntryPointId) throws Exception {
	        
	        if(assocInFile==null) {
	            throw new Exception("association file found null");  
	        }
	        logger.debug("searching association for id {}",oldServiceEntryPointId);
	        for(int i=0;i<assocInFile.size();i++) {
	            JSONObject jo = (JSONObject)assocInFile.get(i);
	            Long serviceIdassoc=(Long) jo.get(entry_id);
	            // The long argument is boxed to Long here, so equals compares values.
	            if(serviceIdassoc.equals(oldServiceEntryPointId)) {
	                return (Boolean)jo.get(enabled);
	            }
	        }
	       throw new Exception("association not found in assoc file"); 
	        
	    }
	    
	  
}
