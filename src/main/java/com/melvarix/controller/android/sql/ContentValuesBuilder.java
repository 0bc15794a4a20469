/*
 * Gathers column values into one reused ContentValues instance through chained calls. start()
 * clears it, each put() adds a column, and end() returns that same instance, so each start()
 * discards what the previous build produced.
 */
package com.melvarix.controller.android.sql;

import android.content.ContentValues;

/**
 * Buys call dibs on a single instance of {@link android.content.ContentValues}
 * and operates on it sequentially.
 *
 * <p>Thread Safety: <em>not</em></p>
 */
/* package */
class ContentValuesBuilder {
    private final ContentValues contentValues = new ContentValues();

    public ContentValuesBuilder start() {
        contentValues.clear();
        return this;
    }

    public ContentValuesBuilder put(String column, String value) {
        contentValues.put(column, value);
        return this;
    }

    public ContentValuesBuilder put(String column, short value) {
        contentValues.put(column, value);
        return this;
    }

    public ContentValuesBuilder put(String column, int value) {
        contentValues.put(column, value);
        return this;
    }

    public ContentValuesBuilder put(String column, long value) {
        contentValues.put(column, value);
        return this;
    }

    public ContentValuesBuilder put(String column, float value) {
        contentValues.put(column, value);
        return this;
    }

    /**
     * The result is the builder's own instance rather than a copy, so the caller must finish using
     * it before the next start().
     */
    public ContentValues end() {
        return contentValues;
    }
}
