package de.daltezo.casacontrolpremiumv2.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the reads and writes of the persistable resources against cache.db. Each call opens the
 * database through the helper and closes it, and its cursor, before it returns; calls on one
 * instance run one at a time.
 */
public class DatabaseCache {

	@Inject
	private CacheHelper helper;

	/**
	 * Loads the rows that match the parameters (all rows for a null or empty map). When there are
	 * none, the resource's requested records are stored and returned instead.
	 */
	public synchronized <E> List<E> loadOrRequest(PersistableResource<E> resource,
			Map<String, String> parameters) throws Exception {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			List<E> items = new ArrayList<E>();
			Cursor cursor = resource.getCursor(db, parameters);
			try {
				// loadFrom reads the current row, so the cursor is moved onto each row first.
				while (cursor.moveToNext()) {
					items.add(resource.loadFrom(cursor));
				}
			} finally {
				cursor.close();
			}

			if (items.isEmpty()) {
				List<E> requested = resource.request();
				if (!requested.isEmpty()) {
					storeInTransaction(db, resource, requested);
					items.addAll(requested);
				}
			}
			return items;
		} finally {
			helper.close();
		}
	}

	/**
	 * Returns the row with this id, or null if there is none.
	 */
	public synchronized <E> E loadFromDBById(PersistableResource<E> resource, long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Cursor cursor = resource.getCursorById(db, id);
			try {
				return cursor.moveToFirst() ? resource.loadFrom(cursor) : null;
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Returns the row id the resource reports, or -1 if the write failed.
	 */
	public synchronized <E> long store(PersistableResource<E> resource, E item) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return resource.store(db, item);
		} finally {
			helper.close();
		}
	}

	/**
	 * Stores the whole list in one transaction and returns the same list.
	 */
	public synchronized <E> List<E> storeItems(PersistableResource<E> resource, List<E> items) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			storeInTransaction(db, resource, items);
			return items;
		} finally {
			helper.close();
		}
	}

	public synchronized <E> Boolean removeItemById(PersistableResource<E> resource, long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return resource.removeItem(db, id);
		} finally {
			helper.close();
		}
	}

	public synchronized <E> Boolean removeItemByParameters(PersistableResource<E> resource,
			Map<String, String> parameters) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			return resource.removeItemsByParameters(db, parameters);
		} finally {
			helper.close();
		}
	}

	private <E> void storeInTransaction(SQLiteDatabase db, PersistableResource<E> resource,
			List<E> items) {
		db.beginTransaction();
		try {
			resource.store(db, items);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
