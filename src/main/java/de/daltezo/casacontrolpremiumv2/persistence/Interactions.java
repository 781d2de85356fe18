package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.Interaction;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps the interaction table. loadFrom reads columns by position, so it depends on the projection
 * order used in both queries. The condition device and the action devices are kept in
 * conditionControlItem and interactionControlItem under the interaction's _id.
 */
public class Interactions implements PersistableResource<Interaction> {

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("interaction");

        String selection = null;
        String[] selectionArgs = null;
        // Keys become column names in the SQL text, and values are bound to placeholders in the
        // same order. A null or empty map returns every interaction.
        if (constraints != null) {
            if (constraints.keySet().size() > 0) {
                selection = "";
                selectionArgs = new String[constraints.keySet().size()];
            }
            int i = 0;
            for (String key : constraints.keySet()) {
                String value = constraints.get(key);
                selection += i == 0 ? "" : " and ";
                selection += key + " = ? ";
                selectionArgs[i] = value;
                i++;
            }
        }
        Cursor cursor = queryBuilder.query(db, new String[]{"_id", "name", "mcuId", "active", "ivIcon"},
                selection, selectionArgs, null, null, null);
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("interaction");
        Cursor cursor = queryBuilder.query(db, new String[]{"_id", "name", "mcuId", "active", "ivIcon"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public Interaction loadFrom(Cursor cursor) {
        Interaction interaction = new Interaction();
        interaction.setId(cursor.getInt(0));
        interaction.setName(cursor.getString(1));
        interaction.setMcuId(cursor.getLong(2));
        // Only a stored 1 reads as active.
        interaction.setActive(cursor.getInt(3) == 1);
        interaction.setResourceName(cursor.getString(4));
        return interaction;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        // Returns true whatever number of rows the delete removed.
        db.delete("interaction", "_id = ?", new String[]{String.valueOf(id)});
        return true;
    }

    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints) {
        // A null map throws here. An empty map gives an empty selection, which deletes every
        // interaction.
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
        int deletionCount = db.delete("interaction", selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public void store(SQLiteDatabase db, List<Interaction> records) {
        // An empty list writes nothing. Each record is stored as by the single-record form.
        for (Interaction record : records) {
            store(db, record);
        }
    }

    @Override
    public long store(SQLiteDatabase db, Interaction record) {
        ContentValues values = new ContentValues(5);
        // A null id writes no _id, so replace inserts a new row. A set id overwrites the
        // interaction with that id, so an edit keeps its id.
        if (record.getId() != null) {
            values.put("_id", record.getId());
        }
        values.put("name", record.getName());
        values.put("mcuId", record.getMcuId());
        values.put("active", record.isActive() ? 1 : 0);
        values.put("ivIcon", record.getResourceName());
        // Returns the row id written, or -1 if the write failed. The caller keys the
        // interaction's condition and action rows by it.
        long storedId = db.replace("interaction", null, values);
        return storedId;
    }

    @Override
    public List<Interaction> request() throws Exception {
        return Collections.emptyList();
    }
}
