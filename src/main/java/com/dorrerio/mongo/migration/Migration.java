/*
 * Command-line entry point: logs a start message, then gets the shared MongoMigrationManager and
 * calls initialize, which loads the JSON files and runs the collection migrations.
 */
package com.dorrerio.mongo.migration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Migration {
    
    private static final Logger logger = LogManager.getLogger(Migration.class);

    public static void main(String[] args) {
        logger.info("migration started");
        MongoMigrationManager migrationManager = MongoMigrationManager.getMongoMigrationManagerInst();
        migrationManager.initialize();
    }
    
}
