/*
 * Loads seven JSON seed files and pairs each with the current contents of the MongoDB collection
 * of the same name, then runs one migration class per collection. initialize gets the repository
 * from DBManagerFactory and reads each file and collection. It wraps both arrays, with two field
 * names, in a MongoCollectionProp and stores it in the static collectionNamePropMap under the
 * collection name. startMigration then looks up each entry and passes it to its migration's
 * migrate method. Each step has its own try block, so a missing file, a parse failure, a null or
 * empty array, or a failing migration skips only that collection.
 */
package com.dorrerio.mongo.migration;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.mongo.migration.common.BTGlobalMigration;
import com.dorrerio.mongo.migration.common.BackendTypeMigration;
import com.dorrerio.mongo.migration.common.EntryTypeMigration;
import com.dorrerio.mongo.migration.common.EntrypointMigration;
import com.dorrerio.mongo.migration.common.KeywordMigration;
import com.dorrerio.mongo.migration.common.MongoCollectionProp;
import com.dorrerio.mongo.migration.common.ProfileMigration;
import com.dorrerio.mongo.migration.common.ServiceEntrypointMigration;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class MongoMigrationManager {

	/**
	 * Created on the first call to the synchronized accessor and returned by every later call.
	 */
	private static MongoMigrationManager mongoMigrationManagerInst = null;
	/**
	 * Keys are the seven collection names put by initialize. It is replaced by a new map on each
	 * initialize call and read by startMigration. It stays null until initialize gets past the
	 * repository check, so startMigration called before that fails each lookup with
	 * NullPointerException, and each step only logs it.
	 */
	public static HashMap<String,MongoCollectionProp> collectionNamePropMap;
	
    /**
     * These paths are resolved once, when the class loads, through
     * EntrypointMigration.getJsonFilePath. Each file key equals the name of the collection it is
     * compared with.
     */
    private static File backendEntryPointJSONFile = new File(EntrypointMigration.getJsonFilePath("backend_points"));
    private static File serviceEntryPointJSONFile = new File(EntrypointMigration.getJsonFilePath("service_entry_points"));
    private static File keywordJSONFile           = new File(EntrypointMigration.getJsonFilePath("keywords"));
	private static File backendTypeJSONFile       = new File(EntrypointMigration.getJsonFilePath("backend_type"));
    private static File profileJSONFile           = new File(EntrypointMigration.getJsonFilePath("profile"));
    private static File btGlobalJSONFile          = new File(EntrypointMigration.getJsonFilePath("bussiness_trans_global"));
    private static File entryTypeJSONFile         = new File(EntrypointMigration.getJsonFilePath("entry_type"));
	
	private static final Logger logger = LogManager.getLogger(MongoMigrationManager.class);
	
	/**
	 * Private so that instances come only from getMongoMigrationManagerInst.
	 */
	private MongoMigrationManager() {
	}
	
	/**
	 * Synchronized so that two threads making the first call at the same time cannot each build a
	 * manager.
	 */
	public static synchronized MongoMigrationManager  getMongoMigrationManagerInst() {
		if(mongoMigrationManagerInst == null) {
			mongoMigrationManagerInst = new MongoMigrationManager();
		}
		return mongoMigrationManagerInst;
	}
	
	/**
	 * The seven blocks follow one pattern: open the file, parse it, fetch the whole collection,
	 * and store the pair only if both arrays are non-null and non-empty. A failed check throws so
	 * that the block's catch logs it and the map gets no entry, which makes startMigration skip
	 * that collection. Because the blocks are independent, a broken keywords file does not stop
	 * profile or backend_points from being migrated.
	 */
	public void initialize() {
		try {
		    // A null repository returns before the map is created, so no migration runs. On the
		    // first run collectionNamePropMap then stays null.
		    CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
		    if(crudRepository == null) {
		        logger.debug("DBManager instance repository found null so ABORTING migration");
		        return;
		    }

		    // A fresh map on each call, so entries from an earlier run cannot reach this run's
		    // migrations.
		    collectionNamePropMap = new HashMap<String, MongoCollectionProp>(); 
		    JSONArray newProfileJson = null, profileInMongo = null, keywordJsonInMongo=null, newKeywordJson = null;
		    
			/* populating profile properties */
		    try (FileReader profileReader = new FileReader(profileJSONFile)) {
		        logger.debug("populating profile");
		        // A missing file throws when the reader opens. Unparsable text makes
		        // JSONValue.parse return null, and a top-level JSON object fails the cast. Each
		        // case ends in the catch below and leaves profile out of the map.
		        newProfileJson = (JSONArray) JSONValue.parse(profileReader);
		        // find with no filter returns every document in the collection, which is what the
		        // file contents are compared against.
		        profileInMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"profile");
		        // The prop is built before the checks, but it is only stored once both checks
		        // pass.
		        MongoCollectionProp profileProp = new MongoCollectionProp("profile_id","profile_name",newProfileJson,profileInMongo);
		        if(newProfileJson == null || profileInMongo == null) {
		            logger.debug("skipping profile migration because one of the variable came null" +
		                    " newProfileJson {} profileInMongo {} ",newProfileJson,profileInMongo);
		            throw new Exception("some values null");
		        }
		        else if(newProfileJson.size() == 0 || profileInMongo.size() == 0) {
		            logger.debug("skipping profile migration because one of the variable came empty" +
		                    " newProfileJson {} profileInMongo {} ",newProfileJson.size(),profileInMongo.size());
		            throw new Exception("some values empty");
		        }
		        // Stored under "profile", the key that the first step of startMigration looks up.
		        collectionNamePropMap.put("profile",profileProp);
		        logger.debug("size of profile in file {} and mongo {} ",newProfileJson.size(),profileInMongo.size());
            }catch (Exception e) {
                logger.error("error in populating profile properties",e);
            }
		    
            /* populating keyword properties */
            try (FileReader keywordReader = new FileReader(keywordJSONFile)) {
                logger.debug("populating keywordProp");
                newKeywordJson = (JSONArray)JSONValue.parse(keywordReader);
                keywordJsonInMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"keywords");
                MongoCollectionProp keywordProp = new MongoCollectionProp("key_name","key_def_value",newKeywordJson,keywordJsonInMongo);
                // Sizes are logged before the null check, so a null array throws
                // NullPointerException here rather than at the explicit check. Either way the
                // catch logs it and keywords is left out of the map.
                logger.debug("size of keyword json in file {} size of keyword json in mongo {} ",newKeywordJson.size(),keywordJsonInMongo.size());
                if(newKeywordJson == null || keywordJsonInMongo == null) {
                    logger.debug("skipping keyword migration becuase one of the variable came null" +
                            " newKeywordJson {} keywordJsonInMongo {} ",newKeywordJson,keywordJsonInMongo);
                    throw new Exception("some values null");
                }
                else if(newKeywordJson.size() == 0 || keywordJsonInMongo.size() == 0) {
                    logger.debug("skipping keyword migration becuase one of the variable came empty" +
                            " newKeywordJson {} keywordJsonInMongo {} ",newKeywordJson.size(),keywordJsonInMongo.size());
                    throw new Exception("some values empty");
                }
                collectionNamePropMap.put("keywords",keywordProp);
            }catch (Exception e) {
                logger.error("error in populating keyword prop ",e);
            }

          /* populating service entrypoint properties */
            try (FileReader serviceEntryPointReader = new FileReader(serviceEntryPointJSONFile)) {
                logger.debug("populating serviceEntryProp");
                JSONArray newServiceEntrypointJson = (JSONArray)JSONValue.parse(serviceEntryPointReader);
                JSONArray servicePointsJsonInMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"service_entry_points");
                // Service entry points are paired using entry_fqm and entry_desc as the two field
                // names.
                MongoCollectionProp serviceEntryPointProp = new MongoCollectionProp("entry_fqm","entry_desc",newServiceEntrypointJson,
                        servicePointsJsonInMongo);
                if(newServiceEntrypointJson == null || servicePointsJsonInMongo == null) {
                    logger.debug("skipping serviceEntry migration becuase one of the variable came null" +
                            " newServiceEntrypointJson {} servicePointsJsonInMongo {} ", newServiceEntrypointJson,servicePointsJsonInMongo);
                    throw new Exception("some values null");
                }
                else if(newServiceEntrypointJson.size() == 0 || servicePointsJsonInMongo.size() == 0) {
                    logger.debug("skipping serviceEntry migration becuase one of the variable came empty" +
                            " newServiceEntrypointJson {} servicePointsJsonInMongo {} ", newServiceEntrypointJson.size(),
                            servicePointsJsonInMongo.size());
                    throw new Exception("some values empty");
                }
                // Stored under "service_entry_points", the same string as the file key and the
                // collection queried above.
                collectionNamePropMap.put("service_entry_points",serviceEntryPointProp);
                logger.debug("size of service entry in file {} and mongo {} ",newServiceEntrypointJson.size(),servicePointsJsonInMongo.size());
            }catch (Exception e) {
                logger.error("error in populating service entry point properties",e);
            }
            
            /* populating backend entry point properties */
            try (FileReader backendEntryPointReader = new FileReader(backendEntryPointJSONFile)) {
                logger.debug("populating backend points prop");
                JSONArray newEntrypointJson = (JSONArray)JSONValue.parse(backendEntryPointReader);
                JSONArray backendPointsJsonInMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"backend_points");
                // Backend points use end_point_fqm and enabled as the two field names. The entry
                // goes to EntrypointMigration in startMigration.
                MongoCollectionProp entryPointProp = new MongoCollectionProp("end_point_fqm", "enabled", 
                        newEntrypointJson, backendPointsJsonInMongo);
                if(newEntrypointJson == null || backendPointsJsonInMongo == null) {
                    logger.debug("skipping backend points migration becuase one of the variable came null" +
                            " newEntrypointJson {} backendPointsJsonInMongo {} ",newEntrypointJson,backendPointsJsonInMongo);
                    throw new Exception("some values null");
                }
                else if(newEntrypointJson.size() == 0 || backendPointsJsonInMongo.size() == 0) {
                    logger.debug("skipping backend points migration becuase one of the variable came empty" +
                            " newEntrypointJson {} backendPointsJsonInMongo {} ",newEntrypointJson.size(),backendPointsJsonInMongo.size());
                    throw new Exception("some values empty");
                }
                collectionNamePropMap.put("backend_points", entryPointProp);
                logger.debug("size of backend points in json file {} and mongo {}",newEntrypointJson.size(),backendPointsJsonInMongo.size());
            }catch (Exception e) {
                logger.error("error in populating backend_points ",e);
            }
            
            /* populating backend type properties */
            try (FileReader backendTypeReader = new FileReader(backendTypeJSONFile)) {
            	logger.debug("populating backend type ");
    			 // Same parse path as the blocks above: unparsable text or a top-level JSON object
    			 // ends in the catch and leaves backend_type out of the map.
    			 JSONArray newBackendType = (JSONArray) JSONValue.parse(backendTypeReader);
                 JSONArray backendTypeJsoninMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"backend_type");
                 MongoCollectionProp backendTypeProp = new MongoCollectionProp("backend_type_name","comp_field", 
                         newBackendType, backendTypeJsoninMongo);
                 if(newBackendType == null || backendTypeJsoninMongo == null){
                	 logger.debug("skipping backend type because one of the variable came null newBackendType {}, backendTypeJsoninMongo {}",
                	 newBackendType, backendTypeJsoninMongo);
                	 throw new Exception("some values null");
                 }
                 else if(newBackendType.size()==0 || backendTypeJsoninMongo.size()==0){
                	 // Unlike the other blocks, the empty case logs the arrays themselves rather
                	 // than their sizes.
                	 logger.debug("skipping backend type because one of the variable came empty newBackendType {}, backendTypeJsoninMongo {}",
                      	 newBackendType, backendTypeJsoninMongo);
                	 throw new Exception("some values empty");
                 }
                 logger.debug("size of backend type in file {} and mongo {} ",newBackendType.size(),backendTypeJsoninMongo.size());
                 // Stored only after the size log, so reaching this line means both arrays passed
                 // both checks.
                 collectionNamePropMap.put("backend_type", backendTypeProp); 
    		 }catch (Exception e) {
                 logger.error("error in populating backend type ",e);
             }
            
            /*  populating business trans global properties */
            try (FileReader btGlobalReader = new FileReader(btGlobalJSONFile)) {
                logger.debug("populating business_trans_global");
                JSONArray newBTGlobalJson = (JSONArray)JSONValue.parse(btGlobalReader);
                // The collection name, the file key and the map key all use the spelling
                // bussiness_trans_global. startMigration looks it up with the same spelling, so
                // all of them must change together.
                JSONArray btGlobalInMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"bussiness_trans_global");
                MongoCollectionProp btGlobalProp = new MongoCollectionProp("profile_id","",newBTGlobalJson,btGlobalInMongo);
                if(newBTGlobalJson == null || btGlobalInMongo == null) {
                    logger.debug("skipping business_trans_global migration because one of the variable came null" +
                            " newBTGlobalJson {} btGlobalInMongo {} ", newBTGlobalJson,btGlobalInMongo);
                    throw new Exception("some values null");
                }
                else if(newBTGlobalJson.size() == 0 || btGlobalInMongo.size() == 0) {
                    logger.debug("skipping business_trans_global migration because one of the variable came empty" +
                            " newBTGlobalJson {} btGlobalInMongo {} ", newBTGlobalJson.size(),btGlobalInMongo.size());
                    throw new Exception("some values empty");
                }
                collectionNamePropMap.put("bussiness_trans_global", btGlobalProp);
                logger.debug("size of bussiness_trans_global in file {} and mongo {} ", newBTGlobalJson.size(),btGlobalInMongo.size());
            }catch (Exception e) {
                logger.error("error in populating business_trans_global properties",e);
            }
            
          /* populating entry type properties */
            try (FileReader entryTypeReader = new FileReader(entryTypeJSONFile)) {
                logger.debug("populating entry type ");
                 JSONArray newEntryType = (JSONArray) JSONValue.parse(entryTypeReader);
                 JSONArray entryTypeJsoninMongo = crudRepository.find(EntrypointMigration.getMongoDBName(),"entry_type");
                 // Entry types use entry_type_name and comp_field, the same second field name that
                 // backend type uses.
                 MongoCollectionProp entryTypeProp = new MongoCollectionProp("entry_type_name","comp_field", 
                         newEntryType, entryTypeJsoninMongo);
                 if(newEntryType == null || entryTypeJsoninMongo == null){
                     logger.debug("skipping entry type because one of the variable came null newEntryType {}, entryTypeJsoninMongo {}",
                     newEntryType, entryTypeJsoninMongo);
                     throw new Exception("some values null");
                 }
                 else if(newEntryType.size()==0 || entryTypeJsoninMongo.size()==0){
                     logger.debug("skipping entry type because one of the variable came empty newEntryType {}, entryTypeJsoninMongo {}",
                           newEntryType, entryTypeJsoninMongo);
                     throw new Exception("some values empty");
                 }
                 logger.debug("size of entry type in file {} and mongo {} ",newEntryType.size(),entryTypeJsoninMongo.size());
                 // This is the last of the seven population steps; the map now holds one entry for
                 // each block that passed its checks.
                 collectionNamePropMap.put("entry_type", entryTypeProp); 
             }catch (Exception e) {
                 logger.error("error in populating entry type ",e);
             }
         
    		// Runs even if every population block failed. In that case each migration step finds
    		// no entry, throws, and logs an error.
    		startMigration();
		}catch (Exception e) {
			// The inner blocks catch their own failures, so this mainly catches an exception from
			// DBManagerFactory while getting the repository.
			logger.error("error in initializing mongo migration ",e);
		}
	}
	

	/**
	 * Runs the migrations in a fixed order: profile, backend points, service entry points,
	 * keywords, backend type, business trans global, entry type. Each step has its own try block,
	 * so every step runs whether or not the earlier ones succeeded. The method relies on
	 * initialize having filled collectionNamePropMap.
	 */
	public void startMigration() {
		logger.debug("starting Migration");
		
		/* profile migration */
		logger.debug("migrating profile");
		try {
			// A missing entry is turned into an exception so that it shares the error log path
			// with a failing migrate call.
			if(collectionNamePropMap.get("profile") == null) {
				throw new Exception("No mongo collection Prop found for profile file");
			}
			ProfileMigration pMigrate = new ProfileMigration(collectionNamePropMap.get("profile"));
			pMigrate.migrate();
		}catch (Exception e) {
			logger.error("error in migrating profile {}",e);
		}
		
		/* backend point migration */
		logger.debug("migrating backend points");
	    try {
            // The backend_points entry is handled by EntrypointMigration, not by a class named
            // after backend points.
            if(collectionNamePropMap.get("backend_points") == null) {
                throw new Exception("No mongo collection prop found for backend points ");
            }
            EntrypointMigration epMigrate = new EntrypointMigration(collectionNamePropMap.get("backend_points"));
            epMigrate.migrate();
        }
        catch(Exception e) {
            logger.error("error in migrating entry points exception {} ",e);
        }
	    
	    /* service entry point migration */
        logger.debug("migrating service entry points");
        try {
            // The entry filled from the service_entry_points file and collection goes to
            // ServiceEntrypointMigration.
            if(collectionNamePropMap.get("service_entry_points") == null) {
                throw new Exception("No mongo collection prop found for service entry points");
            }
            ServiceEntrypointMigration spMigration = new ServiceEntrypointMigration(collectionNamePropMap.get("service_entry_points"));
            spMigration.migrate();
        }catch (Exception e) {
            logger.error("error in migrating service entry points {}",e);
        }
		
        /* keyword migration */
        logger.debug("migrating keywords ");
        try {
			// Keywords run fourth even though initialize populates them second; the order of
			// population has no effect on the order of migration.
			if(collectionNamePropMap.get("keywords") == null) {
				throw new Exception("No mongo collection Prop found for keywords file");
			}
			KeywordMigration kMigrate = new KeywordMigration(collectionNamePropMap.get("keywords"));
			kMigrate.migrate();
		}catch (Exception e) {
			logger.error("error in migrating keywords {}",e);
		}
        
        /* backend type  migration */
        logger.debug("migrating backend type");
        try {
        	 if(collectionNamePropMap.get("backend_type") == null)
             {
                 throw new Exception("No mongo collection Property found for backend type file");
             }
             BackendTypeMigration btMigrate = new BackendTypeMigration(collectionNamePropMap.get("backend_type"));
             btMigrate.migrate();
		}catch (Exception e) {
			 logger.error("error in migrating backend type {}",e);
		}
       
       /* business trans global migration */
        logger.debug("migrating business_trans_global");
        try {
        	 // Must use the same key string as the put in initialize, or this step always throws
        	 // and business trans global is never migrated.
        	 if(collectionNamePropMap.get("bussiness_trans_global") == null) {
                 throw new Exception("No mongo collection Prop found for business_trans_global file");
             }
             BTGlobalMigration btGMigrate = new BTGlobalMigration(collectionNamePropMap.get("bussiness_trans_global"));
             btGMigrate.migrate();
		}catch (Exception e) {
			    logger.error("error in migrating business_trans_global {}",e);
		}
       
        /* entry type migration */
        logger.debug("migrating entry type");
         try { 
        	 // This is the last step; an exception here is logged, and the method then returns
        	 // normally like the others.
        	 if(collectionNamePropMap.get("entry_type") == null)
             {
                 throw new Exception("No mongo collection Property found for entry type file");
             }
             EntryTypeMigration entryMigrate = new EntryTypeMigration(collectionNamePropMap.get("entry_type"));
             entryMigrate.migrate();
         }catch (Exception e){
             logger.error("error in migrating entry type {}",e);
         }
         
	}
}
