/*
 * A test fixture whose static initializer runs once per JVM, on first use. It starts an in-memory
 * mongo-java-server, copies the etc tree into a fresh work folder, publishes both through the
 * MONGO_URI and NS_WDIR system properties, and opens a client on config_db. reset, find, num and
 * file all use those shared statics, so tests seed data, read results and edit definition files in
 * the same database and folder the repository and migration read.
 */
package com.dorrerio.mongo.migration;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;

/**
 * Starts mongo-java-server in this JVM and sets MONGO_URI and NS_WDIR (a folder named work holding
 * a copy of etc/) before any class of the program reads them. Touch it before those classes load.
 */
public final class TestMongo {

    public static final Path WORK;
    public static final MongoDatabase DB;

    static {
        // Binds the server and returns the URI that clients connect with.
        String uri = new MongoServer(new MemoryBackend()).bindAndGetConnectionString();
        System.setProperty("MONGO_URI", uri);
        try {
            // The folder is named work; MigrationRulesTest expects that name to map to config_db.
            WORK = Files.createDirectories(Files.createTempDirectory("migration").resolve("work"));
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied in. Resolving the relative path keeps the etc/ prefix that
            // file depends on.
            try (Stream<Path> files = Files.walk(Paths.get("etc"))) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Files.copy(from, WORK.resolve(from.toString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set only after the copy, so the folder is complete before any program class reads it.
        System.setProperty("NS_WDIR", WORK.toString());
        MongoClient client = MongoClients.create(uri);
        DB = client.getDatabase("config_db");
    }

    private TestMongo() {
    }

    /** Drops config_db, then inserts each array given after its collection name. */
    public static void reset(String... collectionAndArray) {
        // Dropping the database removes every collection, including those a previous run created.
        DB.drop();
        // Arguments come in name and array pairs; an odd count throws on the missing array.
        for (int i = 0; i < collectionAndArray.length; i += 2) {
            // Document.parse needs an object, so the array is wrapped under "a" and read back as a
            // list.
            DB.getCollection(collectionAndArray[i]).insertMany(
                    Document.parse("{\"a\":" + collectionAndArray[i + 1] + "}").getList("a", Document.class));
        }
    }

    public static List<Document> find(String collection, String filter) {
        return DB.getCollection(collection).find(Document.parse(filter)).into(new ArrayList<>());
    }

    public static List<Document> find(String collection, String field, Object value) {
        return DB.getCollection(collection).find(Filters.eq(field, value)).into(new ArrayList<>());
    }

    public static long num(Document document, String field) {
        // Stored numbers may be Integer or Long, and longValue lets either compare with a long.
        return ((Number) document.get(field)).longValue();
    }

    public static Path file(String name) {
        // Points into the copied work folder, so tests that edit definitions leave the source etc
        // folder untouched.
        return WORK.resolve("etc/dbconf/mongoJson/" + name + ".json");
    }
}
