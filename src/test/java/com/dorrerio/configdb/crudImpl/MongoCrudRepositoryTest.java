/*
 * Exercises one MongoCrudRepository flow on config_db: it inserts three items, then checks
 * lookups, a sorted projected page, a multi-document update, a grouping pipeline and a filtered
 * delete. Each step asserts on the state left by the earlier ones.
 */
package com.dorrerio.configdb.crudImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.mongo.migration.TestMongo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class MongoCrudRepositoryTest {

    @Test
    void insertFindUpdateDeleteAndAggregateOnOneCollection() {
        // Touching TestMongo first sets MONGO_URI to the in-memory server before the repository
        // reads it; with no arguments, reset just empties config_db.
        TestMongo.reset();
        CrudRepository repo = CrudRepository.getInstance("MONGO");
        String db = "config_db", items = "items";
        JSONObject inserted = repo.insert(db, items, "{\"name\": \"a\", \"size\": 3, \"kind\": \"x\"}");
        repo.insert(db, (JSONArray) JSONValue.parse("[{\"name\": \"b\", \"size\": 1, \"kind\": \"x\"}, {\"name\": \"c\", \"size\": 2, \"kind\": \"y\"}]"), items);
        assertTrue(repo.existsById(db, items, (String) inserted.get("_id")));

        // Items a and b share kind x.
        assertEquals(2, repo.findByFilter(db, items, "{\"kind\": \"x\"}").size());
        // Sizes 3, 1 and 2 sorted descending with limit 2 give a and c. The projection drops _id,
        // so whole objects can be compared.
        assertEquals(JSONValue.parse("[{\"name\": \"a\"}, {\"name\": \"c\"}]"),
                repo.findByFilterSortLimit(db, items, "{}", "{\"size\": -1}", 2, "{\"name\": 1, \"_id\": 0}"));

        // Both x items change from sizes 3 and 1 to 5, so modifiedCount equals matchedCount.
        assertEquals(JSONValue.parse("{\"matchedCount\": 2, \"modifiedCount\": 2}"),
                repo.update(db, items, "{\"kind\": \"x\"}", "{\"size\": 5}"));
        // json-simple returns whole numbers as Long, hence 5L.
        assertEquals(5L, repo.findById(db, items, "{\"name\": \"b\"}").get("size"));

        // Group x sums 5 + 5 = 10 and group y keeps 2; the $sort stage fixes the order.
        assertEquals(JSONValue.parse("[{\"_id\": \"x\", \"total\": 10}, {\"_id\": \"y\", \"total\": 2}]"),
                repo.aggregate(db, items, "[{\"$group\": {\"_id\": \"$kind\", \"total\": {\"$sum\": \"$size\"}}}, {\"$sort\": {\"_id\": 1}}]"));

        assertEquals(JSONValue.parse("{\"deletedCount\": 1}"), repo.deleteByFilter(db, items, "{\"kind\": \"y\"}"));
        // Removing c leaves a and b.
        assertEquals(JSONValue.parse("{\"count\": 2}"), repo.count(db, items));
    }
}
