/*
 * Connects an app to a smart-home hub through two channels. One is a cloud REST service that
 * stores the hub, its rooms, devices, device details and push tokens as JSON. The other is the
 * hub's own web forms, reached over plain HTTP at the hub's IP address, which take colon-separated
 * hex command strings. Cloud calls build a JSON body where they send one, let the inherited client
 * prepare the request, and copy a returned UUID or detail into the passed SmartHome or
 * ControlItem; on a non-OK response, parseErrors throws SmartHomeException when the server lists
 * errors. Most local calls first load a hub page and send the command or read only if that page
 * answers OK, with fixed sleeps before some read-backs.
 */
package de.daltezo.casacontrolpremiumv2.core.service;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import de.daltezo.casacontrolpremiumv2.SmartHomeException;
import de.daltezo.casacontrolpremiumv2.core.client.CasaControlClient;
import de.daltezo.casacontrolpremiumv2.domain.ControlItem;
import de.daltezo.casacontrolpremiumv2.domain.DeviceType;
import de.daltezo.casacontrolpremiumv2.domain.SmartHome;
import de.daltezo.casacontrolpremiumv2.domain.SmartHomeError;
import de.daltezo.casacontrolpremiumv2.domain.TimeItem;
import de.daltezo.casacontrolpremiumv2.home.ScheduleItem;
import de.daltezo.casacontrolpremiumv2.util.ApiUtils;
import de.daltezo.casacontrolpremiumv2.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds no state of its own beyond the client given to the superclass. Each method works on the
 * SmartHome and ControlItem it receives and writes results back into them, so later calls depend
 * on UUIDs and ids that earlier calls store there.
 */
public class CasaControlService extends SmarthomeService {

    /**
     * The client is kept by SmarthomeService, and every cloud call in this class uses it to
     * prepare each HttpRequest before the body is sent or the response is read.
     */
    public CasaControlService(CasaControlClient client) {
        super(client);
    }

    /**
     * Registers or updates the hub in the cloud and returns the same SmartHome carrying the UUID
     * the server assigned; later room, device and token calls put that UUID into their paths.
     * Returns null when the reply is not JSON, when it lacks smartHomeUUID, or when the request
     * fails and the server lists no errors.
     */
    public SmartHome configureSmartHome(SmartHome smartHome) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject smartHomeJSONObject = new JSONObject();
        try {
            // An empty manufacturer number is filled from the long serial number before the body
            // is built, so the stored object and the sent JSON agree; for example, a hub with no
            // manufacturer number sends its long serial in both fields.
            if (TextUtils.isEmpty(smartHome.getManufactureNumber())) {
                smartHome.setManufactureNumber(smartHome.getLongSerialNumber());
            }

            smartHomeJSONObject.put("manufacturerNumber", smartHome.getManufactureNumber());
            smartHomeJSONObject.put("currentIpAddress", smartHome.getIpAddress());
            smartHomeJSONObject.put("serialNumber", smartHome.getSerialNumber());
            smartHomeJSONObject.put("longSerialNumber", smartHome.getLongSerialNumber());
            smartHomeJSONObject.put("name", smartHome.getName());

            rootJSONObject.put("smartHome", smartHomeJSONObject);
        } catch (JSONException e) {
            // A failure while building the body only prints the trace, and the request is still
            // sent with whatever keys were added before it; the same pattern repeats in every
            // body-building block below.
            e.printStackTrace();
        }

        // The same string goes to the client and to send(), so both work from one identical body.
        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put("https://cloud.example/smarthome/rest/smarthome");
        // Preparation has to come before send(), because send() starts writing the body and the
        // underlying connection accepts no header changes after that.
        client.configureParagonRequest(request, data);

        request.send(data);

        // ok() reads the response code, which completes the exchange before body() is parsed.
        if (request.ok()) {
            try {
                final JSONObject result = new JSONObject(request.body());
                final String uuid = result.getString("smartHomeUUID");
                smartHome.setSmartHomeUUID(uuid);
                return smartHome;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // parseErrors throws if the body lists errors. If it returns normally, execution falls
            // through to the null at the end.
            parseErrors(request);
        }
        return null;
    }

    /**
     * Stores a push registration token under the hub's cloud UUID, so getSmartHomeUUID() must
     * already be set, for example by configureSmartHome. The platform and application name are
     * fixed strings and only the token varies. Returns true on an OK answer and false when the
     * request fails without listed errors.
     */
    public boolean registerMobileDevice(SmartHome smartHome, String registrationId) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceJSONObject = new JSONObject();
        try {
            deviceJSONObject.put("token", registrationId);
            deviceJSONObject.put("platform", "GCM");
            deviceJSONObject.put("applicationName", "ANDROID_PREMIUM");

            rootJSONObject.put("mobileDevice", deviceJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/smarthome/%s/mobile_device", smartHome.getSmartHomeUUID()));
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            return true;
        }
        parseErrors(request);
        return false;
    }

    /**
     * Removes one registration token from the hub's cloud record. The token travels as a path
     * segment, so there is no body and no send(); calling ok() is what issues the DELETE.
     */
    public boolean deleteMobileDevice(SmartHome smartHome, String registrationId) throws SmartHomeException {

        final HttpRequest request = HttpRequest.delete(String.format("https://cloud.example/smarthome/rest/smarthome/%s/mobile_device/%s", smartHome.getSmartHomeUUID(), registrationId));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            return true;
        }
        parseErrors(request);
        return false;
    }

    /**
     * Creates the room when it has no UUID yet and updates it otherwise. Both cases use PUT and
     * differ only in the last path segment. The server's roomUUID is written back into the same
     * ControlItem, so a newly created room can then be updated and can hold devices. Returns null
     * on a failed or unparsable reply.
     */
    public ControlItem createOrUpdateRoom(SmartHome smartHome, ControlItem roomControlItem) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject roomJSONObject = new JSONObject();
        try {
            roomJSONObject.put("name", roomControlItem.getName());
            roomJSONObject.put("position", roomControlItem.getSortId());
            // The icon is sent as the resource name plus .png, and parseRoomObject strips that
            // suffix again; for example, kitchen is sent as kitchen.png and read back as kitchen.
            roomJSONObject.put("iconUrl", roomControlItem.getResourceName() + ".png");

            rootJSONObject.put("room", roomJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        HttpRequest request;
        // Without a room UUID the final path segment stays blank, and that is how the create case
        // is addressed.
        if (TextUtils.isEmpty(roomControlItem.getRoomUUID())) {
            request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s", smartHome.getSmartHomeUUID(), ""));
        } else {
            request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s", smartHome.getSmartHomeUUID(), roomControlItem.getRoomUUID()));
        }
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            try {
                final JSONObject result = new JSONObject(request.body());
                final String uuid = result.getString("roomUUID");
                roomControlItem.setRoomUUID(uuid);
                return roomControlItem;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }
        return null;
    }

    /**
     * Creates or updates a device inside its room. The item's room UUID is part of the path, so
     * the room must have been saved first. Device type and manufacturer number pass through the
     * DeviceUtils mapping, which parseDeviceObject reverses from the manufacturer number. The
     * returned deviceUUID is stored into the item.
     */
    public ControlItem createOrUpdateDevice(SmartHome smartHome, ControlItem deviceControlItem) throws SmartHomeException {
        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceJSONObject = new JSONObject();
        try {
            deviceJSONObject.put("name", deviceControlItem.getName());
            deviceJSONObject.put("type", DeviceUtils.getIOSTypeId(deviceControlItem.getDeviceTypeId()));
            deviceJSONObject.put("manufacturerNumber", DeviceUtils.getIOSManufactureNumber(deviceControlItem.getDeviceTypeId()));
            deviceJSONObject.put("deviceId", deviceControlItem.getId());
            // The on/off flag travels as 1 or 0, which matches the status == 1 test used when
            // devices are read back.
            deviceJSONObject.put("status", deviceControlItem.isOnOffValue() ? 1 : 0);
            // socketId is sent only when it is positive. On read-back a missing socketId becomes
            // 0, so a zero or negative socket comes back as 0.
            if (deviceControlItem.getSocketId() > 0) {
                deviceJSONObject.put("socketId", deviceControlItem.getSocketId());
            }

            rootJSONObject.put("device", deviceJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        HttpRequest request;
        if (TextUtils.isEmpty(deviceControlItem.getDeviceUUID())) {
            request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s/device/%s", smartHome.getSmartHomeUUID(), deviceControlItem.getRoomUUID(), ""));
        } else {
            request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s/device/%s", smartHome.getSmartHomeUUID(), deviceControlItem.getRoomUUID(), deviceControlItem.getDeviceUUID()));
        }
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            try {
                final JSONObject result = new JSONObject(request.body());
                final String uuid = result.getString("deviceUUID");
                deviceControlItem.setDeviceUUID(uuid);
                return deviceControlItem;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }
        return null;
    }

    /**
     * Reloads the hub's cloud record into the passed SmartHome. It overwrites the identity fields,
     * stamps lastUpdate with the current time, and rebuilds rooms (with their devices) and push
     * tokens. Returns the same instance, or null when the body cannot be parsed or the request
     * fails without listed errors.
     */
    public SmartHome getSmartHomeConfiguration(SmartHome smartHome) throws SmartHomeException {

        final HttpRequest request = HttpRequest.get(String.format("https://cloud.example/smarthome/rest/smarthome/%s", smartHome.getSmartHomeUUID()));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            try {
                final JSONObject rootJSONObject = new JSONObject(request.body());
                final JSONObject shObject = rootJSONObject.getJSONObject("smartHome");
                // optString does not throw for a missing key, so an absent field overwrites the
                // local value instead of failing the whole parse.
                smartHome.setSmartHomeUUID(shObject.optString("smartHomeUUID"));
                smartHome.setName(shObject.optString("name"));
                smartHome.setLongSerialNumber(shObject.optString("longSerialNumber"));
                smartHome.setSerialNumber(shObject.optString("serialNumber"));
                smartHome.setManufactureNumber(shObject.optString("manufacturerNumber"));
                smartHome.setIpAddress(shObject.optString("currentIpAddress"));
                smartHome.setLastUpdate(System.currentTimeMillis());

                // rooms may arrive as a single object or as an array, and both shapes are
                // accepted. When rooms is absent or null, setRoomItems is not called and the rooms
                // already held stay in place.
                if (shObject.has("rooms") && !shObject.isNull("rooms")) {
                    final List<ControlItem> controlItems = new ArrayList<ControlItem>();
                    final Object json = shObject.get("rooms");
                    if (json instanceof JSONObject) {
                        final JSONObject roomObject = (JSONObject) json;
                        final ControlItem controlItem = parseRoomObject(roomObject);
                        controlItems.add(controlItem);
                    } else {
                        final JSONArray roomArray = shObject.getJSONArray("rooms");
                        final int count = roomArray.length();
                        for (int i = 0; i < count; i++) {
                            final JSONObject roomObject = roomArray.getJSONObject(i);
                            final ControlItem controlItem = parseRoomObject(roomObject);
                            controlItems.add(controlItem);
                        }
                    }
                    smartHome.setRoomItems(controlItems);
                }

                // Tokens follow the same object-or-array rule as rooms, and an absent or null list
                // leaves the current tokens untouched.
                if (shObject.has("mobileDevices") && !shObject.isNull("mobileDevices")) {
                    final List<String> tokens = new ArrayList<String>();
                    final Object json = shObject.get("mobileDevices");
                    if (json instanceof JSONObject) {
                        final JSONObject mobileDeviceObject = (JSONObject) json;
                        final String token = parseMobileDevice(mobileDeviceObject);
                        tokens.add(token);
                    } else {
                        final JSONArray mobileDeviceArray = shObject.getJSONArray("mobileDevices");
                        final int count = mobileDeviceArray.length();
                        for (int i = 0; i < count; i++) {
                            final JSONObject mobileDeviceObject = mobileDeviceArray.getJSONObject(i);
                            final String token = parseMobileDevice(mobileDeviceObject);
                            tokens.add(token);
                        }
                    }
                    smartHome.setDeviceTokens(tokens);
                }

                return smartHome;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }
        return null;
    }

    /**
     * Builds a room item, including its devices, from one JSON room. Missing fields take the
     * optString or optInt defaults instead of throwing.
     */
    private ControlItem parseRoomObject(JSONObject roomObject) throws JSONException {
        final ControlItem roomItem = new ControlItem();
        roomItem.setRoomUUID(roomObject.optString("roomUUID"));
        roomItem.setName(roomObject.optString("name"));
        roomItem.setSortId(roomObject.optInt("position"));
        String iconName = roomObject.optString("iconUrl");
        // replace removes every occurrence of .png, not only a trailing one; for example, lamp.png
        // becomes lamp.
        if (iconName.contains(".png")) {
            iconName = iconName.replace(".png", "");
        }
        roomItem.setResourceName(iconName);
        parseRoomDevices(roomItem, roomObject);
        return roomItem;
    }

    /**
     * Attaches the room's devices to roomItem and accepts either a single device object or an
     * array. When devices is absent or null, the room's control items are left unset.
     */
    private void parseRoomDevices(ControlItem roomItem, JSONObject roomObject) throws JSONException {
        if (roomObject.has("devices") && !roomObject.isNull("devices")) {
            final List<ControlItem> controlItems = new ArrayList<ControlItem>();
            final Object json = roomObject.get("devices");
            if (json instanceof JSONObject) {
                final JSONObject deviceObject = (JSONObject) json;
                final ControlItem controlItem = parseDeviceObject(roomItem, deviceObject);
                controlItems.add(controlItem);
            } else {
                final JSONArray deviceArray = roomObject.getJSONArray("devices");
                final int dCount = deviceArray.length();
                for (int d = 0; d < dCount; d++) {
                    final JSONObject deviceObject = deviceArray.getJSONObject(d);
                    final ControlItem controlItem = parseDeviceObject(roomItem, deviceObject);
                    controlItems.add(controlItem);
                }
            }
            roomItem.setControlItems(controlItems);
        }
    }

    /**
     * Maps one JSON device to a ControlItem that takes its room UUID from roomItem. The device
     * type id is rebuilt from manufacturerNumber alone through DeviceUtils, and the category is
     * derived from that id.
     */
    private ControlItem parseDeviceObject(ControlItem roomItem, JSONObject deviceObject) {
        final ControlItem controlItem = new ControlItem();
        controlItem.setRoomUUID(roomItem.getRoomUUID());
        controlItem.setDeviceUUID(deviceObject.optString("deviceUUID"));
        controlItem.setId(deviceObject.optInt("deviceId"));
        controlItem.setSocketId(deviceObject.optInt("socketId", 0));
        controlItem.setName(deviceObject.optString("name"));
        // Only status 1 counts as on. A missing status defaults to 0, and any other value reads as
        // off.
        controlItem.setOnOffValue(deviceObject.optInt("status", 0) == 1);
        final int iOSDeviceType = deviceObject.optInt("type");
        final int iOSManufactureNumber = deviceObject.optInt("manufacturerNumber");
        final int myManufactureNumber = DeviceUtils.getManufactureNumberFromIOS(iOSManufactureNumber);
        controlItem.setDeviceTypeId(myManufactureNumber);
        controlItem.setCategoryId(DeviceUtils.getDeviceCategory(myManufactureNumber));
        controlItem.setLastUpdate(System.currentTimeMillis());

        // The detail block is optional. Without it, the thermostat, energy-meter and preset values
        // keep whatever the new ControlItem starts with.
        if (deviceObject.optJSONObject("detail") != null) {
            final JSONObject deviceDetailJSON = deviceObject.optJSONObject("detail");

            Double tempValue = deviceDetailJSON.optDouble("tempValue");
            String tempIndex = deviceDetailJSON.optString("tempIndex");

            // intValue truncates, so 21.7 becomes 21. A missing tempValue comes back from
            // optDouble as NaN, which converts to 0.
            controlItem.setThermostatValue(tempValue.intValue());

            // Energy meters store twice the meter value in the temperature field
            if (tempValue != null && controlItem.getDeviceTypeId() == DeviceUtils.D_NX5065) {
                // Halving here undoes the doubling in updateEnergyMeterDetail; for example, a
                // stored 25.0 reads back as 12.5.
                controlItem.setEnergyMeterValue(tempValue / 2);
            }
            try {
                // A tempIndex that is not a whole number, including a missing one, falls back to
                // preset status 2.
                controlItem.setPresetStatus(Integer.parseInt(tempIndex));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                controlItem.setPresetStatus(2);
            }
        }

        return controlItem;
    }
    
    /**
     * Returns the token field of one mobile-device entry, or the optString default when the field
     * is missing.
     */
    private String parseMobileDevice(JSONObject deviceObject) throws JSONException {
        return deviceObject.optString("token");
    }

    /**
     * Fetches the cloud's list of device types, builds a DeviceType from each entry and writes it
     * to the error log. Nothing from the list is stored or returned, and the method returns null
     * whenever it does not throw.
     */
    public ControlItem getDeviceStatusList() throws SmartHomeException {

        final HttpRequest request = HttpRequest.get("https://cloud.example/smarthome/rest/device/statuses");
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            try {
                final JSONObject rootJSONObject = new JSONObject(request.body());
                // optJSONArray gives null when deviceTypes is missing or is not an array, and the
                // loop is then skipped.
                final JSONArray deviceTypes = rootJSONObject.optJSONArray("deviceTypes");
                if (deviceTypes != null) {
                    int count = deviceTypes.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject deviceTypeJSONObject = deviceTypes.getJSONObject(i);
                        DeviceType deviceType = new DeviceType(deviceTypeJSONObject);
                        Log.e("CASAControl", deviceType.toString());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }

        return null;
    }

    /**
     * Deletes the room by its UUID. Returns the same item on success so the caller can drop it
     * locally, and null when the request fails without listed errors.
     */
    public ControlItem deleteRoom(SmartHome smartHome, ControlItem roomControlItem) throws SmartHomeException {

        final HttpRequest request = HttpRequest.delete(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s", smartHome.getSmartHomeUUID(), roomControlItem.getRoomUUID()));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            return roomControlItem;
        }
        parseErrors(request);
        return null;
    }

    /**
     * Deletes one device. Both the room UUID and the device UUID of the item are path segments, so
     * both must be set.
     */
    public boolean deleteDevice(SmartHome smartHome, ControlItem deviceControlItem) throws SmartHomeException {

        final HttpRequest request = HttpRequest.delete(String.format("https://cloud.example/smarthome/rest/smarthome/%s/room/%s/device/%s", smartHome.getSmartHomeUUID(), deviceControlItem.getRoomUUID(), deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            return true;
        }
        parseErrors(request);
        return false;
    }

    /**
     * Deletes the hub's whole cloud record by its UUID. Returns true on success and false when the
     * request fails without listed errors.
     */
    public boolean deleteSmartHome(SmartHome smartHome) throws SmartHomeException {

        final HttpRequest request = HttpRequest.delete(String.format("https://cloud.example/smarthome/rest/smarthome/%s", smartHome.getSmartHomeUUID()));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            return true;
        }
        parseErrors(request);
        return false;
    }

    /**
     * Puts a body whose only field is data, nested under device, to the device's data path. The
     * device is addressed by its UUID alone, without the hub or room.
     */
    public boolean updateDeviceData(ControlItem deviceControlItem) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceJSONObject = new JSONObject();
        try {
            deviceJSONObject.putOpt("data", "");

            rootJSONObject.putOpt("device", deviceJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/device/%s/data", deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            return true;
        }

        parseErrors(request);
        return false;
    }

    /**
     * Sends the thermostat value as tempValue and the preset status as tempIndex, the same keys
     * that getDeviceDetail and parseDeviceObject read back.
     */
    public boolean updateDeviceDetail(ControlItem deviceControlItem) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceDetailJSONObject = new JSONObject();
        try {
            deviceDetailJSONObject.putOpt("tempValue", deviceControlItem.getThermostatValue());
            deviceDetailJSONObject.putOpt("tempIndex", deviceControlItem.getPresetStatus());

            rootJSONObject.putOpt("deviceDetail", deviceDetailJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/device/%s/detail", deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            return true;
        }

        parseErrors(request);
        return false;
    }

    /**
     * Writes an energy-meter value into the detail fields that thermostats also use. A negative
     * value returns false before any request is made.
     */
    public boolean updateEnergyMeterDetail(ControlItem deviceControlItem) throws SmartHomeException {

        if (deviceControlItem.getEnergyMeterValue() < 0) {
            return false;
        }

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceDetailJSONObject = new JSONObject();
        try {
            // The value is doubled and formatted with two decimals in the US locale, so the
            // decimal separator is always a dot; for example, 12.5 is sent as the string 25.00.
            // tempIndex is fixed at 0.
            deviceDetailJSONObject.putOpt("tempValue", String.format(Locale.US, "%.2f", deviceControlItem.getEnergyMeterValue() * 2));
            deviceDetailJSONObject.putOpt("tempIndex", 0);

            rootJSONObject.putOpt("deviceDetail", deviceDetailJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/device/%s/detail", deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            return true;
        }

        parseErrors(request);
        return false;
    }

    /**
     * Refreshes the item's thermostat value and preset status from the cloud and returns the same
     * item. tempValue falls back to 0 through optInt, but tempIndex is read with getString, so a
     * missing tempIndex aborts the parse and the method returns null.
     */
    public ControlItem getDeviceDetail(ControlItem deviceControlItem) throws SmartHomeException {

        final HttpRequest request = HttpRequest.get(String.format("https://cloud.example/smarthome/rest/device/%s/detail", deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            try {
                final JSONObject rootJSONObject = new JSONObject(request.body());
                final JSONObject deviceDetailJSONObject = rootJSONObject.getJSONObject("deviceDetail");
                Integer tempValue = deviceDetailJSONObject.optInt("tempValue");
                String tempIndex = deviceDetailJSONObject.getString("tempIndex");
                deviceControlItem.setThermostatValue(tempValue);
                try {
                    // Uses the same fallback as parseDeviceObject: a non-numeric tempIndex gives
                    // preset status 2.
                    deviceControlItem.setPresetStatus(Integer.parseInt(tempIndex));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    deviceControlItem.setPresetStatus(2);
                }
                return deviceControlItem;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }
        return null;
    }

    /**
     * Asks the cloud for a device id for the item's mapped device type under this hub. Returns the
     * id from the reply (0 if the key is missing, per optInt), or -1 on a failed request or an
     * unparsable body.
     */
    public int generateDeviceId(SmartHome smartHome, ControlItem deviceControlItem) throws SmartHomeException {

        final int iOsDeviceType = DeviceUtils.getIOSTypeId(deviceControlItem.getDeviceTypeId());
        final HttpRequest request = HttpRequest.get(String.format("https://cloud.example/smarthome/rest/smarthome/%s/device/generate?deviceType=%s", smartHome.getSmartHomeUUID(), iOsDeviceType));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            try {
                final JSONObject rootJSONObject = new JSONObject(request.body());
                return rootJSONObject.optInt("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            parseErrors(request);
        }
        return -1;
    }

    /**
     * Releases the item's device id on the cloud for its mapped type. On success the local id is
     * reset to 0, so the item no longer holds it.
     */
    public boolean removeDeviceId(SmartHome smartHome, ControlItem deviceControlItem) throws SmartHomeException {

        final int iOsDeviceType = DeviceUtils.getIOSTypeId(deviceControlItem.getDeviceTypeId());
        final HttpRequest request = HttpRequest.delete(String.format("https://cloud.example/smarthome/rest/smarthome/%s/device/%s?deviceType=%s", smartHome.getSmartHomeUUID(), deviceControlItem.getId(), iOsDeviceType));
        client.configureParagonRequest(request, "");

        if (request.ok()) {
            deviceControlItem.setId(0);
            return true;
        }

        parseErrors(request);
        return false;
    }

    /**
     * Pushes only the on/off flag, as 1 or 0 under deviceStatus, to the device's status path.
     */
    public boolean updateDeviceStatus(ControlItem deviceControlItem) throws SmartHomeException {

        final JSONObject rootJSONObject = new JSONObject();
        final JSONObject deviceStatusJSONObject = new JSONObject();
        try {
            deviceStatusJSONObject.putOpt("status", deviceControlItem.isOnOffValue() ? 1 : 0);

            rootJSONObject.putOpt("deviceStatus", deviceStatusJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String data = rootJSONObject.toString();
        final HttpRequest request = HttpRequest.put(String.format("https://cloud.example/smarthome/rest/device/%s/status", deviceControlItem.getDeviceUUID()));
        client.configureParagonRequest(request, data);

        request.send(data);
        if (request.ok()) {
            return true;
        }

        parseErrors(request);
        return false;
    }

    // Raises the first error reported by the server, if any
    private void parseErrors(HttpRequest request) throws SmartHomeException {
        // If the body is not JSON or has no errors key, this method returns normally, and each
        // caller then returns its own failure value (null, false or -1).
        try {
            final JSONObject resultObject = new JSONObject(request.body());
            if (resultObject.has("errors") && !resultObject.isNull("errors")) {
                final Object json = resultObject.get("errors");
                // errors may be a single object or an array, and both shapes produce the same
                // exception type.
                if (json instanceof JSONObject) {
                    final JSONObject errJSON = (JSONObject) json;
                    SmartHomeError smartHomeError = new SmartHomeError(errJSON);
                    Log.e("CASAControl", smartHomeError.toString());
                    throw new SmartHomeException(smartHomeError);
                } else {
                    final JSONArray errors = (JSONArray) json;
                    final int count = errors.length();
                    // An empty errors array throws nothing, so the caller's failure value is
                    // returned instead; entries after the first are never logged.
                    for (int i = 0; i < count; i++) {
                        JSONObject errorJSONObject = errors.getJSONObject(i);
                        SmartHomeError smartHomeError = new SmartHomeError(errorJSONObject);
                        Log.e("CASAControl", smartHomeError.toString());
                        throw new SmartHomeException(smartHomeError);
                    }
                }
            }
        } catch (JSONException e1) {
            // JSON parse failures end here and never reach the caller as SmartHomeException.
            e1.printStackTrace();
        }
    }

    /**
     * Loads the hub's command page with 5 second connect and read timeouts and reports whether it
     * answered OK. Every commtx command in this class is sent only after this page, or an inline
     * fetch of it, succeeds.
     */
    public Boolean refreshTxCommForm(SmartHome smartHome) {
        HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/txcomm.asp");
        refRequest.connectTimeout(5000).readTimeout(5000);
        return refRequest.ok();
    }

    /**
     * Runs the same probe against the hub's cloud page. setSensorLearningMode requires it before
     * sending the cloud settings.
     */
    public Boolean refreshCloud(SmartHome smartHome) {
        HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/cloud.asp");
        refRequest.connectTimeout(5000).readTimeout(5000);
        return refRequest.ok();
    }

    /**
     * Runs the same probe against the device-info page. It comes before the dinfo reads and before
     * the read-back step of the energy queries.
     */
    public Boolean refreshInfoForm(SmartHome smartHome) {
        HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/getdinfo.asp");
        refRequest.connectTimeout(5000).readTimeout(5000);
        return refRequest.ok();
    }

    /**
     * Returns whether the hub's home page answers with an OK status, using the same 5 second
     * timeouts.
     */
    public Boolean checkSmartHomeStatus(SmartHome smartHome) {
        final HttpRequest request = HttpRequest.get("http://" + smartHome.getIpAddress() + "/home.asp");
        request.connectTimeout(5000).readTimeout(5000);
        return request.ok();
    }

    /**
     * Sends a switch command for the item's id: code 12 when the on/off flag is true and 11 when
     * it is false. On an OK answer the flag is flipped, so repeated successful calls alternate
     * between the two codes.
     */
    public Boolean onOffControl(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":02:");
        // The id is written in lower-case hex and padded to two digits; for example, id 10 gives
        // 0a, and with the flag true the command becomes :02:0a:00:12. Ids above 255 give three or
        // more digits.
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":00:");
        if (controlItem.isOnOffValue()) {
            cmdBuilder.append("12");
        } else {
            cmdBuilder.append("11");
        }

        // Every command carries the hub's serial number as serialn. The result below reflects only
        // the HTTP status of the command request.
        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                controlItem.setOnOffValue(!controlItem.isOnOffValue());
                return true;
            }
        }
        return false;
    }

    /**
     * Works like onOffControl but for the item's second channel: it uses getId2 and the second
     * on/off flag, and flips that flag on an OK answer.
     */
    public Boolean onOffSecondControl(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":02:");
        String id = Long.toHexString(controlItem.getId2());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":00:");
        if (controlItem.isOnOffValue2()) {
            cmdBuilder.append("12");
        } else {
            cmdBuilder.append("11");
        }

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                controlItem.setOnOffValue2(!controlItem.isOnOffValue2());
                ApiUtils.convertHexToString(cmdRequest.body());
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the pairing sequence off, on, off, on with 2 second pauses. Setting the flag before
     * each call fixes the code that call sends (11, 12, 11, 12), whether or not the previous call
     * succeeded and flipped the flag. Individual results are ignored and the method returns true.
     */
    public Boolean pairDevice(final SmartHome smartHome, final ControlItem controlItem) {
        controlItem.setOnOffValue(false);
        onOffControl(smartHome, controlItem);
        ApiUtils.sleep(2000);
        controlItem.setOnOffValue(true);
        onOffControl(smartHome, controlItem);
        ApiUtils.sleep(2000);
        controlItem.setOnOffValue(false);
        onOffControl(smartHome, controlItem);
        ApiUtils.sleep(2000);
        controlItem.setOnOffValue(true);
        onOffControl(smartHome, controlItem);

        return true;
    }

    /**
     * Pairs both channels. The first channel gets 11 then 12 with 5 second pauses, and after
     * another 5 seconds the second channel gets 11 then 12. Results are ignored and the method
     * returns true.
     */
    public Boolean pairDoubleSocket(final SmartHome smartHome, final ControlItem controlItem) {
        controlItem.setOnOffValue(false);
        onOffControl(smartHome, controlItem);
        ApiUtils.sleep(5000);
        controlItem.setOnOffValue(true);
        onOffControl(smartHome, controlItem);

        ApiUtils.sleep(5000);

        controlItem.setOnOffValue2(false);
        onOffSecondControl(smartHome, controlItem);
        ApiUtils.sleep(5000);
        controlItem.setOnOffValue2(true);
        onOffSecondControl(smartHome, controlItem);

        return true;
    }

    /**
     * Sends a caller-supplied command string verbatim as the command parameter, with no hex
     * formatting or URL encoding, after the usual command-page probe.
     */
    public Boolean clearAllDevices(final SmartHome smartHome, final String command) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(command);

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            return cmdRequest.ok();
        }

        return false;
    }

    /**
     * Reads the hub's reply for model code :30 and strips HTML, newlines and spaces from it. It
     * then drops the first two characters and compares the rest, ignoring case, with the stored
     * serial number. Returns true only on a match.
     */
    public Boolean getSerialNumber(final SmartHome smartHome) {
        HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/getdinfo.asp");

        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":30");
        if (refRequest.ok()) {
            final HttpRequest requestInfo = HttpRequest.get(cmdBuilder.toString());
            String serialNumber;
            try {
                if (requestInfo.ok()) {
                    serialNumber = Html.fromHtml(requestInfo.body()).toString();
                    serialNumber = serialNumber.replaceAll("\n", "");
                    serialNumber = serialNumber.replaceAll(" ", "");

                    // A cleaned reply of two characters or fewer has nothing left after the
                    // prefix. Otherwise, for example, ABc123 becomes c123 and matches a stored
                    // C123.
                    if (TextUtils.isEmpty(serialNumber) || serialNumber.length() <= 2) {
                        return false;
                    }
                    serialNumber = serialNumber.substring(2);
                    if (serialNumber.equalsIgnoreCase(smartHome.getSerialNumber())) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Any exception while reading or cleaning the reply counts as a mismatch.
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the long serial number from the hub with model code :88, cleans it as getSerialNumber
     * does, and returns it without comparing. Returns null when the probe or read fails or when
     * the cleaned text is two characters or shorter.
     */
    public String getSmartHomeLongSerialNumber(final SmartHome smartHome) {
        String serialNumber;
        HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/getdinfo.asp");

        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":88");
        if (refRequest.ok()) {
            final HttpRequest requestInfo = HttpRequest.get(cmdBuilder.toString());
            try {
                if (requestInfo.ok()) {
                    serialNumber = Html.fromHtml(requestInfo.body()).toString();
                    serialNumber = serialNumber.replaceAll("\n", "");
                    serialNumber = serialNumber.replaceAll(" ", "");

                    if (TextUtils.isEmpty(serialNumber) || serialNumber.length() <= 2) {
                        return null;
                    }
                    serialNumber = serialNumber.substring(2);
                    return serialNumber;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Sends the thermostat pairing command ending in 11; unpairThermostat sends the same command
     * ending in 00. The command goes out 1 second after the page probe.
     */
    public Boolean pairThermostat(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":21:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":04:");

        cmdBuilder.append("11");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            ApiUtils.sleep(1000);
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a command with no device id, addressed to the hub as a whole. On success it waits 5
     * seconds before returning true, so the caller's next command comes after that pause.
     */
    public Boolean syncTimeAllThermostat(final SmartHome smartHome) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":04");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                ApiUtils.sleep(5000);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the hub's clock from the named input fields of its ntp page, parsed with Jsoup.
     * Returns null when the page fails or has no year value.
     */
    public Calendar getSmartHomeDate(SmartHome smartHome) {
        final HttpRequest request = HttpRequest.get("http://" + smartHome.getIpAddress() + "/ntp.asp");
        if (request.ok()) {
            String body = request.body();
            final Document document = Jsoup.parse(body);
            final Elements inputElements = document.getElementsByTag("input");
            String year = null;
            String month = null;
            String day = null;
            String hour = null;
            String minute = null;
            for (final Element inputElement : inputElements) {
                final String key = inputElement.attr("name");
                // If several inputs share a name, the last one wins.
                if ("year".equals(key)) {
                    year = inputElement.attr("value");
                } else if ("month".equals(key)) {
                    month = inputElement.attr("value");
                } else if ("day".equals(key)) {
                    day = inputElement.attr("value");
                } else if ("hour".equals(key)) {
                    hour = inputElement.attr("value");
                } else if ("minute".equals(key)) {
                    minute = inputElement.attr("value");
                }
            }
            // Only year is checked. If year is present but month, day, hour or minute is missing
            // or non-numeric, Integer.valueOf throws NumberFormatException, and this method does
            // not catch it.
            if (!TextUtils.isEmpty(year)) {
                Calendar smartHomeDate = new GregorianCalendar();
                smartHomeDate.set(Calendar.YEAR, Integer.valueOf(year));
                // The page's month is 1-based while Calendar.MONTH is 0-based; for example, month
                // 3 becomes 2, which is March.
                smartHomeDate.set(Calendar.MONTH, Integer.valueOf(month) - 1);
                smartHomeDate.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));
                smartHomeDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
                smartHomeDate.set(Calendar.MINUTE, Integer.valueOf(minute));
                // Seconds are fixed at 35. Milliseconds keep their value from the moment the
                // calendar was created.
                smartHomeDate.set(Calendar.SECOND, 35);
                return smartHomeDate;
            }
        }
        return null;
    }

    /**
     * Sends command :29 for the item's id after the command-page probe. Success means only that
     * the hub accepted the request; readBackCurrentDataFromThermostat reads the same code :29 from
     * the info page.
     */
    public Boolean getCurrentDataFromThermostat(final SmartHome smartHome, final ControlItem controlItem) {
        if (refreshTxCommForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":29:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":04");

            cmdBuilder.append("&serialn=");
            cmdBuilder.append(smartHome.getSerialNumber());

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                String result = cmdRequest.body();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends command :23 ending in :04:00 for the item's id. After an OK answer it waits 2 seconds
     * before returning true.
     */
    public Boolean turnOnAutoModeThermostat(final SmartHome smartHome, final ControlItem controlItem) {
        if (refreshTxCommForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":23:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":04:00");

            cmdBuilder.append("&serialn=");
            cmdBuilder.append(smartHome.getSerialNumber());

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                String result = cmdRequest.body();
                ApiUtils.sleep(2000);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the thermostat reply for the item from the info page and copies its time, thermostat
     * value and preset into the item. smartHomeDate supplies year, month and day, so it must be
     * non-null, for example the result of getSmartHomeDate. Returns null when the probe fails,
     * when the reply has fewer than 10 fields, or when parsing throws.
     */
    public ControlItem readBackCurrentDataFromThermostat(final SmartHome smartHome, final ControlItem controlItem, final Calendar smartHomeDate) {
        if (refreshInfoForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/dinfo?");
            cmdBuilder.append("modelcode=");
            cmdBuilder.append(":29:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":04");

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    String result = cmdRequest.body();
                    // A reply without a closing brace returns the item unchanged. Otherwise the
                    // text between the first colon and the brace is split into fields.
                    if (result.contains("}")) {
                        // Fields are colon separated hex values
                        result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                        final String[] strings = result.split(":");
                        // With at least 10 fields, every index read below (2, 3, 4, 6 and 7)
                        // exists.
                        if (strings.length < 10) {
                            return null;
                        }
                        int weekDay = -1;
                        int hour = -1;
                        int minute = -1;

                        if (strings.length > 2) {
                            // Field 2 is read as the week day, field 3 as the hour and field 4 as
                            // the minute, all in hex; for example, 0e and 1e give 14:30.
                            weekDay = Integer.parseInt(strings[2], 16);
                        }

                        if (strings.length > 3) {
                            hour = Integer.parseInt(strings[3], 16);
                        }

                        if (strings.length > 4) {
                            minute = Integer.parseInt(strings[4], 16);
                        }

                        // The week day decides only whether the date is set. The calendar takes
                        // year, month and day from smartHomeDate, hour and minute from the reply,
                        // and second 35.
                        if (weekDay > -1) {
                            Calendar cal = new GregorianCalendar();
                            cal.set(Calendar.YEAR, smartHomeDate.get(Calendar.YEAR));
                            cal.set(Calendar.MONTH, smartHomeDate.get(Calendar.MONTH));
                            cal.set(Calendar.DAY_OF_MONTH, smartHomeDate.get(Calendar.DAY_OF_MONTH));
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            cal.set(Calendar.SECOND, 35);
                            controlItem.setDate(cal.getTime());
                        }

                        if (strings.length > 5) {
                        }
                        if (strings.length > 6) {
                            Integer value;
                            // Field 6 becomes the thermostat value and field 7 the preset status,
                            // both in hex; for example, 15 gives 21 and 02 gives 2, the reverse of
                            // the encoding in overrideThermostatMode.
                            value = Integer.parseInt(strings[6], 16);
                            controlItem.setThermostatValue(value);
                        }
                        if (strings.length > 7) {
                            Integer value;
                            value = Integer.parseInt(strings[7], 16);
                            controlItem.setPresetStatus(value);
                        }
                        if (strings.length > 8) {
                        }
                        if (strings.length > 9) {
                        }
                        if (strings.length > 10) {

                        }
                        if (strings.length > 11) {

                        }
                        if (strings.length > 12) {

                        }
                        if (strings.length > 13) {

                        }
                        if (strings.length > 14) {

                        }
                        if (strings.length > 15) {

                        }
                        return controlItem;
                    } else {
                        return controlItem;
                    }
                }
            } catch (Exception ex) {
                // Non-hex fields, or a brace that comes before the first colon, throw here and
                // give null.
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Reads model code :21 from the info page 1 second after the probe, passes it through
     * ApiUtils.convertHtmlToHex, and splits the text between the first colon and the closing
     * brace.
     */
    public Boolean isThermostatPaired(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":21");
        if (refreshInfoForm(smartHome)) {
            ApiUtils.sleep(1000);
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    String result = cmdRequest.body();
                    result = ApiUtils.convertHtmlToHex(result);
                    if (result.contains("}")) {
                        result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                        final String[] strings = result.split(":");
                        // Fields are indexed by device id starting at 1; for example, id 3 reads
                        // field 2, and the thermostat counts as paired only if that field is 11.
                        // An id past the end throws and gives false.
                        String pairStatus = strings[controlItem.getId() - 1];
                        return pairStatus.equals("11");
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }


    /**
     * Sends command :27 for the item's id with :04:01:01, followed by the thermostat value and the
     * preset status as two-digit hex. cancelThermostatMode sends the same code with :04:00
     * instead.
     */
    public Boolean overrideThermostatMode(final SmartHome smartHome, final ControlItem controlItem) {
        if (refreshTxCommForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":27:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":04");
            cmdBuilder.append(":01");
            cmdBuilder.append(":01");

            // For example, thermostat value 21 and preset 2 give :15:02, so item id 3 produces
            // :27:03:04:01:01:15:02.
            String tempIndex = Integer.toHexString(controlItem.getThermostatValue());
            if (tempIndex.length() == 1) {
                tempIndex = "0" + tempIndex;
            }
            cmdBuilder.append(":").append(tempIndex);
            String presetStatus = Integer.toHexString(controlItem.getPresetStatus());
            if (presetStatus.length() == 1) {
                presetStatus = "0" + presetStatus;
            }
            cmdBuilder.append(":").append(presetStatus);

            cmdBuilder.append("&serialn=");
            cmdBuilder.append(smartHome.getSerialNumber());

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                String result = cmdRequest.body();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends command :27 with :04:00 for the item's id. Returns true on an OK answer after the
     * probe.
     */
    public Boolean cancelThermostatMode(final SmartHome smartHome, final ControlItem controlItem) {
        if (refreshTxCommForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":27:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":04");
            cmdBuilder.append(":00");

            cmdBuilder.append("&serialn=");
            cmdBuilder.append(smartHome.getSerialNumber());

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors pairThermostat but ends the command with 00 instead of 11.
     */
    public Boolean unpairThermostat(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":21:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":04:");

        cmdBuilder.append("00");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends command :24 for the item's id with the fixed tail :04:01:04:01:04:01. No value from
     * the item other than its id is used.
     */
    public Boolean holdThermostat(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":24:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":04:");

        cmdBuilder.append("01");

        cmdBuilder.append(":04");
        cmdBuilder.append(":01");
        cmdBuilder.append(":04");
        cmdBuilder.append(":01");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uploads a weekly schedule. Each ScheduleItem supplies 24 comma-separated hourly values and a
     * comma-separated list of days, and each day gets one command carrying all 24 values; with
     * clearItems, every hour is set to 2 instead. Days are sent in HashMap order with a 1.5 second
     * pause after each whatever the outcome, and the method returns true whenever it does not
     * throw.
     */
    public Boolean setWeekDaysActions(final SmartHome smartHome, final ControlItem controlItem, final List<ScheduleItem> scheduleItemList, final boolean clearItems) throws InterruptedException {
        final Map<String, List<TimeItem>> actionsMap = new HashMap<String, List<TimeItem>>();
        for (ScheduleItem item : scheduleItemList) {
            final List<TimeItem> timeItemList = new ArrayList<TimeItem>();
            // The time string needs at least 24 numeric entries: fewer makes get(i) throw, and
            // extra entries are ignored.
            final List<String> times = new ArrayList<String>(Arrays.asList(item.getTime().split(",")));
            for (int i = 0; i < 24; i++) {
                Integer time = Integer.valueOf(times.get(i));
                if (clearItems) {
                    time = 2;
                }
                timeItemList.add(new TimeItem(i, time));
            }

            String[] days = item.getDays().split(",");
            // A day listed by several items keeps the last item's hours, because put replaces the
            // earlier list; days within one item share one list object.
            for (String day : days) {
                actionsMap.put(day, timeItemList);
            }
        }

        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }

        final String serialNumber = smartHome.getSerialNumber();
        Iterator<String> iterator = actionsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String day = iterator.next();
            // The command page is fetched once per day, and refRequest is checked with ok() only
            // after the command string has been built.
            final HttpRequest refRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/txcomm.asp");
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":26:");
            cmdBuilder.append(id);
            cmdBuilder.append(":04:");

            // Day names are parsed as decimal and sent as two-digit hex; for example, day 10
            // becomes 0a, and a non-numeric day throws NumberFormatException.
            String day_hex = Long.toHexString(Long.parseLong(day));
            if (day_hex.length() == 1) {
                day_hex = "0" + day_hex;
            }
            cmdBuilder.append(day_hex);
            cmdBuilder.append(":");
            // Hourly preset values, grouped in pairs separated by ':'
            String value = "";
            boolean outer = false;
            final List<TimeItem> timeItemList = actionsMap.get(day);
            for (TimeItem timeItem : timeItemList) {
                String v = String.format("%s", timeItem.getPresetStatus());
                value += v;
                if (outer) {
                    value += ":";
                    outer = false;
                } else {
                    outer = true;
                }
            }
            // Removes the colon added after the last pair; for example, with clearItems all 24
            // values are 2, giving twelve groups of 22.
            value = value.substring(0, value.length() - 1);
            cmdBuilder.append(value);
            cmdBuilder.append("&serialn=");
            cmdBuilder.append(serialNumber);
            // The command is sent only when the command page loaded, and only commands answered OK
            // are logged.
            if (refRequest.ok()) {
                final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
                if (cmdRequest.ok()) {
                    Log.i("CASAControl", "Action: =" + cmdBuilder.toString());
                }
            }
            ApiUtils.sleep(1500);
        }

        return true;
    }

    /**
     * Sends the energy-meter command :31 for the item's id ending :05:11. Returns true on an OK
     * answer after the probe.
     */
    public Boolean pairEnergyMeter(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":31:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":05:");

        cmdBuilder.append("11");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads model code :32 from the info page after a 1 second pause. The meter counts as paired
     * when field 2 is 11 and field 0, read as hex, equals the item's id; for example, field 0 of
     * 0a matches id 10. Any parse error gives false.
     */
    public Boolean isEnergyMeterPaired(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":32");
        if (refreshInfoForm(smartHome)) {
            ApiUtils.sleep(1000);
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    String result = cmdRequest.body();
                    result = ApiUtils.convertHtmlToHex(result);
                    if (result.contains("}")) {
                        result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                        final String[] strings = result.split(":");
                        Integer deviceId = Integer.parseInt(strings[0], 16);
                        String pairStatus = strings[2];
                        return pairStatus.equals("11") && controlItem.getId() == deviceId;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Sends command :32 for the item's id with :05 and no further data. Returns true on an OK
     * answer.
     */
    public Boolean timSyncEnergyMeter(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":32:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":05");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends command :33 for the item's id and parses the command request's own reply, whereas the
     * day, hour and week queries read a second page. Returns -1 for a failed request, a reply
     * without a closing brace, field 2 equal to ff, or any parse error.
     */
    public Double getPresentTotalPowerEnergyMeter(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":33:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":05");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    String result = cmdRequest.body();
                    if (result.contains("}")) {
                        result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                        final String[] strings = result.split(":");
                        if (strings[2].equals("ff")) return -1d;

                        // Fields 3 to 5 are joined into one 24-bit hex number and converted as 1 /
                        // (value × 0.005) × 1000; for example, 00 01 f4 gives 500, 500 × 0.005 =
                        // 2.5, and 1 / 2.5 × 1000 = 400.
                        int value = Integer.parseInt(strings[3] + strings[4] + strings[5], 16);
                        return 1d / (value * 0.005) * 1000;
                    } else {
                        return -1d;
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1d;
    }

    /**
     * Sends command :36 with the day as two-digit hex, probes the info page, waits 3 seconds and
     * reads model code 36 from that page. Returns the count from fields 4 to 7 divided by 3600, or
     * -1 on any failed step, a reply without a brace, field 2 equal to ff, or a parse error.
     */
    public Double getTotalEnergyByDay(final SmartHome smartHome, final ControlItem controlItem, int day) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":36:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":05:");
        String day_hex = Long.toHexString(day);
        if (day_hex.length() == 1) {
            day_hex = "0" + day_hex;
        }
        cmdBuilder.append(day_hex);

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    if (refreshInfoForm(smartHome)) {
                        ApiUtils.sleep(3000);
                        final HttpRequest infoRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/goform/dinfo?modelcode=36");
                        if (infoRequest.ok()) {
                            String result = infoRequest.body();
                            if (result.contains("}")) {
                                result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                                final String[] strings = result.split(":");
                                if (strings[2].equals("ff")) return -1d;

                                // Fields 4 to 7 form a 32-bit hex count; for example, 00 00 0e 10
                                // is 3600, which gives 1.0. Integer.parseInt rejects counts above
                                // 7fffffff, and those return -1 through the catch.
                                Integer powerTimeSeconds = Integer.parseInt(strings[4] + strings[5] + strings[6] + strings[7], 16);
                                return Double.valueOf(powerTimeSeconds) / 3600d;
                            } else {
                                return -1d;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1d;
    }

    /**
     * Follows the same flow as getTotalEnergyByDay for one hour, with command and model code 35;
     * here the probe runs before the command is built. The count comes from fields 7 to 9 as a
     * 24-bit hex number.
     */
    public Double getTotalEnergyByHour(final SmartHome smartHome, final ControlItem controlItem, int hour) throws InterruptedException {
        if (refreshTxCommForm(smartHome)) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("http://");
            cmdBuilder.append(smartHome.getIpAddress());
            cmdBuilder.append("/goform/commtx?");
            cmdBuilder.append("command=");
            cmdBuilder.append(":35:");
            String id = Long.toHexString(controlItem.getId());
            if (id.length() == 1) {
                id = "0" + id;
            }
            cmdBuilder.append(id);
            cmdBuilder.append(":05:");
            String hour_hex = Long.toHexString(hour);
            if (hour_hex.length() == 1) {
                hour_hex = "0" + hour_hex;
            }
            cmdBuilder.append(hour_hex);

            cmdBuilder.append("&serialn=");
            cmdBuilder.append(smartHome.getSerialNumber());

            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    if (refreshInfoForm(smartHome)) {
                        ApiUtils.sleep(3000);
                        final HttpRequest infoRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/goform/dinfo?modelcode=35");
                        if (infoRequest.ok()) {
                            String result = infoRequest.body();
                            if (result.contains("}")) {
                                result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                                final String[] strings = result.split(":");
                                if (strings[2].equals("ff")) return -1d;

                                // For example, fields 00 1c 20 give 7200, which is returned as
                                // 2.0.
                                Integer powerTimeSeconds = Integer.parseInt(strings[7] + strings[8] + strings[9], 16);
                                return Double.valueOf(powerTimeSeconds) / 3600d;
                            } else {
                                return -1d;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1d;
    }

    /**
     * Follows the same flow for one week, with command and model code 37. The week number is sent
     * as two-digit hex, and the count from fields 4 to 7 is divided by 3600.
     */
    public Double getTotalEnergyByWeek(final SmartHome smartHome, final ControlItem controlItem, int week) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":37:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":05:");
        String week_hex = Long.toHexString(week);
        if (week_hex.length() == 1) {
            week_hex = "0" + week_hex;
        }
        cmdBuilder.append(week_hex);
        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    if (refreshInfoForm(smartHome)) {
                        ApiUtils.sleep(3000);
                        final HttpRequest infoRequest = HttpRequest.get("http://" + smartHome.getIpAddress() + "/goform/dinfo?modelcode=37");
                        if (infoRequest.ok()) {
                            String result = infoRequest.body();
                            if (result.contains("}")) {
                                result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                                final String[] strings = result.split(":");
                                if (strings[2].equals("ff")) return -1d;

                                Integer powerTimeSeconds = Integer.parseInt(strings[4] + strings[5] + strings[6] + strings[7], 16);
                                return Double.valueOf(powerTimeSeconds) / 3600d;
                            } else {
                                return -1d;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1d;
    }

    /**
     * Sends the hub-wide command :40 with no device id. Returns true on an OK answer after the
     * probe.
     */
    public Boolean clearAllStoredRemoteSensor(final SmartHome smartHome) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":40");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            if (cmdRequest.ok()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the cloud host address on port 80 and the hub's cloud UUID to the hub's cloud_file
     * form after loading the cloud page. The UUID must already be set, for example by
     * configureSmartHome, and both values are appended as they are.
     */
    public Boolean setSensorLearningMode(final SmartHome smartHome) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/cloud_file?");
        cmdBuilder.append("ipaddress=").append("http://cloud.example:80");
        cmdBuilder.append("&smarthome=");
        cmdBuilder.append(smartHome.getSmartHomeUUID());

        if (refreshCloud(smartHome)) {
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends sensor command :41 for the item's id ending :0a:11; setOptionToSensor builds the
     * identical command.
     */
    public Boolean pairSensor(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":41:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":0a:");

        cmdBuilder.append("11");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Reads model code :41 from the info page and reports paired when field 2 is 11 and field 0,
     * read as hex, equals the item's id, the same rule as isEnergyMeterPaired.
     */
    public Boolean isSensorPaired(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":41");
        if (refreshInfoForm(smartHome)) {
            ApiUtils.sleep(1000);
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    String result = cmdRequest.body();
                    result = ApiUtils.convertHtmlToHex(result);
                    if (result.contains("}")) {
                        result = result.substring(result.indexOf(":") + 1, result.indexOf("}"));
                        final String[] strings = result.split(":");
                        Integer deviceId = Integer.parseInt(strings[0], 16);
                        String pairStatus = strings[2];
                        return pairStatus.equals("11") && controlItem.getId() == deviceId;

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Reads model code :89 from the info page after a 1 second pause. Only the HTTP status decides
     * the result; the body is not examined.
     */
    public Boolean isPushPaired(final SmartHome smartHome) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/dinfo?");
        cmdBuilder.append("modelcode=");
        cmdBuilder.append(":89");
        if (refreshInfoForm(smartHome)) {
            ApiUtils.sleep(1000);
            final HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            return cmdRequest.ok();
        }
        return false;
    }

    /**
     * Builds and sends the same :41 command ending :0a:11 as pairSensor, with the same probe and
     * the same result rules.
     */
    public Boolean setOptionToSensor(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":41:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":0a:");

        cmdBuilder.append("11");
        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Sends command :03 for the item's id with :08:11; pairShutterDown differs only in ending with
     * 12.
     */
    public Boolean pairShutterUp(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":03:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":08:");

        cmdBuilder.append("11");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Counterpart of pairShutterUp that ends the command with 12.
     */
    public Boolean pairShutterDown(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":03:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":08:");

        cmdBuilder.append("12");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Sends command :02 for the item's id with :08:11; shutterDown sends 12 instead. Unlike
     * onOffControl, it changes no flag on the item.
     */
    public Boolean shutterUp(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":02:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":08:");

        cmdBuilder.append("11");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Counterpart of shutterUp that ends with 12 and leaves the item unchanged.
     */
    public Boolean shutterDown(final SmartHome smartHome, final ControlItem controlItem) {
        final StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("http://");
        cmdBuilder.append(smartHome.getIpAddress());
        cmdBuilder.append("/goform/commtx?");
        cmdBuilder.append("command=");
        cmdBuilder.append(":02:");
        String id = Long.toHexString(controlItem.getId());
        if (id.length() == 1) {
            id = "0" + id;
        }
        cmdBuilder.append(id);
        cmdBuilder.append(":08:");

        cmdBuilder.append("12");

        cmdBuilder.append("&serialn=");
        cmdBuilder.append(smartHome.getSerialNumber());

        if (refreshTxCommForm(smartHome)) {
            HttpRequest cmdRequest = HttpRequest.get(cmdBuilder.toString());
            try {
                if (cmdRequest.ok()) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
