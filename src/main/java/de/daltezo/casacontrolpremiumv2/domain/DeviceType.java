/*
 * A device type name paired with its possible status strings. It is built either from given values
 * or from a JSONObject, in which case each element of the "statuses" array is appended to the list
 * in order.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device type with its possible statuses.
 */
public class DeviceType {
    private String deviceType;
    /**
     * Starts as an empty ArrayList so the JSON constructor can append to it. The other constructor
     * replaces it with the caller's list, possibly null.
     */
    private List<String> statuses = new ArrayList<>();

    public DeviceType(String deviceType, List<String> statuses) {
        this.deviceType = deviceType;
        this.statuses = statuses;
    }

    public DeviceType(JSONObject jsonObject) {
        // optString returns an empty string when the key is absent, so deviceType is never null on
        // this path.
        this.deviceType = jsonObject.optString("deviceType");
        // isNull is true both for a missing key and for a JSON null. In either case the list stays
        // empty.
        if (!jsonObject.isNull("statuses")) {
            JSONArray jsonArray = jsonObject.optJSONArray("statuses");
            int cnt = jsonArray.length();
            for (int i = 0; i < cnt; i++) {
                // Each element is taken as a string. For example, ["on","off"] yields the list
                // [on, off].
                this.statuses.add(jsonArray.optString(i));
            }
        }
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

    @Override
    public String toString() {
        // Produces text such as DeviceType{deviceType='lamp', statuses=[on, off]}.
        return "DeviceType{" +
                "deviceType='" + deviceType + '\'' +
                ", statuses=" + statuses +
                '}';
    }
}
