/*
 * Declares how a resource is read from and written to an SQLiteDatabase: cursors by id or by
 * column-equality constraints, mapping the current cursor row to an entity, deleting, storing one
 * or many records, and requesting records to store.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public interface PersistableResource<E> {

    public Cursor getCursor(SQLiteDatabase db, Map<String, String> constraints);

    public Cursor getCursorById(SQLiteDatabase db, long id);

    public E loadFrom(Cursor cursor);

    public Boolean removeItem(SQLiteDatabase db, long id);
    public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> constraints);

    /**
     * Stores a list of records
     */
    public void store(SQLiteDatabase db, List<E> records);
    public long store(SQLiteDatabase db, E record);

    /**
     * Requests a list of records to be stored
     */
    public List<E> request() throws Exception;

}
