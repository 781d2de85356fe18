/*
 * Maps CategoryUpdate objects to rows of the category_update table and back. getCursor and
 * getCursorById select the four columns in a fixed order that loadFrom reads by index. The store
 * methods write with replace, so a given id overwrites an existing row. request reads nothing and
 * yields an empty list.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.CategoryUpdate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CategoryUpdates implements PersistableResource<CategoryUpdate> {

	@Override
	public Cursor getCursor(SQLiteDatabase db, Map<String, String> parameters) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("category_update");

		String clause = null;
		String[] args = null;
		int index = 0;

		// Each map entry becomes an equality test joined by and, with keys written into the SQL as
		// they are and values bound as arguments. For example, {categoryId=3, smartHomeId=1} gives
		// "categoryId = ? and smartHomeId = ? " with args 3 and 1, in map iteration order. A null
		// or empty map leaves clause and args null, so all rows are selected.
		if (parameters != null) {
			if (parameters.keySet().size() > 0) {
				clause = "";
				args = new String[parameters.keySet().size()];
			}

			for (String key : parameters.keySet()) {
				String value = parameters.get(key);

				clause += (index == 0 ? "" : " and ") + key + " = ? ";
				args[index++] = value;
			}
		}

		Cursor cursor = query.query(db, new String[] { "id", "categoryId",
		        "smartHomeId", "lastUpdated" }, clause, args, null, null, null);
		return cursor;
	}

	@Override
	public Cursor getCursorById(SQLiteDatabase db, long id) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("category_update");

		Cursor cursor = query.query(db, new String[] { "id", "categoryId",
		        "smartHomeId", "lastUpdated" }, "id = ?",
		        new String[] {String.valueOf(id)}, null, null, null);
		return cursor;
	}

	@Override
	public CategoryUpdate loadFrom(Cursor cursor) {
		// Columns are read by position, so the projection in both cursor methods must stay id,
		// categoryId, smartHomeId, lastUpdated.
		CategoryUpdate categoryUpdate = new CategoryUpdate();
		categoryUpdate.setId(cursor.getInt(0));
		categoryUpdate.setCategoryId(cursor.getInt(1));
		categoryUpdate.setSmartHomeId(cursor.getInt(2));
		categoryUpdate.setLastUpdated(cursor.getLong(3));

		return categoryUpdate;
	}

	@Override
	public Boolean removeItem(SQLiteDatabase db, long id) {
    	// Returns true whether or not a row matched the id.
    	db.delete("category_update", "id = ?", new String[] { String.valueOf(id) });
    	
    	return true;
	}

	@Override
	public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> parameters) {
		return null;
	}

	@Override
	public void store(SQLiteDatabase db, List<CategoryUpdate> categoryUpdates) {
		// An empty list leaves the table untouched. Any other list replaces the whole table
		// contents, since all rows are deleted first.
		if (!categoryUpdates.isEmpty()) {
			db.delete("category_update", null, null);

			ContentValues values = new ContentValues(4);
			for (CategoryUpdate category : categoryUpdates) {
				values.clear();
				// Ids of zero or below are left out, so SQLite picks a new id for that row.
				if (category.getId() > 0) {
					values.put("id", category.getId());
				}
				values.put("categoryId", category.getCategoryId());
				values.put("smartHomeId", category.getSmartHomeId());
				values.put("lastUpdated", category.getLastUpdated());

				db.replace("category_update", null, values);
			}
		}
	}

	@Override
	public long store(SQLiteDatabase db, CategoryUpdate category) {
		ContentValues values = new ContentValues(4);

		// Unlike the list version, any nonzero id is written, including a negative one. The result
		// is the row id from replace, or -1 if the write fails.
		if (category.getId() != 0) {
			values.put("id", category.getId());
		} else {
			values = new ContentValues(3);
		}
		values.put("categoryId", category.getCategoryId());
		values.put("smartHomeId", category.getSmartHomeId());
		values.put("lastUpdated", category.getLastUpdated());

		return db.replace("category_update", null, values);
	}

	@Override
	public List<CategoryUpdate> request() throws Exception {
	    return Collections.emptyList();
	}
}
