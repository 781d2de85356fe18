package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps the favoriteItems table to ControlItem. The row key is the item's id: a device id, or -1 and
 * -2 for the "all lamps" and "all sockets" tiles. loadFrom reads columns by position, so both
 * queries list them in the same order.
 */
public class FavoriteItems implements PersistableResource<ControlItem> {

    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("favoriteItems");
        String selection = null;
        String[] selectionArgs = null;
        // Keys go into the SQL text as column names, and values are bound to placeholders in the
        // same order. A null or empty map returns every favourite.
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
        // Rows come back ordered by sortId, ascending.
        Cursor cursor = queryBuilder.query(db, new String[]{"id", "name", "deviceId", "typeId",
                        "deviceTypeId", "sortId", "categoryId"},
                selection, selectionArgs, null, null, "sortId ASC");
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("favoriteItems");
        Cursor cursor = queryBuilder.query(db, new String[]{"id", "name", "deviceId", "typeId",
                        "deviceTypeId", "sortId", "categoryId"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public ControlItem loadFrom(Cursor cursor) {
        ControlItem item = new ControlItem();
        item.setId(cursor.getInt(0));
        item.setName(cursor.getString(1));
        // The deviceId column holds the mcuId, as in controlItems.
        item.setMcuId(cursor.getLong(2));
        item.setViwaType(cursor.getInt(3));
        item.setDeviceTypeId(cursor.getInt(4));
        item.setSortId(cursor.getInt(5));
        item.setCategoryId(cursor.getInt(6));
        // Every stored row is a favourite.
        item.setFavorite(true);
        return item;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        int deletionCount = db.delete("favoriteItems", "id = ?", new String[]{String.valueOf(id)});
        // delete returns zero or more rows, so this is true even when no row had this id.
        return deletionCount > -1;
    }

    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints) {
        // A null map throws here. An empty map gives an empty selection, which deletes every
        // favourite.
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
        int deletionCount = db.delete("favoriteItems", selection, selectionArgs);
        return deletionCount > -1;
    }

    @Override
    public void store(SQLiteDatabase db, List<ControlItem> records) {
        // An empty list writes nothing. Each record replaces the row with its id.
        for (ControlItem record : records) {
            store(db, record);
        }
    }

    @Override
    public long store(SQLiteDatabase db, ControlItem record) {
        ContentValues values = new ContentValues(7);
        // The id is always written, so storing a favourite again replaces its row, e.g. with a
        // new sortId.
        values.put("id", record.getId());
        values.put("name", record.getName());
        values.put("deviceId", record.getMcuId());
        values.put("typeId", record.getViwaType());
        values.put("deviceTypeId", record.getDeviceTypeId());
        values.put("sortId", record.getSortId());
        values.put("categoryId", record.getCategoryId());
        // Returns the row id, which is the item's id, or -1 if the write failed (the "all lamps"
        // tile's own id is -1 too).
        long storedId = db.replace("favoriteItems", null, values);
        return storedId;
    }

    @Override
    public List<ControlItem> request() throws Exception {
        return Collections.emptyList();
    }
}
