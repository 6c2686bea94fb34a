// A stand-in for a LAN563 module, for running and testing the app. It is no rebuilt device: it keeps
// the module's settings and readings in memory and answers the app's text orders in the shapes the
// app's parsers expect. Start it with
//   java stubs/servers/lan563/ModuleStub.java <address> <port> [T0 T1 T2 T3 T4 A1 A2 A3 A4 D1 D2 D3 D4]
// (source launch, JDK 22 or later: it compiles TcpServer.java beside it too; a sensor value may be the
// word NoSensor). Told SetClientPassWord (the last of the SetClient* orders the app uploads), it logs in to
// the relay server there (see RelayStub) and serves orders coming through it too.
package lan563;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ModuleStub extends TcpServer {
	static final String OK = "OK\n", ERROR = "ERROR\n";
	static final String[] SENSORS = {"T0", "T1", "T2", "T3", "T4", "A1", "A2", "A3", "A4", "D1", "D2", "D3", "D4"};
	static final String[] DEFAULTS = {"25.0", "21.0", "22.0", "23.0", "24.0", "1.00", "2.00", "3.00", "4.00", "11.0", "12.0", "13.0", "14.0"};
	static final String[] CONTROLLED = {"K1", "K2", "K3", "K4", "K5", "K6", "B1", "DA1", "DA2", "DA3", "DA4"};
	/** Setting order name → the ReadDeviceImformation line it changes. */
	static final Map<String, String> INFO_ORDERS = Map.of("SetUserName", "UserName", "SetPassword", "PassWord",
			"SetIP", "IP", "SetGateWay", "Gateway", "SetPort", "Port", "SetMAC", "MAC", "SetMASK", "MASK",
			"SetCH1", "CH1", "SetCH2", "CH2");
	/** Flag order name (without Set/Dis) → index in a control entry {auto, read, protect}. */
	static final Map<String, Integer> FLAG_ORDERS = Map.of("AutoControl", 0, "Control", 1, "DAErr", 2);

	private volatile String lastOrder = "";

	/** ReadDeviceImformation lines in reply order. */
	final Map<String, String> info = new LinkedHashMap<>();
	/** T0–T4, A1–A4, D1–D4 readings. */
	final Map<String, String> sensors = new LinkedHashMap<>();
	/** Relay1–Relay6 and Buzzer, ON or OFF. */
	final Map<String, String> outputs = new LinkedHashMap<>();
	final String[] daVolt = {"0", "0", "0", "0"}, daCurrent = {"0", "0", "0", "0"}, pwm = {"0", "0", "0", "0"};
	/** K1–K6, B1, DA1–DA4 → {auto, read, protect}; protect only means something for DA. */
	final Map<String, boolean[]> control = new LinkedHashMap<>();
	/** D1_Upper … D4_Lower, MCU_Upper, MCU_Lower. */
	final Map<String, String> limits = new LinkedHashMap<>();
	/** D1–D4 zero points. */
	final Map<String, String> zeros = new LinkedHashMap<>();
	/** Channel → calibration row {channel, multiply, err, unit[, type]}. */
	final Map<String, String[]> calibration = new LinkedHashMap<>();
	/** Conditions in the form ReadAllCondition lists them. */
	final List<String> conditions = new ArrayList<>();
	/** Where the module would log in to the relay server. */
	String clientIp = "", clientPort = "", clientUserName = "", clientPassWord = "";
	/** The connection to the relay server, once logged in there. */
	private volatile Socket relay;

	public ModuleStub(String address, int port, String... values) {
		super(address, port);
		String[] lines = {"UserName", "LAN563", "PassWord", "123456", "IP", address, "Gateway", "192.168.1.1",
				"Port", String.valueOf(port), "ReadInterval", "5", "MASK", "255.255.255.0", "MAC", "00:11:22:33:44:55",
				"FW", "LAN563V1.0", "Web", "ON", "Factory Date", "2026-01-01", "CH1", "single", "CH2", "single"};
		for (int i = 0; i < lines.length; i += 2) {
			info.put(lines[i], lines[i + 1]);
		}
		for (int i = 0; i < SENSORS.length; i++) {
			sensors.put(SENSORS[i], i < values.length ? values[i] : DEFAULTS[i]);
		}
		for (int i = 1; i <= 6; i++) {
			outputs.put("Relay" + i, "OFF");
		}
		outputs.put("Buzzer", "OFF");
		for (String c : CONTROLLED) {
			control.put(c, new boolean[] {false, true, false});
		}
		for (int i = 1; i <= 4; i++) {
			limits.put("D" + i + "_Upper", "100.0");
			limits.put("D" + i + "_Lower", "0.0");
			zeros.put("D" + i, "0.0");
		}
		limits.put("MCU_Upper", "80.0");
		limits.put("MCU_Lower", "-10.0");
		for (int i = 1; i <= 4; i++) {
			calibration.put("T" + i, new String[] {"T" + i, "1.0", "0.0", "℃", "NTC10K"});
			calibration.put("A" + i, new String[] {"A" + i, "1.0", "0.0", "mV"});
			calibration.put("DA_V" + i, new String[] {"DA_V" + i, "1.0", "0.0", "mV"});
			calibration.put("DA_I" + i, new String[] {"DA_I" + i, "1.0", "0.0", "mA"});
			calibration.put("D" + i, new String[] {"D" + i, "1.0", "0.0", "mV"});
		}
	}

	/** The last non-empty order received on any connection. */
	public String lastOrder() {
		return lastOrder;
	}

	/** An order is what one read brings; answers every order until the peer closes. */
	protected void serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			String order = new String(buf, 0, n, UTF_8).trim();
			if (order.isEmpty()) {
				continue;
			}
			lastOrder = order;
			out.write(answer(order).getBytes(UTF_8));
			out.flush();
		}
	}

	synchronized String answer(String o) {
		StringBuilder b = new StringBuilder();
		switch (o) {
			case "ReadDeviceImformation":
				info.forEach((k, v) -> b.append(k).append(':').append(v).append('\n'));
				return b.toString();
			case "ReadControlModel":
				control.forEach((k, f) -> b.append(k).append(':').append(f[0] ? "AUTO" : "MANUAL")
						.append(f[1] ? ",read" : ",unread")
						.append(k.startsWith("DA") ? (f[2] ? ",protect" : ",unprotect") : "").append('\n'));
				return b.toString();
			case "ReadLimit":
				limits.forEach((k, v) -> b.append(k).append(':').append(v).append('\n'));
				return b.toString();
			case "ReadZero":
				zeros.forEach((k, v) -> b.append(k).append("_Zero:").append(v).append('\n'));
				return b.toString();
			case "ReadCalibrate":
				calibration.values().forEach(r -> b.append(String.join(",", r)).append('\n'));
				return b.toString();
			case "ReadALL":
				// The app matches substrings: DA lines keep their comma so the A1–A4 test skips them.
				sensors.forEach((k, v) -> b.append(k.startsWith("D") ? "" : k + ":" + v + "\n"));
				for (int i = 1; i <= 6; i++) {
					b.append("Relay").append(i).append(':').append(outputs.get("Relay" + i)).append('\n');
				}
				for (int i = 0; i < 4; i++) {
					b.append("DA").append(i + 1).append(':').append(daVolt[i]).append(',').append(daCurrent[i]).append('\n');
				}
				b.append("Buzzer:").append(outputs.get("Buzzer")).append('\n');
				sensors.forEach((k, v) -> b.append(k.startsWith("D") ? k + ":" + v + "\n" : ""));
				return b.toString();
			case "ReadAllCondition":
				if (conditions.isEmpty()) {
					return "NoCondition\n";
				}
				conditions.forEach(c -> b.append(c).append('\n'));
				return b.toString();
			case "Reset Device":
				return OK;
		}
		if (o.matches("D[1-4]_Zero")) {
			String ch = o.substring(0, 2), v = sensors.get(ch);
			zeros.put(ch, isNumber(v) ? v : "0.0");
			return OK;
		}
		if (o.startsWith("INPUT=")) {
			return addCondition(o);
		}
		if (o.startsWith("delCon=Con")) {
			String n = o.substring(10).trim();
			if (!n.matches("\\d{1,4}") || Integer.parseInt(n) < 1 || Integer.parseInt(n) > conditions.size()) {
				return ERROR;
			}
			conditions.remove(Integer.parseInt(n) - 1);
			return OK;
		}
		if (o.startsWith("SetCalibrate=")) {
			return calibrate(o);
		}
		int c = o.indexOf(':');
		return c > 0 && set(o.substring(0, c).trim(), o.substring(c + 1).trim()) ? OK : ERROR;
	}

	/** A "Name:value" setting; false when the name or the value is not understood. */
	private boolean set(String name, String v) {
		String key = INFO_ORDERS.get(name);
		if (key != null) {
			if (key.startsWith("CH")) {
				v = v.startsWith("diff") ? "differential" : "single".equals(v) ? "single" : "";
			} else if ("Port".equals(key) && !v.matches("\\d{1,5}")) {
				v = "";
			}
			return !v.isEmpty() && info.put(key, v) != null;
		}
		if (limits.containsKey(name)) {
			return isNumber(v) && limits.put(name, v) != null;
		}
		if (name.matches("SetRelay[1-6]|SetBuzzer")) {
			String state = onOff(v);
			return state != null && outputs.put(name.equals("SetBuzzer") ? "Buzzer" : "Relay" + name.charAt(8), state) != null;
		}
		if (name.matches("Set(PWM|mV|mA)[1-4]")) {
			String[] target = name.startsWith("SetPWM") ? pwm : name.startsWith("SetmV") ? daVolt : daCurrent;
			if (!isNumber(v)) {
				return false;
			}
			target[name.charAt(name.length() - 1) - '1'] = v;
			return true;
		}
		if (name.matches("(Set|Dis)(AutoControl|Control|DAErr)")) {
			boolean[] flags = control.get(v);
			int i = FLAG_ORDERS.get(name.substring(3));
			if (flags == null || (i == 2 && !v.startsWith("DA"))) {
				return false;
			}
			flags[i] = name.startsWith("Set");
			return true;
		}
		switch (name) {
			case "SetClientIP": clientIp = v; return true;
			case "SetClientPort": clientPort = v; return true;
			case "SetClientUserName": clientUserName = v; return true;
			case "SetClientPassWord": clientPassWord = v; connectRelay(); return true;
			default: return false;
		}
	}

	/** Logs in to the relay server that the client settings name (dropping an earlier login) and serves it. */
	private void connectRelay() {
		if (relay != null) {
			quietly(relay);
		}
		String host = clientIp, port = clientPort;
		byte[] login = ("module user name:" + clientUserName + "\r\nuser password:" + clientPassWord).getBytes(UTF_8);
		daemon(() -> {
			try {
				Socket s = new Socket(InetAddress.getByName(host), Integer.parseInt(port), server.getInetAddress(), 0);
				relay = s;
				s.getInputStream().read(new byte[256]);
				s.getOutputStream().write(login);
				handle(s);
			} catch (IOException | RuntimeException e) {
				// no relay server there
			}
		});
	}

	/**
	 * INPUT=T1>30%2CT2<10&OUTPUT=DA1+5%2CK1+ON is kept as "If T1>30 & T2<10 Then DA1:5mA & K1:ON",
	 * the text the app turns back into the same order when it updates a condition.
	 */
	private String addCondition(String o) {
		int k = o.indexOf("&OUTPUT=");
		if (k < 0) {
			return ERROR;
		}
		List<String> ins = new ArrayList<>(), outs = new ArrayList<>();
		for (String p : decode(o.substring(6, k)).split(",")) {
			if (!p.isBlank()) {
				ins.add(p.replace(" ", ""));
			}
		}
		for (String p : decode(o.substring(k + 8)).trim().split(",")) {
			String[] nv = p.trim().split("\\s+", 2);
			if (!nv[0].isEmpty()) {
				String v = nv.length > 1 ? nv[1] : "";
				outs.add(nv[0] + ":" + v + (nv[0].startsWith("DA") && !v.endsWith("mA") ? "mA" : ""));
			}
		}
		if (ins.isEmpty() || outs.isEmpty()) {
			return ERROR;
		}
		conditions.add("If " + String.join(" & ", ins) + " Then " + String.join(" & ", outs));
		return OK;
	}

	/** SetCalibrate=ch&SetCalibrateUnit=u&SetCalibrateMultiply=m&SetCalibrateType=t&SetCalibrateErr=e. */
	private String calibrate(String o) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String kv : o.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				p.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
			}
		}
		String ch = p.getOrDefault("SetCalibrate", ""), unit = p.get("SetCalibrateUnit");
		String mul = p.get("SetCalibrateMultiply"), err = p.get("SetCalibrateErr"), type = p.getOrDefault("SetCalibrateType", "");
		if (ch.isEmpty() || unit == null || mul == null || err == null || (ch + unit + mul + err + type).contains(",")) {
			return ERROR;
		}
		calibration.put(ch, type.isEmpty() ? new String[] {ch, mul, err, unit} : new String[] {ch, mul, err, unit, type});
		return OK;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s.replace("%2C", ",").replace("%2c", ",").replace('+', ' ');
		}
	}

	/** ON or OFF from the relay dialog's or the test screen's text; null when it is neither. */
	private static String onOff(String v) {
		String u = v.toUpperCase();
		if (u.equals("OFF") || u.equals("0") || v.contains("关") || v.contains("断")) {
			return "OFF";
		}
		return u.equals("ON") || u.equals("1") || v.contains("开") || v.contains("合") ? "ON" : null;
	}

	private static boolean isNumber(String v) {
		try {
			Double.parseDouble(v);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 2) {
			System.err.println("usage: java ModuleStub.java <address> <port> [T0 T1 T2 T3 T4 A1 A2 A3 A4 D1 D2 D3 D4]");
			System.exit(2);
		}
		ModuleStub module = new ModuleStub(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
		module.start();
		System.out.println("module stand-in listening on " + args[0] + ":" + args[1]);
		Thread.currentThread().join();
	}
}
