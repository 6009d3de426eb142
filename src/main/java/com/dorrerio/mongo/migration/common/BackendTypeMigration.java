/*
 * Syncs the backend_type collection from the file data and, for each backend type it adds, creates
 * naming-rule associations for every profile of that agent. migrate compares the file array with
 * jsonInMongo, matching on both searchField and agent. File entries with no match go to insert,
 * and unmatched Mongo entries are collected by index for delete, which only logs. insert swaps the
 * file's backend_type_id for one from getMaxValue. insertAssoc then reads the association template
 * file, picks the entry with the file's original id and writes one copy per profile with a new
 * assoc_id and the stored backend_type_id.
 */
package com.dorrerio.mongo.migration.common;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BackendTypeMigration extends MongoMigration
{
  private static final Logger logger = LogManager.getLogger(BackendTypeMigration.class);
  CrudRepository mongoRepositoryManager = DBManagerFactory.getDBManagerInstance().getRepository();
  private String backendTypeTable = "backend_type";
  private static String assoTable="naming_rule_profile_backendtype_asso";
  private static final String agent="agent";
  /**
   * Built once when the class loads, so every insert reads the same association template path.
   */
  private static File namingRuleProfileBackendtypeAsso = new File(getJsonFilePath(assoTable));
  String searchField = mongoCollectionProp.searchField;

  public BackendTypeMigration(MongoCollectionProp mongoCollectionProp) {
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
      // First pass: each file entry is checked against every Mongo entry, and only entries with no
      // match are inserted.
      for (int i = 0; i < destSize; i++) {

        JSONObject destDocObj = (JSONObject) destinationDoc.get(i);
        boolean isFound = false;

        for (int j = 0; j < sourceSize; j++) {
          JSONObject sourceObj = (JSONObject) sourceDoc.get(j);
          // Both keys must agree: an entry with the same searchField but a different agent counts
          // as new and is inserted.
          if ((sourceObj.get(searchField).equals(destDocObj.get(searchField))))
          {
            if (sourceObj.get(agent).equals(destDocObj.get(agent))) {
              isFound = true;
              compareFieldandUpdate(sourceObj, destDocObj);
              break;
            }
          }
        }
        if (!isFound) {
          insert(destDocObj);
        }
      }
      // Second pass collects the positions in jsonInMongo that have no file counterpart under the
      // same two-key rule.
      ArrayList<Integer> sourceIndex = new ArrayList<>();
      for (int i = 0; i < sourceSize; i++)
      {
        Boolean isFound = false;
        JSONObject sourceObject = (JSONObject) sourceDoc.get(i);

        for (int j = 0; j < destSize; j++)
        {
         JSONObject destObject = (JSONObject) destinationDoc.get(j);
          if (sourceObject.get(searchField).equals(destObject.get(searchField))) {
            if (sourceObject.get(agent).equals(destObject.get(agent))) {
              isFound = true;
              break;

            }
          }
        }
        if (!isFound)
        {
          sourceIndex.add(i);
        }
      }
      if (sourceIndex.size() > 0)
      {
        delete(sourceIndex);
      }
    }
    catch (Exception e)
    {
      // Any exception inside either pass ends the whole migration here, so later inserts and the
      // delete step are skipped.
      logger.error("exception in migrate method when called from {} exception {} with stack trace {}", this.getClass(), e, e.getStackTrace());
    }
  }

  @Override
  void insert(JSONObject jsonObject) {
    try {
      logger.debug("inserting backend type in mongo, json is {}", jsonObject);
      long keyId = getMaxValue("backend_type_id",backendTypeTable);
      // Read before the next line overwrites it, because insertAssoc needs the file's id to find
      // the template. Example: a file id of 3 and a getMaxValue result of 12 give a stored
      // document with 12, a template lookup with 3 and associations pointing at 12.
      long backendTypeIdInFile=(Long)jsonObject.get("backend_type_id");
      jsonObject.put("backend_type_id", keyId);
      mongoRepositoryManager.insert(getMongoDBName(), backendTypeTable, jsonObject.toJSONString());
       insertAssoc(jsonObject,backendTypeIdInFile);
      logger.debug("inserted json in mongo {}", jsonObject);
    }
    catch (Exception e)
    {
      logger.error("error in inserting json {} error is {} stack trace is {}", jsonObject,e ,e.getStackTrace());
    }

  }

  void insertAssoc(JSONObject jsonObject,long backendTypeIdInFile)
  {
    try {
      String agentType=(String)jsonObject.get("agent");
      JSONObject filterJson=new JSONObject();
      filterJson.put("agent",agentType);
      logger.debug("filter json is {}",filterJson.toJSONString());
      JSONArray profileList=getProfileList(agentType);
      logger.debug("list of profile {}",profileList.toJSONString());
      JSONArray namingRuleFileJson;
      // Try-with-resources closes the reader after parsing, and the template file is read again on
      // every insert.
      try (FileReader namingRuleReader = new FileReader(namingRuleProfileBackendtypeAsso)) {
        namingRuleFileJson = (JSONArray)JSONValue.parse(namingRuleReader);
      }
      // If no template entry matches, this stays empty, and each association then holds only
      // profile_id, assoc_id and backend_type_id.
      JSONObject defaultAssoc=new JSONObject();
      for (int i = 0; i < namingRuleFileJson.size(); i++) {
        JSONObject defassoc=(JSONObject) namingRuleFileJson.get(i);
        // The Long is unboxed, so ids are compared by numeric value.
        if ((Long) defassoc.get("backend_type_id") == backendTypeIdInFile) {
          defaultAssoc = defassoc;
          break;
        }
      }
      for (int i = 0; i < profileList.size(); i++) {
        // The same template object is reused for every profile, and its fields are overwritten
        // each time. Each insert serializes the current state with toJSONString before the next
        // change.
        JSONObject newAssoc = defaultAssoc;
        JSONObject newProfile = (JSONObject) profileList.get(i);
        long newProfileId = (Long)newProfile.get("profile_id");
        newAssoc.put("profile_id", newProfileId);
        // Called once per profile so each association gets its own id just before it is written.
        long assocId = getMaxValue("assoc_id", assoTable);
        newAssoc.put("assoc_id", assocId);
        // Takes the id already replaced in insert, not the id from the file.
        newAssoc.put("backend_type_id", jsonObject.get("backend_type_id"));
        JSONObject resultObject=mongoRepositoryManager.insert(getMongoDBName(), assoTable, newAssoc.toJSONString());
        logger.debug("new association {} for backend type {} added result is {}",newAssoc, jsonObject,resultObject);
      }
    } catch (Exception e) {
      logger.error("exception while inserting association for backend type {} error {} stack trace is {}" , jsonObject, e, e.getStackTrace());
    }
  }

  @Override
  void delete(ArrayList<Integer> fqmToDelete)
  {
    logger.debug("deletion is not supported, not going to delete {} backend typeds", fqmToDelete.size());

  }

  @Override
  void compareFieldandUpdate(JSONObject sourceObject, JSONObject destDocObject) throws Exception
  {
   logger.debug("update is not supported for backend type, method is empty");

  }

  @Override
  boolean isEqual(JSONObject sourceObj, JSONObject destDocObj) {
    // Compares only searchField, without the agent check that migrate applies.
    if (sourceObj.get(searchField).equals(destDocObj.get(searchField)))
    { return true;
    }
    return false;
  }
}
