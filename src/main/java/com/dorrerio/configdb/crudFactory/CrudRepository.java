/*
 * Abstract data-access contract for a document store. Each operation takes a database name plus a
 * collection name or path, receives filters, sorts, field lists and documents as JSON strings or
 * json-simple objects, and returns json-simple objects, arrays or plain strings. A static factory
 * keeps one shared instance, built as a MongoCrudRepository on the first call whose name matches
 * MONGO. Callers get that instance from getInstance and then call the abstract operations on it.
 */
package com.dorrerio.configdb.crudFactory;

import com.dorrerio.configdb.crudImpl.MongoCrudRepository;

import java.util.List;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class CrudRepository {
	
	/**
	 * Shared by every getInstance caller; stays null until a call names MONGO.
	 */
	private static CrudRepository crudRepository = null;
	
	/**
	 * Once the field is set the argument is ignored, so a later getInstance("other") still returns
	 * the MongoCrudRepository. If the first call names something else, such as "mysql", null is
	 * returned and nothing is stored, so a later "mongo" call can still create the instance. A
	 * null name throws NullPointerException while the field is still null.
	 */
	public static CrudRepository getInstance(String repoName) {
		if(crudRepository == null) {
			// Case-insensitive, so "mongo", "Mongo" and "MONGO" all select the same
			// implementation.
			if(repoName.equalsIgnoreCase("MONGO")) {
				crudRepository = new MongoCrudRepository();
			}
		}
		return crudRepository;
	}
	
	public abstract JSONObject count(String mongoDB, String collection);
	
	public abstract JSONObject insert(String mongoDB, String collectionName, String document);
	
	public abstract JSONObject updateByProperty(String mongoDB, String collectionName, String propertyField,
                                                String propertyValue, String updateField, String updateValue, boolean isInsertFlag);
	
	public abstract JSONObject update(String mongoDB, String collectionName, String filter, String document);
	
	public abstract JSONObject update(String mongoDB, String collectionName, JSONObject filter, JSONObject document);
	
	public abstract JSONObject updatePropertiesById(String mongoDB, String collectionName, String id, String document);
	
	public abstract JSONObject delete(String mongoDB, String deletePath);
	
	public abstract JSONObject deleteById(String mongoDB, String deletePath, String id);
	
	public abstract JSONObject deleteByFilter(String mongoDB, String deletePath, String filter);
	
	public abstract JSONArray find(String mongoDB, String collection);
	
	public abstract JSONArray find(String mongoDB, String collection, String filter);
	
	public abstract JSONObject findById(String mongoDB, String collection, String filter);
	
	public abstract JSONObject findById(String mongoDB, String collection, String filter, String fields);
	
	public abstract JSONArray findByFilter(String mongoDB, String collection, String filter);
	
	public abstract JSONArray findByFilter(String mongoDB, String collection, String filter, String fields);
	
	public abstract JSONArray findByFilterSortLimit(String mongoDB, String collection, String filter, String sort, Integer limit, String fields);
	
	public abstract String[] insert(String mongoDB, String[] collectionArr, String document);
	
	/**
	 * Unlike the String-document insert above, this overload takes the document before the
	 * collection name. The same collection-last order holds for findLimit, the JSONArray insert,
	 * the List-based deleteAll, findAllByID and the array-based update overloads, so check
	 * argument positions for each overload.
	 */
	public abstract String insert(String mongoDB, JSONObject json, String collectionName);
	
	public abstract JSONArray find_excludeId(String mongoDB, String collection);
	
	public abstract JSONArray findLimit(String mongoDB, Integer limit, String collection);
	
	public abstract JSONArray findSort(String mongoDB, String collection, String sort, String fields);
	
	/**
	 * This is the only operation here declared to throw a checked Exception, so callers must catch
	 * or declare it.
	 */
	public abstract JSONArray find(String mongoDB, String collection, String query, Integer limit, boolean sortdec, String fields) throws Exception;

	public abstract JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer limit, String fields);

	/**
	 * The two longer findSortLimit overloads add a skip count before the limit, and the last one
	 * also takes a list of return fields alongside the fields string.
	 */
	public abstract JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer skip, Integer limit, String fields);

	public abstract JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer skip, Integer limit, String fields, List<String> returnFields);
	
	public abstract String[] insert(String mongoDB, JSONArray docJArray, String collection);
	
	public abstract String deleteAll(String mongoDB, String collection);
	
	public abstract JSONObject deleteAll(String mongoDB, List<String> ids, String collection);
	
	public abstract boolean existsById(String mongoDB, String collection, String id);
	
	public abstract String update(String mongoDB, String collection, JSONObject query, String json);
	
	public abstract String update(String mongoDB, String[] query, JSONArray value, String collection);
	
	public abstract String update(String mongoDB, String[] query, String[] value, String collection);
	
	/**
	 * This aggregate takes the pipeline as one string; the overload below takes a list of BSON
	 * Documents and puts the collection last.
	 */
	public abstract JSONArray aggregate(String mongoDB, String collection, String aggregateOppsArray);
	public abstract JSONArray aggregate(String mongoDB, List<Document> aggregateDocumentsList, String collection);
	
	public abstract JSONObject updateFieldWithEntityIds(String mongoDB, String collection, List<String> entityIds, String fieldName, String newFieldValue);
	
	public abstract JSONObject removeObjectIdFromArrayFieldInAllDocuments(String mongoDB, String collection, String fieldName, String objectId);
	
	public abstract String[] findAll(String mongoDB, String collection);
	
	public abstract JSONArray findAllByID(String mongoDB, List<String> ids, String collection);
	
	public abstract JSONObject deleteAndDrop(String mongoDB, String collection);

  public abstract String getDocumentId(String mongoDB, String collection,String json);	
}
