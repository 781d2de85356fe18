/*
 * Shared constants: a debug flag, intent extra keys in Extra, the FORCE_REFRESH bundle key, sleep
 * durations, activity request codes, and HTTP settings in Http. The URL templates are built from
 * URL_BASE and carry %s placeholders meant to be filled with String.format. Both nested classes
 * have private constructors and serve only as namespaces.
 */
package de.daltezo.casacontrolpremiumv2.util;

public class Constants {

    /**
     * Flag for Debugging mode
     **/
    public static final boolean Debugging = false;

    /**
     * Key of saved request param
     */
    public static final String REQUEST = "request";

    /**
     * Keys for extras put into and read from intents.
     */
    public static class Extra {

        public static final String CONTROL_ITEM = "controlItem";
        public static final String DEVICE_ITEM = "deviceItem";
        public static final String SCHEDULE_ITEM = "scheduleItem";
        public static final String INTERACTION_ITEM = "interactionItem";
        public static final String SCENE_ITEM = "sceneItem";
        public final static String CONTROL_ITEM_ID = "CONTROL_ITEM_ID";

        private Extra() {
        }
    }

    /**
     * Bundle key that SettingsFragment.forceRefresh sets to true in the loader arguments.
     */
    public static final String FORCE_REFRESH = "forceRefresh";

    public static final int SLEEP_TIME = 1000;
    public static final int SLEEP_LONG_TIME = 4000;

    /**
     * Request code for settings result
     */
    public static final int REQ_SETTINGS = 1;


    /**
     * appTag
     */
    public static final String TAG = "CASAControl";


    // adding a smarthome request code
    public static final int SMARTHOME_SETTING_FRAGMENT = 101;
    /**
     * Request code to add/edit device
     */
    public static final int REQ_DEVICE_ADD = 102;
    public static final int REQ_SCHEDULE_ADD = 102;
    /**
     * Request code for favorite device list
     */
    public static final int REQ_FAVORITE_DEVICE_ADD = 103;


    /**
     * Server addresses, request settings, content types and REST path templates.
     */
    public static class Http {

         public static final String HOST = "server.example/smarthome/rest";

        public static final String USER_AGENT = "Android";

        public static final int TIMEOUT = 60000;

        public static final String SIGNATURE = "signature";


        /**
         * The https scheme is prefixed to HOST here, and every URL template below is concatenated
         * onto this value.
         */
        public static final String URL_BASE = "https://" + HOST;


        /**
         * A full origin with an explicit port, defined separately rather than built from URL_BASE.
         */
        public static final String PUSH_HOST = "https://server.example:443";


        public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
        public static final String CONTENT_TYPE_JSON = "application/json";

        public static final String URL_SMARTHOME_CONFIGURE = URL_BASE + "/smarthome";
        /**
         * Example: String.format(URL_SMARTHOME_DELETE, "42") yields URL_BASE followed by
         * "/smarthome/42".
         */
        public static final String URL_SMARTHOME_DELETE = URL_BASE + "/smarthome/%s";


         public static final String URL_SMARTHOME_GET_CONFIGURATION = URL_BASE + "/smarthome/%s";

        public static final String URL_REGISTER_MOBILE = URL_BASE + "/smarthome/%s/mobile_device";
        public static final String URL_DELETE_MOBILE = URL_BASE + "/smarthome/%s/mobile_device/%s";

        public static final String URL_DEVICE_UPDATE_STATUS = URL_BASE + "/device/%s/status";
        public static final String URL_DEVICE_UPDATE_DATA = URL_BASE + "/device/%s/data";
        public static final String URL_DEVICE_UPDATE_DETAIL = URL_BASE + "/device/%s/detail";
        public static final String URL_DEVICE_STATUSES = URL_BASE + "/device/statuses";

        /**
         * Placeholders fill in the order smart home id, room id, device id; the delete template
         * below uses the same path.
         */
        public static final String URL_DEVICE_CREATE_OR_UPDATE = URL_BASE + "/smarthome/%s/room/%s/device/%s";
        public static final String URL_DEVICE_DELETE = URL_BASE + "/smarthome/%s/room/%s/device/%s";
        /**
         * The first placeholder is the smart home id, the second the device type in the query
         * string.
         */
        public static final String URL_DEVICE_GENERATE_ID = URL_BASE + "/smarthome/%s/device/generate?deviceType=%s";
        public static final String URL_DELETE_DEVICE_ID = URL_BASE + "/smarthome/%s/device/%s?deviceType=%s";


        public static final String URL_ROOM_CREATE_OR_UPDATE = URL_BASE + "/smarthome/%s/room/%s";
        public static final String URL_ROOM_DELETE = URL_BASE + "/smarthome/%s/room/%s";


        private Http() {
        }

    }

}
