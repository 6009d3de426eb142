package com.dorrerio.mongo.migration.common;

import org.json.simple.JSONArray;

/**
 * For one collection this holds the documents desired from the file, the documents currently in
 * mongo, and searchField, which pairs them.
 */
public class MongoCollectionProp {
    
    String searchField; // the field used to match objects of the json file with objects in mongo
    String comparisonField;
    JSONArray jsonInFile;
    JSONArray jsonInMongo;
    
    public MongoCollectionProp(String searchField, String comparisonField, JSONArray jsonInFile, JSONArray jsonInMongo){
        this.searchField = searchField;
        this.comparisonField = comparisonField;
        this.jsonInFile = jsonInFile;
        this.jsonInMongo = jsonInMongo;
    }
}
