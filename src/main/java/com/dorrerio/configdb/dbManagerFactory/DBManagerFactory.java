/*
 * Lazily creates one shared factory behind a synchronized accessor; getRepository asks
 * CrudRepository.getInstance for the MONGO repository on each call and holds no repository itself.
 */
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;

/**
 * Hands the shared MongoDB repository to the migration classes.
 */
public class DBManagerFactory {

	private static DBManagerFactory dbManagerInstance = null;

	private DBManagerFactory() {
	}

	public static synchronized DBManagerFactory getDBManagerInstance() {
		if(dbManagerInstance == null) {
			dbManagerInstance = new DBManagerFactory();
		}
		return dbManagerInstance;
	}

	public CrudRepository getRepository() {
		return CrudRepository.getInstance("MONGO");
	}
}
