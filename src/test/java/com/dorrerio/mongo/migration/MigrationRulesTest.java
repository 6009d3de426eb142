/*
 * Checks edge rules of the migration against the in-memory server. These include skipping a
 * collection that is empty in Mongo or lacks its definition file, definitions whose file id has no
 * association row, how the database name follows NS_WDIR, and id allocation on an empty
 * collection. Tests that edit files under the copied work folder restore them in finally blocks,
 * so later tests see the shipped definitions.
 */
package com.dorrerio.mongo.migration;

import static com.dorrerio.mongo.migration.TestMongo.file;
import static com.dorrerio.mongo.migration.TestMongo.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.mongo.migration.common.EntrypointMigration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class MigrationRulesTest {

    static final String JAVA_PROFILE = "[{\"profile_id\": 1, \"profile_name\": \"default\", \"agent\": \"Java\"}]";

    static void migrate() {
        // Each test seeds Mongo first, then runs the manager's initialize once.
        MongoMigrationManager.getMongoMigrationManagerInst().initialize();
    }

    @Test
    void collectionEmptyInMongoOrWithoutFileIsSkippedWhileTheOthersRun() throws Exception {
        // keywords is left unseeded, so it is empty in Mongo.
        TestMongo.reset("profile", JAVA_PROFILE,
                "entry_type", "[{\"entry_type_id\": 1, \"entry_type_name\": \"Servlet\"}]");
        Path entryTypes = file("entry_type"), moved = entryTypes.resolveSibling("entry_type.moved");
        // Moving the file away stands for a missing definition; the finally block puts it back
        // even when migration throws.
        Files.move(entryTypes, moved);
        try {
            migrate();
        } finally {
            Files.move(moved, entryTypes);
        }
        // profile grows from one seeded row to three, showing the rest still ran, while keywords
        // stays empty and entry_type keeps its seeded row.
        assertEquals(3, find("profile", "{}").size());
        assertTrue(find("keywords", "{}").isEmpty());
        assertEquals(1, find("entry_type", "{}").size());
    }

    /** Drops the file's association row for id 2 and returns the file's text before. */
    static String dropAssociationOfId2(String name, String idField) throws Exception {
        String before = Files.readString(file(name));
        JSONArray rows = (JSONArray) JSONValue.parse(before);
        // json-simple parses whole numbers as Long, so only Long.valueOf(2) equals the file's 2.
        rows.removeIf(row -> Long.valueOf(2).equals(((JSONObject) row).get(idField)));
        Files.writeString(file(name), rows.toJSONString());
        return before;
    }

    @Test
    void pointOrEntryWhoseFileIdHasNoAssociationRowIsNotInserted() throws Exception {
        TestMongo.reset("profile", JAVA_PROFILE,
                "backend_points", "[{\"end_point_id\": 9, \"end_point_fqm\": \"custom.Client.call()V\", \"agent\": \"Java\", \"backend_type_id\": 1, \"custom_entry\": true}]",
                "service_entry_points", "[{\"entry_id\": 9, \"entry_fqm\": \"custom.Controller.submit()V\", \"entry_desc\": \"custom\", \"agent\": \"Java\", \"custom_entry\": true}]");
        // Both association files lose their id-2 rows; the original text is written back in
        // finally.
        String points = dropAssociationOfId2("profile_backend_point_asso", "end_point_id");
        String entries = dropAssociationOfId2("profile_service_entry_asso", "entry_id");
        try {
            migrate();
        } finally {
            Files.writeString(file("profile_backend_point_asso"), points);
            Files.writeString(file("profile_service_entry_asso"), entries);
        }
        // The definitions without an association row are expected absent, while the other file
        // definitions still arrive.
        assertTrue(find("backend_points", "end_point_fqm", MigrationTest.HTTP_CLIENT).isEmpty());
        assertEquals(1, find("backend_points", "end_point_fqm", "java.net.HttpURLConnection.connect()V").size());
        assertTrue(find("service_entry_points", "entry_fqm", MigrationTest.DISPATCHER).isEmpty());
        assertEquals(1, find("service_entry_points", "entry_fqm", "http.Server.emit").size());
    }

    @Test
    void databaseNameFollowsTheWorkFolder() {
        String work = System.getProperty("NS_WDIR");
        try {
            assertEquals(work, EntrypointMigration.getWorkPath());
            assertEquals("config_db", EntrypointMigration.getMongoDBName());
            // Clearing the cached workPath makes the next lookup reread NS_WDIR; "work" gave
            // config_db, and "work2" is expected to give config_db_work2.
            EntrypointMigration.workPath = null;
            System.setProperty("NS_WDIR", work + "2");
            assertEquals("config_db_work2", EntrypointMigration.getMongoDBName());
        } finally {
            // Restores both the property and the cache so later tests resolve config_db again.
            System.setProperty("NS_WDIR", work);
            EntrypointMigration.workPath = null;
        }
    }

    @Test
    void maxValueOfAnEmptyCollectionCountsOnFromTheGlobalId() {
        TestMongo.reset();
        // Even an empty collection yields an id above 10000, and the next call returns one more,
        // so each call advances the value without any insert.
        long first = EntrypointMigration.getMaxValue("key_id", "keywords");
        assertTrue(first > 10000);
        assertEquals(first + 1, EntrypointMigration.getMaxValue("key_id", "keywords"));
    }
}
