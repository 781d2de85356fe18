/*
 * Maps Scene objects to the scene table. Queries return five columns that loadFrom reads by
 * position, with the active flag kept as 1 or 0. Storing a list wipes the table and writes each
 * scene without its _id. Storing one scene writes its _id when set, so replace can take the place
 * of that row.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.Scene;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Scenes implements PersistableResource<Scene> {

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("scene");

        // Both stay null for a null or empty map, so every scene is returned; otherwise each key
        // adds an and-joined equality test with its value bound at the same index.
        String selection = null;
        String[] selectionArgs = null;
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
        // Column order here fixes loadFrom's indexes: _id 0, name 1, mcuId 2, active 3, ivIcon 4.
        Cursor cursor = queryBuilder.query(db, new String[]{"_id", "name", "mcuId", "active", "ivIcon"},
                selection, selectionArgs, null, null, null);
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("scene");
        Cursor cursor = queryBuilder.query(db, new String[]{"_id", "name", "mcuId", "active", "ivIcon"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public Scene loadFrom(Cursor cursor) {
        Scene scene = new Scene();
        scene.setId(cursor.getInt(0));
        scene.setName(cursor.getString(1));
        scene.setMcuId(cursor.getInt(2));
        // Only a stored 1 makes the scene active.
        int active = cursor.getInt(3);
        scene.setActive(active == 1 ? Boolean.TRUE : Boolean.FALSE);
        scene.setResourceName(cursor.getString(4));
        return scene;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        // Returns true whenever delete returns, whatever number of rows it removed.
        db.delete("scene", "_id = ?", new String[]{String.valueOf(id)});
        return true;
    }

    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints) {
        // A null map throws; an empty one leaves an empty selection, which delete runs without a
        // WHERE clause, removing every scene.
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
        int deletionCount = db.delete("scene", selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public void store(SQLiteDatabase db, List<Scene> records) {
        // An empty list returns early, so existing scenes stay; otherwise the whole table is
        // rebuilt from records.
        if (!records.isEmpty()) {
            // Every row is removed first, so scenes absent from records are gone afterwards, and
            // the records' _id values are not written back.
            db.delete("scene", null, null);
            ContentValues values = new ContentValues(4);
            for (Scene record : records) {
                // The shared ContentValues is cleared so each scene starts from an empty set of
                // columns.
                values.clear();
                values.put("name", record.getName());
                values.put("mcuId", record.getMcuId());
                values.put("active", record.isActive() ? 1 : 0);
                values.put("ivIcon", record.getResourceName());
                db.replace("scene", null, values);
            }
        }
    }

    @Override
    public long store(SQLiteDatabase db, Scene record) {
        ContentValues values = new ContentValues(5);
        // A null id leaves _id out. A set id is written so replace overwrites a row whose unique
        // key conflicts, and the returned row id is -1 on failure.
        if (record.getId() != null) {
            values.put("_id", record.getId());
        }
        else {
            values = new ContentValues(4);
        }
        values.put("name", record.getName());
        values.put("mcuId", record.getMcuId());
        values.put("active", record.isActive() ? 1 : 0);
        values.put("ivIcon", record.getResourceName());
        long storedId = db.replace("scene", null, values);
        return storedId;
    }

    @Override
    public List<Scene> request() throws Exception {
        return Collections.emptyList();
    }
}
