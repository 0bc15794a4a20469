/*
 * Stores and loads controller records in a SQLite database and returns each result as a promise.
 * The constructor hands database opening and id seeding to sqlDispatcher and completes
 * repositoryInitPromise when that work finishes. Each read or write wraps its database work in a
 * runnable or callback on the same dispatcher and fills a SettablePromise with the result or the
 * exception. The database handle, the shared ContentValuesBuilder and the per-table id counters
 * are shared by all of these tasks. generateId runs on the caller's thread and blocks on
 * repositoryInitPromise until seeding is done.
 */
package com.melvarix.controller.android.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Func1;
import com.melvarix.controller.repository.ControllerRepository;
import com.melvarix.controller.repository.PropertyRecord;
import com.melvarix.controller.repository.RecordBase;
import com.melvarix.controller.repository.RecordSet;
import com.melvarix.controller.repository.ScenarioRecord;
import com.melvarix.controller.repository.ScenarioRecordCollection;
import com.melvarix.controller.repository.ScenarioTargetRecord;
import com.melvarix.controller.repository.TargetProfileRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SqliteControllerRepository implements ControllerRepository {
    /**
     * The database handle and the shared builder are used only inside work handed to this
     * dispatcher.
     */
    private final SequentialThreadPoolDispatcher sqlDispatcher;
    private final ExceptionManager exceptionManager;
    /**
     * One builder is shared by every write, and each write clears it before filling it, so a set
     * of values must be used before the next write starts building.
     */
    private final ContentValuesBuilder contentValuesBuilder = new ContentValuesBuilder();
    /**
     * Completes with None once the database is open and every id seed is stored, or with the
     * Throwable that stopped initialization.
     */
    private final SettablePromise<None> repositoryInitPromise = SettablePromise.create();

    /**
     * Holds the next id for each table that has an identity column. generateId reads it on the
     * caller's thread, so the counters are AtomicInteger.
     */
    private final Map<Schema.Table, AtomicInteger> idSeedMap = new HashMap<Schema.Table, AtomicInteger>();

    /**
     * Assigned only inside the initialization runnable, so it stays null until that runnable has
     * run.
     */
    private SQLiteDatabase db;

    @Inject
    public SqliteControllerRepository(
            final Context context,
            final SequentialThreadPoolDispatcher sqlDispatcher,
            final ExceptionManager exceptionManager) {
        this.sqlDispatcher = sqlDispatcher;
        this.exceptionManager = exceptionManager;

        // Opening the database and scanning tables happen on the dispatcher, so the constructor
        // returns without waiting for the disk.
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    AtsDatabaseOpenHelper dbHelper = new AtsDatabaseOpenHelper(context);
                    db = dbHelper.getWritableDatabase();

                    for (Schema.Table t : Schema.TABLES) {
                        if (t.identityColumn != null) {
                            Cursor result = db.rawQuery(String.format("select max(%s) from %s", t.identityColumn.name, t.name), null);
                            // When the largest stored id is 41, the seed is 42. On an empty table
                            // max() returns one row holding null, so the seed is 0.
                            int nextValue = result.moveToNext() && !result.isNull(0) ? result.getInt(0) + 1 : 0;
                            result.close();
                            idSeedMap.put(t, new AtomicInteger(nextValue));
                        }
                    }

                    repositoryInitPromise.set(None.INSTANCE);
                } catch (Throwable t) {
                    // Catching Throwable rather than Exception means errors also fail the init
                    // promise instead of leaving it unset.
                    repositoryInitPromise.setException(t);
                }
            }
        });
    }

    private Promise<None> setAtsProperty(final String key, final String value) {
        final SettablePromise<None> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    // This acts as an upsert: when the update changes any row count other than 1,
                    // such as 0 for a missing key, a new row is inserted. The builder is restarted
                    // so PROP_KEY is included only in the insert.
                    if (db.update("ATS_PROPERTY",
                            contentValuesBuilder.start().put("PROP_VALUE", value).end(),
                            "PROP_KEY = ?",
                            new String[]{key}) != 1) {
                        db.insert("ATS_PROPERTY", null,
                                contentValuesBuilder.start().put("PROP_KEY", key).put("PROP_VALUE", value).end());
                    }
                    promise.set(None.INSTANCE);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    /**
     * The scan for changes runs on the caller's thread, so a collection with no new, modified or
     * deleted records returns a completed promise without queuing any work.
     */
    private Promise<None> save(final Collection<RecordBase> records) {
        boolean hasChanges = false;
        for (RecordBase r : records) {
            switch (r.getState()) {
                case NEW:
                case MODIFIED:
                case TO_BE_DELETED:
                    hasChanges = true;
                    break;
                default:
                    break;
            }
        }

        if (!hasChanges)
            return SettablePromise.COMPLETED_NONE;

        final SettablePromise<None> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    // All inserts, updates and deletes share one transaction. If any step throws,
                    // setTransactionSuccessful is skipped, endTransaction rolls everything back,
                    // and acceptChanges is never called, so the records keep their pending states.
                    db.beginTransaction();
                    try {
                        for (RecordBase r : records) {
                            // The table comes from the record's runtime class, so one batch may
                            // mix records from several tables.
                            Schema.Table t = Schema.getTableForRecordClass(r.getClass());
                            switch (r.getState()) {
                                case NEW:
                                    db.insert(t.name, null, t.copyToContentValues(r, contentValuesBuilder));
                                    break;
                                case MODIFIED:
                                    db.update(t.name,
                                            t.copyToContentValues(r, contentValuesBuilder),
                                            t.getPrimaryKeyWhereClause(),
                                            t.getPrimaryKeyWhereClauseValues(r));
                                    break;
                                case TO_BE_DELETED:
                                    db.delete(t.name,
                                            t.getPrimaryKeyWhereClause(),
                                            t.getPrimaryKeyWhereClauseValues(r));
                                    break;
                                default:
                                    break;
                            }
                        }
                        db.setTransactionSuccessful();
                        // Records accept their changes only after the transaction is marked
                        // successful, and this happens before endTransaction commits it.
                        for (RecordBase r : records) {
                            r.acceptChanges();
                        }
                        promise.set(None.INSTANCE);
                    } finally {
                        db.endTransaction();
                    }
                } catch (Throwable t) {
                    promise.setException(t);
                }
            }
        });

        return promise;
    }

    @Override
    public Promise<Map<String, PropertyRecord>> getProperties(final String... propertyNames) {
        final SettablePromise<Map<String, PropertyRecord>> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, PropertyRecord> retval = new HashMap<>();
                    for (String name : propertyNames) {
                        PropertyRecord p = getRecordByPrimaryKeyDirect(Schema.PROPERTY, new String[]{name});
                        if (p != null) {
                            retval.put(name, p);
                        }
                    }
                    promise.set(retval);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    public Promise<PropertyRecord> getPropertyByName(final String name) {
        // Completes with null when no property has this name.
        return getRecordByPrimaryKey(Schema.PROPERTY, new String[]{name});
    }

    private <T extends RecordBase> Promise<T> getRecordByPrimaryKey(final Schema.Table<T> t, final String[] primaryKeyValues) {
        final SettablePromise<T> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = getRecordByPrimaryKeyDirect(t, primaryKeyValues);
                    promise.set(result);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    /**
     * This runs on the calling thread, so it must only be called from code that is already on the
     * dispatcher. Only the first matching row is read, null is returned when there is none, and
     * the cursor is closed even if reading the row throws.
     */
    private <T extends RecordBase> T getRecordByPrimaryKeyDirect(Schema.Table<T> t, String[] primaryKeyValues) {
        Cursor c = db.query(t.name, t.columnNames,
                t.getPrimaryKeyWhereClause(),
                primaryKeyValues,
                null, null, null);
        try {
            if (!c.moveToFirst())
                return null;

            return t.initializeFromCursor(c);
        } finally {
            c.close();
        }
    }

    /**
     * Builds one bound parameter per value: three values give "?,?,?" with capacity 3*2-1 = 5. The
     * array must be non-empty because a length of 0 gives a capacity of -1, so both callers check
     * for this first.
     */
    private String makePlaceholders(String[] arr) {
        StringBuilder placeholders = new StringBuilder(arr.length * 2 - 1);
        for (int i = 0; i < arr.length; i++) {
            if (i != 0)
                placeholders.append(",");
            placeholders.append("?");
        }
        return placeholders.toString();
    }


    @Override
    public Promise<ScenarioRecordCollection> getScenarioById(final long scenarioId) {
        final SettablePromise<ScenarioRecordCollection> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    ScenarioRecord scenario = getRecordByPrimaryKeyDirect(Schema.SCENARIO, new String[]{Long.toString(scenarioId)});
                    if (scenario == null) {
                        promise.set(null);
                        return;
                    }

                    ScenarioRecordCollection retval = new ScenarioRecordCollection(scenario);

                    Cursor c = db.query(Schema.SCENARIO_TARGET.name, Schema.SCENARIO_TARGET.columnNames,
                            Schema.SCENARIO_TARGET.SCENARIO_ID.name + " = ?",
                            new String[]{Long.toString(scenarioId)},
                            null, null, null);
                    try {
                        while (c.moveToNext())
                            retval.addScenarioTargetRecord(Schema.SCENARIO_TARGET.initializeFromCursor(c));
                    } finally {
                        c.close();
                    }

                    // The check skips the profile query when there are no targets, because an
                    // empty IN list cannot be built.
                    if (retval.getScenarioTargetRecords().size() > 0) {
                        // Get all the custom target profiles
                        String[] scenarioTargetIds = new String[retval.getScenarioTargetRecords().size()];
                        int i = 0;
                        for (ScenarioTargetRecord stp : retval.getScenarioTargetRecords()) {
                            // Ids are turned into strings because query selection arguments are
                            // bound as strings.
                            scenarioTargetIds[i++] = Long.toString(stp.getId());
                        }

                        c = db.query(Schema.TARGET_PROFILE.name, Schema.TARGET_PROFILE.columnNames,
                                Schema.TARGET_PROFILE.SCENARIO_TARGET_ID.name + " in (" + makePlaceholders(scenarioTargetIds) + ")",
                                scenarioTargetIds,
                                null, null, null);
                        try {
                            while (c.moveToNext())
                                retval.addCustomTargetProfile(Schema.TARGET_PROFILE.initializeFromCursor(c));
                        } finally {
                            c.close();
                        }
                    }

                    promise.set(retval);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    @Override
    public Promise<SortedMap<String, Long>> getScenarioNamesByControlType(final ScenarioControlType controlType) {
        final SettablePromise<SortedMap<String, Long>> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    SortedMap<String, Long> retval = new TreeMap<>();

                    // The projection lists the name first and the id second, which matches
                    // getString(0) and getLong(1) below. The control type identity is written
                    // directly into the where clause rather than bound.
                    Cursor c = db.query(Schema.SCENARIO.name,
                            new String[]{Schema.SCENARIO.NAME.name, Schema.SCENARIO.ID.name},
                            Schema.SCENARIO.CONTROL_TYPE.name + " = " + controlType.getIdentity(),
                            null, null, null, null);
                    try {
                        while (c.moveToNext()) {
                            retval.put(c.getString(0), c.getLong(1));
                        }
                    } finally {
                        c.close();
                    }

                    promise.set(retval);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    @Override
    public Promise<List<ScenarioTargetRecord>> getLocalControlScenarioTargets() {
        final SettablePromise<List<ScenarioTargetRecord>> promise = SettablePromise.create();
        sqlDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ScenarioTargetRecord> retval = null;

                    // Get a list of ScenarioRecord IDs
                    List<String> scenarioIds = new ArrayList<>();
                    Cursor c = db.query(Schema.SCENARIO.name,
                            new String[]{Schema.SCENARIO.ID.name},
                            Schema.SCENARIO.CONTROL_TYPE.name + " = " + ScenarioControlType.LOCAL_CONTROL.getIdentity(),
                            null, null, null, null);
                    try {
                        while (c.moveToNext()) {
                            scenarioIds.add(String.valueOf(c.getLong(0)));
                        }
                    } finally {
                        c.close();
                    }

                    // Lookup all scenario targets where ScenarioRecord ID in a previous list.
                    if (!scenarioIds.isEmpty()) {
                        retval = new ArrayList<>();
                        String[] scenarioIdStrings = scenarioIds.toArray(new String[0]);
                        // A null projection returns every column of the scenario target table.
                        c = db.query(Schema.SCENARIO_TARGET.name,
                                null,
                                Schema.SCENARIO_TARGET.SCENARIO_ID.name + " in (" + makePlaceholders(scenarioIdStrings) + ")",
                                scenarioIdStrings,
                                null, null, null);
                        try {
                            while (c.moveToNext()) {
                                retval.add(Schema.SCENARIO_TARGET.initializeFromCursor(c));
                            }
                        } finally {
                            c.close();
                        }

                    }

                    promise.set(retval);
                } catch (Exception e) {
                    promise.setException(e);
                }
            }
        });

        return promise;
    }

    @Override
    public Promise<List<TargetProfileRecord>> getStandardTargetProfiles() {
        // Unlike the other reads, this one waits on repositoryInitPromise and then runs on the
        // dispatcher. Standard profiles are the rows whose scenario target id is -1.
        return repositoryInitPromise.thenOnDispatcher(sqlDispatcher).thenOnSuccess(new Func1<None, List<TargetProfileRecord>>() {
            @Override
            public List<TargetProfileRecord> call(None ignored) {
                List<TargetProfileRecord> retval = new ArrayList<>();
                Cursor c = db.query(Schema.TARGET_PROFILE.name,
                        Schema.TARGET_PROFILE.columnNames,
                        Schema.TARGET_PROFILE.SCENARIO_TARGET_ID.name + " = -1",
                        null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        TargetProfileRecord p = Schema.TARGET_PROFILE.initializeFromCursor(c);
                        retval.add(p);
                    }
                } finally {
                    c.close();
                }

                return retval;
            }
        });
    }

    @Override
    public long generateId(Class<? extends RecordBase> recordClass) {
        Schema.Table t = Schema.getTableForRecordClass(recordClass);
        if (t.identityColumn == null)
            throw new RuntimeException("Table " + t.name + " does not have an identity column");
        // Blocks the caller until initialization finishes, so the seed map has been filled before
        // it is read.
        repositoryInitPromise.getResult();
        return idSeedMap.get(t).getAndIncrement();
    }

    @Override
    public Promise<None> save(RecordSet... recordSets) {
        if (recordSets.length == 0)
            return SettablePromise.COMPLETED_NONE;
        else if (recordSets.length == 1)
            return save(recordSets[0].getRecords());
        else {
            List<RecordBase> records = new ArrayList<>();
            for (RecordSet recordSet : recordSets)
                records.addAll(recordSet.getRecords());
            return save(records);
        }
    }
}
