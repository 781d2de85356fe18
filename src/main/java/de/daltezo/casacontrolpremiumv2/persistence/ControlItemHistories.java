/*
 * Stores and reads snapshots of control item states in the controlItemHistory table. The query
 * methods select ten columns in the order loadFrom reads them by index, and getCursor returns the
 * newest rows first. The store methods stamp each row with the current clock time rather than the
 * time held by the object. Rows can be removed by id or by a map of column values, and request
 * returns an empty list.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.daltezo.casacontrolpremiumv2.domain.ControlItemHistory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ControlItemHistories implements PersistableResource<ControlItemHistory> {

	@Override
	public Cursor getCursor(SQLiteDatabase db, Map<String, String> parameters) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("controlItemHistory");

		String clause = null;
		String[] args = null;
		int index = 0;

		// Builds a clause of key = ? tests joined by and. For example, {deviceId=5, mcuId=2} gives
		// "deviceId = ? and mcuId = ? " with args 5 and 2. Null or empty parameters select every
		// row.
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
		
		// Rows are sorted by time descending so the most recent entries come first. The column
		// order here is the order loadFrom relies on.
		Cursor cursor = query.query(db, new String[] { "id",
		        "deviceId", "mcuId",
		        "sceneId", "time",
		        "onOffValue", "onOffValue2",
		        "thermostatValue", "presetStatus",
		        "socketId" }, clause, args, null, null, "time desc");
		return cursor;
	}

	@Override
	public Cursor getCursorById(SQLiteDatabase db, long id) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("controlItemHistory");

		Cursor cursor = query.query(db, new String[] { "id",
		        "deviceId", "mcuId",
		        "sceneId", "time",
		        "onOffValue", "onOffValue2",
		        "thermostatValue", "presetStatus",
		        "socketId" }, "id = ?",
		        new String[] {String.valueOf(id)}, null, null, null);
		return cursor;
	}

	@Override
	public ControlItemHistory loadFrom(Cursor cursor) {
		ControlItemHistory item = new ControlItemHistory();
		item.setId(cursor.getInt(0));
		// The deviceId column holds the control item's database id.
		item.setControlItemDbId(cursor.getInt(1));
		item.setMcuId(cursor.getInt(2));
		item.setSceneId(cursor.getInt(3));
		item.setTime(cursor.getLong(4));
		int onOff1 = cursor.getInt(5);
		// Only a stored 1 reads as on; 0 or any other number reads as off.
		item.setOnOffValue(onOff1 == 1 ? true : false);
		int onOff2 = cursor.getInt(6);
		item.setOnOffValue2(onOff2 == 1 ? true : false);
		item.setThermostatValue(cursor.getInt(7));
		item.setPresetStatus(cursor.getInt(8));
		item.setSocketId(cursor.getInt(9));

		return item;
	}

	@Override
	public Boolean removeItem(SQLiteDatabase db, long id) {
    	// Returns true whether or not a row had this id.
    	db.delete("controlItemHistory", "id = ?", new String[] { String.valueOf(id) });
    	return true;
	}

	@Override
	public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> parameters) {
		// Uses the same clause building as getCursor, but parameters must not be null. An empty
		// map gives an empty clause, so the delete has no condition and clears the table.
		String clause = "";
		String[] args = new String[parameters.keySet().size()];
		int index = 0;
		
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);

			clause += (index == 0 ? "" : " and ") + key + " = ? ";
			args[index++] = value;
		}
		
		long result = db.delete("controlItemHistory", clause, args);

		return result > -1;
	}

	@Override
	public void store(SQLiteDatabase db, List<ControlItemHistory> histories) {
		if (!histories.isEmpty()) {
			// One timestamp is taken before the loop, so every row from a single call shares the
			// same time and sorts together.
			long time = System.currentTimeMillis();
			
			ContentValues values = new ContentValues(9);
			for (ControlItemHistory history : histories) {
				// No id is put, so each replace inserts a new row instead of overwriting an
				// existing one.
				values.clear();
				values.put("deviceId", history.getControlItemDbId());
				values.put("mcuId", history.getMcuId());
				values.put("sceneId", history.getSceneId());
				values.put("time", time);
				values.put("onOffValue", history.isOnOffValue() == true ? 1 : 0);
				values.put("onOffValue2", history.isOnOffValue2() == true ? 1 : 0);
				values.put("thermostatValue", history.getThermostatValue());
				values.put("presetStatus", history.getPresetStatus());
				values.put("socketId", history.getSocketId());

				db.replace("controlItemHistory", null, values);
			}
		}
	}

	@Override
	public long store(SQLiteDatabase db, ControlItemHistory history) {
		ContentValues values = new ContentValues(9);

		// With a positive id, the row with that id is overwritten; otherwise the id is left out
		// and a new row is added. In both cases time is the current clock time, and the return
		// value is the row id, or -1 if replace fails.
		if (history.getId() > 0) {
			values.put("id", history.getId());
			values.put("deviceId", history.getControlItemDbId());
			values.put("mcuId", history.getMcuId());
			values.put("sceneId", history.getSceneId());
			values.put("time", System.currentTimeMillis());
			values.put("onOffValue", history.isOnOffValue() == true ? 1 : 0);
			values.put("onOffValue2", history.isOnOffValue2() == true ? 1 : 0);
			values.put("thermostatValue", history.getThermostatValue());
			values.put("presetStatus", history.getPresetStatus());
			values.put("socketId", history.getSocketId());
		} else {
			values = new ContentValues(8);
			values.put("deviceId", history.getControlItemDbId());
			values.put("mcuId", history.getMcuId());
			values.put("sceneId", history.getSceneId());
			values.put("time", System.currentTimeMillis());
			values.put("onOffValue", history.isOnOffValue() == true ? 1 : 0);
			values.put("onOffValue2", history.isOnOffValue2() == true ? 1 : 0);
			values.put("thermostatValue", history.getThermostatValue());
			values.put("presetStatus", history.getPresetStatus());
			values.put("socketId", history.getSocketId());
		}

		return db.replace("controlItemHistory", null, values);
	}

	@Override
	public List<ControlItemHistory> request() throws Exception {
	    return Collections.emptyList();
	}
}
