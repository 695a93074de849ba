/*
 * Stores one text reply as a single row, with an id the database generates and the text fixed at
 * construction.
 */
package com.cydeno.flipsi.network.results;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A page of text (HTML) from the Flipsi API, such as the privacy policy. Kept in the request
 * cache, so it is a table row.
 */
@DatabaseTable(tableName = "string_response")
public class StringResponse {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    /**
     * The whole page is held in one column; with no setter, only the public constructor or ORMLite
     * fills it.
     */
    @DatabaseField(columnName = "response")
    private String response;

    /**
     * For ORMLite.
     */
    StringResponse() {
    }

    public StringResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
