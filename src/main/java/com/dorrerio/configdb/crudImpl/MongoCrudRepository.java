/*
 * Implements the CrudRepository operations on one MongoClient built at construction. It turns JSON
 * text into driver Documents and turns query results back into json-simple values. Most public
 * methods funnel into a few private helpers: doc parses text, byId and inIds build _id filters,
 * query runs find with sort, skip, limit and projection, set runs a $set updateMany, and insertOne
 * and deleteMany wrap single-collection writes. Every call names its database and collection, so
 * the shared client is the only state. Update and delete results come back as small objects
 * holding the driver's matched, modified or deleted counts.
 */
package com.dorrerio.configdb.crudImpl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * CrudRepository over the MongoDB at the system property MONGO_URI (default
 * mongodb://localhost:27017). Documents, filters, sorts and projections pass as JSON text; ids are
 * ObjectId hex strings.
 */
public class MongoCrudRepository extends CrudRepository {

	private static final Logger logger = LogManager.getLogger(MongoCrudRepository.class);

	/**
	 * Opened in the constructor and shared by every operation of this instance.
	 */
	private final MongoClient mongoClient;

	public MongoCrudRepository() {
		// The property is read only here, so it must be set before the repository is created;
		// TestMongo sets it to the in-memory server's URI for that reason.
		String mongoUri = System.getProperty("MONGO_URI", "mongodb://localhost:27017");
		logger.debug("connecting to mongo at {}", mongoUri);
		mongoClient = MongoClients.create(mongoUri);
	}

	/**
	 * Looking up a database or collection that does not exist does not create it; MongoDB creates
	 * it on the first write.
	 */
	private MongoCollection<Document> collection(String mongoDB, String collection) {
		return mongoClient.getDatabase(mongoDB).getCollection(collection);
	}

	/** Null or empty text gives an empty document: no filter, no sort, every field. */
	private static Document doc(String json) {
		return (json == null || json.isEmpty()) ? new Document() : Document.parse(json);
	}

	private static List<Document> pipeline(String jsonArray) {
		// Document.parse accepts only an object, so the array text is wrapped under a "pipeline"
		// key and read back as the list of stage Documents.
		return Document.parse("{\"pipeline\":" + jsonArray + "}").getList("pipeline", Document.class);
	}

	private static Bson byId(String id) {
		// The id must be a 24-digit hex string; ObjectId rejects anything else with
		// IllegalArgumentException before any query is sent.
		return Filters.eq("_id", new ObjectId(id));
	}

	private static Bson inIds(List<String> ids) {
		// Every id is converted up front, so one malformed id fails the whole call; an empty list
		// gives an $in that matches no document.
		List<ObjectId> objectIds = new ArrayList<ObjectId>();
		for(String id : ids) {
			objectIds.add(new ObjectId(id));
		}
		return Filters.in("_id", objectIds);
	}

	private static int number(Integer value) {
		// Null maps to 0, which the driver reads as no skip or no limit, so null paging returns
		// every matching document.
		return value == null ? 0 : value;
	}

	private static JSONArray toJSONArray(Iterable<Document> documents) {
		JSONArray result = new JSONArray();
		for(Document document : documents) {
			// Each document goes through its JSON text and json-simple, so elements are JSONObject
			// and whole numbers come back as Long.
			result.add(JSONValue.parse(document.toJson()));
		}
		return result;
	}

	private static JSONObject updated(long matched, long modified) {
		JSONObject result = new JSONObject();
		result.put("matchedCount", matched);
		result.put("modifiedCount", modified);
		return result;
	}

	private static JSONObject updated(UpdateResult result) {
		return updated(result.getMatchedCount(), result.getModifiedCount());
	}

	private static JSONObject deleted(long count) {
		JSONObject result = new JSONObject();
		result.put("deletedCount", count);
		return result;
	}

	private JSONArray query(String mongoDB, String collection, Bson filter, String sort, Integer skip, Integer limit, Bson fields) {
		// MongoDB applies sort before skip and limit, so the page is cut from the sorted result.
		// For example, sort {size:-1} with skip 1 and limit 2 over sizes 3, 2 and 1 yields sizes 2
		// and 1.
		FindIterable<Document> found = collection(mongoDB, collection).find(filter).sort(doc(sort)).projection(fields);
		return toJSONArray(found.skip(number(skip)).limit(number(limit)));
	}

	private UpdateResult set(String mongoDB, String collection, Bson filter, Document fields, boolean upsert) {
		// updateMany gives the fields to every matching document. With upsert true and no match,
		// one new document is built from the filter's equality fields plus the set fields.
		return collection(mongoDB, collection).updateMany(filter, new Document("$set", fields), new UpdateOptions().upsert(upsert));
	}

	private String updateEach(String mongoDB, String[] query, List<?> value, String collection) {
		long matched = 0, modified = 0;
		for(int i = 0; i < query.length; i++) {
			// Pairs query[i] with value.get(i), so value needs at least query.length entries.
			// String.valueOf turns a JSONArray's JSONObject element into its JSON text. For
			// example, two queries matching 2 and 1 documents, one of which already held the
			// values, sum to matchedCount 3 and modifiedCount 2. Each pair is written on its own,
			// so a failure leaves earlier pairs applied.
			UpdateResult result = set(mongoDB, collection, doc(query[i]), doc(String.valueOf(value.get(i))), false);
			matched += result.getMatchedCount();
			modified += result.getModifiedCount();
		}
		return updated(matched, modified).toJSONString();
	}

	private String insertOne(String mongoDB, String collection, Document document) {
		collection(mongoDB, collection).insertOne(document);
		// The driver stores a generated ObjectId _id in the document when none is given, and it is
		// read back here; a caller-supplied _id must be an ObjectId for this read to work.
		return document.getObjectId("_id").toHexString();
	}

	private JSONObject deleteMany(String mongoDB, String collection, Bson filter) {
		return deleted(collection(mongoDB, collection).deleteMany(filter).getDeletedCount());
	}

	@Override
	public JSONObject count(String mongoDB, String collection) {
		JSONObject result = new JSONObject();
		result.put("count", collection(mongoDB, collection).countDocuments());
		return result;
	}

	@Override
	public JSONObject insert(String mongoDB, String collectionName, String document) {
		JSONObject result = new JSONObject();
		result.put("_id", insertOne(mongoDB, collectionName, doc(document)));
		return result;
	}

	@Override
	public JSONObject updateByProperty(String mongoDB, String collectionName, String propertyField,
                                       String propertyValue, String updateField, String updateValue, boolean isInsertFlag) {
		// The property is compared as a string. For example, ("name", "a", "size", "5", true) on
		// an empty collection upserts {name: "a", size: "5"}.
		return updated(set(mongoDB, collectionName, Filters.eq(propertyField, propertyValue), new Document(updateField, updateValue), isInsertFlag));
	}

	@Override
	public JSONObject update(String mongoDB, String collectionName, String filter, String document) {
		return updated(set(mongoDB, collectionName, doc(filter), doc(document), false));
	}

	@Override
	public JSONObject update(String mongoDB, String collectionName, JSONObject filter, JSONObject document) {
		return update(mongoDB, collectionName, filter.toJSONString(), document.toJSONString());
	}

	@Override
	public JSONObject updatePropertiesById(String mongoDB, String collectionName, String id, String document) {
		// Runs without upsert, so matchedCount 0 tells the caller the id was not found.
		return updated(set(mongoDB, collectionName, byId(id), doc(document), false));
	}

	@Override
	public JSONObject delete(String mongoDB, String deletePath) {
		// The empty filter removes every document but keeps the collection; deleteAndDrop relies
		// on this to get its count.
		return deleteMany(mongoDB, deletePath, new Document());
	}

	@Override
	public JSONObject deleteById(String mongoDB, String deletePath, String id) {
		return deleteMany(mongoDB, deletePath, byId(id));
	}

	@Override
	public JSONObject deleteByFilter(String mongoDB, String deletePath, String filter) {
		return deleteMany(mongoDB, deletePath, doc(filter));
	}

	@Override
	public JSONArray find(String mongoDB, String collection) {
		return find(mongoDB, collection, null);
	}

	@Override
	public JSONArray find(String mongoDB, String collection, String filter) {
		return findByFilter(mongoDB, collection, filter, null);
	}

	@Override
	public JSONObject findById(String mongoDB, String collection, String filter) {
		return findById(mongoDB, collection, filter, null);
	}

	@Override
	public JSONObject findById(String mongoDB, String collection, String filter, String fields) {
		// The third argument is filter JSON, not an id. Limit 1 keeps the first match in natural
		// order, and null comes back when nothing matches.
		JSONArray found = findByFilterSortLimit(mongoDB, collection, filter, null, 1, fields);
		return found.isEmpty() ? null : (JSONObject) found.get(0);
	}

	@Override
	public JSONArray findByFilter(String mongoDB, String collection, String filter) {
		return findByFilter(mongoDB, collection, filter, null);
	}

	@Override
	public JSONArray findByFilter(String mongoDB, String collection, String filter, String fields) {
		return findByFilterSortLimit(mongoDB, collection, filter, null, null, fields);
	}

	@Override
	public JSONArray findByFilterSortLimit(String mongoDB, String collection, String filter, String sort, Integer limit, String fields) {
		// Null or empty filter and fields mean all documents and all fields; skip is always 0 on
		// this path.
		return query(mongoDB, collection, doc(filter), sort, null, limit, doc(fields));
	}

	@Override
	public String[] insert(String mongoDB, String[] collectionArr, String document) {
		String[] ids = new String[collectionArr.length];
		for(int i = 0; i < collectionArr.length; i++) {
			// The text is parsed again for each collection because insertOne writes the generated
			// _id into the Document; a fresh Document gives each collection its own _id. Ids come
			// back in collection order.
			ids[i] = insertOne(mongoDB, collectionArr[i], doc(document));
		}
		return ids;
	}

	@Override
	public String insert(String mongoDB, JSONObject json, String collectionName) {
		return insertOne(mongoDB, collectionName, doc(json.toJSONString()));
	}

	@Override
	public JSONArray find_excludeId(String mongoDB, String collection) {
		return query(mongoDB, collection, new Document(), null, null, null, Projections.excludeId());
	}

	@Override
	public JSONArray findLimit(String mongoDB, Integer limit, String collection) {
		return findSortLimit(mongoDB, collection, null, limit, null);
	}

	@Override
	public JSONArray findSort(String mongoDB, String collection, String sort, String fields) {
		return findSortLimit(mongoDB, collection, sort, null, fields);
	}

	@Override
	public JSONArray find(String mongoDB, String collection, String query, Integer limit, boolean sortdec, String fields) throws Exception {
		// Generated ObjectIds begin with their creation time, so descending _id lists newer
		// generated documents first.
		return findByFilterSortLimit(mongoDB, collection, query, sortdec ? "{\"_id\":-1}" : "{\"_id\":1}", limit, fields);
	}

	@Override
	public JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer limit, String fields) {
		return findSortLimit(mongoDB, collection, sort, null, limit, fields);
	}

	@Override
	public JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer skip, Integer limit, String fields) {
		return findSortLimit(mongoDB, collection, sort, skip, limit, fields, null);
	}

	@Override
	public JSONArray findSortLimit(String mongoDB, String collection, String sort, Integer skip, Integer limit, String fields, List<String> returnFields) {
		// A non-empty returnFields wins over fields and includes just those names plus _id. No
		// filter is applied on any of these overloads.
		Bson projection = (returnFields == null || returnFields.isEmpty()) ? doc(fields) : Projections.include(returnFields);
		return query(mongoDB, collection, new Document(), sort, skip, limit, projection);
	}

	@Override
	public String[] insert(String mongoDB, JSONArray docJArray, String collection) {
		String[] ids = new String[docJArray.size()];
		for(int i = 0; i < ids.length; i++) {
			// Each element is serialized and inserted on its own, so ids follow array order and a
			// failure partway leaves earlier elements stored.
			ids[i] = insertOne(mongoDB, collection, doc(JSONValue.toJSONString(docJArray.get(i))));
		}
		return ids;
	}

	@Override
	public String deleteAll(String mongoDB, String collection) {
		// Returns text such as {"deletedCount":3}.
		return delete(mongoDB, collection).toJSONString();
	}

	@Override
	public JSONObject deleteAll(String mongoDB, List<String> ids, String collection) {
		// Only documents whose _id is in the list are removed; ids with no document simply add
		// nothing to deletedCount.
		return deleteMany(mongoDB, collection, inIds(ids));
	}

	@Override
	public boolean existsById(String mongoDB, String collection, String id) {
		return collection(mongoDB, collection).countDocuments(byId(id)) > 0;
	}

	@Override
	public String update(String mongoDB, String collection, JSONObject query, String json) {
		return update(mongoDB, collection, query.toJSONString(), json).toJSONString();
	}

	@Override
	public String update(String mongoDB, String[] query, JSONArray value, String collection) {
		return updateEach(mongoDB, query, value, collection);
	}

	@Override
	public String update(String mongoDB, String[] query, String[] value, String collection) {
		return updateEach(mongoDB, query, Arrays.asList(value), collection);
	}

	@Override
	public JSONArray aggregate(String mongoDB, String collection, String aggregateOppsArray) {
		// Converts the array text to stages and reuses the list overload.
		return aggregate(mongoDB, pipeline(aggregateOppsArray), collection);
	}

	@Override
	public JSONArray aggregate(String mongoDB, List<Document> aggregateDocumentsList, String collection) {
		return toJSONArray(collection(mongoDB, collection).aggregate(aggregateDocumentsList));
	}

	@Override
	public JSONObject updateFieldWithEntityIds(String mongoDB, String collection, List<String> entityIds, String fieldName, String newFieldValue) {
		return updated(set(mongoDB, collection, inIds(entityIds), new Document(fieldName, newFieldValue), false));
	}

	@Override
	public JSONObject removeObjectIdFromArrayFieldInAllDocuments(String mongoDB, String collection, String fieldName, String objectId) {
		// The empty filter matches every document, so matchedCount is the collection size. For
		// example, with 4 documents and the id present in 1 array, the result is matchedCount 4
		// and modifiedCount 1.
		return updated(collection(mongoDB, collection).updateMany(new Document(), Updates.pull(fieldName, new ObjectId(objectId))));
	}

	@Override
	public String[] findAll(String mongoDB, String collection) {
		List<String> documents = new ArrayList<String>();
		for(Document document : collection(mongoDB, collection).find()) {
			// Unlike the other finders, this returns the driver's own JSON text without passing it
			// through json-simple.
			documents.add(document.toJson());
		}
		return documents.toArray(new String[0]);
	}

	@Override
	public JSONArray findAllByID(String mongoDB, List<String> ids, String collection) {
		// The empty projection keeps every field.
		return query(mongoDB, collection, inIds(ids), null, null, null, new Document());
	}

	@Override
	public JSONObject deleteAndDrop(String mongoDB, String collection) {
		// Deleting first captures deletedCount, which drop does not report; drop then removes the
		// collection itself.
		JSONObject result = delete(mongoDB, collection);
		collection(mongoDB, collection).drop();
		return result;
	}

	@Override
	public String getDocumentId(String mongoDB, String collection, String json) {
		Document first = collection(mongoDB, collection).find(doc(json)).first();
		// Reads the hex _id of the first match in natural order; the matched _id must be an
		// ObjectId.
		return first == null ? null : first.getObjectId("_id").toHexString();
	}
}
