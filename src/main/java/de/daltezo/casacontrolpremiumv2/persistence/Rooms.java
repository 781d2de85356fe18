/*
 * Maps room ControlItems to and from the room table. Queries return six fixed columns, and
 * loadFrom reads the current row by position, so the projection order and its indexes must stay in
 * step. Writes use replace, adding the id column only when the item carries one. Deletes match by
 * id or by equality constraints.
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

public class Rooms implements PersistableResource<ControlItem> {

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("room");
        // Both stay null when constraints is null or empty, so the query then returns every room.
        String selection = null;
        String[] selectionArgs = null;
        if (constraints != null) {
            if (constraints.keySet().size() > 0) {
                selection = "";
                selectionArgs = new String[constraints.keySet().size()];
            }
            int i = 0;
            // Each key becomes an equality test joined by and, and its value is bound in the same
            // pass so positions line up; {name=Kitchen, sortId=2} gives "name = ?  and sortId = ?
            // " with args [Kitchen, 2], in the map's iteration order.
            for (String key : constraints.keySet()) {
                String value = constraints.get(key);
                selection += i == 0 ? "" : " and ";
                selection += key + " = ? ";
                selectionArgs[i] = value;
                i++;
            }
        }
        // Rooms come back sorted by sortId ascending; this column order fixes the indexes loadFrom
        // uses.
        Cursor cursor = queryBuilder.query(db, new String[]{"id", "name", "ivIcon", "sortId", "roomUUID", "smartHomeId"}, selection, selectionArgs, null, null, "sortId ASC");
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("room");
        Cursor cursor = queryBuilder.query(db, new String[]{"id", "name", "ivIcon", "sortId", "roomUUID", "smartHomeId"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public ControlItem loadFrom(Cursor cursor) {
        // The caller must have moved the cursor onto a row; column 5, smartHomeId, becomes mcuId.
        ControlItem controlItem = new ControlItem();
        controlItem.setId(cursor.getInt(0));
        controlItem.setName(cursor.getString(1));
        controlItem.setResourceName(cursor.getString(2));
        controlItem.setSortId(cursor.getInt(3));
        controlItem.setRoomUUID(cursor.getString(4));
        controlItem.setMcuId(cursor.getInt(5));

        return controlItem;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        int deletionCount = db.delete("room", "id = ?", new String[]{String.valueOf(id)});
        return deletionCount > -1;
    }

    /**
     * Builds the same and-joined selection as getCursor, but a null map throws. An empty map
     * leaves an empty selection, which delete runs with no WHERE clause, removing every room.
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
        int deletionCount = db.delete("room", selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public void store(SQLiteDatabase db, List<ControlItem> records) {
        if (!records.isEmpty()) {
            // One ContentValues is cleared per record so fields of the previous room do not carry
            // over; ids of 0 or below are left out.
            ContentValues values = new ContentValues(4);
            for (ControlItem record : records) {
                values.clear();
                if(record.getId() > 0) {
                    values.put("id", record.getId());
                }
                values.put("name", record.getName());
                values.put("ivIcon", record.getResourceName());
                values.put("sortId", record.getSortId());
                values.put("roomUUID", record.getRoomUUID());
                values.put("smartHomeId", record.getMcuId());
                // replace inserts the row, or overwrites a row whose unique key the values
                // conflict with, so a record carrying an id takes that row's place.
                db.replace("room", null, values);
            }
        }
    }

    @Override
    public long store(SQLiteDatabase db, ControlItem record) {
        // Unlike the list version, any non-zero id is written, including a negative one; the row
        // id from replace is returned, or -1 on failure.
        ContentValues values = new ContentValues(5);
        if(record.getId() != 0) {
            values.put("id", record.getId());
        }
        else {
            values = new ContentValues(4);
        }
        values.put("name", record.getName());
        values.put("ivIcon", record.getResourceName());
        values.put("sortId", record.getSortId());
        values.put("roomUUID", record.getRoomUUID());
        values.put("smartHomeId", record.getMcuId());
        long storedId = db.replace("room", null, values);
        return storedId;
    }

    @Override
    public List<ControlItem> request() throws Exception {
        return Collections.emptyList();
    }


}
