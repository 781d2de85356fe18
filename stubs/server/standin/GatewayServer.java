/*
 * Stand-in for the home gateway device that CasaControlService drives over HTTP at the address the
 * user types for it (http://<ip>/home.asp, /txcomm.asp, /getdinfo.asp, /ntp.asp, /cloud.asp,
 * /goform/commtx?command=..., /goform/dinfo?modelcode=..., /goform/cloud_file). The device can't
 * be had here; this one keeps its state in memory, answers from the state the commands set, and
 * records every request. It listens on 127.0.0.1 only; the address typed into the app is
 * "127.0.0.1:" + port().
 *
 * Start:   new GatewayServer(serial, longSerial, meters).start(0)   (0 = a free port)
 *          java stubs/server/standin/GatewayServer.java <port> <serial> [<longSerial>] [<id>=<watts>:<kWh>,<kWh>,...]...
 * Stop:    stop()
 * Inspect: getCommands(), getRequests(), getSwitchState(id), getShutterState(id), isThermostatPaired(id),
 *          getThermostatOverride(id), getProgramme(id, day), isSensorPaired(id), getCloudAddress(),
 *          getCloudSmartHome(), getClock()
 *
 * Commands (/goform/commtx?command=:cc:id:model:...&serialn=..., fields two-digit hex):
 *   :02:id:00:11|12   switch on | off              :02:id:08:11|12  shutter up | down
 *   :03:id:08:11|12   shutter learns up | down     :0a / :0b        clear switches / shutters
 *   :04               set the clock of every thermostat to the gateway's
 *   :21:id:04:11|00   pair | unpair a thermostat   :20              clear thermostats
 *   :23:id:04:00      thermostat back to its weekly programme (auto mode)
 *   :27:id:04:01:01:tt:pp  override: temperature tt (half degrees) and preset pp;  :27:id:04:00 cancels it
 *   :26:id:04:dd:ab:ab:...  weekly programme of day dd (0 = Sunday): 24 hourly presets, two per field
 *   :29:id:04         ask a thermostat for its data (read back with dinfo :29:id:04)
 *   :31:id:05:11      pair an energy meter (reported by dinfo :32)
 *   :33:id:05         present power of a meter, answered in the reply itself
 *   :35|:36|:37:id:05:nn  energy of hour | day | week nn back (1 = the last), read back with dinfo 35|36|37
 *   :41:id:0a:11      pair a sensor (reported by dinfo :41)   :40  clear sensors
 * Info pages (/goform/dinfo?modelcode=...): :30 "30"+serial, :88 "88"+long serial, :21 pairing status
 * of thermostats 1..255, :29:id:04 thermostat data, :32 / :41 last pairing, 35 / 36 / 37 last energy read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayServer {

	/** Temperatures (degrees) of the presets 1 anti-frost, 2 economic, 3 semi-comfort, 4 comfort. */
	private static final int[] PRESET_TEMPERATURES = { 0, 5, 16, 20, 22 };
	/** Preset of the hours a thermostat has no programme for. */
	private static final int DEFAULT_PRESET = 4;
	private static final int THERMOSTAT_IDS = 0xff;

	/** An energy meter: its present load and the energy it measured per hour, the last hour first. */
	public static class Meter {
		final double watts;
		final double[] hourlyKwh;

		public Meter(double watts, double... hourlyKwh) {
			this.watts = watts;
			this.hourlyKwh = hourlyKwh;
		}
	}

	private static class Thermostat {
		Duration clockOffset;
		int[] override;
		final Map<Integer, int[]> programme = new HashMap<Integer, int[]>();
	}

	private final String serialNumber;
	private final String longSerialNumber;
	private final Map<Integer, Meter> meters;

	private final Map<Integer, Boolean> switches = new HashMap<Integer, Boolean>();
	private final Map<Integer, String> shutters = new HashMap<Integer, String>();
	private final Map<Integer, Thermostat> thermostats = new HashMap<Integer, Thermostat>();
	private final Set<Integer> sensors = new HashSet<Integer>();
	/** Answers kept for the info pages, by model code. */
	private final Map<String, String> info = new HashMap<String, String>();
	private String cloudAddress = "";
	private String cloudSmartHome = "";

	private final List<String> commands = new ArrayList<String>();
	private final List<String> requests = new ArrayList<String>();

	private HttpServer server;

	public GatewayServer(String serialNumber, String longSerialNumber) {
		this(serialNumber, longSerialNumber, new HashMap<Integer, Meter>());
	}

	public GatewayServer(String serialNumber, String longSerialNumber, Map<Integer, Meter> meters) {
		this.serialNumber = serialNumber;
		this.longSerialNumber = longSerialNumber;
		this.meters = new HashMap<Integer, Meter>(meters);
	}

	/** Listens on 127.0.0.1 at the given port, 0 for a free one. */
	public GatewayServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> handle(exchange));
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		Map<Integer, Meter> meters = new LinkedHashMap<Integer, Meter>();
		for (int i = 3; i < args.length; i++) {
			String[] idAndFigures = args[i].split("=");
			String[] figures = idAndFigures[1].split(":");
			double[] hourlyKwh = new double[0];
			if (figures.length > 1) {
				String[] hours = figures[1].split(",");
				hourlyKwh = new double[hours.length];
				for (int h = 0; h < hours.length; h++) {
					hourlyKwh[h] = Double.parseDouble(hours[h]);
				}
			}
			meters.put(Integer.valueOf(idAndFigures[0]), new Meter(Double.parseDouble(figures[0]), hourlyKwh));
		}
		final GatewayServer gateway = new GatewayServer(args[1], args.length > 2 ? args[2] : args[1], meters)
				.start(Integer.parseInt(args[0]));
		System.out.println("Gateway stand-in on 127.0.0.1:" + gateway.port() + ", serial number " + args[1]);
	}

	// --- what a test can read

	/** The commands received by /goform/commtx, in order, e.g. ":02:05:00:11". */
	public synchronized List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	/** Every request received, in order, as path and decoded query, e.g. "/goform/dinfo?modelcode=:30". */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** On / off state of a switch device, null when it was never switched. */
	public synchronized Boolean getSwitchState(int id) {
		return switches.get(id);
	}

	/** "up" or "down", null when the shutter was never moved. */
	public synchronized String getShutterState(int id) {
		return shutters.get(id);
	}

	public synchronized boolean isThermostatPaired(int id) {
		return thermostats.containsKey(id);
	}

	/** The override's {temperature in half degrees, preset}, null in auto mode or when not paired. */
	public synchronized int[] getThermostatOverride(int id) {
		Thermostat thermostat = thermostats.get(id);
		return thermostat == null || thermostat.override == null ? null : thermostat.override.clone();
	}

	/** The 24 hourly presets of a thermostat's day (0 = Sunday), null when none was sent. */
	public synchronized int[] getProgramme(int id, int day) {
		Thermostat thermostat = thermostats.get(id);
		int[] presets = thermostat == null ? null : thermostat.programme.get(day);
		return presets == null ? null : presets.clone();
	}

	public synchronized boolean isSensorPaired(int id) {
		return sensors.contains(id);
	}

	/** The cloud address last given by /goform/cloud_file. */
	public synchronized String getCloudAddress() {
		return cloudAddress;
	}

	/** The smart home last given by /goform/cloud_file. */
	public synchronized String getCloudSmartHome() {
		return cloudSmartHome;
	}

	/** The gateway's clock, as ntp.asp shows it. */
	public LocalDateTime getClock() {
		return LocalDateTime.now();
	}

	// --- HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + decode(exchange.getRequestURI().getRawQuery())));

		String body;
		if ("/home.asp".equals(path)) {
			body = page("<p>Gateway " + serialNumber + "</p>");
		} else if ("/txcomm.asp".equals(path)) {
			body = page("<form action=\"/goform/commtx\"><input name=\"command\" value=\"\">"
					+ "<input name=\"serialn\" value=\"" + serialNumber + "\"></form>");
		} else if ("/getdinfo.asp".equals(path)) {
			body = page("<form action=\"/goform/dinfo\"><input name=\"modelcode\" value=\"\"></form>");
		} else if ("/cloud.asp".equals(path)) {
			body = page("<form action=\"/goform/cloud_file\"><input name=\"ipaddress\" value=\"" + cloudAddress + "\">"
					+ "<input name=\"smarthome\" value=\"" + cloudSmartHome + "\"></form>");
		} else if ("/ntp.asp".equals(path)) {
			LocalDateTime now = getClock();
			body = page("<form>" + input("year", now.getYear()) + input("month", now.getMonthValue())
					+ input("day", now.getDayOfMonth()) + input("hour", now.getHour())
					+ input("minute", now.getMinute()) + "</form>");
		} else if ("/goform/commtx".equals(path) && query.containsKey("command")) {
			commands.add(query.get("command"));
			body = page(command(fields(query.get("command"))));
		} else if ("/goform/dinfo".equals(path) && query.containsKey("modelcode")) {
			body = page(info(fields(query.get("modelcode"))));
		} else if ("/goform/cloud_file".equals(path)) {
			cloudAddress = query.get("ipaddress");
			cloudSmartHome = query.get("smarthome");
			body = page("");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Carries out a command; the answer is the command's own fields, or the reading it asked for. */
	private String command(String[] f) {
		String code = f[0];
		int id = f.length > 1 ? hex(f[1]) : 0;
		if ("02".equals(code) && f.length > 3 && "00".equals(f[2])) {
			switches.put(id, "11".equals(f[3]));
		} else if (("02".equals(code) || "03".equals(code)) && f.length > 3 && "08".equals(f[2])) {
			shutters.put(id, "11".equals(f[3]) ? "up" : "down");
		} else if ("0a".equals(code)) {
			switches.clear();
		} else if ("0b".equals(code)) {
			shutters.clear();
		} else if ("04".equals(code)) {
			for (Thermostat thermostat : thermostats.values()) {
				thermostat.clockOffset = Duration.ZERO;
			}
		} else if ("21".equals(code) && f.length > 3) {
			if ("11".equals(f[3])) {
				// A newly paired thermostat's clock starts at Sunday 00:00 until the gateway sets it.
				Thermostat thermostat = new Thermostat();
				LocalDateTime now = getClock();
				thermostat.clockOffset = Duration.between(now,
						now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).atStartOfDay());
				thermostats.put(id, thermostat);
			} else {
				thermostats.remove(id);
			}
		} else if ("20".equals(code)) {
			thermostats.clear();
		} else if ("23".equals(code) && thermostats.containsKey(id)) {
			thermostats.get(id).override = null;
		} else if ("27".equals(code) && thermostats.containsKey(id)) {
			thermostats.get(id).override = "01".equals(f[3]) ? new int[] { hex(f[5]), hex(f[6]) } : null;
		} else if ("26".equals(code) && thermostats.containsKey(id)) {
			int[] presets = new int[24];
			for (int i = 0; i < 24; i++) {
				presets[i] = Character.digit(f[4 + i / 2].charAt(i % 2), 10);
			}
			thermostats.get(id).programme.put(hex(f[3]), presets);
		} else if ("31".equals(code)) {
			info.put("32", fieldsOf(f[1], "05", "11"));
		} else if ("33".equals(code)) {
			Meter meter = meters.get(id);
			if (meter == null) {
				return fieldsOf(f[1], "05", "ff");
			}
			// The meter reports the period of its pulses: watts = 1000 / (period * 0.005)
			return fieldsOf(f[1], "05", "00", bytes(Math.min(Math.round(200000 / meter.watts), 0xffffff), 3));
		} else if ("35".equals(code) || "36".equals(code) || "37".equals(code)) {
			info.put(code, energy(code, f[1], hex(f[3])));
		} else if ("40".equals(code)) {
			sensors.clear();
			info.remove("41");
		} else if ("41".equals(code)) {
			sensors.add(id);
			info.put("41", fieldsOf(f[1], "0a", "11"));
		}
		return fieldsOf(Arrays.copyOfRange(f, 1, f.length));
	}

	/** Energy of the hour, day or week n back, in kWh * 3600 (hour: 3 bytes, day and week: 4 bytes). */
	private String energy(String code, String id, int n) {
		Meter meter = meters.get(hex(id));
		int hours = "35".equals(code) ? 1 : "36".equals(code) ? 24 : 24 * 7;
		int first = (n - 1) * hours;
		if (meter == null || first >= meter.hourlyKwh.length) {
			return fieldsOf(id, "05", "ff", String.format("%02x", n));
		}
		double kwh = 0;
		for (int i = first; i < Math.min(first + hours, meter.hourlyKwh.length); i++) {
			kwh += meter.hourlyKwh[i];
		}
		long value = Math.round(kwh * 3600);
		if ("35".equals(code)) {
			// fields 4 to 6 of the hour's answer are not read by the app
			return fieldsOf(id, "05", "00", String.format("%02x", n), "00", "00", "00", bytes(value, 3));
		}
		return fieldsOf(id, "05", "00", String.format("%02x", n), bytes(value, 4));
	}

	private String info(String[] f) {
		String code = f[0];
		if ("30".equals(code)) {
			return "30" + serialNumber;
		} else if ("88".equals(code)) {
			return "88" + longSerialNumber;
		} else if ("21".equals(code)) {
			String[] status = new String[THERMOSTAT_IDS];
			for (int id = 1; id <= THERMOSTAT_IDS; id++) {
				status[id - 1] = thermostats.containsKey(id) ? "11" : "00";
			}
			return fieldsOf(status);
		} else if ("29".equals(code) && f.length > 1 && thermostats.containsKey(hex(f[1]))) {
			Thermostat thermostat = thermostats.get(hex(f[1]));
			LocalDateTime time = getClock().plus(thermostat.clockOffset);
			int weekDay = time.getDayOfWeek().getValue() % 7;
			int temperature;
			int preset;
			if (thermostat.override != null) {
				temperature = thermostat.override[0];
				preset = thermostat.override[1];
			} else {
				int[] presets = thermostat.programme.get(weekDay);
				preset = presets == null ? DEFAULT_PRESET : presets[time.getHour()];
				temperature = PRESET_TEMPERATURES[preset] * 2;
			}
			return fieldsOf(f[1], "04", String.format("%02x", weekDay), String.format("%02x", time.getHour()),
					String.format("%02x", time.getMinute()), String.format("%02x", time.getSecond()),
					String.format("%02x", temperature), String.format("%02x", preset),
					thermostat.override != null ? "01" : "00", "11");
		} else if (info.containsKey(code)) {
			return info.get(code);
		}
		return "";
	}

	// --- forms

	private static String page(String content) {
		return "<html><body>" + content + "</body></html>";
	}

	private static String input(String name, int value) {
		return "<input name=\"" + name + "\" value=\"" + value + "\">";
	}

	/** "{:a:b:c}", the form the app's callers cut the fields from. */
	private static String fieldsOf(String... fields) {
		StringBuilder builder = new StringBuilder("{");
		for (String field : fields) {
			builder.append(':').append(field);
		}
		return builder.append('}').toString();
	}

	/** The value as count two-digit hex fields, most significant first, e.g. 900, 3 -> "00:03:84". */
	private static String bytes(long value, int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = count - 1; i >= 0; i--) {
			builder.append(String.format("%02x", (value >> (8 * i)) & 0xff));
			if (i > 0) {
				builder.append(':');
			}
		}
		return builder.toString();
	}

	/** ":02:05:00:11" or "35" -> {"02", "05", "00", "11"} or {"35"}, lower case. */
	private static String[] fields(String value) {
		String trimmed = value.startsWith(":") ? value.substring(1) : value;
		return trimmed.toLowerCase().split(":");
	}

	private static int hex(String field) {
		return Integer.parseInt(field, 16);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), decode(pair.substring(equals + 1)));
				}
			}
		}
		return query;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
