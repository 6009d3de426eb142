/*
 * Stand-in for a MongoDB server, which these machines cannot install: mongo-java-server with its
 * memory backend on 127.0.0.1. Everything it holds is gone when it stops.
 */
package com.dorrerio.stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;

import org.bson.Document;

/**
 * Arguments: [port, default 27017] [seed folder]. Each NAME.json array in the seed folder is
 * inserted into collection NAME of config_db before the server is announced. Runs until stopped.
 */
public class MongoServerStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        if (args.length > 1) {
            File[] seedFiles = new File(args[1]).listFiles((dir, name) -> name.endsWith(".json"));
            if (seedFiles == null) {
                throw new IllegalArgumentException("no seed folder at " + args[1]);
            }
            try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
                MongoDatabase database = client.getDatabase("config_db");
                for (File seedFile : seedFiles) {
                    String collection = seedFile.getName().replaceFirst("\\.json$", "");
                    String array = Files.readString(seedFile.toPath());
                    database.getCollection(collection).insertMany(
                            Document.parse("{\"documents\":" + array + "}").getList("documents", Document.class));
                    System.out.println("seeded config_db." + collection + " from " + seedFile);
                }
            }
        }
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
