/*
 * Gives the rest of the app one entry point for reading and writing persisted smart homes, control
 * items, rooms, schedules, favorites, category updates, scenes, interactions and control item
 * histories. Filtered lookups build a map from column name to string value and pass it to the
 * injected DatabaseCache, together with the injected resource object for the table. The cache then
 * performs the load, store or delete. Several list loaders and store wrappers catch exceptions and
 * fall back to an empty list, 0 or -1, while the remaining methods let exceptions reach the
 * caller. Removing a scene or an interaction deletes its child items before the parent row.
 */
package de.daltezo.casacontrolpremiumv2.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.google.inject.Inject;

import de.daltezo.casacontrolpremiumv2.domain.CategoryUpdate;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.ControlItemHistory;
import de.daltezo.casacontrolpremiumv2.domain.Interaction;
import de.daltezo.casacontrolpremiumv2.domain.Scene;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {

	/**
	 * These fields are filled by the Guice injector. A DataManager created with new instead of
	 * through the injector leaves every field null.
	 */
	@Inject
	private Context context;
	
	/**
	 * Every load, store and delete in this class is routed through this cache, with one of the
	 * resource fields below naming the table.
	 */
	@Inject
	private DatabaseCache dbCache;
	
	@Inject
	private SmartHomes smartHomes;
	
	@Inject
	private ControlItems controlItems;
	
	@Inject
	private Schedules schedules;

	@Inject
	private FavoriteItems favoriteItems;
	
	@Inject
	private Rooms rooms;
	
	@Inject
	private CategoryUpdates categoryUpdates;
	
	@Inject
	private Scenes scenes;

	@Inject
	private SceneItems sceneItems;
	
	@Inject
	private ControlItemHistories controlItemHistories;

	@Inject
	private Interactions interactions;
	
	@Inject
	private InteractionItems interactionItems;
	
	@Inject
	private InteractionConditionItems interactionConditionItems;
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Convenience overload with no selection, so all rows of the table are returned.
	 */
	protected Cursor query(SQLiteOpenHelper dbHelper, String table,
			String[] columns) {
		return query(dbHelper, table, columns, null, null);
	}

	/**
	 * Opens the helper's readable database on each call. The caller owns the returned Cursor and
	 * has to close it.
	 */
	protected Cursor query(SQLiteOpenHelper dbHelper, String table,
			String[] columns, String selection, String[] parameters) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		return queryBuilder.query(dbHelper.getReadableDatabase(), columns,
				selection, parameters, null, null, null);
	}
	
	/**
	 * Control items are linked to a smart home through their deviceId column, which is matched
	 * here against the smart home's id. Any exception is printed and an immutable empty list is
	 * returned.
	 */
	public List<ControlItem> getControlItems(SmartHome smartHome) {
		List<ControlItem> items = null;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("deviceId", String.valueOf(smartHome.getId()));
		
		try {
			items = dbCache.loadOrRequest(controlItems, parameters);
		} catch (Exception e) {
			e.printStackTrace();
			items = Collections.emptyList();
		}
		
		return items;
	}
	
	/**
	 * Unlike getControlItems, exceptions reach the caller here. Only the first match is used, and
	 * an empty result gives null.
	 */
	public ControlItem getControlItemById(long controlItemDbId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("_id", String.valueOf(controlItemDbId));
		
		List<ControlItem> items = dbCache.loadOrRequest(controlItems, parameters);
		
		return items.size() > 0 ? items.get(0) : null;
	}
	
	public List<ScheduleItem> getScheduleItems(long controlItemDbId) {
		List<ScheduleItem> items = Collections.emptyList();
		
		try {
			// A positive id filters by controlItemId. An id of 0 or less hands a null map to the
			// cache instead.
			if(controlItemDbId > 0){
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("controlItemId", String.valueOf(controlItemDbId));
				items = dbCache.loadOrRequest(schedules, parameters);
			}else{
				items = dbCache.loadOrRequest(schedules, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty result is swapped for a new ArrayList so the caller can add to it. This
		// includes the Collections.emptyList left in place when loading throws.
		if(items.isEmpty()){
			items = new ArrayList<ScheduleItem>();
		}
		
		return items;
	}
	
	public ScheduleItem getScheduleItemById(long scheduleItemDbId) throws Exception{
		return dbCache.loadFromDBById(schedules, scheduleItemDbId);
	}
	
	/**
	 * The first schedule of the control item, or null if it has none.
	 */
	public ScheduleItem getScheduleItemsByControlItemId(long controlItemId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("controlItemId", String.valueOf(controlItemId));
		
		List<ScheduleItem> items = dbCache.loadOrRequest(schedules, parameters);
		
		return items.size() > 0 ? items.get(0) : null;
	}
	
	/**
	 * Returns the id reported by the cache, or -1 when storing throws.
	 */
	public long storeControlItem(ControlItem controlItem) {
		long controlItemDbId = 0;

		try {
			controlItemDbId = dbCache.store(controlItems, controlItem);
		} catch (Exception e) {
			e.printStackTrace();
			controlItemDbId = -1;
		}

		return controlItemDbId;
	}
	
	public long storeScheduleItem(ScheduleItem schedule) {
		long scheduleDbId = 0;

		try {
			scheduleDbId = dbCache.store(schedules, schedule);
		} catch (Exception e) {
			e.printStackTrace();
			scheduleDbId = -1;
		}

		return scheduleDbId;
	}
	
	public List<ControlItem> storeControlItems(List<ControlItem> items) throws Exception{
		return dbCache.storeItems(controlItems, items);
	}
	
	public List<ScheduleItem> storeScheduleItems(List<ScheduleItem> items) throws Exception{
		return dbCache.storeItems(schedules, items);
	}
	
	public Boolean removeControlItemById(long controlItemId) {
		return dbCache.removeItemById(controlItems, controlItemId);
	}
	
	public Boolean removeScheduleItemById(long scheduleItemId) throws Exception {
		return dbCache.removeItemById(schedules, scheduleItemId);
	}
	
	/**
	 * Removes the control items whose deviceId column equals the given smart-home id, the same
	 * link that getControlItems reads.
	 */
	public Boolean removeDeviceItemBySmartHomeId(long smartDeviceId){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("deviceId", String.valueOf(smartDeviceId));
		return dbCache.removeItemByParameters(controlItems, parameters);
	}
	
	/**
	 * Favorites come from their own resource and are loaded with no filter. A failed load gives an
	 * immutable empty list.
	 */
	public List<ControlItem> getFavoriteItems() {
		
		List<ControlItem> items;
		
		try {
			items = dbCache.loadOrRequest(favoriteItems, null);
		} catch (Exception e) {
			e.printStackTrace();
			items = Collections.emptyList();
		}
		
		return items;
	}
	
	/**
	 * Uses the same -1-on-exception convention as storeControlItem, but through the favorites
	 * resource.
	 */
	public long storeFavoriteItem(ControlItem favoriteItem) {
		long controlItemDbId = 0;

		try {
			controlItemDbId = dbCache.store(favoriteItems, favoriteItem);
		} catch (Exception e) {
			e.printStackTrace();
			controlItemDbId = -1;
		}

		return controlItemDbId;
	}
	
	public List<ControlItem> storeFavoriteItems(List<ControlItem> items) throws Exception{
		return dbCache.storeItems(favoriteItems, items);
	}
	
	public Boolean removeFavoriteById(long favoriteId) throws Exception {
		return dbCache.removeItemById(favoriteItems, favoriteId);
	}
	
	/**
	 * Deletes the schedules of one control item by matching controlItemId.
	 */
	public Boolean removeScheduleItemByControlItemId(long controlItemId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("controlItemId", String.valueOf(controlItemId));
		return dbCache.removeItemByParameters(schedules, parameters);
	}
	
	/**
	 * Rooms are held as ControlItem objects and stored through the rooms resource. Exceptions
	 * propagate.
	 */
	public long storeRoom(ControlItem room) throws Exception {
		return dbCache.store(rooms, room);
	}
	
	public List<ControlItem> storeRooms(List<ControlItem> controlItems) throws Exception{
		return dbCache.storeItems(rooms, controlItems);
	}
	
	/**
	 * A null smart home gives a new empty list without touching the database. Otherwise rooms are
	 * filtered by smartHomeId, and a failed load gives an immutable empty list.
	 */
	public List<ControlItem> getRooms(SmartHome smartHome) {
		List<ControlItem> items;
		
		if(smartHome == null){
			items = new ArrayList<ControlItem>();
		} else {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("smartHomeId", String.valueOf(smartHome.getId()));
			
			try {
				items = dbCache.loadOrRequest(rooms, parameters);
			} catch (Exception e) {
				e.printStackTrace();
				items = Collections.emptyList();
			}
		}
		
		return items;
	}
	
	public Boolean removeRoomBySmartHomeId(long smartHomeId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("smartHomeId", String.valueOf(smartHomeId));
		return dbCache.removeItemByParameters(rooms, parameters);
	}
	
	public ControlItem getRoomById(long roomDbId) throws Exception{
		return dbCache.loadFromDBById(rooms, roomDbId);
	}
	
	public Map<String, ControlItem> getRoomsMap() throws Exception {
		Map<String, ControlItem> roomItemsMap = new HashMap<String, ControlItem>();
		
		List<ControlItem> items = dbCache.loadOrRequest(rooms, null);
		
		// Rooms with a null or empty room UUID are left out. If two rooms share a UUID, the one
		// loaded later wins.
		for(ControlItem item : items){
			if(!TextUtils.isEmpty(item.getRoomUUID())){
				roomItemsMap.put(item.getRoomUUID(), item);
			}
		}
		
		return roomItemsMap;
	}
	
	/**
	 * Keyed by getCategoryId(). Duplicate category ids keep the last item loaded.
	 */
	public Map<Integer, CategoryUpdate> getCategoryUpdateMap(SmartHome smartHome) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("smartHomeId", String.valueOf(smartHome.getId()));
		
		Map<Integer, CategoryUpdate> categoryUpdateMap = new HashMap<Integer, CategoryUpdate>();
		List<CategoryUpdate> categoryUpdateItems = dbCache.loadOrRequest(categoryUpdates, parameters);
		for(CategoryUpdate categoryUpdateItem : categoryUpdateItems){
			categoryUpdateMap.put(categoryUpdateItem.getCategoryId(), categoryUpdateItem);
		}
		
		return categoryUpdateMap;
	}
	
	public long storeCategoryUpdate(SmartHome smartHome, CategoryUpdate categoryUpdate) {
		
		// Fills in the smart home's id only when the update has none, that is, 0.
		if(categoryUpdate.getSmartHomeId() == 0){
			categoryUpdate.setSmartHomeId(smartHome.getId());
		}
		
		long categoryUpdateId = 0;

		try {
			categoryUpdateId = dbCache.store(categoryUpdates, categoryUpdate);
		} catch (Exception e) {
			// A failed store is printed and the method returns 0, not the -1 used by the other
			// store wrappers.
			e.printStackTrace();
		}

		return categoryUpdateId;
	}
	
	public Boolean removeRoomById(long roomDbId) {
		return dbCache.removeItemById(rooms, roomDbId);
	}
	
	public long storeSmartHome(SmartHome smartHome) {
		long smartHomeId = 0;

		try {
			smartHomeId = dbCache.store(smartHomes, smartHome);
		} catch (Exception e) {
			e.printStackTrace();
			smartHomeId = -1;
		}

		return smartHomeId;
	}
	
	public Boolean removeSmartHomeById(long deviceDbId) {
		return dbCache.removeItemById(smartHomes, deviceDbId);
	}
	
	public List<SmartHome> getSmartHomes() {
		List<SmartHome> items;
		try {
			items = dbCache.loadOrRequest(smartHomes, null);
		} catch (Exception e) {
			e.printStackTrace();
			items = Collections.emptyList();
		}
		
		return items;
	}
	
	/**
	 * Returns the first smart home flagged as selected, in load order. It returns null when none
	 * is selected, or when loading failed, because getSmartHomes then yields an empty list.
	 */
	public SmartHome getCurrentSmartHome() {
		SmartHome smartHome = null;

		for (SmartHome item : getSmartHomes()) {
			if (item.isSelected()) {
				smartHome = item;
				break;
			}
		}

		return smartHome;
	}
	
	public Boolean removeControlItemByRoomId(long roomId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("roomId", String.valueOf(roomId));
		return dbCache.removeItemByParameters(controlItems, parameters);
	}
	
	public long storeSceneItem(Scene scene) throws Exception{
		return dbCache.store(scenes, scene);
	}
	
	public List<Scene> getScenes(SmartHome smartHome) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		
		long smartHomeId = smartHome.getId();
		// Only a positive smart-home id adds the mcuId entry; with 0 or less the cache receives an
		// empty map.
		if(smartHomeId > 0){
			parameters.put("mcuId", String.valueOf(smartHomeId));
		}
		
		return dbCache.loadOrRequest(scenes, parameters);
	}
	
	public List<ControlItem> getSceneControlItems(Integer sceneId) throws Exception {
		
		Map<String, String> parameters = new HashMap<String, String>();
		// String.valueOf on a null Integer produces the text "null" as the filter value.
		parameters.put("sceneId", String.valueOf(sceneId));

		return dbCache.loadOrRequest(sceneItems, parameters);
	}
	
	public Boolean removeSceneById(long sceneDbId) throws Exception {
		// Child scene items are removed first. If that call throws, the scene row stays in place.
		removeSceneSubItemsBySceneId(sceneDbId);
		return dbCache.removeItemById(scenes, sceneDbId);
	}
	
	public Boolean removeSceneSubItemsBySceneId(long sceneId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("sceneId", String.valueOf(sceneId));
		return dbCache.removeItemByParameters(sceneItems, parameters);
	}
	
	/**
	 * Stored through the sceneItems resource, the same one that removeSceneSubItemsBySceneId
	 * deletes from by sceneId.
	 */
	public List<ControlItem> storeSceneControlItems(List<ControlItem> items) throws Exception{
		return dbCache.storeItems(sceneItems, items);
	}
	
	public long storeControlItemItemHistory(ControlItemHistory historyItem) throws Exception{
		// Before storing, clears histories keyed by this item's control-item db id with a sceneId
		// of 0, so the new entry takes the place of the earlier one that is not bound to a scene.
		removeControlItemHistoryByControlItemId(historyItem.getControlItemDbId());
		return dbCache.store(controlItemHistories, historyItem);
	}
	
	/**
	 * Stores the batch without the per-item clearing that storeControlItemItemHistory performs
	 * first.
	 */
	public List<ControlItemHistory> storeControlItemsHistory(List<ControlItemHistory> items) throws Exception{
		return dbCache.storeItems(controlItemHistories, items);
	}
	
	/**
	 * Deletes the histories stored for the given scene.
	 */
	public Boolean removeControlItemHistoriesBySceneId(long sceneId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("sceneId", String.valueOf(sceneId));
		return dbCache.removeItemByParameters(controlItemHistories, parameters);
	}
	
	public Boolean removeControlItemHistoryByControlItemId(long controlItemId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("deviceId", String.valueOf(controlItemId));
		// Passes sceneId 0 alongside deviceId, so the delete is aimed at histories that are not
		// tied to a scene.
		parameters.put("sceneId", String.valueOf(0));
		return dbCache.removeItemByParameters(controlItemHistories, parameters);
	}
		
	public ControlItemHistory getControlItemHistoryByDeviceId(long deviceId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		// No sceneId entry is added here, so a history saved for a scene can match too. The first
		// one loaded is returned, or null when there is none.
		parameters.put("deviceId", String.valueOf(deviceId));
		List<ControlItemHistory> histories = dbCache.loadOrRequest(controlItemHistories, parameters);
		
		return !histories.isEmpty() ? histories.get(0) : null;
	}
	
	public long storeInteractionItem(Interaction interaction) throws Exception{
		return dbCache.store(interactions, interaction);
	}
	
	public long storeInteractionIfConditionItem(ControlItem ifConditionItem) throws Exception{
		return dbCache.store(interactionConditionItems, ifConditionItem);
	}
	
	public ControlItem getIfConditionItemByInteractionId(long interactionDbId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("interactionId", String.valueOf(interactionDbId));
		// An interaction's condition item is looked up by interactionId, and only the first match
		// is returned, or null.
		List<ControlItem> items = dbCache.loadOrRequest(interactionConditionItems, parameters);
		return items.size() > 0 ? items.get(0) : null;
	}
	
	public List<Interaction> getInteractions(SmartHome smartHome) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		
		long smartHomeId = smartHome.getId();
		// As in getScenes, the mcuId filter is added only for a positive smart-home id.
		if(smartHomeId > 0){
			parameters.put("mcuId", String.valueOf(smartHomeId));
		}
		
		return dbCache.loadOrRequest(interactions, parameters);
	}
	
	public List<ControlItem> getInteractionControlItems(Integer interactionId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("interactionId", String.valueOf(interactionId));

		return dbCache.loadOrRequest(interactionItems, parameters);
	}
	
	public Boolean removeInteractionById(long interactionDbId) throws Exception {
		// Removes the interaction's items before the interaction row. Its condition item is
		// removed separately through removeIfConditionByInteractionId.
		removeInteractionSubItemsByInteractionId(interactionDbId);
		return dbCache.removeItemById(interactions, interactionDbId);
	}
	
	public Boolean removeIfConditionByInteractionId(long interactionDbId) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("interactionId", String.valueOf(interactionDbId));
		return dbCache.removeItemByParameters(interactionConditionItems, parameters);
	}
	
	public Boolean removeInteractionSubItemsByInteractionId(long interactionId) throws Exception{
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("interactionId", String.valueOf(interactionId));
		return dbCache.removeItemByParameters(interactionItems, parameters);
	}
	
	public List<ControlItem> storeInteractionControlItems(List<ControlItem> items) throws Exception{
		return dbCache.storeItems(interactionItems, items);
	}
}
