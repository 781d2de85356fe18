/*
 * Maps ControlItem objects to and from rows of the controlItems SQLite table through the
 * PersistableResource interface. Reads go through getCursor or getCursorById, which both select
 * the same 23 columns in the same order. loadFrom then turns the cursor's current row into a
 * ControlItem by column position, so the two projection arrays and loadFrom must always change
 * together. Writes go through the two store methods, which insert when the item has no database id
 * and replace the row otherwise. Deletes filter either by _id or by column/value pairs.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import de.daltezo.casacontrolpremiumv2.domain.ControlItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ControlItems implements PersistableResource<ControlItem>{

	@Override
	public Cursor getCursor(SQLiteDatabase db, Map<String, String> parameters) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("controlItems");
		String where = null;
		String[] arguments = null;
		
		// A null map leaves where and arguments null, so the query returns every row. An empty map
		// does the same, because the clause is only started when there is at least one key.
		if(parameters != null){
			int i = 0;
			
			if(parameters.keySet().size() > 0){
				where = "";
				arguments = new String[parameters.keySet().size()];
			}
			
			// Each key becomes an equality test joined with "and", and its value goes into
			// arguments in the same loop so placeholder and argument positions stay aligned. For
			// {deviceId=3, roomId=5} this gives "deviceId = ?  and roomId = ? " with {"3","5"}, in
			// the map's iteration order. Keys are column names and are placed into the SQL text as
			// given.
			for (String key : parameters.keySet()) {
			    String val = parameters.get(key);
			    where += (i == 0 ? "" : " and ") + key + " = ? ";
			    arguments[i++] = val;
			}
		}
		
		// The column order here is the index order that loadFrom reads, from _id at 0 to socketId
		// at 22.
		return queryBuilder.query(
								db, 
								new String[] {"_id", "id", "name", "categoryId", "roomId","onOffValue", 
											  "value", "deviceId", "viwaType", "gatewayId","lampColor",
											  "lampBright", "deviceTypeId", "favorite", "id2",
											  "onOffValue2", "thermostatValue", "presetStatus", "deviceUUID", "deviceUUID2", "lastUpdated", "energyMeterValue", "socketId"}, 
								where, arguments, null, null, null);
	}

	@Override
	public Cursor getCursorById(SQLiteDatabase db, long dbId) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("controlItems");
		// Uses the same projection as getCursor, filtered to the single row whose _id equals dbId.
		return queryBuilder.query(
								db, 
								new String[] { "_id", "id", "name", "categoryId", "roomId","onOffValue", 
											   "value", "deviceId", "viwaType", "gatewayId","lampColor",
											   "lampBright", "deviceTypeId", "favorite", "id2",
											   "onOffValue2", "thermostatValue", "presetStatus", "deviceUUID", "deviceUUID2", "lastUpdated", "energyMeterValue", "socketId" }, 
											   "_id = ?", new String[] { String.valueOf(dbId)}, null, null, null);
	}

	/**
	 * Reads the row the cursor is positioned on by index, so it depends on the projection above.
	 * Integer flags become true only when they are exactly 1; any other stored value reads as
	 * false.
	 */
	@Override
	public ControlItem loadFrom(Cursor cursor) {
		ControlItem controlItem = new ControlItem();
		controlItem.setDbId(cursor.getInt(0));
		controlItem.setId(cursor.getInt(1));
		controlItem.setName(cursor.getString(2));
		controlItem.setCategoryId(cursor.getInt(3));
		controlItem.setRoomId(cursor.getInt(4));
		int onOffValue = cursor.getInt(5);
		controlItem.setOnOffValue(onOffValue == 1);
		controlItem.setValue(cursor.getInt(6));
		// The deviceId column is read into the McuId property, and store writes it back from McuId
		// the same way.
		controlItem.setMcuId(cursor.getInt(7));
		controlItem.setViwaType(cursor.getInt(8));
		controlItem.setGatewayId(cursor.getString(9));
		controlItem.setLampColor(cursor.getString(10));
		controlItem.setLampBright(cursor.getString(11));
		controlItem.setDeviceTypeId(cursor.getInt(12));
		int favorite = cursor.getInt(13);
		controlItem.setFavorite(favorite == 1);
		controlItem.setId2(cursor.getInt(14));
		int onOffValue2 = cursor.getInt(15);
		controlItem.setOnOffValue2(onOffValue2 == 1);
		controlItem.setThermostatValue(cursor.getInt(16));
		controlItem.setPresetStatus(cursor.getInt(17));
		controlItem.setDeviceUUID(cursor.getString(18));
		controlItem.setDeviceUUID2(cursor.getString(19));
		controlItem.setLastUpdate(cursor.getLong(20));
		// The energy value is kept as text. A null or empty string loads as 0.0; otherwise
		// Double.valueOf parses it, so "12.5" gives 12.5 and non-numeric text throws
		// NumberFormatException.
		String energyVal = cursor.getString(21);
		if(!TextUtils.isEmpty(energyVal)){
			controlItem.setEnergyMeterValue(Double.valueOf(energyVal));
		}else{
			controlItem.setEnergyMeterValue(0.00);
		}
		controlItem.setSocketId(cursor.getInt(22));
		return controlItem;
	}

	/**
	 * Returns an immutable empty list, so this resource supplies no items beyond what the table
	 * holds.
	 */
	@Override
	public List<ControlItem> request() throws Exception {
		return Collections.emptyList();
	}

	/**
	 * Writes each item with the same mapping as the single-item store, but drops the row ids
	 * returned by insert and replace.
	 */
	@Override
	public void store(SQLiteDatabase db, List<ControlItem> controlItems) {
		for(ControlItem controlItem : controlItems){
			
			ContentValues values = new ContentValues();
			
			// An item with a non-zero dbId keeps its _id, so replace targets that row. With 0 the
			// column is left out and SQLite assigns a new _id.
			if(controlItem.getDbId() != 0){
				values.put("_id", controlItem.getDbId());
			}
			
			values.put("id", controlItem.getId());
			values.put("name", controlItem.getName());
			values.put("categoryId", controlItem.getCategoryId());
			values.put("roomId", controlItem.getRoomId());
			values.put("onOffValue", controlItem.isOnOffValue() ? 1 : 0);
			values.put("value", controlItem.getValue());
			values.put("deviceId", controlItem.getMcuId());
			values.put("viwaType", controlItem.getViwaType());
			values.put("gatewayId", controlItem.getGatewayId());
			values.put("lampColor", controlItem.getLampColor());
			values.put("lampBright", controlItem.getLampBright());
			values.put("deviceTypeId", controlItem.getDeviceTypeId());
			values.put("favorite", controlItem.isFavorite() ? 1 : 0);
			values.put("id2", controlItem.getId2());
			values.put("onOffValue2", controlItem.isOnOffValue2() ? 1 : 0);
			values.put("thermostatValue", controlItem.getThermostatValue());
			values.put("presetStatus", controlItem.getPresetStatus());
			values.put("deviceUUID", controlItem.getDeviceUUID());
			values.put("deviceUUID2", controlItem.getDeviceUUID2());
			values.put("lastUpdated", controlItem.getLastUpdate());
			// Saved as the text form of the double, so 0.0 becomes "0.0", which matches the string
			// parse in loadFrom.
			values.put("energyMeterValue", String.valueOf(controlItem.getEnergyMeterValue()));
			values.put("socketId", controlItem.getSocketId());
			
			if(controlItem.getDbId() != 0){
				db.replace("controlItems", null, values);
			}else{
				db.insert("controlItems", null, values);
			}
		}
	}
	
	/**
	 * Returns the row id from replace or insert, which SQLiteDatabase reports as -1 when the write
	 * fails.
	 */
	@Override
	public long store(SQLiteDatabase db, ControlItem controlItem) {
		ContentValues values = new ContentValues();
		
		if(controlItem.getDbId() != 0){
			values.put("_id", controlItem.getDbId());
		}
		
		values.put("id", controlItem.getId());
		values.put("name", controlItem.getName());
		values.put("categoryId", controlItem.getCategoryId());
		values.put("roomId", controlItem.getRoomId());
		values.put("onOffValue", controlItem.isOnOffValue() ? 1 : 0);
		values.put("value", controlItem.getValue());
		values.put("deviceId", controlItem.getMcuId());
		values.put("viwaType", controlItem.getViwaType());
		values.put("gatewayId", controlItem.getGatewayId());
		values.put("lampColor", controlItem.getLampColor());
		values.put("lampBright", controlItem.getLampBright());
		values.put("deviceTypeId", controlItem.getDeviceTypeId());
		values.put("favorite", controlItem.isFavorite() ? 1 : 0);
		values.put("id2", controlItem.getId2());
		values.put("onOffValue2", controlItem.isOnOffValue2() ? 1 : 0);
		values.put("thermostatValue", controlItem.getThermostatValue());
		values.put("presetStatus", controlItem.getPresetStatus());
		values.put("deviceUUID", controlItem.getDeviceUUID());
		values.put("deviceUUID2", controlItem.getDeviceUUID2());
		values.put("lastUpdated", controlItem.getLastUpdate());
		values.put("energyMeterValue", String.valueOf(controlItem.getEnergyMeterValue()));
		values.put("socketId", controlItem.getSocketId());
		
		// replace removes any row with a conflicting _id and inserts these values, so columns are
		// not merged with the old row.
		if(controlItem.getDbId() != 0){
			return db.replace("controlItems", null, values);
		}else{
			return db.insert("controlItems", null, values);
		}
	}
	
	@Override
	public Boolean removeItem(SQLiteDatabase db, long controlItemId) {
		return db.delete("controlItems", "controlItems._id = ?", new String[]{String.valueOf(controlItemId)}) > -1;
	}
	
	/**
	 * Builds the same and-joined equality clause as getCursor from the map's keys and values. An
	 * empty map yields an empty where clause, which SQLiteDatabase.delete treats as no condition,
	 * so every row of the table is deleted.
	 */
	@Override
	public Boolean removeItemsByParameters(SQLiteDatabase db, Map<String, String> parameters) {
		int i = 0;
		
		String where = "";
		String[] arguments = new String[parameters.keySet().size()];
		
		for (String key : parameters.keySet()) {
		    String val = parameters.get(key);
		    where += (i == 0 ? "" : " and ") + key + " = ? ";
		    arguments[i++] = val;
		}
		return db.delete("controlItems", where, arguments) > -1;
	}
}
