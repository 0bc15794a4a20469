/*
 * Creates and migrates the app's SQLite database. onCreate builds every table described by
 * Schema.TABLES, then calls onUpgrade with old version 0, so a new install replays the same
 * versioned statement list that an existing install runs when it upgrades. onUpgrade walks
 * SCHEMA_CHANGES from the start and executes, in array order, each statement whose version is
 * above the stored version and at or below the target. The list both changes table layouts and
 * seeds or rewrites the built-in TARGET_PROFILE rows, so many entries only work if the ones before
 * them have already run. The framework picks which callback fires by comparing the file's stored
 * version with DB_VERSION.
 */
package com.melvarix.controller.android.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Neither callback runs until the first getReadableDatabase or getWritableDatabase call on an
 * instance. The framework runs each callback inside a transaction, so a statement that throws
 * rolls back the whole create or upgrade and leaves the stored version unchanged, and the next
 * open tries again. Opening a file whose stored version is above DB_VERSION goes to the inherited
 * onDowngrade, which this class does not override.
 */
public class AtsDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * File name under the app's database directory; every table lives in this one file, so every
     * instance opens the same database whatever Context it is given.
     */
    private static final String DB_NAME = "ats_controller.db";
    /**
     * Ordered migration list, filled in by the static block below. onUpgrade depends on versions
     * never decreasing along the array, because it stops at the first entry above the target
     * version. Several entries find rows by NAME rather than ID. In version 16 the display orders
     * that version 14 assigned by both ID and NAME are set again by NAME alone, so a row whose ID
     * differed from the one version 14 expected still ends with the intended order; for example,
     * '2 Hits' gets 1 either way.
     */
    private static final SchemaChange[] SCHEMA_CHANGES;
    /**
     * Target version handed to the framework, and the upper bound when onCreate replays the list;
     * it equals the highest version in SCHEMA_CHANGES, 30. Adding a change needs both a new entry
     * with the next number and this constant raised to match. An entry above DB_VERSION hits the
     * break in onUpgrade and never runs, while raising the constant alone bumps the stored version
     * with nothing executed.
     */
    private static final int DB_VERSION = 30;

    static {
        // Inserts give their values by position, so each must supply exactly as many values as
        // TARGET_PROFILE has columns at that point in the replay: 20 up to version 12's first
        // entry, 22 after version 12 adds FALL_TIME and TRIGGER_STYLE, 23 after version 14 adds
        // DISPLAY_ORDER, 27 after version 21 adds the four HIT_OPT columns, and 31 after version
        // 25 adds the four display names. That is why version 14 inserts 'Popper x1' with 22
        // values before its alter statement, and why onCreate must build that table with exactly
        // 20 columns.
        SCHEMA_CHANGES = new SchemaChange[]{
                new SchemaChange(1, "insert into TARGET_PROFILE values(0,'Blank',1,-1,0,1,0,-1,1,3,5,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(1, "insert into TARGET_PROFILE values(1,'Silhouettes',1,-1,1,1,0,-1,1,1,10,1,2,5,1,2,3,2,1,-20)"),
                new SchemaChange(2, "insert into TARGET_PROFILE values(2,'Single Silhouette',1,-1,2,1,0,-1,1,1,10,1,2,5,1,2,3,0,0,0)"),
                new SchemaChange(3, "insert into TARGET_PROFILE values(3,'Single Zone Silhouette',1,-1,3,1,0,-1,1,3,10,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(4, "update TARGET_PROFILE set NAME = 'Tester (Any Zone)',  ZONE_2_STYLE = 1, ZONE_2_HIT_REQ = 3, ZONE_2_HIT_PTS = 5, ZONE_3_STYLE = 1, ZONE_3_HIT_REQ = 3, ZONE_3_HIT_PTS = 5, ZONE_4_STYLE = 1, ZONE_4_HIT_REQ = 3, ZONE_4_HIT_PTS = 5 where ID = 1"),
                new SchemaChange(4, "update TARGET_PROFILE set NAME = 'Dual Silhouettes', TYPE = 4 where ID = 2"),
                new SchemaChange(4, "update TARGET_PROFILE set NAME = '1 Hit', ZONE_1_HIT_REQ = 1 where ID = 3 "),
                new SchemaChange(4, "insert into TARGET_PROFILE values(4,'3 Hit',1,-1,3,1,0,-1,1,3,10,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(4, "insert into TARGET_PROFILE values(5,'1 Head/2 Chest',1,-1,2,2,0,-1,1,1,10,1,2,5,0,0,0,0,0,0)"),
                new SchemaChange(5, "update TARGET_PROFILE set NAME = 'Tester (Any Zone)',  ZONE_2_STYLE = 1, ZONE_2_HIT_REQ = 3, ZONE_2_HIT_PTS = 5, ZONE_3_STYLE = 1, ZONE_3_HIT_REQ = 3, ZONE_3_HIT_PTS = 5, ZONE_4_STYLE = 1, ZONE_4_HIT_REQ = 3, ZONE_4_HIT_PTS = 5 where ID = 0"),
                new SchemaChange(5, "update TARGET_PROFILE set NAME = 'Dual Silhouettes', TYPE = 4, ZONE_2_HIT_REQ = 2, ZONE_2_HIT_PTS = 5, ZONE_3_HIT_REQ = 2, ZONE_3_HIT_PTS = 3, ZONE_4_STYLE = 2, ZONE_4_HIT_REQ = 1 where ID = 1"),
                new SchemaChange(5, "update TARGET_PROFILE set NAME = 'Single Silhouette', TYPE = 2 where ID = 2"),
                new SchemaChange(6, "update TARGET_PROFILE set TYPE = 3 where ID = 2"),
                new SchemaChange(6, "update TARGET_PROFILE set TYPE = 1 where ID = 3"),
                new SchemaChange(6, "update TARGET_PROFILE set TYPE = 1 where ID = 4"),
                new SchemaChange(7, "delete from TARGET_PROFILE"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'1 Hit',1,-1,3,1,0,-1,1,1,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'2 Hits',1,-1,3,1,0,-1,1,2,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'3 Hits',1,-1,3,1,0,-1,1,3,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'4 Hits',1,-1,3,1,0,-1,1,4,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'5 Hits',1,-1,3,1,0,-1,1,5,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'30 Pts. [50/20/10]',1,-1,3,3,30,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'50 Pts. [50/20/10]',1,-1,3,3,50,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'70 Pts. [50/20/10]',1,-1,3,3,70,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'100 Pts. [50/20/10]',1,-1,3,3,100,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'150 Pts. [50/20/10]',1,-1,3,3,150,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'Failure to Stop 2T/1H',1,-1,3,2,0,-1,1,1,50,1,2,20,3,1,10,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'Failure to Stop 2CM/1H',1,-1,3,2,0,-1,1,1,50,1,2,20,0,0,0,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'1 Headshot',1,-1,3,1,0,-1,1,1,50,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'2 Headshots',1,-1,3,1,0,-1,1,2,50,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'3 Headshots',1,-1,3,1,0,-1,1,3,50,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'5 Headshots',1,-1,3,1,0,-1,1,5,50,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'100 Points [50/-50/-50]',1,-1,3,3,100,-1,1,0,50,2,0,-50,2,0,-50,0,0,0)"),
                new SchemaChange(7, "insert into TARGET_PROFILE values(NULL,'Hostage Taker',1,-1,4,1,0,-1,2,1,-200,2,1,-200,2,1,-200,1,1,75)"),
                new SchemaChange(8, "insert into TARGET_PROFILE values(NULL,'Unlimited Hits',1,-1,3,0,0,-1,1,0,50,3,0,20,3,0,10,0,0,0)"),
                new SchemaChange(9, "alter table SCENARIO add column RANDOMIZE_PRESENTATIONS INTEGER not null default 1"),
                new SchemaChange(9, "alter table SCENARIO add column MIN_DOWNTIME_MS INTEGER not null default 0"),
                new SchemaChange(9, "alter table SCENARIO add column MAX_DOWNTIME_MS INTEGER not null default 0"),
                new SchemaChange(9, "alter table SCENARIO add column CONCURRENT_PRESENTATIONS INTEGER not null default 1"),
                new SchemaChange(9, "alter table SCENARIO add column TOTAL_PRESENTATIONS INTEGER not null default 10"),
                new SchemaChange(9, "alter table SCENARIO add column DELAYED_START INTEGER not null default 0"),
                new SchemaChange(9, "alter table SCENARIO add column SCENARIO_TIMEOUT_MS INTEGER not null default -1"),
                new SchemaChange(9, "alter table SCENARIO_TARGET add column ORDINAL_POSITION INTEGER not null default 1"),
                new SchemaChange(10, "insert into TARGET_PROFILE values(NULL,'1 CM',1,-1,3,2,0,-1,0,0,0,1,1,20,0,0,0,0,0,0)"),
                new SchemaChange(10, "insert into TARGET_PROFILE values(NULL,'2 CM',1,-1,3,2,0,-1,0,0,0,1,2,20,0,0,0,0,0,0)"),
                new SchemaChange(11, "alter table SCENARIO add column MANUAL_MODE INTEGER not null default 0"),
                new SchemaChange(12, "insert into TARGET_PROFILE values(NULL,'20 Pts. [50/20/10]',1,-1,3,3,20,-1,1,0,50,1,0,20,1,0,10,0,0,0)"),
                new SchemaChange(12, "alter table TARGET_PROFILE add column FALL_TIME INTEGER not null default 0"),
                new SchemaChange(12, "alter table TARGET_PROFILE add column TRIGGER_STYLE INTEGER not null default 0"),
                new SchemaChange(13, "delete from PROPERTY where NAME = 'RestartIfNotConnectingSecs'"),
                new SchemaChange(14, "insert into TARGET_PROFILE values(NULL,'Popper x1',1,-1,5,2,0,-1,1,1,50,0,0,0,0,0,0,0,0,0,0,0)"),
                new SchemaChange(14, "alter table TARGET_PROFILE add column DISPLAY_ORDER INTEGER not null default 0"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 0 where ID = 1 and NAME = '1 Hit'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 1 where ID = 2 and NAME = '2 Hits'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 2 where ID = 3 and NAME = '3 Hits'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 3 where ID = 4 and NAME = '4 Hits'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 4 where ID = 5 and NAME = '5 Hits'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 11 where ID = 6 and NAME = '30 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 12 where ID = 7 and NAME = '50 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 13 where ID = 8 and NAME = '70 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 14 where ID = 9 and NAME = '100 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 15 where ID = 10 and NAME = '150 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 20 where ID = 11 and NAME = 'Failure to Stop 2T/1H'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 21 where ID = 12 and NAME = 'Failure to Stop 2CM/1H'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 30 where ID = 13 and NAME = '1 Headshot'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 31 where ID = 14 and NAME = '2 Headshots'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 32 where ID = 15 and NAME = '3 Headshots'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 33 where ID = 16 and NAME = '5 Headshots'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 40 where ID = 17 and NAME = '100 Points [50/-50/-50]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 50 where ID = 18 and NAME = 'Hostage Taker'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 60 where ID = 19 and NAME = 'Unlimited Hits'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 70 where ID = 20 and NAME = '1 CM'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 71 where ID = 21 and NAME = '2 CM'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 10 where ID = 22 and NAME = '20 Pts. [50/20/10]'"),
                new SchemaChange(14, "update TARGET_PROFILE set DISPLAY_ORDER = 80 where ID = 23 and NAME = 'Popper x1'"),
                new SchemaChange(14, "alter table SCENARIO_TARGET add column BOUND_LIFT_UNIT_SERIAL TEXT not null default ''"),
                new SchemaChange(15, "insert into TARGET_PROFILE values(NULL,'8 Hits',1,-1,3,1,0,-1,1,8,50,3,0,20,3,0,10,0,0,0,0,0,5)"),
                new SchemaChange(15, "insert into TARGET_PROFILE values(NULL,'12 Hits',1,-1,3,1,0,-1,1,12,50,3,0,20,3,0,10,0,0,0,0,0,6)"),
                new SchemaChange(15, "insert into TARGET_PROFILE values(NULL,'18 Hits',1,-1,3,1,0,-1,1,18,50,3,0,20,3,0,10,0,0,0,0,0,7)"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 0 where NAME = '1 Hit'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 1 where NAME = '2 Hits'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 2 where NAME = '3 Hits'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 3 where NAME = '4 Hits'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 4 where NAME = '5 Hits'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 11 where NAME = '30 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 12 where NAME = '50 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 13 where NAME = '70 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 14 where NAME = '100 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 15 where NAME = '150 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 20 where NAME = 'Failure to Stop 2T/1H'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 21 where NAME = 'Failure to Stop 2CM/1H'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 30 where NAME = '1 Headshot'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 31 where NAME = '2 Headshots'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 32 where NAME = '3 Headshots'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 33 where NAME = '5 Headshots'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 40 where NAME = '100 Points [50/-50/-50]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 50 where NAME = 'Hostage Taker'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 60 where NAME = 'Unlimited Hits'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 70 where NAME = '1 CM'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 71 where NAME = '2 CM'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 10 where NAME = '20 Pts. [50/20/10]'"),
                new SchemaChange(16, "update TARGET_PROFILE set DISPLAY_ORDER = 80 where NAME = 'Popper x1'"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'1 Hit - E Type',1,-1,6,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,90)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'2 Hits - E Type',1,-1,6,1,0,-1,1,2,10,3,0,10,3,0,10,0,0,0,0,0,91)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'3 Hits - E Type',1,-1,6,1,0,-1,1,3,10,3,0,10,3,0,10,0,0,0,0,0,92)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'4 Hits - E Type',1,-1,6,1,0,-1,1,4,10,3,0,10,3,0,10,0,0,0,0,0,93)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'5 Hits - E Type',1,-1,6,1,0,-1,1,5,10,3,0,10,3,0,10,0,0,0,0,0,94)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'1 Hit - F Type',1,-1,7,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,100)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'2 Hits - F Type',1,-1,7,1,0,-1,1,2,10,3,0,10,3,0,10,0,0,0,0,0,101)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'3 Hits - F Type',1,-1,7,1,0,-1,1,3,10,3,0,10,3,0,10,0,0,0,0,0,102)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'4 Hits - F Type',1,-1,7,1,0,-1,1,4,10,3,0,10,3,0,10,0,0,0,0,0,103)"),
                new SchemaChange(17, "insert into TARGET_PROFILE values(NULL,'5 Hits - F Type',1,-1,7,1,0,-1,1,5,10,3,0,10,3,0,10,0,0,0,0,0,104)"),
                new SchemaChange(18, "alter table SCENARIO add column DELAYED_START_TIMEOUT_MS INTEGER not null default -1"),
                new SchemaChange(18, "update SCENARIO set DELAYED_START_TIMEOUT_MS = 5000 where DELAYED_START = 1"),
                new SchemaChange(18, "update SCENARIO set DELAYED_START = -1"),
                new SchemaChange(19, "update SCENARIO_TARGET set TARGET_PROFILE_ID = (select ID from TARGET_PROFILE where NAME = '1 Hit') where TARGET_PROFILE_ID in (select ID from TARGET_PROFILE where NAME = 'Popper x1')"),
                new SchemaChange(19, "delete from TARGET_PROFILE where NAME = 'Popper x1'"),
                new SchemaChange(20, "insert into TARGET_PROFILE values(NULL,'Carbon - 1 Hit',1,-1,8,1,0,-1,1,1,10,3,0,10,3,0,10,3,0,10,0,0,110)"),
                new SchemaChange(20, "insert into TARGET_PROFILE values(NULL,'Carbon - 4 Hits',1,-1,8,2,0,-1,1,1,10,1,1,10,1,1,10,1,1,10,0,0,111)"),
                new SchemaChange(20, "insert into TARGET_PROFILE values(NULL,'Carbon - Unlimited Hits',1,-1,8,0,0,-1,1,0,10,3,0,10,3,0,10,3,0,10,0,0,112)"),
                new SchemaChange(21, "alter table TARGET_PROFILE add column ZONE_1_HIT_OPT INTEGER"),
                new SchemaChange(21, "alter table TARGET_PROFILE add column ZONE_2_HIT_OPT INTEGER"),
                new SchemaChange(21, "alter table TARGET_PROFILE add column ZONE_3_HIT_OPT INTEGER"),
                new SchemaChange(21, "alter table TARGET_PROFILE add column ZONE_4_HIT_OPT INTEGER"),
                new SchemaChange(21, "insert into TARGET_PROFILE values(NULL,'1-3 Hits',1,-1,3,1,0,-1,1,1,10,3,0,10,3,0,10,3,0,10,0,0,120,3,0,0,0)"),
                new SchemaChange(21, "insert into TARGET_PROFILE values(NULL,'1-5 Hits',1,-1,3,1,0,-1,1,1,10,3,0,10,3,0,10,3,0,10,0,0,121,5,0,0,0)"),
                new SchemaChange(22, "alter table SCENARIO add column CONTROL_TYPE INTEGER not null default 0"),
                new SchemaChange(23, "update SCENARIO_TARGET set TARGET_PROFILE_ID = (select ID from TARGET_PROFILE where NAME = '1 Hit') where TARGET_PROFILE_ID in (select ID from TARGET_PROFILE where NAME = 'Carbon - 1 Hit')"),
                new SchemaChange(23, "delete from TARGET_PROFILE where NAME = 'Carbon - 1 Hit'"),
                new SchemaChange(23, "update SCENARIO_TARGET set TARGET_PROFILE_ID = (select ID from TARGET_PROFILE where NAME = '1 Hit') where TARGET_PROFILE_ID in (select ID from TARGET_PROFILE where NAME = 'Carbon - 4 Hits')"),
                new SchemaChange(23, "delete from TARGET_PROFILE where NAME = 'Carbon - 4 Hits'"),
                new SchemaChange(23, "update SCENARIO_TARGET set TARGET_PROFILE_ID = (select ID from TARGET_PROFILE where NAME = '1 Hit') where TARGET_PROFILE_ID in (select ID from TARGET_PROFILE where NAME = 'Carbon - Unlimited Hits')"),
                new SchemaChange(23, "delete from TARGET_PROFILE where NAME = 'Carbon - Unlimited Hits'"),
                new SchemaChange(24, "update TARGET_PROFILE set ZONE_4_STYLE = 0, ZONE_4_HIT_PTS = 0, ZONE_1_HIT_PTS = 50, ZONE_2_HIT_PTS = 20 where NAME = '1-3 Hits'"),
                new SchemaChange(24, "update TARGET_PROFILE set ZONE_4_STYLE = 0, ZONE_4_HIT_PTS = 0, ZONE_1_HIT_PTS = 50, ZONE_2_HIT_PTS = 20 where NAME = '1-5 Hits'"),
                new SchemaChange(25, "alter table TARGET_PROFILE add column ZONE_1_DISPLAY_NAME TEXT not null default ''"),
                new SchemaChange(25, "alter table TARGET_PROFILE add column ZONE_2_DISPLAY_NAME TEXT not null default ''"),
                new SchemaChange(25, "alter table TARGET_PROFILE add column ZONE_3_DISPLAY_NAME TEXT not null default ''"),
                new SchemaChange(25, "alter table TARGET_PROFILE add column ZONE_4_DISPLAY_NAME TEXT not null default ''"),
                new SchemaChange(25, "update TARGET_PROFILE set ZONE_1_DISPLAY_NAME = 'Head', ZONE_2_DISPLAY_NAME = 'Inner Body', ZONE_3_DISPLAY_NAME = 'Outer Body', ZONE_4_DISPLAY_NAME = '' where TYPE = 3"),
                new SchemaChange(25, "update TARGET_PROFILE set ZONE_1_DISPLAY_NAME = 'Head', ZONE_2_DISPLAY_NAME = 'Inner Body', ZONE_3_DISPLAY_NAME = 'Outer Body', ZONE_4_DISPLAY_NAME = 'Hostage Taker' where TYPE = 4"),
                new SchemaChange(25, "update TARGET_PROFILE set ZONE_1_DISPLAY_NAME = '-', ZONE_2_DISPLAY_NAME = '-', ZONE_3_DISPLAY_NAME = '-', ZONE_4_DISPLAY_NAME = '-' where TYPE = 6"),
                new SchemaChange(25, "update TARGET_PROFILE set ZONE_1_DISPLAY_NAME = '-', ZONE_2_DISPLAY_NAME = '-', ZONE_3_DISPLAY_NAME = '-', ZONE_4_DISPLAY_NAME = '-' where TYPE = 7"),
                new SchemaChange(25, "insert into TARGET_PROFILE values(NULL,'1 Hit',1,-1,9,1,0,-1,1,1,10,3,0,20,3,0,10,0,0,0,0,0,210,1,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(25, "insert into TARGET_PROFILE values(NULL,'2 Hit',1,-1,9,1,0,-1,1,2,10,3,0,20,3,0,10,0,0,0,0,0,211,2,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(25, "insert into TARGET_PROFILE values(NULL,'3 Hit',1,-1,9,1,0,-1,1,3,10,3,0,20,3,0,10,0,0,0,0,0,212,3,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'4 Hit',1,-1,9,1,0,-1,1,4,10,3,0,20,3,0,10,0,0,0,0,0,213,4,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'5 Hit',1,-1,9,1,0,-1,1,5,10,3,0,20,3,0,10,0,0,0,0,0,214,5,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'1-3 Hits',1,-1,9,1,0,-1,1,1,10,3,0,20,3,0,10,0,0,0,0,0,215,3,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'1-5 Hits',1,-1,9,1,0,-1,1,1,10,3,0,20,3,0,10,0,0,0,0,0,216,5,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'1 CM',1,-1,9,2,0,-1,0,0,0,1,1,20,0,0,0,0,0,0,0,0,217,0,1,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'2 CM',1,-1,9,2,0,-1,0,0,0,1,2,20,0,0,0,0,0,0,0,0,218,0,2,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'20 Pts. [20/10]',1,-1,9,3,20,-1,1,0,10,1,0,20,1,0,10,0,0,0,0,0,219,0,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'30 Pts. [20/10]',1,-1,9,3,30,-1,1,0,10,1,0,20,1,0,10,0,0,0,0,0,220,0,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(26, "insert into TARGET_PROFILE values(NULL,'50 Pts. [20/10]',1,-1,9,3,50,-1,1,0,10,1,0,20,1,0,10,0,0,0,0,0,221,0,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '1 Hit' where NAME = '1 Hit - E Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '2 Hits' where NAME = '2 Hits - E Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '3 Hits' where NAME = '3 Hits - E Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '4 Hits' where NAME = '4 Hits - E Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '5 Hits' where NAME = '5 Hits - E Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '1 Hit' where NAME = '1 Hit - F Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '2 Hits' where NAME = '2 Hits - F Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '3 Hits' where NAME = '3 Hits - F Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '4 Hits' where NAME = '4 Hits - F Type'"),
                new SchemaChange(27, "update TARGET_PROFILE set NAME = '5 Hits' where NAME = '5 Hits - F Type'"),
                new SchemaChange(28, "insert into TARGET_PROFILE values(NULL,'1-3 Hits',1,-1,6,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,95,3,0,0,0,'-','-','-','-')"),
                new SchemaChange(28, "insert into TARGET_PROFILE values(NULL,'1-5 Hits',1,-1,6,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,96,5,0,0,0,'-','-','-','-')"),
                new SchemaChange(28, "insert into TARGET_PROFILE values(NULL,'1-3 Hits',1,-1,7,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,105,3,0,0,0,'-','-','-','-')"),
                new SchemaChange(28, "insert into TARGET_PROFILE values(NULL,'1-5 Hits',1,-1,7,1,0,-1,1,1,10,3,0,10,3,0,10,0,0,0,0,0,106,5,0,0,0,'-','-','-','-')"),
                new SchemaChange(29, "insert into TARGET_PROFILE values(NULL,'Unlimited Hits',1,-1,9,0,0,-1,1,0,10,3,0,20,3,0,10,0,0,0,0,0,230,0,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(29, "insert into TARGET_PROFILE values(NULL,'Unlimited Hits',1,-1,6,0,0,-1,1,0,10,3,0,10,3,0,10,0,0,0,0,0,97,0,0,0,0,'-','-','-','-')"),
                new SchemaChange(29, "insert into TARGET_PROFILE values(NULL,'Unlimited Hits',1,-1,7,0,0,-1,1,0,10,3,0,10,3,0,10,0,0,0,0,0,107,0,0,0,0,'-','-','-','-')"),
                new SchemaChange(30, "update TARGET_PROFILE set NAME = '2 Hits' where NAME = '2 Hit' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set NAME = '3 Hits' where NAME = '3 Hit' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set NAME = '4 Hits' where NAME = '4 Hit' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set NAME = '5 Hits' where NAME = '5 Hit' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 240 where NAME = '1-3 Hits' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 241 where NAME = '1-5 Hits' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 250 where NAME = '1 CM' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 251 where NAME = '2 CM' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 270 where NAME = '20 Pts. [20/10]' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 271 where NAME = '30 Pts. [20/10]' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 272 where NAME = '50 Pts. [20/10]' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "update TARGET_PROFILE set DISPLAY_ORDER = 290 where NAME = 'Unlimited Hits' and BUILT_IN = 1 and TYPE = 9"),
                new SchemaChange(30, "insert into TARGET_PROFILE values(NULL,'8 Hits',1,-1,9,1,0,-1,1,8,10,3,0,20,3,0,10,0,0,0,0,0,215,8,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(30, "insert into TARGET_PROFILE values(NULL,'9 Hits',1,-1,9,1,0,-1,1,9,10,3,0,20,3,0,10,0,0,0,0,0,216,9,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(30, "insert into TARGET_PROFILE values(NULL,'10 Hits',1,-1,9,1,0,-1,1,10,10,3,0,20,3,0,10,0,0,0,0,0,217,10,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(30, "insert into TARGET_PROFILE values(NULL,'12 Hits',1,-1,9,1,0,-1,1,12,10,3,0,20,3,0,10,0,0,0,0,0,219,12,0,0,0,'Left','Center','Right','')"),
                new SchemaChange(30, "insert into TARGET_PROFILE values(NULL,'18 Hits',1,-1,9,1,0,-1,1,18,10,3,0,20,3,0,10,0,0,0,0,0,225,18,0,0,0,'Left','Center','Right','')")};
    }

    /**
     * Passes a null cursor factory, so queries use the default cursor, and a null error handler,
     * so the framework's default corruption handling applies.
     */
    public AtsDatabaseOpenHelper(Context context) {
        // Only records the name and version; nothing is opened here, so schema errors surface on
        // the first database access rather than at construction.
        super(context, DB_NAME, null, DB_VERSION, null);
    }

    /**
     * Runs only when the database file has no stored version yet. Tables are created from the
     * Schema description first, because the replayed changes that follow insert rows and add
     * columns and need those tables to exist. A column built here must not also be added by an
     * alter table entry, since replaying that entry would fail on a duplicate column name.
     * TARGET_PROFILE must come out with exactly the 20 columns that the version 1 inserts supply.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // For each DB table...
        for (Schema.Table table : Schema.TABLES) {
            // Builds one statement of the form 'create table NAME ( COL AFFINITY primary key not
            // null, COL AFFINITY )'. For example, a non-nullable identity column followed by a
            // nullable plain column gets both the primary key and not null clauses on the first
            // and neither on the second.
            StringBuilder createTable = new StringBuilder();
            createTable.append("create table ");
            createTable.append(table.name);
            createTable.append(" ( ");
            // Tracks whether any column has been written yet, so the separator goes before each
            // emitted column except the first. Keying it on the loop position instead would leave
            // a leading comma whenever the first column is skipped.
            boolean first = true;
            // For each column...
            for (Schema.Column column : table.columns) {
                // Columns flagged as extensions are left out of the create statement entirely. If
                // every column of a table were flagged, the statement would have an empty column
                // list, which SQLite rejects, so each table needs at least one column written
                // here.
                if (column.extension) {
                    continue;
                }
                if (!first) {
                    createTable.append(", ");
                }
                createTable.append(column.name);
                createTable.append(" ");
                // The affinity's sqliteValue is written as the declared type after the column
                // name; SQLite derives the column's type affinity from it.
                createTable.append(column.affinity.sqliteValue);
                // Identity and primary keys get the same clause, and no autoincrement keyword is
                // added. SQLite allows only one primary key clause per table, so at most one
                // column of each table may carry either key type.
                if (column.keyType == Schema.KeyType.IDENTITY || column.keyType == Schema.KeyType.PRIMARY) {
                    createTable.append(" primary key");
                }
                // Nullability is the only constraint besides the key, and no defaults are written,
                // so an insert that omits a not-null column of a table built here fails.
                if (!column.nullable) {
                    createTable.append(" not null");
                }
                first = false;
            }
            createTable.append(" )");
            // A failure here throws out of onCreate. Because the framework wraps the callback in a
            // transaction, any tables already created in this pass are rolled back with it.
            db.execSQL(createTable.toString());
        }

        // Run any reference table data schema changes that are necessary.
        onUpgrade(db, 0, DB_VERSION);
    }

    /**
     * The framework calls this when the stored version is below DB_VERSION, and onCreate calls it
     * with 0. It applies each entry whose version v satisfies oldVersion < v <= newVersion, in
     * array order, so a device that skipped several releases runs every intermediate version in
     * one pass.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // data schema change list is ordered -- make the needed changes in sequence
        for (SchemaChange schemaChange : SCHEMA_CHANGES) {
            // Entries already applied are passed over without ending the loop. For example, an
            // upgrade from 17 to 30 skips every entry of versions 1 to 17, runs the version 18
            // change that adds DELAYED_START_TIMEOUT_MS, and then runs each later entry through
            // version 30.
            if (schemaChange.version > oldVersion) {
                // Because the array is sorted by version, the first entry past the target means
                // all the rest are past it too, so the loop ends instead of scanning them. With
                // newVersion 30, the highest version listed, this break is never reached.
                if (schemaChange.version > newVersion) {
                    break;
                }
                // Order inside one version matters as much as order between versions. In version
                // 18 the timeout is set to 5000 for rows with DELAYED_START = 1 before
                // DELAYED_START is overwritten to -1 for all rows; run the other way round, no row
                // would match and every timeout would stay -1. Likewise, version 19 moves scenario
                // targets to '1 Hit' before it deletes 'Popper x1'.
                db.execSQL(schemaChange.sql);
            }
        }
    }

    /**
     * Pairs a version number with one SQL statement. execSQL runs a single statement, so a change
     * that needs several statements is split into several entries with the same version.
     * Statements can be narrowed, as in version 30, whose updates add BUILT_IN = 1 and TYPE = 9:
     * the TYPE 3 '1-3 Hits' row from version 21 keeps display order 120, while the TYPE 9 one
     * moves to 240.
     */
    private static class SchemaChange {
        /**
         * Version at which the statement first applies; onUpgrade compares it with both the old
         * and the new version.
         */
        public final int version;
        /**
         * Full SQL text, executed as written with no bind arguments; string values such as profile
         * names are written inline as quoted literals.
         */
        public final String sql;
        /**
         * Private, and the class itself is private, so entries can only be built inside the
         * enclosing helper, as the static block does.
         */
        private SchemaChange(int version, String sql) {
            this.version = version;
            this.sql = sql;
        }
    }
}
