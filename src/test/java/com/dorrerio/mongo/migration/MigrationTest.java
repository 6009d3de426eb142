/*
 * Seeds config_db with an earlier state of every collection and runs Migration.main once against
 * the shipped definition files. Each test then reads one collection and checks inserts, updates,
 * deletions and id allocation. The seed mixes Java and NodeJS rows, a profile present only in
 * Mongo, custom entries and stale definitions, so each rule has a case. Tests only read, so their
 * order does not matter.
 */
package com.dorrerio.mongo.migration;

import static com.dorrerio.mongo.migration.TestMongo.find;
import static com.dorrerio.mongo.migration.TestMongo.num;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One run of the program over an earlier state, against the shipped definitions; one test for each collection. */
class MigrationTest {

    /**
     * Shared with MigrationRulesTest to look up the point and entry the shipped files add.
     */
    static final String HTTP_CLIENT = "org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    static final String DISPATCHER = "org.springframework.web.servlet.DispatcherServlet.doDispatch(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    @BeforeAll
    static void runOverEarlierState() {
        TestMongo.reset(
            "profile", """
                [{"profile_id": 1, "profile_name": "default", "agent": "Java"},
                 {"profile_id": 777777, "profile_name": "default_nodejs", "agent": "NodeJS"},
                 {"profile_id": 9, "profile_name": "only_in_mongo", "agent": "Java"}]""",
            "keywords", """
                [{"key_id": 11, "key_name": "sampleRate", "key_def_value": "50", "key_min": "0", "key_max": "100"},
                 {"key_id": 12, "key_name": "maxStackDepth", "key_def_value": "64", "key_min": "1", "key_max": "128"},
                 {"key_id": 13, "key_name": "slowQueryThresholdMs", "key_def_value": "500", "key_min": "5", "key_max": "60000"},
                 {"key_id": 20, "key_name": "legacyTracing", "key_def_value": "1", "key_min": "0", "key_max": "1"}]""",
            "backend_type", """
                [{"backend_type_id": 10, "backend_type_name": "HTTP", "agent": "Java"},
                 {"backend_type_id": 11, "backend_type_name": "JDBC", "agent": "Java"},
                 {"backend_type_id": 12, "backend_type_name": "HTTP", "agent": "NodeJS"},
                 {"backend_type_id": 14, "backend_type_name": "MEMCACHED", "agent": "Java"}]""",
            "naming_rule_profile_backendtype_asso", """
                [{"assoc_id": 1, "backend_type_id": 10, "profile_id": 1, "host": true}]""",
            "backend_points", """
                [{"end_point_id": 21, "end_point_fqm": "java.net.HttpURLConnection.connect()V", "agent": "Java", "backend_type_id": 10, "custom_entry": false},
                 {"end_point_id": 22, "end_point_fqm": "java.sql.PreparedStatement.executeQuery()Ljava/sql/ResultSet;", "agent": "Java", "backend_type_id": 99, "custom_entry": false},
                 {"end_point_id": 23, "end_point_fqm": "http.request", "agent": "NodeJS", "backend_type_id": 12, "custom_entry": false},
                 {"end_point_id": 24, "end_point_fqm": "old.Client.send()V", "agent": "Java", "backend_type_id": 10, "custom_entry": false},
                 {"end_point_id": 25, "end_point_fqm": "custom.Client.call()V", "agent": "Java", "backend_type_id": 10, "custom_entry": true}]""",
            "profile_backend_point_asso", """
                [{"assoc_id": 1, "end_point_id": 21, "profile_id": 1, "enabled": false},
                 {"assoc_id": 2, "end_point_id": 21, "profile_id": 9, "enabled": false},
                 {"assoc_id": 3, "end_point_id": 22, "profile_id": 1, "enabled": true},
                 {"assoc_id": 4, "end_point_id": 23, "profile_id": 777777, "enabled": true},
                 {"assoc_id": 5, "end_point_id": 24, "profile_id": 1, "enabled": true},
                 {"assoc_id": 6, "end_point_id": 25, "profile_id": 1, "enabled": true}]""",
            "service_entry_points", """
                [{"entry_id": 31, "entry_fqm": "javax.servlet.http.HttpServlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", "entry_desc": "Servlet request", "agent": "Java", "custom_entry": false},
                 {"entry_id": 32, "entry_fqm": "http.Server.emit", "entry_desc": "Node.js HTTP request", "agent": "NodeJS", "custom_entry": false},
                 {"entry_id": 33, "entry_fqm": "old.Listener.onMessage()V", "entry_desc": "old", "agent": "Java", "custom_entry": false},
                 {"entry_id": 34, "entry_fqm": "custom.Controller.submit()V", "entry_desc": "custom", "agent": "Java", "custom_entry": true}]""",
            "profile_service_entry_asso", """
                [{"prof_entry_id": 1, "entry_id": 31, "profile_id": 1, "profile_enable": false},
                 {"prof_entry_id": 2, "entry_id": 31, "profile_id": 9, "profile_enable": false},
                 {"prof_entry_id": 3, "entry_id": 32, "profile_id": 777777, "profile_enable": true},
                 {"prof_entry_id": 4, "entry_id": 33, "profile_id": 1, "profile_enable": true},
                 {"prof_entry_id": 5, "entry_id": 34, "profile_id": 1, "profile_enable": true}]""",
            "bussiness_trans_global", """
                [{"profile_id": 1, "bt_global_id": 7}, {"profile_id": 9, "bt_global_id": 8}]""",
            "entry_type", """
                [{"entry_type_id": 1, "entry_type_name": "Servlet"},
                 {"entry_type_id": 2, "entry_type_name": "Message Listener"},
                 {"entry_type_id": 7, "entry_type_name": "Legacy"}]""");
        // Runs once for the whole class; every test reads the state it leaves.
        Migration.main(new String[0]);
    }

    static Document one(String collection, String field, Object value) {
        List<Document> found = find(collection, field, value);
        // Requires exactly one match, and the message names collection, field and value.
        assertEquals(1, found.size(), collection + " with " + field + " = " + value);
        return found.get(0);
    }

    static List<Long> values(List<Document> documents, String field) {
        // Converts values to Long and sorts them, so comparisons ignore insertion order and
        // whether a value was stored as int or long.
        return documents.stream().map(d -> num(d, field)).sorted().collect(Collectors.toList());
    }

    @Test
    void profileMissingFromMongoIsInsertedAndOneOnlyInMongoStays() {
        // Profile 2 comes from the file, and profile 9, which exists only in Mongo, stays.
        assertEquals("java_production", one("profile", "profile_id", 2).get("profile_name"));
        one("profile", "profile_id", 9);
    }

    @Test
    void keywordsAreInsertedUpdatedAndDeleted() {
        // The new keyword gets 21, one above the seeded maximum of 20.
        assertEquals(21, num(one("keywords", "key_name", "captureHttpHeaders"), "key_id"));
        // Keywords 11, 12 and 13 keep their ids but take the file's values, and legacyTracing is
        // removed.
        assertEquals("100", one("keywords", "key_id", 11).get("key_def_value"));
        assertEquals("256", one("keywords", "key_id", 12).get("key_max"));
        assertEquals("1", one("keywords", "key_id", 13).get("key_min"));
        assertTrue(find("keywords", "key_name", "legacyTracing").isEmpty());
    }

    @Test
    void backendPointsAreInsertedWithAssociationsUpdatedAndDeleted() {
        Document inserted = one("backend_points", "end_point_fqm", HTTP_CLIENT);
        // 26 is one above the seeded maximum end_point_id of 25.
        assertEquals(26, num(inserted, "end_point_id"));
        List<Document> assocs = find("profile_backend_point_asso", "end_point_id", 26);
        // 1, 2 and 9 are the Java profiles after the run; NodeJS profile 777777 gets no row, and
        // every new row is disabled.
        assertEquals(List.of(1L, 2L, 9L), values(assocs, "profile_id"));
        assertTrue(assocs.stream().allMatch(a -> Boolean.FALSE.equals(a.get("enabled"))));

        // The existing row for profile 1 changes from false to true, while profile 9's row keeps
        // false.
        assertEquals(true, find("profile_backend_point_asso", "{\"end_point_id\": 21, \"profile_id\": 1}").get(0).get("enabled"));
        assertEquals(false, find("profile_backend_point_asso", "{\"end_point_id\": 21, \"profile_id\": 9}").get(0).get("enabled"));
        // The stale backend_type_id 99 becomes 11.
        assertEquals(11, num(one("backend_points", "end_point_id", 22), "backend_type_id"));

        // Point 24 goes together with its association; custom point 25 and its row stay.
        assertTrue(find("backend_points", "end_point_id", 24).isEmpty());
        assertTrue(find("profile_backend_point_asso", "end_point_id", 24).isEmpty());
        one("backend_points", "end_point_id", 25);
        one("profile_backend_point_asso", "end_point_id", 25);
    }

    @Test
    void serviceEntryPointsAreInsertedWithAssociationsUpdatedAndDeleted() {
        Document inserted = one("service_entry_points", "entry_fqm", DISPATCHER);
        // 35 is one above the seeded maximum entry_id of 34.
        assertEquals(35, num(inserted, "entry_id"));
        List<Document> assocs = find("profile_service_entry_asso", "entry_id", 35);
        assertEquals(List.of(1L, 2L, 9L), values(assocs, "profile_id"));
        assertTrue(assocs.stream().allMatch(a -> Boolean.FALSE.equals(a.get("profile_enable"))));

        // Profile 1's row changes from false to true, while profile 9's row keeps false.
        assertEquals(true, find("profile_service_entry_asso", "{\"entry_id\": 31, \"profile_id\": 1}").get(0).get("profile_enable"));
        assertEquals(false, find("profile_service_entry_asso", "{\"entry_id\": 31, \"profile_id\": 9}").get(0).get("profile_enable"));

        // Entry 33 goes together with its association; custom entry 34 and its row stay.
        assertTrue(find("service_entry_points", "entry_id", 33).isEmpty());
        assertTrue(find("profile_service_entry_asso", "entry_id", 33).isEmpty());
        one("service_entry_points", "entry_id", 34);
        one("profile_service_entry_asso", "entry_id", 34);
    }

    @Test
    void newBackendTypeGetsNewIdAndNamingRulePerProfile() {
        // REDIS gets 15, one above 14. Its naming rows take assoc_id 2, 3 and 4 after the seeded
        // 1, and all have port true. The four seeded types plus REDIS make 5, with MEMCACHED kept.
        assertEquals(15, num(one("backend_type", "backend_type_name", "REDIS"), "backend_type_id"));
        List<Document> assocs = find("naming_rule_profile_backendtype_asso", "backend_type_id", 15);
        assertEquals(List.of(1L, 2L, 9L), values(assocs, "profile_id"));
        assertEquals(List.of(2L, 3L, 4L), values(assocs, "assoc_id"));
        assertTrue(assocs.stream().allMatch(a -> Boolean.TRUE.equals(a.get("port"))));
        assertEquals(5, find("backend_type", "{}").size());
        one("backend_type", "backend_type_name", "MEMCACHED");
    }

    @Test
    void businessTransGlobalFollowsTheProfilesOfTheFile() {
        // Profile 9's row goes, and rows for 2 and 777777 appear. Profile 1 keeps 7, and profile 2
        // gets 9, one above the seeded 8.
        assertEquals(List.of(1L, 2L, 777777L), values(find("bussiness_trans_global", "{}"), "profile_id"));
        assertEquals(7, num(one("bussiness_trans_global", "profile_id", 1), "bt_global_id"));
        assertEquals(9, num(one("bussiness_trans_global", "profile_id", 2), "bt_global_id"));
    }

    @Test
    void newEntryTypeGetsNewId() {
        // Scheduled Job gets 8, one above the seeded 7, and Legacy stays.
        assertEquals(8, num(one("entry_type", "entry_type_name", "Scheduled Job"), "entry_type_id"));
        one("entry_type", "entry_type_name", "Legacy");
    }
}
