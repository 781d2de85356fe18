/*
 * Keeps per-scene settings of control items in a table chosen at construction, tied to their owner
 * through a configurable column. Queries return an eight-column cursor whose positions loadFrom
 * relies on. Writes always insert new rows and never replace, and deletes match _id or equality
 * constraints. On/off flags are stored as 1 or 0.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SceneItems implements PersistableResource<ControlItem> {

    /**
     * Target of every query, insert and delete; fixed for the instance's lifetime.
     */
    private final String table;

    /** The column holding the id of the item's owner, handed in through ControlItem.sceneId. */
    private final String ownerColumn;

    /**
     * Default binding: table sceneControlItem with sceneId as owner column.
     */
    public SceneItems() {
        this("sceneControlItem", "sceneId");
    }

    /**
     * Lets a subclass reuse the same columns and mapping on another table and owner column.
     */
    protected SceneItems(String table, String ownerColumn) {
        this.table = table;
        this.ownerColumn = ownerColumn;
    }

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        // Both stay null for a null or empty map, so every row of the table is returned.
        String selection = null;
        String[] selectionArgs = null;
        if (constraints != null) {
            if (constraints.keySet().size() > 0) {
                selection = "";
                selectionArgs = new String[constraints.keySet().size()];
            }
            int i = 0;
            // Each key adds an and-joined equality test and binds its value at the same index;
            // {mcuId=3} gives "mcuId = ? " with args [3].
            for (String key : constraints.keySet()) {
                String value = constraints.get(key);
                selection += i == 0 ? "" : " and ";
                selection += key + " = ? ";
                selectionArgs[i] = value;
                i++;
            }
        }
        // Positions 0 to 7 here are the indexes loadFrom reads; ownerColumn always sits at 3
        // whatever its name.
        Cursor cursor = queryBuilder.query(db,
                new String[]{"_id", "mcuId",
                        "controlItemId", ownerColumn,
                        "onOffValue", "onOffValue2", "thermostatValue",
                        "presetStatus"}, selection, selectionArgs, null, null, null);
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        Cursor cursor = queryBuilder.query(db, new String[]{"_id",
                        "mcuId", "controlItemId",
                        ownerColumn, "onOffValue",
                        "onOffValue2", "thermostatValue", "presetStatus"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public ControlItem loadFrom(Cursor cursor) {
        // Reads the cursor's current row. Column 0, _id, is not copied onto the item;
        // controlItemId fills dbId and the owner column fills sceneId.
        ControlItem item = new ControlItem();
        item.setMcuId(cursor.getInt(1));
        item.setDbId(cursor.getInt(2));
        item.setSceneId(cursor.getInt(3));
        // Only a stored 1 reads as on; 0 or any other number reads as off.
        int onOffValue = cursor.getInt(4);
        item.setOnOffValue(onOffValue == 1 ? Boolean.TRUE : Boolean.FALSE);
        onOffValue = cursor.getInt(5);
        item.setOnOffValue2(onOffValue == 1 ? Boolean.TRUE : Boolean.FALSE);
        item.setThermostatValue(cursor.getInt(6));
        item.setPresetStatus(cursor.getInt(7));
        return item;
    }

    @Override
    public void store(SQLiteDatabase db, List<ControlItem> records) {
        for (ControlItem item : records) {

            // A fresh ContentValues per item; an empty list inserts nothing, and since no _id is
            // written each call adds new rows.
            ContentValues values = new ContentValues();
            values.put("mcuId", item.getMcuId());
            values.put("controlItemId", item.getDbId());
            values.put(ownerColumn, item.getSceneId());
            // Flags go in as 1 or 0, matching the == 1 test in loadFrom.
            values.put("onOffValue", item.isOnOffValue() ? 1 : 0);
            values.put("onOffValue2", item.isOnOffValue2() ? 1 : 0);
            values.put("thermostatValue", item.getThermostatValue());
            values.put("presetStatus", item.getPresetStatus());
            db.insert(table, null, values);
        }
    }

    @Override
    public long store(SQLiteDatabase db, ControlItem record) {
        ContentValues values = new ContentValues();
        values.put("mcuId", record.getMcuId());
        values.put("controlItemId", record.getDbId());
        values.put(ownerColumn, record.getSceneId());
        values.put("onOffValue", record.isOnOffValue() ? 1 : 0);
        values.put("onOffValue2", record.isOnOffValue2() ? 1 : 0);
        values.put("thermostatValue", record.getThermostatValue());
        values.put("presetStatus", record.getPresetStatus());
        // insert returns the new row id, or -1 when the row could not be added.
        long storedId = db.insert(table, null, values);
        return storedId;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        int deletionCount = db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
        return deletionCount > -1;
    }

    /**
     * A null map throws; an empty one yields an empty selection, which delete runs without a WHERE
     * clause, clearing the whole table.
     */
    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints) {
        String selection = "";
        String[] selectionArgs = new String[constraints.keySet().size()];
        int i = 0;
        for (String key : constraints.keySet()) {
            String value = constraints.get(key);
            selection += i == 0 ? "" : " and ";
            selection += key + " = ? ";
            selectionArgs[i] = value;
            i++;
        }
        int deletionCount = db.delete(table, selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public List<ControlItem> request() throws Exception {
        return Collections.emptyList();
    }
}
