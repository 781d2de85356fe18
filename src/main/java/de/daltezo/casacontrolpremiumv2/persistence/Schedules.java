/*
 * Maps ScheduleItem objects to the schedule table. Queries return nine columns that loadFrom reads
 * by position, mapping temperature to thermostatValue and preset to presetStatus. Both store
 * methods treat an id of 0 as a new record and insert it without an id. Any other id goes through
 * replace, which overwrites a row whose unique key conflicts.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Schedules implements PersistableResource<ScheduleItem> {

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("schedule");
        // Both stay null for a null or empty map, so every schedule is returned.
        String selection = null;
        String[] selectionArgs = null;
        if (constraints != null) {
            if (constraints.keySet().size() > 0) {
                selection = "";
                selectionArgs = new String[constraints.keySet().size()];
            }
            int i = 0;
            // Each key adds an and-joined equality test and binds its value at the same index;
            // {controlItemId=7, days=Mo} gives "controlItemId = ?  and days = ? " with args [7,
            // Mo], in the map's iteration order.
            for (String key : constraints.keySet()) {
                String value = constraints.get(key);
                selection += i == 0 ? "" : " and ";
                selection += key + " = ? ";
                selectionArgs[i] = value;
                i++;
            }
        }
        // Positions 0 to 8 here are the indexes loadFrom reads.
        Cursor cursor = queryBuilder.query(db,
                new String[]{"id", "name", "days", "time", "onOffValue",
                        "dimmen", "temperature", "preset", "controlItemId"},
                selection, selectionArgs, null, null, null);
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("schedule");
        Cursor cursor = queryBuilder.query(db, new String[]{"id", "name", "days", "time", "onOffValue",
                        "dimmen", "temperature", "preset", "controlItemId"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public ScheduleItem loadFrom(Cursor cursor) {
        // Reads the cursor's current row. id and controlItemId are read as long, while days and
        // time are copied as text without parsing.
        ScheduleItem item = new ScheduleItem();
        item.setId(cursor.getLong(0));
        item.setName(cursor.getString(1));
        item.setDays(cursor.getString(2));
        item.setTime(cursor.getString(3));
        // Only a stored 1 reads as on.
        item.setOnOffValue(cursor.getInt(4) == 1);
        item.setDimmen(cursor.getInt(5));
        item.setThermostatValue(cursor.getInt(6));
        item.setPresetStatus(cursor.getInt(7));
        item.setControlItemId(cursor.getLong(8));
        return item;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        // The column is qualified with the table name; matching is by id alone.
        int deletionCount = db.delete("schedule", "schedule.id = ?", new String[]{String.valueOf(id)});
        return deletionCount > -1;
    }

    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints) {
        // A null map throws; an empty one leaves an empty selection, which delete runs without a
        // WHERE clause, clearing every schedule.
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
        int deletionCount = db.delete("schedule", selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public void store(SQLiteDatabase db, List<ScheduleItem> records) {
        if (!records.isEmpty()) {
            for (ScheduleItem record : records) {
                // A fresh ContentValues per record; an empty list writes nothing.
                ContentValues values = new ContentValues();
                // An id of 0 marks an unsaved schedule, so the id column is left out.
                if (record.getId() != 0L) {
                    values.put("id", record.getId());
                }
                values.put("name", record.getName());
                values.put("days", record.getDays());
                values.put("time", record.getTime());
                values.put("onOffValue", record.isOnOffValue() ? 1 : 0);
                values.put("dimmen", record.getDimmen());
                values.put("temperature", record.getThermostatValue());
                values.put("preset", record.getPresetStatus());
                values.put("controlItemId", record.getControlItemId());
                // The same id test picks the call: replace for a known id, insert otherwise.
                if (record.getId() != 0L) {
                    db.replace("schedule", null, values);
                }
                else {
                    db.insert("schedule", null, values);
                }
            }
        }
    }

    @Override
    public long store(SQLiteDatabase db, ScheduleItem record) {
        ContentValues values = new ContentValues();
        if (record.getId() != 0L) {
            values.put("id", record.getId());
        }
        values.put("name", record.getName());
        values.put("days", record.getDays());
        values.put("time", record.getTime());
        values.put("onOffValue", record.isOnOffValue() ? 1 : 0);
        values.put("dimmen", record.getDimmen());
        values.put("temperature", record.getThermostatValue());
        values.put("preset", record.getPresetStatus());
        values.put("controlItemId", record.getControlItemId());
        // Returns the row id from replace or insert, or -1 on failure; for example, id 0 inserts
        // and returns the newly assigned row id.
        long storedId = record.getId() != 0L ? db.replace("schedule", null, values) :
                db.insert("schedule", null, values);
        return storedId;
    }

    @Override
    public List<ScheduleItem> request() throws Exception {
        return Collections.emptyList();
    }
}
