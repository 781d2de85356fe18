/*
 * Stand-in for the cloud REST service at https://cloud.example/smarthome/rest/... that
 * CasaControlService calls (smart home configuration, rooms, devices, device details, statuses and
 * data, device ids, mobile-device tokens). The real service can't be had here; this one keeps its
 * state in memory and listens on the address the name cloud.example resolves to (run the JVM with
 * -Djdk.net.hosts.file=stubs/hosts), port 443. Its TLS key and certificate (for cloud.example) are
 * the JVM's default ones: the key store that -Djavax.net.ssl.keyStore names, which the build makes
 * as target/cloud.p12 and the app's JVM also takes as its trust store.
 *
 * Start:   new CloudServer().start()   or   java -Djdk.net.hosts.file=stubs/hosts
 *          -Djavax.net.ssl.keyStore=target/cloud.p12 -Djavax.net.ssl.keyStorePassword=standin
 *          stubs/server/standin/CloudServer.java
 * Stop:    stop()
 * Inspect: getSmartHomes(), getSmartHome(uuid), getSmartHomeBySerialNumber(serial), getRequests()
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class CloudServer {

	public static final String HOST = "cloud.example";
	public static final int PORT = 443;
	private static final String BASE = "/smarthome/rest/";

	// Error codes the app reads: 1 unknown smart home, 2 unknown room, 3 unknown device.
	public static final int ERROR_UNKNOWN_RESOURCE = 0;
	public static final int ERROR_UNKNOWN_SMART_HOME = 1;
	public static final int ERROR_UNKNOWN_ROOM = 2;
	public static final int ERROR_UNKNOWN_DEVICE = 3;

	private final HttpsServer server;
	private final Map<String, Home> homes = new LinkedHashMap<String, Home>();
	private final List<Request> requests = new ArrayList<Request>();

	public CloudServer() throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext(BASE, exchange -> handle(exchange));
	}

	public CloudServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public InetSocketAddress getAddress() {
		return server.getAddress();
	}

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
		CloudServer cloud = new CloudServer().start();
		System.out.println("Cloud stand-in listening on https://" + HOST + ":" + PORT + BASE + " ("
				+ cloud.getAddress() + ")");
	}

	// ---- state -------------------------------------------------------------------------------

	public static class Home {
		private final String uuid;
		private String serialNumber;
		private String longSerialNumber;
		private String manufacturerNumber;
		private String ipAddress;
		private String name;
		private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
		private final Map<String, MobileDevice> mobileDevices = new LinkedHashMap<String, MobileDevice>();
		// generated device id -> device type it was generated for
		private final Map<Integer, Integer> generatedIds = new TreeMap<Integer, Integer>();

		Home(String uuid) {
			this.uuid = uuid;
		}

		public String getUuid() { return uuid; }
		public String getSerialNumber() { return serialNumber; }
		public String getLongSerialNumber() { return longSerialNumber; }
		public String getManufacturerNumber() { return manufacturerNumber; }
		public String getIpAddress() { return ipAddress; }
		public String getName() { return name; }
		public List<Room> getRooms() { return new ArrayList<Room>(rooms.values()); }
		public Room getRoom(String uuid) { return rooms.get(uuid); }
		public List<MobileDevice> getMobileDevices() { return new ArrayList<MobileDevice>(mobileDevices.values()); }
		public List<String> getTokens() { return new ArrayList<String>(mobileDevices.keySet()); }
		public Map<Integer, Integer> getGeneratedIds() { return new TreeMap<Integer, Integer>(generatedIds); }

		public List<Device> getDevices() {
			List<Device> devices = new ArrayList<Device>();
			for (Room room : rooms.values()) {
				devices.addAll(room.devices.values());
			}
			return devices;
		}

		public Device getDevice(String uuid) {
			for (Room room : rooms.values()) {
				if (room.devices.containsKey(uuid)) {
					return room.devices.get(uuid);
				}
			}
			return null;
		}

		Room roomOfDevice(String uuid) {
			for (Room room : rooms.values()) {
				if (room.devices.containsKey(uuid)) {
					return room;
				}
			}
			return null;
		}

		// Lowest id from 1 up that is neither generated nor held by a device of this home.
		int nextFreeId() {
			Set<Integer> taken = new TreeSet<Integer>(generatedIds.keySet());
			for (Device device : getDevices()) {
				taken.add(device.deviceId);
			}
			int id = 1;
			while (taken.contains(id)) {
				id++;
			}
			return id;
		}
	}

	public static class Room {
		private final String uuid;
		private String name;
		private int position;
		private String iconUrl;
		private final Map<String, Device> devices = new LinkedHashMap<String, Device>();

		Room(String uuid) {
			this.uuid = uuid;
		}

		public String getUuid() { return uuid; }
		public String getName() { return name; }
		public int getPosition() { return position; }
		public String getIconUrl() { return iconUrl; }
		public List<Device> getDevices() { return new ArrayList<Device>(devices.values()); }
		public Device getDevice(String uuid) { return devices.get(uuid); }
	}

	public static class Device {
		private final String uuid;
		private String name;
		private int type;
		private int manufacturerNumber;
		private int deviceId;
		private int status;
		private Integer socketId;
		// detail, as sent: tempValue a number or a text, tempIndex kept as text; null until sent
		private Object tempValue;
		private String tempIndex;
		private boolean hasDetail;
		private Object data;

		Device(String uuid) {
			this.uuid = uuid;
		}

		public String getUuid() { return uuid; }
		public String getName() { return name; }
		public int getType() { return type; }
		public int getManufacturerNumber() { return manufacturerNumber; }
		public int getDeviceId() { return deviceId; }
		public int getStatus() { return status; }
		public Integer getSocketId() { return socketId; }
		public boolean hasDetail() { return hasDetail; }
		public Object getTempValue() { return tempValue; }
		public String getTempIndex() { return tempIndex; }
		public Object getData() { return data; }
	}

	public static class MobileDevice {
		private final String token;
		private final String platform;
		private final String applicationName;

		MobileDevice(String token, String platform, String applicationName) {
			this.token = token;
			this.platform = platform;
			this.applicationName = applicationName;
		}

		public String getToken() { return token; }
		public String getPlatform() { return platform; }
		public String getApplicationName() { return applicationName; }
	}

	/** A request as received: method, path (with query), body and the app's device_token / signature headers. */
	public static class Request {
		public final String method;
		public final String path;
		public final String body;
		public final String deviceToken;
		public final String signature;

		Request(String method, String path, String body, String deviceToken, String signature) {
			this.method = method;
			this.path = path;
			this.body = body;
			this.deviceToken = deviceToken;
			this.signature = signature;
		}

		@Override
		public String toString() {
			return method + " " + path + (body.isEmpty() ? "" : " " + body);
		}
	}

	public synchronized List<Home> getSmartHomes() {
		return new ArrayList<Home>(homes.values());
	}

	public synchronized Home getSmartHome(String uuid) {
		return homes.get(uuid);
	}

	public synchronized Home getSmartHomeBySerialNumber(String serialNumber) {
		for (Home home : homes.values()) {
			if (eq(home.serialNumber, serialNumber)) {
				return home;
			}
		}
		return null;
	}

	public synchronized List<Request> getRequests() {
		return new ArrayList<Request>(requests);
	}

	// ---- HTTP --------------------------------------------------------------------------------

	/** An answer that is not 200: the "errors" form CasaControlService.parseErrors reads. */
	private static class CloudError extends Exception {
		final int status;
		final int code;

		CloudError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getQuery();
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		Object answer;
		synchronized (this) {
			requests.add(new Request(method, path + (query == null ? "" : "?" + query), body,
					exchange.getRequestHeaders().getFirst("device_token"),
					exchange.getRequestHeaders().getFirst("signature")));
			try {
				// "smarthome/x/room/" keeps its empty last segment: a new room
				String[] segments = path.substring(BASE.length()).split("/", -1);
				answer = route(method, segments, queryParams(query), body.isEmpty() ? null : Json.parse(body));
			} catch (CloudError e) {
				status = e.status;
				answer = errors(e.code, e.getMessage());
			} catch (RuntimeException e) {
				status = 400;
				answer = errors(ERROR_UNKNOWN_RESOURCE, "Bad request: " + e);
			}
		}
		byte[] bytes = answer == null ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(String method, String[] s, Map<String, String> query, Object body) throws CloudError {
		int n = s.length;
		if (s[0].equals("smarthome")) {
			if (n == 1 && method.equals("PUT")) {
				return configureSmartHome(obj(body, "smartHome"));
			}
			if (n == 2 && method.equals("GET")) {
				return map("smartHome", homeJson(home(s[1])));
			}
			if (n == 2 && method.equals("DELETE")) {
				homes.remove(home(s[1]).uuid);
				return null;
			}
			if (n == 3 && s[2].equals("mobile_device") && method.equals("PUT")) {
				return registerMobileDevice(home(s[1]), obj(body, "mobileDevice"));
			}
			if (n == 4 && s[2].equals("mobile_device") && method.equals("DELETE")) {
				home(s[1]).mobileDevices.remove(s[3]);
				return null;
			}
			if (n == 4 && s[2].equals("room") && method.equals("PUT")) {
				return createOrUpdateRoom(home(s[1]), s[3], obj(body, "room"));
			}
			if (n == 4 && s[2].equals("room") && method.equals("DELETE")) {
				Home h = home(s[1]);
				Room room = room(h, s[3]);
				for (Device device : room.devices.values()) {
					h.generatedIds.remove(device.deviceId);
				}
				h.rooms.remove(room.uuid);
				return null;
			}
			if (n == 6 && s[2].equals("room") && s[4].equals("device") && method.equals("PUT")) {
				Home h = home(s[1]);
				return createOrUpdateDevice(h, room(h, s[3]), s[5], obj(body, "device"));
			}
			if (n == 6 && s[2].equals("room") && s[4].equals("device") && method.equals("DELETE")) {
				Home h = home(s[1]);
				Room room = room(h, s[3]);
				Device device = room.devices.remove(s[5]);
				if (device == null) {
					throw unknownDevice(s[5]);
				}
				h.generatedIds.remove(device.deviceId);
				return null;
			}
			if (n == 4 && s[2].equals("device") && s[3].equals("generate") && method.equals("GET")) {
				Home h = home(s[1]);
				int id = h.nextFreeId();
				h.generatedIds.put(id, intOf(query.get("deviceType")));
				return map("deviceId", id);
			}
			if (n == 4 && s[2].equals("device") && method.equals("DELETE")) {
				home(s[1]).generatedIds.remove(Integer.parseInt(s[3]));
				return null;
			}
		} else if (s[0].equals("device")) {
			if (n == 2 && s[1].equals("statuses") && method.equals("GET")) {
				return deviceStatuses();
			}
			if (n == 3) {
				Device device = device(s[1]);
				if (s[2].equals("detail") && method.equals("GET")) {
					return map("deviceDetail", detailJson(device));
				}
				if (s[2].equals("detail") && method.equals("PUT")) {
					Map<String, Object> detail = obj(body, "deviceDetail");
					device.tempValue = detail.get("tempValue");
					device.tempIndex = str(detail.get("tempIndex"));
					device.hasDetail = true;
					return map("deviceDetail", detailJson(device));
				}
				if (s[2].equals("status") && method.equals("PUT")) {
					device.status = intOf(obj(body, "deviceStatus").get("status"));
					return map("deviceStatus", map("status", device.status));
				}
				if (s[2].equals("data") && method.equals("PUT")) {
					device.data = obj(body, "device").get("data");
					return map("device", map("data", device.data));
				}
			}
		}
		throw new CloudError(404, ERROR_UNKNOWN_RESOURCE, "No such resource: " + method + " " + BASE + join(s));
	}

	private Object configureSmartHome(Map<String, Object> sh) {
		String serialNumber = str(sh.get("serialNumber"));
		Home home = getSmartHomeBySerialNumber(serialNumber);
		if (home == null) {
			home = new Home(UUID.randomUUID().toString());
			home.serialNumber = serialNumber;
			homes.put(home.uuid, home);
		}
		home.longSerialNumber = str(sh.get("longSerialNumber"));
		home.manufacturerNumber = str(sh.get("manufacturerNumber"));
		home.ipAddress = str(sh.get("currentIpAddress"));
		home.name = str(sh.get("name"));
		return map("smartHomeUUID", home.uuid);
	}

	private Object registerMobileDevice(Home home, Map<String, Object> md) {
		MobileDevice device = new MobileDevice(str(md.get("token")), str(md.get("platform")),
				str(md.get("applicationName")));
		home.mobileDevices.put(device.token, device);
		return map("mobileDevice", mobileDeviceJson(device));
	}

	private Object createOrUpdateRoom(Home home, String roomUUID, Map<String, Object> r) throws CloudError {
		Room room;
		if (roomUUID.isEmpty()) {
			room = new Room(UUID.randomUUID().toString());
			home.rooms.put(room.uuid, room);
		} else {
			room = room(home, roomUUID);
		}
		room.name = str(r.get("name"));
		room.position = intOf(r.get("position"));
		room.iconUrl = str(r.get("iconUrl"));
		return map("roomUUID", room.uuid);
	}

	private Object createOrUpdateDevice(Home home, Room room, String deviceUUID, Map<String, Object> d) throws CloudError {
		Device device;
		if (deviceUUID.isEmpty()) {
			device = new Device(UUID.randomUUID().toString());
		} else {
			Room current = home.roomOfDevice(deviceUUID);
			if (current == null) {
				throw unknownDevice(deviceUUID);
			}
			// a device sent under another room moves there
			device = current.devices.remove(deviceUUID);
		}
		room.devices.put(device.uuid, device);
		device.name = str(d.get("name"));
		device.type = intOf(d.get("type"));
		device.manufacturerNumber = intOf(d.get("manufacturerNumber"));
		device.deviceId = intOf(d.get("deviceId"));
		device.status = intOf(d.get("status"));
		device.socketId = d.get("socketId") == null ? null : intOf(d.get("socketId"));
		return map("deviceUUID", device.uuid);
	}

	// The statuses the devices of each type hold, over all smart homes.
	private Object deviceStatuses() {
		Map<Integer, Set<String>> statuses = new TreeMap<Integer, Set<String>>();
		for (Home home : homes.values()) {
			for (Device device : home.getDevices()) {
				if (!statuses.containsKey(device.type)) {
					statuses.put(device.type, new TreeSet<String>());
				}
				statuses.get(device.type).add(String.valueOf(device.status));
			}
		}
		List<Object> deviceTypes = new ArrayList<Object>();
		for (Map.Entry<Integer, Set<String>> entry : statuses.entrySet()) {
			deviceTypes.add(map("deviceType", String.valueOf(entry.getKey()),
					"statuses", new ArrayList<Object>(entry.getValue())));
		}
		return map("deviceTypes", deviceTypes);
	}

	// ---- lookups -----------------------------------------------------------------------------

	private Home home(String uuid) throws CloudError {
		Home home = homes.get(uuid);
		if (home == null) {
			throw new CloudError(404, ERROR_UNKNOWN_SMART_HOME, "Unknown smart home " + uuid);
		}
		return home;
	}

	private Room room(Home home, String uuid) throws CloudError {
		Room room = home.rooms.get(uuid);
		if (room == null) {
			throw new CloudError(404, ERROR_UNKNOWN_ROOM, "Unknown room " + uuid);
		}
		return room;
	}

	private Device device(String uuid) throws CloudError {
		for (Home home : homes.values()) {
			Device device = home.getDevice(uuid);
			if (device != null) {
				return device;
			}
		}
		throw unknownDevice(uuid);
	}

	private static CloudError unknownDevice(String uuid) {
		return new CloudError(404, ERROR_UNKNOWN_DEVICE, "Unknown device " + uuid);
	}

	// ---- JSON bodies -------------------------------------------------------------------------

	private static Map<String, Object> homeJson(Home home) {
		List<Object> rooms = new ArrayList<Object>();
		for (Room room : home.rooms.values()) {
			List<Object> devices = new ArrayList<Object>();
			for (Device device : room.devices.values()) {
				Map<String, Object> d = map("deviceUUID", device.uuid, "deviceId", device.deviceId,
						"name", device.name, "status", device.status, "type", device.type,
						"manufacturerNumber", device.manufacturerNumber, "socketId", device.socketId);
				if (device.hasDetail) {
					d.put("detail", detailJson(device));
				}
				devices.add(d);
			}
			rooms.add(map("roomUUID", room.uuid, "name", room.name, "position", room.position,
					"iconUrl", room.iconUrl, "devices", devices));
		}
		List<Object> mobileDevices = new ArrayList<Object>();
		for (MobileDevice device : home.mobileDevices.values()) {
			mobileDevices.add(mobileDeviceJson(device));
		}
		return map("smartHomeUUID", home.uuid, "name", home.name, "serialNumber", home.serialNumber,
				"longSerialNumber", home.longSerialNumber, "manufacturerNumber", home.manufacturerNumber,
				"currentIpAddress", home.ipAddress, "rooms", rooms, "mobileDevices", mobileDevices);
	}

	private static Map<String, Object> detailJson(Device device) {
		return map("tempValue", device.tempValue, "tempIndex", device.tempIndex);
	}

	private static Map<String, Object> mobileDeviceJson(MobileDevice device) {
		return map("token", device.token, "platform", device.platform, "applicationName", device.applicationName);
	}

	private static Map<String, Object> errors(int code, String message) {
		List<Object> errors = new ArrayList<Object>();
		errors.add(map("code", code, "message", message));
		return map("errors", errors);
	}

	// ---- helpers -----------------------------------------------------------------------------

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object body, String key) throws CloudError {
		Object value = body instanceof Map ? ((Map<String, Object>) body).get(key) : null;
		if (!(value instanceof Map)) {
			throw new CloudError(400, ERROR_UNKNOWN_RESOURCE, "The body holds no \"" + key + "\" object");
		}
		return (Map<String, Object>) value;
	}

	private static int intOf(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (int) Double.parseDouble(value.toString());
	}

	private static String str(Object value) {
		return value == null ? null : text(value);
	}

	private static String text(Object value) {
		if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		return String.valueOf(value);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String join(String[] segments) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			builder.append(i == 0 ? "" : "/").append(segments[i]);
		}
		return builder.toString();
	}

	private static Map<String, String> queryParams(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Minimal JSON: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.i != text.length()) {
				throw json.error("trailing text");
			}
			return value;
		}

		private Object value() {
			space();
			if (i >= s.length()) {
				throw error("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				space();
				if (peek('}')) {
					return map;
				}
				do {
					space();
					String key = string();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (peek(','));
				expect('}');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				space();
				if (peek(']')) {
					return list;
				}
				do {
					list.add(value());
					space();
				} while (peek(','));
				expect(']');
				return list;
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (number.isEmpty()) {
				throw error("unexpected '" + c + "'");
			}
			if (number.matches("-?\\d+")) {
				return Long.parseLong(number);
			}
			return Double.parseDouble(number);
		}

		private String string() {
			expect('"');
			StringBuilder builder = new StringBuilder();
			while (true) {
				if (i >= s.length()) {
					throw error("unterminated string");
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return builder.toString();
				}
				if (c != '\\') {
					builder.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n': builder.append('\n'); break;
				case 't': builder.append('\t'); break;
				case 'r': builder.append('\r'); break;
				case 'b': builder.append('\b'); break;
				case 'f': builder.append('\f'); break;
				case 'u':
					builder.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: builder.append(e);
				}
			}
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean peek(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!peek(c)) {
				throw error("expected '" + c + "'");
			}
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException("JSON " + message + " at " + i);
		}

		/** Writes maps, lists, texts, numbers and booleans; map entries whose value is null are left out. */
		static String write(Object value) {
			StringBuilder builder = new StringBuilder();
			write(builder, value);
			return builder.toString();
		}

		@SuppressWarnings("unchecked")
		private static void write(StringBuilder b, Object value) {
			if (value == null) {
				b.append("null");
			} else if (value instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					b.append(first ? "" : ",");
					first = false;
					quote(b, entry.getKey());
					b.append(':');
					write(b, entry.getValue());
				}
				b.append('}');
			} else if (value instanceof List) {
				b.append('[');
				Iterator<Object> it = ((List<Object>) value).iterator();
				while (it.hasNext()) {
					write(b, it.next());
					b.append(it.hasNext() ? "," : "");
				}
				b.append(']');
			} else if (value instanceof Number || value instanceof Boolean) {
				b.append(value);
			} else {
				quote(b, value.toString());
			}
		}

		private static void quote(StringBuilder b, String text) {
			b.append('"');
			for (char c : text.toCharArray()) {
				switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
			}
			b.append('"');
		}
	}
}
