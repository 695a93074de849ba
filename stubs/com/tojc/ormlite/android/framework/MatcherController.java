// Stand-in for ormlite-content-provider's MatcherController (com.tojc.ormlite.android.framework,
// not served by any registry): matches content URIs against the patterns registered for the
// persisted classes. Each class registers two patterns read from its @Contract class: the table
// path (CONTENT_URI_PATTERN_MANY) and the table path followed by a row id (CONTENT_URI_PATTERN_ONE).
package com.tojc.ormlite.android.framework;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class MatcherController {

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<Integer, MatcherPattern> patterns = new HashMap<>();

    /**
     * Registers both patterns of a persisted class. Throws IllegalArgumentException when the class
     * has no @Contract or its contract class lacks one of the constants.
     */
    public MatcherController add(Class<?> tableClass) {
        AdditionalAnnotation.Contract contract = tableClass.getAnnotation(AdditionalAnnotation.Contract.class);
        if (contract == null || contract.contractClassName().isEmpty()) {
            throw new IllegalArgumentException(tableClass.getName() + " names no contract class");
        }
        Class<?> contractClass;
        try {
            contractClass = Class.forName(contract.contractClassName(), true, tableClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Contract class not found: " + contract.contractClassName(), e);
        }
        String tableName = DatabaseTableConfig.extractTableName(tableClass);
        String idColumnName = findIdColumnName(tableClass);
        String authority = (String) constant(contractClass, "AUTHORITY");
        String path = (String) constant(contractClass, "CONTENT_URI_PATH");
        String mimeTypeName = (String) constant(contractClass, "MIMETYPE_NAME");
        String mimeTypeType = (String) constant(contractClass, "MIMETYPE_TYPE");
        int patternMany = (Integer) constant(contractClass, "CONTENT_URI_PATTERN_MANY");
        int patternOne = (Integer) constant(contractClass, "CONTENT_URI_PATTERN_ONE");

        add(new MatcherPattern(tableName, idColumnName, false, authority, path, patternMany, mimeTypeName, mimeTypeType));
        add(new MatcherPattern(tableName, idColumnName, true, authority, path, patternOne, mimeTypeName, mimeTypeType));
        return this;
    }

    /**
     * The pattern the URI matches, or null when it matches none.
     */
    public MatcherPattern findMatcherPattern(Uri uri) {
        return patterns.get(matcher.match(uri));
    }

    private void add(MatcherPattern pattern) {
        matcher.addURI(pattern.getAuthority(), pattern.getPathAndPattern(), pattern.getPatternCode());
        patterns.put(pattern.getPatternCode(), pattern);
    }

    /**
     * A constant of the contract class, or of a class enclosing it (AUTHORITY is usually declared
     * once in the outer contract class).
     */
    private static Object constant(Class<?> contractClass, String name) {
        for (Class<?> type = contractClass; type != null; type = type.getEnclosingClass()) {
            try {
                return type.getField(name).get(null);
            } catch (NoSuchFieldException e) {
                // look in the enclosing class
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException(contractClass.getName() + " has no constant " + name);
    }

    private static String findIdColumnName(Class<?> tableClass) {
        for (Class<?> type = tableClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
                if (databaseField != null && (databaseField.id() || databaseField.generatedId())) {
                    return databaseField.columnName().isEmpty() ? field.getName() : databaseField.columnName();
                }
            }
        }
        return BaseColumns._ID;
    }
}
