/*
 * Maps smart home records to and from the device table of a SQLite database. Both cursor methods
 * select the same fifteen columns in the same order, and loadFrom reads them by position, so the
 * three must change together. The list store clears the table before inserting every item, while
 * the single-item store writes one row through replace and returns its row id.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.SmartHome;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SmartHomes implements PersistableResource<SmartHome> {
    @Override
    public Cursor getCursor(SQLiteDatabase db, Map<String, String> parameter) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("device");

        // No selection, grouping or sort order is given, so every row of device is returned in
        // whatever order the database yields.
        Cursor cursor = builder.query(db, new String[] {
                "id",
                "name",
                "username",
                "password",
                "ipAddress",
                "autoIpAddress",
                "gatewayId",
                "encryptKey",
                "state",
                "selected",
                "serialNumber",
                "smartHomeUUID",
                "longSerialNumber",
                "manufacturerNumber",
                "lastUpdated"}, null, null, null, null, null);
        return cursor;
    }

    @Override
    public Cursor getCursorById(SQLiteDatabase db, long id) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("device");

        // The id is bound as a string argument rather than joined into the SQL text; the cursor
        // holds only rows whose id equals it and can be empty.
        Cursor cursor = builder.query(db, new String[] {
                "id",
                "name",
                "username",
                "password",
                "ipAddress",
                "autoIpAddress",
                "gatewayId",
                "encryptKey",
                "state",
                "selected",
                "serialNumber",
                "smartHomeUUID",
                "longSerialNumber",
                "manufacturerNumber",
                "lastUpdated"}, "device.id = ?", new String[] {String.valueOf(id)}, null, null, null);
        return cursor;
    }

    @Override
    public SmartHome loadFrom(Cursor cursor) {
        SmartHome object = new SmartHome();
        // Indexes 0 to 14 follow the projection order in getCursor and getCursorById, and the
        // caller must already have moved the cursor onto a row.
        object.setId(cursor.getInt(0));
        object.setName(cursor.getString(1));
        object.setUsername(cursor.getString(2));
        object.setPassword(cursor.getString(3));
        object.setIpAddress(cursor.getString(4));
        object.setAutoIpAddress(cursor.getString(5));
        object.setGatewayId(cursor.getString(6));
        object.setEncryptKey(cursor.getString(7));
        object.setState(cursor.getInt(8));
        // selected is stored as an integer: 1 becomes true, while 0 or any other value becomes
        // false.
        int isSelected = cursor.getInt(9);
        object.setSelected(isSelected == 1);
        object.setSerialNumber(cursor.getString(10));
        object.setSmartHomeUUID(cursor.getString(11));
        object.setLongSerialNumber(cursor.getString(12));
        object.setManufactureNumber(cursor.getString(13));
        // lastUpdated is read as a long, matching what both store methods write.
        object.setLastUpdate(cursor.getLong(14));
        return object;
    }

    @Override
    public Boolean removeItem(SQLiteDatabase db, long id) {
        // Deletes the rows whose id matches; an id with no row deletes nothing.
        db.delete("device",
                "id = ?",
                new String[] { String.valueOf(id) });

        return true;
    }

    @Override
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> parameters) {
        return null;
    }

    @Override
    public List<SmartHome> request() throws Exception {
        return Collections.emptyList();
    }

    @Override
    public void store(SQLiteDatabase db, List<SmartHome> items) {
        // An empty list leaves the table untouched, so existing rows are cleared only when there
        // are items to replace them.
        if (!items.isEmpty()) {
            // delete all smart home in db
            db.delete("device", null, null);

            // The constructor argument is only an initial size; the values grow to hold the
            // fourteen columns put below, and this one instance is reused for every item.
            ContentValues values = new ContentValues(9);
            for (SmartHome item : items) {
                // Clearing drops the previous item's values, so no column carries over into the
                // next row.
                values.clear();
                values.put("name", item.getName());
                values.put("username", item.getUsername());
                values.put("password", item.getPassword());
                values.put("ipAddress", item.getIpAddress());
                values.put("autoIpAddress", item.getAutoIpAddress());
                values.put("gatewayId", item.getGatewayId());
                values.put("encryptKey", item.getEncryptKey());
                values.put("state", item.getState());
                // Booleans are written as 1 or 0, the form loadFrom turns back into true or false.
                values.put("selected", item.isSelected() ? 1 : 0);
                values.put("serialNumber", item.getSerialNumber());
                values.put("smartHomeUUID", item.getSmartHomeUUID());
                values.put("longSerialNumber", item.getLongSerialNumber());
                values.put("manufacturerNumber", item.getManufactureNumber());
                values.put("lastUpdated", item.getLastUpdate());
                // replace all records
                db.replace("device", null, values);
            }
        }
    }

    @Override
    public long store(SQLiteDatabase db, SmartHome item) {
        ContentValues values = new ContentValues(10);
        // A non-zero id means the item already has a row; putting it lets replace swap out the row
        // that conflicts on that id instead of adding another.
        if (item.getId() != 0) {
            values.put("id", item.getId());
        } else {
            // create the contentvalues without the id
            values = new ContentValues(9);
        }

        values.put("name", item.getName());
        values.put("username", item.getUsername());
        values.put("password", item.getPassword());
        values.put("ipAddress", item.getIpAddress());
        values.put("autoIpAddress", item.getAutoIpAddress());
        values.put("gatewayId", item.getGatewayId());
        values.put("encryptKey", item.getEncryptKey());
        values.put("state", item.getState());
        values.put("selected", item.isSelected() ? 1 : 0);
        values.put("serialNumber", item.getSerialNumber());
        values.put("smartHomeUUID", item.getSmartHomeUUID());
        values.put("longSerialNumber", item.getLongSerialNumber());
        values.put("manufacturerNumber", item.getManufactureNumber());
        values.put("lastUpdated", item.getLastUpdate());
        // replace the specific record
        return db.replace("device", null, values);
    }
}
