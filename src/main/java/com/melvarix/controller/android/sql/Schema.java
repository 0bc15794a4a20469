/*
 * Defines the SQLite layout for four record types and the code that turns each record into a row
 * and back. Each nested Table subclass lists its Column objects in a fixed order. That order
 * becomes both the columnNames array and the positions its initializeFromCursor reads by index. A
 * write converts a record to ContentValues through a ContentValuesBuilder; a read rebuilds it from
 * a Cursor and ends with acceptChanges. A record class finds its table through a map filled once
 * from TABLES when Schema is initialized, and a single row is targeted by a one-placeholder where
 * clause plus its one argument.
 */
package com.melvarix.controller.android.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvarix.common.domain.ExternalTriggerStyle;
import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.domain.ScenarioType;
import com.melvarix.common.domain.TargetCompletionStyle;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.ZoneStyle;
import com.melvarix.controller.repository.PropertyRecord;
import com.melvarix.controller.repository.RecordBase;
import com.melvarix.controller.repository.ScenarioRecord;
import com.melvarix.controller.repository.ScenarioTargetRecord;
import com.melvarix.controller.repository.TargetProfileRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes the schema of the database
 *
 */
class Schema {

    /**
     * Each table is a single shared instance. TABLES and the static map hold these same objects,
     * so getTableForRecordClass(PropertyRecord.class) returns PROPERTY itself.
     */
    public static PropertyTable PROPERTY = new PropertyTable();
    public static ScenarioTable SCENARIO = new ScenarioTable();
    public static ScenarioTargetTable SCENARIO_TARGET = new ScenarioTargetTable();
    public static TargetProfileTable TARGET_PROFILE = new TargetProfileTable();

    /**
     * Static initializers run in textual order, so this array must come after the four table
     * fields and before the static block. If it came earlier it would hold nulls, and if the block
     * came earlier the loop would read a null array. A table left out of this list is never
     * registered, and getTableForRecordClass returns null for its record class.
     */
    public static Table[] TABLES = new Table[]
            {
                    PROPERTY,
                    SCENARIO,
                    SCENARIO_TARGET,
                    TARGET_PROFILE
            };

    /**
     * Keyed by each table's classToken. Raw Class and Table types are used because one map holds
     * tables of different record types.
     */
    @SuppressWarnings("rawtypes")
    private static Map<Class, Table> recordClassMap;

    static {

        recordClassMap = new HashMap<Class, Table>();

        for (Table table : TABLES) {

            // A second table with the same classToken would replace the first here; each of the
            // four tables maps a distinct record class.
            recordClassMap.put(table.classToken, table);
        }
    }

    /**
     * Returns null for a class with no table. The lookup matches the exact Class object, so a
     * subclass of a registered record class is not found. The unchecked cast holds because each
     * entry was stored under its own table's classToken.
     */
    @SuppressWarnings("unchecked")
    public static <T extends RecordBase> Table<T> getTableForRecordClass(Class<T> clazz) {

        return recordClassMap.get(clazz);
    }

    /**
     * Base for one table: a name, an ordered column list and four conversions each subclass
     * supplies. The column order given to the constructor is a contract. Writes key values by
     * column name, but reads go by position, so a cursor must present columns in this order, as
     * the columnNames projection does.
     */
    public static abstract class Table<T extends RecordBase> {

        public final String name;

        /**
         * The first IDENTITY column, or null when there is none. PropertyTable marks its key
         * PRIMARY rather than IDENTITY, so its value here is null.
         */
        public final Column identityColumn;

        /**
         * The array handed to the constructor, stored as given; index i here matches index i in
         * columnNames.
         */
        public final Column[] columns;

        /**
         * Parallel to columns. For ScenarioTargetTable, entry 0 is ID and entry 6 is
         * BOUND_LIFT_UNIT_SERIAL, which are the same indexes its initializeFromCursor reads.
         */
        public final String[] columnNames;

        /**
         * Record class this table maps, used as its key in Schema's lookup map.
         */
        public final Class<T> classToken;

        public Table(String name, Class<T> classToken, Column... columns) {

            super();

            this.name = name;

            // first identity column found is the identity column; if none defined, this property will be null
            Column identity = null;
            for (Column col : columns) {

                if (col.keyType == KeyType.IDENTITY) {
                    identity = col;
                    break;
                }
            }
            this.identityColumn = identity;

            this.columns = columns;

            this.columnNames = new String[columns.length];
            // Copies names in column order so positional reads against a cursor built from
            // columnNames line up.
            for (int i = 0; i < columns.length; i++) {

                this.columnNames[i] = columns[i].name;
            }

            this.classToken = classToken;
        }

        /**
         * Adds one entry per column, keyed by that column's name, between builder.start() and
         * builder.end(), and returns what end() produces.
         */
        public abstract ContentValues copyToContentValues(T record, ContentValuesBuilder builder);

        /**
         * Builds a record from the cursor's current row, reading each value at its column's
         * position.
         */
        public abstract T initializeFromCursor(Cursor cursor);

        /**
         * Returns a clause with one ? placeholder on the key column, for use with
         * getPrimaryKeyWhereClauseValues.
         */
        public abstract String getPrimaryKeyWhereClause();

        /**
         * Returns the value bound to that placeholder, as a one-element string array.
         */
        public abstract String[] getPrimaryKeyWhereClauseValues(T record);
    }

    /**
     * Name/value table whose key is NAME, a PRIMARY column, so rows are found by the record's own
     * name rather than by a generated number.
     */
    public static class PropertyTable extends Table<PropertyRecord> {

        /**
         * Columns are built as statics because the super(...) call cannot read instance fields;
         * the public instance fields below then alias these same objects.
         */
        static final Column STATIC_NAME = new Column("NAME", Affinity.TEXT, KeyType.PRIMARY);
        static final Column STATIC_VALUE = new Column("VALUE", Affinity.NONE);

        public final Column NAME;
        public final Column VALUE;

        public PropertyTable() {

            super("PROPERTY",
                  PropertyRecord.class,
                  STATIC_NAME,
                  STATIC_VALUE);

            // Lets callers write PROPERTY.NAME; it is the same Column object as STATIC_NAME.
            NAME = STATIC_NAME;
            VALUE = STATIC_VALUE;
        }

        @Override
        public ContentValues copyToContentValues(PropertyRecord record, ContentValuesBuilder builder) {

            // Two entries, NAME and VALUE; NAME is also the value later used in the where clause.
            return builder.start()
                          .put(NAME.name, record.getName())
                          .put(VALUE.name, record.getValue())
                          .end();
        }

        @Override
        public PropertyRecord initializeFromCursor(Cursor cursor) {

            // Index 0 is NAME and index 1 is VALUE, in constructor order. The name is passed to
            // the record's constructor, and the value comes in through a setter.
            PropertyRecord result = new PropertyRecord(cursor.getString(0));
            result.setValue(cursor.getString(1));

            // acceptChanges is the last step, so it runs after every setter and sees the fully
            // loaded state.
            result.acceptChanges();

            return result;
        }

        @Override
        public String getPrimaryKeyWhereClause() {

            // Yields "NAME = ?". The name itself is bound as an argument, so it is not placed into
            // the SQL text.
            return NAME.name + " = ?";
        }

        @Override
        public String[] getPrimaryKeyWhereClauseValues(PropertyRecord record) {

            // One value for the single ? in the clause.
            return new String[]{
                    record.getName()
            };
        }
    }

    /**
     * Twelve columns with ID first. Constructor positions 0 to 11 are the indexes
     * initializeFromCursor reads.
     */
    public static class ScenarioTable extends Table<ScenarioRecord> {

        static final Column STATIC_ID = new Column("ID", Affinity.INTEGER, KeyType.IDENTITY);
        static final Column STATIC_NAME = new Column("NAME", Affinity.TEXT);
        /**
         * Columns built with createExtension carry extension = true; only ID and NAME here are
         * plain columns.
         */
        static final Column STATIC_RANDOMIZE_PRESENTATIONS = Column.createExtension("RANDOMIZE_PRESENTATIONS",
                                                                                    Affinity.INTEGER);
        static final Column STATIC_MIN_DOWNTIME_MS = Column.createExtension("MIN_DOWNTIME_MS", Affinity.INTEGER);
        static final Column STATIC_MAX_DOWNTIME_MS = Column.createExtension("MAX_DOWNTIME_MS", Affinity.INTEGER);
        static final Column STATIC_CONCURRENT_PRESENTATIONS = Column.createExtension("CONCURRENT_PRESENTATIONS",
                                                                                     Affinity.INTEGER);
        static final Column STATIC_TOTAL_PRESENTATIONS = Column.createExtension("TOTAL_PRESENTATIONS",
                                                                                Affinity.INTEGER);
        /**
         * DELAYED_START stays in the list so every later position stays fixed. It is written as -1
         * on each save and skipped on load, which keeps index 8 onward aligned.
         */
        static final Column STATIC_DELAYED_START = Column.createExtension("DELAYED_START", Affinity.INTEGER);
        static final Column STATIC_SCENARIO_TIMEOUT_MS = Column.createExtension("SCENARIO_TIMEOUT_MS",
                                                                                Affinity.INTEGER);
        static final Column STATIC_MANUAL_MODE = Column.createExtension("MANUAL_MODE", Affinity.INTEGER);
        static final Column STATIC_DELAYED_START_TIMEOUT_MS = Column.createExtension("DELAYED_START_TIMEOUT_MS",
                                                                                     Affinity.INTEGER);
        static final Column STATIC_CONTROL_TYPE = Column.createExtension("CONTROL_TYPE", Affinity.INTEGER);

        public final Column ID;
        public final Column NAME;
        public final Column RANDOMIZE_PRESENTATIONS;
        public final Column MIN_DOWNTIME_MS;
        public final Column MAX_DOWNTIME_MS;
        public final Column CONCURRENT_PRESENTATIONS;
        public final Column TOTAL_PRESENTATIONS;
        public final Column DELAYED_START;
        public final Column SCENARIO_TIMEOUT_MS;
        public final Column MANUAL_MODE;
        public final Column DELAYED_START_TIMEOUT_MS;
        public final Column CONTROL_TYPE;

        public ScenarioTable() {

            super("SCENARIO",
                  ScenarioRecord.class,
                  STATIC_ID,
                  STATIC_NAME,
                  STATIC_RANDOMIZE_PRESENTATIONS,
                  STATIC_MIN_DOWNTIME_MS,
                  STATIC_MAX_DOWNTIME_MS,
                  STATIC_CONCURRENT_PRESENTATIONS,
                  STATIC_TOTAL_PRESENTATIONS,
                  STATIC_DELAYED_START,
                  STATIC_SCENARIO_TIMEOUT_MS,
                  STATIC_MANUAL_MODE,
                  STATIC_DELAYED_START_TIMEOUT_MS,
                  STATIC_CONTROL_TYPE);

            // Aliases of the static columns, assigned after super(...) returns.
            ID = STATIC_ID;
            NAME = STATIC_NAME;
            RANDOMIZE_PRESENTATIONS = STATIC_RANDOMIZE_PRESENTATIONS;
            MIN_DOWNTIME_MS = STATIC_MIN_DOWNTIME_MS;
            MAX_DOWNTIME_MS = STATIC_MAX_DOWNTIME_MS;
            CONCURRENT_PRESENTATIONS = STATIC_CONCURRENT_PRESENTATIONS;
            TOTAL_PRESENTATIONS = STATIC_TOTAL_PRESENTATIONS;
            DELAYED_START = STATIC_DELAYED_START;
            SCENARIO_TIMEOUT_MS = STATIC_SCENARIO_TIMEOUT_MS;
            MANUAL_MODE = STATIC_MANUAL_MODE;
            DELAYED_START_TIMEOUT_MS = STATIC_DELAYED_START_TIMEOUT_MS;
            CONTROL_TYPE = STATIC_CONTROL_TYPE;
        }

        @Override
        public ContentValues copyToContentValues(ScenarioRecord record, ContentValuesBuilder builder) {

            // ID is written too, so the values carry the record's current id.
            // RANDOMIZE_PRESENTATIONS holds getScenarioType().getId(), which initializeFromCursor
            // maps back with ScenarioType.fromId. MANUAL_MODE is written as 1 or 0, and
            // CONTROL_TYPE as the getIdentity of the control type.
            return builder.start()
                          .put(ID.name, record.getId())
                          .put(NAME.name, record.getName())
                          .put(RANDOMIZE_PRESENTATIONS.name, record.getScenarioType().getId())
                          .put(MIN_DOWNTIME_MS.name, record.getMinimumTargetDowntime())
                          .put(MAX_DOWNTIME_MS.name, record.getMaximumTargetDowntime())
                          .put(CONCURRENT_PRESENTATIONS.name, record.getConcurrentPresentedTargets())
                          .put(TOTAL_PRESENTATIONS.name, record.getTargetPresentationCount())
                          .put(DELAYED_START.name, -1)
                          .put(SCENARIO_TIMEOUT_MS.name, record.getTimeoutMilliseconds())
                          .put(MANUAL_MODE.name, record.isManualMode()
                                                         ? 1
                                                         : 0)
                          .put(DELAYED_START_TIMEOUT_MS.name, record.getDelayedStartTimeoutMilliseconds())
                          .put(CONTROL_TYPE.name, record.getScenarioControlType()
                                                        .getIdentity())
                          .end();
        }

        @Override
        public ScenarioRecord initializeFromCursor(Cursor cursor) {

            // Index 0 is ID, read as a long for the record constructor.
            ScenarioRecord result = new ScenarioRecord(cursor.getLong(0));

            result.setName(cursor.getString(1));
            // Column 2 is RANDOMIZE_PRESENTATIONS, which holds a ScenarioType id; fromId is the
            // counterpart of the getId call used on write.
            result.setScenarioType(ScenarioType.fromId(cursor.getInt(2)));
            result.setMinimumTargetDowntime(cursor.getInt(3));
            result.setMaximumTargetDowntime(cursor.getInt(4));
            result.setConcurrentPresentedTargets(cursor.getInt(5));
            // Index 7 is skipped, so the timeout is read at 8.
            result.setTargetPresentationCount(cursor.getInt(6));
            // index 7 is DELAYED_START
            result.setTimeoutMilliseconds(cursor.getInt(8));
            // Any non-zero value reads as true. A stored 1 gives manual mode, and so would a 5.
            result.setManualMode(cursor.getInt(9) != 0);
            result.setDelayedStartTimeoutMilliseconds(cursor.getInt(10));
            // Counterpart of getIdentity in copyToContentValues; the two must stay paired.
            result.setScenarioControlType(ScenarioControlType.getByIdentity(cursor.getInt(11)));

            // Runs after all eleven setters so it sees the fully loaded record.
            result.acceptChanges();

            return result;
        }

        @Override
        public String getPrimaryKeyWhereClause() {

            // Yields "ID = ?". The matching values array turns the id into text; for example, id
            // 42 becomes {"42"}.
            return ID.name + " = ?";
        }

        @Override
        public String[] getPrimaryKeyWhereClauseValues(ScenarioRecord record) {

            return new String[]{
                    Long.toString(record.getId())
            };
        }
    }

    /**
     * Seven columns per row: ID, the SCENARIO_ID and TARGET_PROFILE_ID longs, DISTANCE and OFFSET
     * as REAL, then the extension columns ORDINAL_POSITION and BOUND_LIFT_UNIT_SERIAL.
     */
    public static class ScenarioTargetTable extends Table<ScenarioTargetRecord> {

        static final Column STATIC_ID = new Column("ID", Affinity.INTEGER, KeyType.IDENTITY);
        static final Column STATIC_SCENARIO_ID = new Column("SCENARIO_ID", Affinity.INTEGER);
        static final Column STATIC_TARGET_PROFILE_ID = new Column("TARGET_PROFILE_ID", Affinity.INTEGER);
        /**
         * REAL column whose value is read back with getFloat at index 3; OFFSET follows the same
         * path at index 4.
         */
        static final Column STATIC_DISTANCE = new Column("DISTANCE", Affinity.REAL);
        static final Column STATIC_OFFSET = new Column("OFFSET", Affinity.REAL);
        /**
         * The two extension columns come last, at positions 5 and 6.
         */
        static final Column STATIC_ORDINAL_POSITION = Column.createExtension("ORDINAL_POSITION", Affinity.INTEGER);
        static final Column STATIC_BOUND_LIFT_UNIT_SERIAL = Column.createExtension("BOUND_LIFT_UNIT_SERIAL", Affinity.TEXT);

        public final Column ID;
        public final Column SCENARIO_ID;
        public final Column TARGET_PROFILE_ID;
        public final Column DISTANCE;
        public final Column OFFSET;
        public final Column ORDINAL_POSITION;
        public final Column BOUND_LIFT_UNIT_SERIAL;

        public ScenarioTargetTable() {

            super("SCENARIO_TARGET",
                  ScenarioTargetRecord.class,
                  STATIC_ID,
                  STATIC_SCENARIO_ID,
                  STATIC_TARGET_PROFILE_ID,
                  STATIC_DISTANCE,
                  STATIC_OFFSET,
                  STATIC_ORDINAL_POSITION,
                  STATIC_BOUND_LIFT_UNIT_SERIAL);

            ID = STATIC_ID;
            SCENARIO_ID = STATIC_SCENARIO_ID;
            TARGET_PROFILE_ID = STATIC_TARGET_PROFILE_ID;
            DISTANCE = STATIC_DISTANCE;
            OFFSET = STATIC_OFFSET;
            ORDINAL_POSITION = STATIC_ORDINAL_POSITION;
            BOUND_LIFT_UNIT_SERIAL = STATIC_BOUND_LIFT_UNIT_SERIAL;
        }

        @Override
        public ContentValues copyToContentValues(ScenarioTargetRecord record, ContentValuesBuilder builder) {

            // One entry per column in constructor order, including ID.
            return builder.start()
                          .put(ID.name, record.getId())
                          .put(SCENARIO_ID.name, record.getScenarioId())
                          .put(TARGET_PROFILE_ID.name, record.getTargetProfileId())
                          .put(DISTANCE.name, record.getDistance())
                          .put(OFFSET.name, record.getOffset())
                          .put(ORDINAL_POSITION.name, record.getOrdinalPosition())
                          .put(BOUND_LIFT_UNIT_SERIAL.name, record.getBoundLiftUnitSerial())
                          .end();
        }

        @Override
        public ScenarioTargetRecord initializeFromCursor(Cursor cursor) {

            // Indexes 0 to 6 follow the constructor order; the two id columns are read as longs.
            ScenarioTargetRecord result = new ScenarioTargetRecord(cursor.getLong(0));
            result.setScenarioId(cursor.getLong(1));
            result.setTargetProfileId(cursor.getLong(2));
            result.setDistance(cursor.getFloat(3));
            result.setOffset(cursor.getFloat(4));
            result.setOrdinalPosition(cursor.getInt(5));
            result.setBoundLiftUnitSerial(cursor.getString(6));

            // Called after all six setters, just before the record is returned.
            result.acceptChanges();

            return result;
        }

        @Override
        public String getPrimaryKeyWhereClause() {

            return ID.name + " = ?";
        }

        @Override
        public String[] getPrimaryKeyWhereClauseValues(ScenarioTargetRecord record) {

            // Example: a record with id 7 yields {"7"} for the "ID = ?" clause.
            return new String[]{
                    Long.toString(record.getId())
            };
        }
    }

    /**
     * Thirty-one columns in three groups. Indexes 0 to 7 are general columns, and 8 to 19 are
     * style, hits-required and points-per-hit for each of four zones. Indexes 20 to 30 are
     * extension columns: fall time, trigger style, display order, then the per-zone optional hits
     * and display names.
     */
    public static class TargetProfileTable extends Table<TargetProfileRecord> {

        static final Column STATIC_ID = new Column("ID", Affinity.INTEGER, KeyType.IDENTITY);
        static final Column STATIC_NAME = new Column("NAME", Affinity.TEXT);
        static final Column STATIC_BUILT_IN = new Column("BUILT_IN", Affinity.INTEGER);
        static final Column STATIC_SCENARIO_TARGET_ID = new Column("SCENARIO_TARGET_ID", Affinity.INTEGER);
        static final Column STATIC_TYPE = new Column("TYPE", Affinity.INTEGER);
        static final Column STATIC_COMPLETION_STYLE = new Column("COMPLETION_STYLE", Affinity.INTEGER);
        static final Column STATIC_COMPLETION_POINTS_REQ = new Column("COMPLETION_POINTS_REQ", Affinity.INTEGER);
        static final Column STATIC_TIMEOUT = new Column("TIMEOUT", Affinity.INTEGER);
        /**
         * Zone n's three columns start at index 8 + 3*(n-1). For example, zone 3 sits at 14, 15
         * and 16, which is where initializeFromCursor reads ZONE_3_STYLE, HIT_REQ and HIT_PTS.
         */
        static final Column STATIC_ZONE_1_STYLE = new Column("ZONE_1_STYLE", Affinity.INTEGER);
        static final Column STATIC_ZONE_1_HIT_REQ = new Column("ZONE_1_HIT_REQ", Affinity.INTEGER);
        static final Column STATIC_ZONE_1_HIT_PTS = new Column("ZONE_1_HIT_PTS", Affinity.INTEGER);
        static final Column STATIC_ZONE_2_STYLE = new Column("ZONE_2_STYLE", Affinity.INTEGER);
        static final Column STATIC_ZONE_2_HIT_REQ = new Column("ZONE_2_HIT_REQ", Affinity.INTEGER);
        static final Column STATIC_ZONE_2_HIT_PTS = new Column("ZONE_2_HIT_PTS", Affinity.INTEGER);
        static final Column STATIC_ZONE_3_STYLE = new Column("ZONE_3_STYLE", Affinity.INTEGER);
        static final Column STATIC_ZONE_3_HIT_REQ = new Column("ZONE_3_HIT_REQ", Affinity.INTEGER);
        static final Column STATIC_ZONE_3_HIT_PTS = new Column("ZONE_3_HIT_PTS", Affinity.INTEGER);
        static final Column STATIC_ZONE_4_STYLE = new Column("ZONE_4_STYLE", Affinity.INTEGER);
        static final Column STATIC_ZONE_4_HIT_REQ = new Column("ZONE_4_HIT_REQ", Affinity.INTEGER);
        static final Column STATIC_ZONE_4_HIT_PTS = new Column("ZONE_4_HIT_PTS", Affinity.INTEGER);
        /**
         * Extension columns follow all four zone groups, so each zone's HIT_OPT and DISPLAY_NAME
         * are not beside its other columns. HIT_OPT for zone n is at 22 + n and DISPLAY_NAME at 26
         * + n; zone 2 gives 24 and 28.
         */
        static final Column STATIC_FALL_TIME = Column.createExtension("FALL_TIME", Affinity.INTEGER);
        static final Column STATIC_TRIGGER_STYLE = Column.createExtension("TRIGGER_STYLE", Affinity.INTEGER);
        static final Column STATIC_DISPLAY_ORDER = Column.createExtension("DISPLAY_ORDER", Affinity.INTEGER);
        static final Column STATIC_ZONE_1_HIT_OPT = Column.createExtension("ZONE_1_HIT_OPT", Affinity.INTEGER);
        static final Column STATIC_ZONE_2_HIT_OPT = Column.createExtension("ZONE_2_HIT_OPT", Affinity.INTEGER);
        static final Column STATIC_ZONE_3_HIT_OPT = Column.createExtension("ZONE_3_HIT_OPT", Affinity.INTEGER);
        static final Column STATIC_ZONE_4_HIT_OPT = Column.createExtension("ZONE_4_HIT_OPT", Affinity.INTEGER);
        static final Column STATIC_ZONE_1_DISPLAY_NAME = Column.createExtension("ZONE_1_DISPLAY_NAME", Affinity.TEXT);
        static final Column STATIC_ZONE_2_DISPLAY_NAME = Column.createExtension("ZONE_2_DISPLAY_NAME", Affinity.TEXT);
        static final Column STATIC_ZONE_3_DISPLAY_NAME = Column.createExtension("ZONE_3_DISPLAY_NAME", Affinity.TEXT);
        static final Column STATIC_ZONE_4_DISPLAY_NAME = Column.createExtension("ZONE_4_DISPLAY_NAME", Affinity.TEXT);

        public final Column ID;
        public final Column NAME;
        public final Column BUILT_IN;
        public final Column SCENARIO_TARGET_ID;
        public final Column TYPE;
        public final Column COMPLETION_STYLE;
        public final Column COMPLETION_POINTS_REQ;
        public final Column TIMEOUT;
        public final Column ZONE_1_STYLE;
        public final Column ZONE_1_HIT_REQ;
        public final Column ZONE_1_HIT_PTS;
        public final Column ZONE_2_STYLE;
        public final Column ZONE_2_HIT_REQ;
        public final Column ZONE_2_HIT_PTS;
        public final Column ZONE_3_STYLE;
        public final Column ZONE_3_HIT_REQ;
        public final Column ZONE_3_HIT_PTS;
        public final Column ZONE_4_STYLE;
        public final Column ZONE_4_HIT_REQ;
        public final Column ZONE_4_HIT_PTS;
        public final Column FALL_TIME;
        public final Column TRIGGER_STYLE;
        public final Column DISPLAY_ORDER;
        public final Column ZONE_1_HIT_OPT;
        public final Column ZONE_2_HIT_OPT;
        public final Column ZONE_3_HIT_OPT;
        public final Column ZONE_4_HIT_OPT;
        public final Column ZONE_1_DISPLAY_NAME;
        public final Column ZONE_2_DISPLAY_NAME;
        public final Column ZONE_3_DISPLAY_NAME;
        public final Column ZONE_4_DISPLAY_NAME;

        public TargetProfileTable() {

            // This argument order fixes every index that initializeFromCursor hard-codes. Moving
            // or inserting a column anywhere but the end shifts all reads after it.
            super("TARGET_PROFILE",
                  TargetProfileRecord.class,
                  STATIC_ID,
                  STATIC_NAME, STATIC_BUILT_IN, STATIC_SCENARIO_TARGET_ID, STATIC_TYPE, STATIC_COMPLETION_STYLE,
                  STATIC_COMPLETION_POINTS_REQ, STATIC_TIMEOUT, STATIC_ZONE_1_STYLE, STATIC_ZONE_1_HIT_REQ,
                  STATIC_ZONE_1_HIT_PTS, STATIC_ZONE_2_STYLE, STATIC_ZONE_2_HIT_REQ, STATIC_ZONE_2_HIT_PTS,
                  STATIC_ZONE_3_STYLE, STATIC_ZONE_3_HIT_REQ, STATIC_ZONE_3_HIT_PTS, STATIC_ZONE_4_STYLE,
                  STATIC_ZONE_4_HIT_REQ, STATIC_ZONE_4_HIT_PTS, STATIC_FALL_TIME, STATIC_TRIGGER_STYLE,
                  STATIC_DISPLAY_ORDER, STATIC_ZONE_1_HIT_OPT, STATIC_ZONE_2_HIT_OPT, STATIC_ZONE_3_HIT_OPT,
                  STATIC_ZONE_4_HIT_OPT, STATIC_ZONE_1_DISPLAY_NAME, STATIC_ZONE_2_DISPLAY_NAME,
                  STATIC_ZONE_3_DISPLAY_NAME, STATIC_ZONE_4_DISPLAY_NAME);

            ID = STATIC_ID;
            NAME = STATIC_NAME;
            BUILT_IN = STATIC_BUILT_IN;
            SCENARIO_TARGET_ID = STATIC_SCENARIO_TARGET_ID;
            TYPE = STATIC_TYPE;
            COMPLETION_STYLE = STATIC_COMPLETION_STYLE;
            COMPLETION_POINTS_REQ = STATIC_COMPLETION_POINTS_REQ;
            TIMEOUT = STATIC_TIMEOUT;
            ZONE_1_STYLE = STATIC_ZONE_1_STYLE;
            ZONE_1_HIT_REQ = STATIC_ZONE_1_HIT_REQ;
            ZONE_1_HIT_PTS = STATIC_ZONE_1_HIT_PTS;
            ZONE_2_STYLE = STATIC_ZONE_2_STYLE;
            ZONE_2_HIT_REQ = STATIC_ZONE_2_HIT_REQ;
            ZONE_2_HIT_PTS = STATIC_ZONE_2_HIT_PTS;
            ZONE_3_STYLE = STATIC_ZONE_3_STYLE;
            ZONE_3_HIT_REQ = STATIC_ZONE_3_HIT_REQ;
            ZONE_3_HIT_PTS = STATIC_ZONE_3_HIT_PTS;
            ZONE_4_STYLE = STATIC_ZONE_4_STYLE;
            ZONE_4_HIT_REQ = STATIC_ZONE_4_HIT_REQ;
            ZONE_4_HIT_PTS = STATIC_ZONE_4_HIT_PTS;
            FALL_TIME = STATIC_FALL_TIME;
            TRIGGER_STYLE = STATIC_TRIGGER_STYLE;
            DISPLAY_ORDER = STATIC_DISPLAY_ORDER;
            ZONE_1_HIT_OPT = STATIC_ZONE_1_HIT_OPT;
            ZONE_2_HIT_OPT = STATIC_ZONE_2_HIT_OPT;
            ZONE_3_HIT_OPT = STATIC_ZONE_3_HIT_OPT;
            ZONE_4_HIT_OPT = STATIC_ZONE_4_HIT_OPT;
            ZONE_1_DISPLAY_NAME = STATIC_ZONE_1_DISPLAY_NAME;
            ZONE_2_DISPLAY_NAME = STATIC_ZONE_2_DISPLAY_NAME;
            ZONE_3_DISPLAY_NAME = STATIC_ZONE_3_DISPLAY_NAME;
            ZONE_4_DISPLAY_NAME = STATIC_ZONE_4_DISPLAY_NAME;
        }

        @Override
        public ContentValues copyToContentValues(TargetProfileRecord record, ContentValuesBuilder builder) {

            // BUILT_IN and FALL_TIME go in as 1 or 0, and each enum goes in as its getIdentity
            // value. initializeFromCursor reverses both, treating any non-zero integer as true and
            // mapping identities back with getByIdentity.
            return builder.start()
                          .put(ID.name, record.getId())
                          .put(NAME.name, record.getName())
                          .put(BUILT_IN.name, record.isBuiltInTargetProfile()
                                              ? 1
                                              : 0)
                          .put(SCENARIO_TARGET_ID.name, record.getParentScenarioTargetId())
                          .put(TYPE.name, record.getTargetStyle()
                                                .getIdentity())
                          .put(COMPLETION_STYLE.name, record.getCompletionStyle()
                                                            .getIdentity())
                          .put(COMPLETION_POINTS_REQ.name, record.getCompletionPointsRequired())
                          .put(TIMEOUT.name, record.getTimeoutMilliseconds())
                          .put(ZONE_1_STYLE.name, record.getZone1Style()
                                                        .getIdentity())
                          .put(ZONE_1_HIT_REQ.name, record.getZone1HitsRequired())
                          .put(ZONE_1_HIT_PTS.name, record.getZone1PointsPerHit())
                          .put(ZONE_2_STYLE.name, record.getZone2Style()
                                                        .getIdentity())
                          .put(ZONE_2_HIT_REQ.name, record.getZone2HitsRequired())
                          .put(ZONE_2_HIT_PTS.name, record.getZone2PointsPerHit())
                          .put(ZONE_3_STYLE.name, record.getZone3Style()
                                                        .getIdentity())
                          .put(ZONE_3_HIT_REQ.name, record.getZone3HitsRequired())
                          .put(ZONE_3_HIT_PTS.name, record.getZone3PointsPerHit())
                          .put(ZONE_4_STYLE.name, record.getZone4Style()
                                                        .getIdentity())
                          .put(ZONE_4_HIT_REQ.name, record.getZone4HitsRequired())
                          .put(ZONE_4_HIT_PTS.name, record.getZone4PointsPerHit())
                          .put(FALL_TIME.name, record.getFallTime()
                                               ? 1
                                               : 0)
                          .put(TRIGGER_STYLE.name, record.getExternalTriggerStyle()
                                                         .getIdentity())
                          .put(DISPLAY_ORDER.name, record.getDisplayOrder())
                          .put(ZONE_1_HIT_OPT.name, record.getZone1HitsOptional())
                          .put(ZONE_2_HIT_OPT.name, record.getZone2HitsOptional())
                          .put(ZONE_3_HIT_OPT.name, record.getZone3HitsOptional())
                          .put(ZONE_4_HIT_OPT.name, record.getZone4HitsOptional())
                          .put(ZONE_1_DISPLAY_NAME.name, record.getZone1DisplayName())
                          .put(ZONE_2_DISPLAY_NAME.name, record.getZone2DisplayName())
                          .put(ZONE_3_DISPLAY_NAME.name, record.getZone3DisplayName())
                          .put(ZONE_4_DISPLAY_NAME.name, record.getZone4DisplayName())
                          .end();
        }

        @Override
        public TargetProfileRecord initializeFromCursor(Cursor cursor) {

            // Each literal index below must equal that column's position in the constructor list.
            TargetProfileRecord result = new TargetProfileRecord(cursor.getLong(0));
            result.setName(cursor.getString(1));
            result.setBuiltInTargetProfile(cursor.getInt(2) != 0);
            // Index 3 is SCENARIO_TARGET_ID, read as a long into the parent scenario target id.
            result.setParentScenarioTargetId(cursor.getLong(3));
            result.setTargetStyle(TargetStyle.getByIdentity(cursor.getInt(4)));
            result.setCompletionStyle(TargetCompletionStyle.getByIdentity(cursor.getInt(5)));
            result.setCompletionPointsRequired(cursor.getInt(6));
            result.setTimeoutMilliseconds(cursor.getInt(7));
            // Zone 1 starts at 8; each following zone starts three indexes later, at 11, 14 and
            // 17.
            result.setZone1Style(ZoneStyle.getByIdentity(cursor.getInt(8)));
            result.setZone1HitsRequired(cursor.getInt(9));
            result.setZone1PointsPerHit(cursor.getInt(10));
            result.setZone2Style(ZoneStyle.getByIdentity(cursor.getInt(11)));
            result.setZone2HitsRequired(cursor.getInt(12));
            result.setZone2PointsPerHit(cursor.getInt(13));
            result.setZone3Style(ZoneStyle.getByIdentity(cursor.getInt(14)));
            result.setZone3HitsRequired(cursor.getInt(15));
            result.setZone3PointsPerHit(cursor.getInt(16));
            result.setZone4Style(ZoneStyle.getByIdentity(cursor.getInt(17)));
            result.setZone4HitsRequired(cursor.getInt(18));
            result.setZone4PointsPerHit(cursor.getInt(19));
            // Index 20 is FALL_TIME; a stored 1 or any other non-zero value reads as true.
            result.setFallTime(cursor.getInt(20) != 0);
            result.setExternalTriggerStyle(ExternalTriggerStyle.getByIdentity(cursor.getInt(21)));
            result.setDisplayOrder(cursor.getInt(22));
            // Indexes 23 to 26 are HIT_OPT for zones 1 to 4, read after DISPLAY_ORDER at 22.
            result.setZone1HitsOptional(cursor.getInt(23));
            result.setZone2HitsOptional(cursor.getInt(24));
            result.setZone3HitsOptional(cursor.getInt(25));
            result.setZone4HitsOptional(cursor.getInt(26));
            // Indexes 27 to 30 are the zone display names, the last columns of the table.
            result.setZone1DisplayName(cursor.getString(27));
            result.setZone2DisplayName(cursor.getString(28));
            result.setZone3DisplayName(cursor.getString(29));
            result.setZone4DisplayName(cursor.getString(30));

            // Called after all thirty setters, just before the record is returned.
            result.acceptChanges();

            return result;
        }

        @Override
        public String getPrimaryKeyWhereClause() {

            // Same "ID = ?" form as the other identity-keyed tables; the id is bound as text by
            // the method below.
            return ID.name + " = ?";
        }

        @Override
        public String[] getPrimaryKeyWhereClauseValues(TargetProfileRecord record) {

            return new String[]{
                    Long.toString(record.getId())
            };
        }
    }

    /**
     * Immutable description of one column. Constructors left out of a call default to affinity
     * NONE, nullable false, key type NONE and extension false. Each constructor ends in the
     * five-argument form, either directly or through the four-argument one.
     */
    public static class Column {

        public final String name;

        public final Affinity affinity;

        /**
         * Every column declared in this schema is built with false here.
         */
        public final boolean nullable;

        public final KeyType keyType;

        /**
         * Set to true only by createExtension or by passing true to the five-argument constructor.
         */
        public final boolean extension;

        public Column(String name) {

            this(name, Affinity.NONE, false, KeyType.NONE);
        }

        /**
         * Goes straight to the five-argument form with affinity NONE and no key.
         */
        public Column(String name, boolean nullable) {

            this(name, Affinity.NONE, nullable, KeyType.NONE, false);
        }

        public Column(String name, Affinity affinity) {

            this(name, affinity, false, KeyType.NONE);
        }

        public Column(String name, Affinity affinity, boolean nullable) {

            this(name, affinity, nullable, KeyType.NONE);
        }

        public Column(String name, Affinity affinity, KeyType keyType) {

            this(name, affinity, false, keyType);
        }

        public Column(String name, Affinity affinity, boolean nullable, KeyType keyType) {

            this(name, affinity, nullable, keyType, false);
        }

        public Column(String name, Affinity affinity, boolean nullable, KeyType keyType, boolean extension) {

            super();

            this.name = name;
            this.affinity = affinity;
            this.nullable = nullable;
            this.keyType = keyType;
            this.extension = extension;
        }

        /**
         * Same as Column(name, affinity) except that extension is true: the column is not nullable
         * and has no key.
         */
        public static Column createExtension(String name, Affinity affinity) {

            return new Column(name, affinity, false, KeyType.NONE, true);
        }
    }

    /**
     * Each constant's sqliteValue is the same text as the constant's own name.
     */
    public enum Affinity {

        TEXT("TEXT"),
        NUMERIC("NUMERIC"),
        INTEGER("INTEGER"),
        REAL("REAL"),
        NONE("NONE");

        public final String sqliteValue;

        Affinity(String sqliteValue) {

            this.sqliteValue = sqliteValue;
        }
    }

    /**
     * Table's constructor looks only for IDENTITY when choosing identityColumn. A PRIMARY column
     * such as PROPERTY.NAME is not picked up there.
     */
    public enum KeyType {

        NONE, PRIMARY, IDENTITY
    }
}
