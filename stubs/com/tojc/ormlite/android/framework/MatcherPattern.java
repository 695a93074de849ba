// Stand-in for ormlite-content-provider's MatcherPattern (com.tojc.ormlite.android.framework, not
// served by any registry): one URI pattern of the provider, either the whole table (many rows) or
// one row addressed by its id (table path followed by "/#").
package com.tojc.ormlite.android.framework;

public class MatcherPattern {

    private final String tableName;
    private final String idColumnName;
    private final boolean item;
    private final String authority;
    private final String path;
    private final int patternCode;
    private final String mimeTypeName;
    private final String mimeTypeType;

    MatcherPattern(String tableName, String idColumnName, boolean item, String authority, String path, int patternCode,
            String mimeTypeName, String mimeTypeType) {
        this.tableName = tableName;
        this.idColumnName = idColumnName;
        this.item = item;
        this.authority = authority;
        this.path = path;
        this.patternCode = patternCode;
        this.mimeTypeName = mimeTypeName;
        this.mimeTypeType = mimeTypeType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdColumnName() {
        return idColumnName;
    }

    /**
     * True for the single-row pattern, whose last path segment is the row id.
     */
    public boolean isItem() {
        return item;
    }

    String getAuthority() {
        return authority;
    }

    String getPathAndPattern() {
        return item ? path + "/#" : path;
    }

    int getPatternCode() {
        return patternCode;
    }

    public String getMimeType() {
        return (item ? "vnd.android.cursor.item" : "vnd.android.cursor.dir") + "/vnd." + mimeTypeName + "." + mimeTypeType;
    }
}
