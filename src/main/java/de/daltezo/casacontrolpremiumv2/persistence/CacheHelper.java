/*
 * Creates and migrates the local SQLite cache database. The constructor sets the file name and
 * schema version, SQLiteOpenHelper calls onCreate on first use to build all twelve tables from the
 * SQL constants, and it calls onUpgrade when a stored database has a lower version. New databases
 * get the current columns straight from the constants, so only older files go through the stepwise
 * upgrade.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;

public class CacheHelper extends SQLiteOpenHelper {

    /**
     * Each CREATE statement must describe its table as it is at the current VERSION, because
     * onCreate runs it unchanged and no upgrade step follows. A column added here also needs a
     * matching ALTER step in onUpgrade for databases that already exist.
     */
    public static final String CREATE_TABLE_CATEGORY_UPDATE = "CREATE TABLE category_update (id INTEGER PRIMARY KEY autoincrement, categoryId integer, smartHomeId integer, lastUpdated integer);";
    public static final String CREATE_TABLE_DEVICE = "CREATE TABLE device (id INTEGER PRIMARY KEY autoincrement, name TEXT, username TEXT, password TEXT, ipAddress TEXT, autoIpAddress TEXT, gatewayId TEXT, encryptKey TEXT, state integer, selected integer, lastUpdated integer, serialNumber TEXT, smartHomeUUID TEXT, manufacturerNumber TEXT, longSerialNumber TEXT );";
    public static final String CREATE_TABLE_ROOM = "CREATE TABLE room (id INTEGER PRIMARY KEY autoincrement, name TEXT, smartHomeId integer, sortId integer, roomUUID TEXT, ivIcon TEXT);";
    public static final String CREATE_TABLE_SCHEDULE = "CREATE TABLE schedule (id INTEGER PRIMARY KEY autoincrement, name TEXT, days TEXT, time TEXT, onOffValue integer, dimmen integer, temperature integer, preset integer, controlItemId integer);";

    /**
     * Rows are keyed by the autoincrement _id, and the text column id is an ordinary value.
     * socketId at the end is the column that the version 1 to 2 upgrade adds to older files.
     */
    private static final String CREATE_TABLE_CONTROL_ITEM = "create table controlItems (_id integer primary key autoincrement, id text, name text, categoryId integer, roomId integer, deviceId integer, onOffValue integer, viwaType integer, gatewayId text, lampBright text, lampColor text, value text, favorite integer, deviceTypeId integer, id2 integer, energyMeterValue text, onOffValue2 integer, deviceUUID TEXT, deviceUUID2 TEXT, lastUpdated integer, thermostatValue integer, presetStatus integer, socketId integer);";
    private static final String CREATE_TABLE_FAVORITE_ITEMS = "create table favoriteItems (id integer primary key, name text, deviceId integer, typeId integer, deviceTypeId integer, sortId integer, categoryId integer );";
    private static final String CREATE_TABLE_SCENE_CONTROL_ITEM = "create table sceneControlItem (_id integer primary key autoincrement, mcuId integer, controlItemId integer, sceneId integer, onOffValue integer, onOffValue2 integer, thermostatValue integer, presetStatus integer);";
    /**
     * id is an integer primary key without autoincrement, so SQLite assigns a row id whenever an
     * insert leaves it out.
     */
    private static final String CREATE_TABLE_CONTROL_ITEM_HISTORY = "create table controlItemHistory (id integer primary key, deviceId integer, mcuId integer, sceneId integer, time integer, onOffValue integer, onOffValue2 integer, thermostatValue integer, presetStatus integer, socketId integer);";
    private static final String CREATE_TABLE_SCENE_ITEM = "create table scene (_id integer primary key autoincrement, name text, mcuId integer, active integer, ivIcon text);";
    private static final String CREATE_TABLE_INTERACTION_ITEM = "create table interaction (_id integer primary key autoincrement, name text, mcuId integer, active integer, ivIcon text);";


    private static final String CREATE_TABLE_INTERACTION_CONTROL_ITEM = "create table interactionControlItem (_id integer primary key autoincrement, mcuId integer, controlItemId integer, interactionId integer, onOffValue integer, onOffValue2 integer, thermostatValue integer, presetStatus integer);";
    private static final String CREATE_TABLE_INTERACTION_IF_CONDITION_CONTROL_ITEM = "create table conditionControlItem (_id integer primary key autoincrement, mcuId integer, controlItemId integer, interactionId integer, onOffValue integer, onOffValue2 integer, thermostatValue integer, presetStatus integer);";

    private static final String NAME = "cache.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, passing
     * their stored version as oldVersion.
     */
    private static final int VERSION = 2;

    @Inject
    public CacheHelper(Context context) {
        // A null cursor factory gives the default cursors. The file is opened later by the
        // helper's getReadableDatabase or getWritableDatabase, not in this constructor.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only for a database with no schema yet. The order does not matter because no
        // statement refers to another table.
        db.execSQL(CREATE_TABLE_CONTROL_ITEM);
        db.execSQL(CREATE_TABLE_ROOM);
        db.execSQL(CREATE_TABLE_DEVICE);
        db.execSQL(CREATE_TABLE_FAVORITE_ITEMS);
        db.execSQL(CREATE_TABLE_SCHEDULE);
        db.execSQL(CREATE_TABLE_SCENE_ITEM);
        db.execSQL(CREATE_TABLE_SCENE_CONTROL_ITEM);
        db.execSQL(CREATE_TABLE_CONTROL_ITEM_HISTORY);
        db.execSQL(CREATE_TABLE_INTERACTION_ITEM);
        db.execSQL(CREATE_TABLE_INTERACTION_CONTROL_ITEM);
        db.execSQL(CREATE_TABLE_INTERACTION_IF_CONDITION_CONTROL_ITEM);
        db.execSQL(CREATE_TABLE_CATEGORY_UPDATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies one step per version, where case i moves the schema from i to i+1. An upgrade
        // from 1 to 2 therefore runs only case 1, and a later version needs its own new case
        // rather than a change to an earlier one.
        for(int i = oldVersion; i < newVersion; i++) {
            switch(i) {
                case 1:
                    db.execSQL("ALTER TABLE controlItems ADD COLUMN socketId integer default 0;");

                    // Existing history rows are deleted before the column is added, so every row
                    // left afterwards is written with a real socketId. controlItems keeps its
                    // rows, and they get 0 as their socketId.
                    db.execSQL("DELETE FROM controlItemHistory;");
                    db.execSQL("ALTER TABLE controlItemHistory ADD COLUMN socketId integer default 0;");
                    break;
                // Versions without a step pass through with no change.
                default:
                    break;
            }
        }
    }

}
