/*
 * Stand-in for the modelling tool maker's interop library: where a model lives. That is either a
 * local model file or the connection data of a model held by a database server or a cloud server.
 * Written from the bridge's callers; all text formats below are our own:
 * - connection string: "<label> --- ;Connect=key=value;key=value;..." (";ConnectEx=" is read the
 *   same way); a value holding ';', '{', '}' or outer blanks is written as {value} with "}}" for '}'.
 *   Keys (any case): Server or Data Source, Initial Catalog or Database, User ID, Password,
 *   connectionURLAddon, DBType (a type name or number). A cloud server is given as
 *   "Cloud=protocol:http,address:host,port:1234" and its model as "Data Source".
 * - shortcut file: a text file holding such a string.
 * - bridge properties file: lines key=value (no escapes) with the keys server, database, login,
 *   password, driver, connectionURLAddon; '#' lines are comments. Type: MYSQL when driver is MYSQL.
 * - anything else names a local model file (binary, empty or not yet existing).
 */
package com.syvilia.interop.enterprise.architect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EAConnectionString {

	/** Database systems that may hold a model; {@code dbType} is what the bridge's drivers report. */
	public enum EADatabaseType {
		MYSQL(0), MSSQL(1), MYSQL2(0), SQLITE(2), CLOUD(10);

		public final int dbType;

		EADatabaseType(int dbType) {
			this.dbType = dbType;
		}
	}

	/** Larger files are never taken for shortcut or properties files. */
	private static final int MAX_TEXT_FILE = 64 * 1024;
	private static final Pattern CLOUD_SERVER = Pattern.compile("(?i)(https?):(?://)?(.*)");

	private String connectionString;
	private String file;
	private EADatabaseType type;
	private String server;
	private String catalog;
	private String userId;
	private String password;
	private String urlAddOn;

	/** Reads an OS path (model file, shortcut file, properties file) or a raw connection string. */
	public EAConnectionString(String pathOrConnectionString) {
		if (pathOrConnectionString == null || pathOrConnectionString.trim().isEmpty()) {
			throw new IllegalArgumentException("Model file or connection string must not be empty");
		}
		String text = pathOrConnectionString.trim();
		File f = new File(pathOrConnectionString);
		if (f.isFile()) {
			readFile(f, pathOrConnectionString);
		} else if (isConnectString(text)) {
			parseConnectString(text);
		} else {
			setLocalFile(pathOrConnectionString);
		}
	}

	/** Connection data of a remote model; null user and password count as empty. */
	public EAConnectionString(String server, String user, String pwd, String database, EADatabaseType type) {
		if (type == null) {
			throw new IllegalArgumentException("Database type must not be null");
		}
		this.type = type;
		this.server = type == EADatabaseType.CLOUD ? cloudServer(cloudValue(server)) : server;
		this.catalog = database;
		this.userId = orEmpty(user);
		this.password = orEmpty(pwd);
		this.urlAddOn = "";
		this.connectionString = build(server);
	}

	public String getConnectionString() {
		return connectionString;
	}

	public boolean isFile() {
		return file != null;
	}

	public boolean isRemoteDatabase() {
		return file == null;
	}

	public EADatabaseType getEADatabaseType() {
		return type;
	}

	public String getFile() {
		return file;
	}

	public String getServer() {
		return server;
	}

	public String getInitialCatalog() {
		return catalog;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getUrlAddOn() {
		return urlAddOn;
	}

	@Override
	public String toString() {
		if (isFile()) {
			return "EAConnectionString[file=" + file + "]";
		}
		return "EAConnectionString[" + type + " server=" + server + ", database=" + catalog + ", user=" + userId
				+ ", password=" + (password.isEmpty() ? "" : "********") + "]";
	}

	private void setLocalFile(String path) {
		this.file = path;
		this.connectionString = path;
	}

	private void readFile(File f, String path) {
		byte[] head;
		try (InputStream in = new FileInputStream(f)) {
			head = in.readNBytes(MAX_TEXT_FILE + 1);
		} catch (IOException e) {
			head = new byte[0]; // unreadable: leave it to the database driver to report
		}
		if (head.length == 0 || head.length > MAX_TEXT_FILE || !isText(head)) {
			setLocalFile(path);
			return;
		}
		List<String> lines = new ArrayList<>();
		for (String line : decodeText(head).split("\r\n|\r|\n")) {
			String t = line.trim();
			if (!t.isEmpty() && !t.startsWith("#") && !t.startsWith("!")) {
				lines.add(t);
			}
		}
		if (lines.isEmpty()) {
			throw new IllegalArgumentException("No connection data in " + path);
		}
		if (isConnectString(lines.get(0))) {
			parseConnectString(lines.get(0));
			return;
		}
		Map<String, String> props = new HashMap<>();
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				props.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
			}
		}
		if (!props.containsKey("server") && !props.containsKey("database")) {
			throw new IllegalArgumentException("Neither a model file, a connection string nor a connection properties file: " + path);
		}
		setProperties(props);
	}

	private void setProperties(Map<String, String> props) {
		String driver = orEmpty(props.get("driver"));
		type = driver.toLowerCase(Locale.ROOT).contains("mysql") || driver.toLowerCase(Locale.ROOT).contains("mariadb")
				? EADatabaseType.MYSQL : EADatabaseType.MSSQL;
		for (EADatabaseType t : EADatabaseType.values()) {
			if (t.name().equalsIgnoreCase(driver)) {
				type = t;
			}
		}
		String rawServer = props.get("server");
		server = type == EADatabaseType.CLOUD ? cloudServer(cloudValue(rawServer)) : rawServer;
		catalog = props.get("database");
		userId = orEmpty(props.get("login"));
		password = orEmpty(props.get("password"));
		urlAddOn = orEmpty(props.get("connectionurladdon"));
		connectionString = build(rawServer);
	}

	private void parseConnectString(String text) {
		connectionString = text;
		int sep = text.indexOf("---");
		Map<String, String> values = parsePairs(sep >= 0 ? text.substring(sep + 3) : text);
		String cloud = values.get("cloud");
		if (cloud != null) {
			type = EADatabaseType.CLOUD;
			server = cloudServer(cloud);
			catalog = first(values, "initial catalog", "database", "data source");
		} else {
			type = typeOf(values);
			server = first(values, "server", "data source", "address", "host");
			catalog = first(values, "initial catalog", "database");
		}
		userId = orEmpty(first(values, "user id", "uid", "user", "login"));
		password = orEmpty(first(values, "password", "pwd"));
		urlAddOn = orEmpty(first(values, "connectionurladdon"));
	}

	private String build(String rawServer) {
		String label = ((catalog == null ? "" : catalog) + " on " + (rawServer == null ? "" : rawServer)).replace("---", "-");
		StringBuilder sb = new StringBuilder(label.trim()).append(" --- ;Connect=");
		if (type == EADatabaseType.CLOUD) {
			pair(sb, "Cloud", cloudValue(rawServer));
			pair(sb, "Data Source", catalog);
		} else {
			pair(sb, "Server", rawServer);
			pair(sb, "Initial Catalog", catalog);
		}
		pair(sb, "User ID", userId);
		pair(sb, "Password", password);
		pair(sb, "connectionURLAddon", urlAddOn);
		pair(sb, "DBType", type.name());
		return sb.toString();
	}

	private static void pair(StringBuilder sb, String key, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		boolean quote = value.contains(";") || value.contains("{") || value.contains("}") || !value.equals(value.trim());
		sb.append(key).append('=').append(quote ? "{" + value.replace("}", "}}") + "}" : value).append(';');
	}

	/** Splits "k=v;k={v;v};..." into lower-case keys and values; "Connect=" only opens the list. */
	private static Map<String, String> parsePairs(String body) {
		Map<String, String> values = new LinkedHashMap<>();
		int n = body.length();
		int i = 0;
		while (i < n) {
			int eq = indexOf(body, '=', i);
			int semi = indexOf(body, ';', i);
			if (eq >= semi) { // a token without '=' (e.g. the label): skip it
				i = semi + 1;
				continue;
			}
			String key = body.substring(i, eq).trim().toLowerCase(Locale.ROOT);
			i = eq + 1;
			if (key.equals("connect") || key.equals("connectex")) {
				continue;
			}
			while (i < n && body.charAt(i) == ' ') {
				i++;
			}
			String value;
			if (i < n && body.charAt(i) == '{') {
				StringBuilder v = new StringBuilder();
				for (i++; i < n; i++) {
					char c = body.charAt(i);
					if (c == '}' && (i + 1 >= n || body.charAt(i + 1) != '}')) {
						break;
					}
					v.append(c);
					i += c == '}' ? 1 : 0;
				}
				value = v.toString();
				i = indexOf(body, ';', i) + 1;
			} else {
				int end = indexOf(body, ';', i);
				value = body.substring(i, end).trim();
				i = end + 1;
			}
			if (!key.isEmpty()) {
				values.putIfAbsent(key, value);
			}
		}
		return values;
	}

	private static EADatabaseType typeOf(Map<String, String> values) {
		String dbType = values.get("dbtype");
		for (EADatabaseType t : EADatabaseType.values()) {
			if (t.name().equalsIgnoreCase(dbType) || String.valueOf(t.dbType).equals(dbType)) {
				return t;
			}
		}
		String hint = (values.get("provider") + " " + values.get("driver") + " " + dbType).toLowerCase(Locale.ROOT);
		if (hint.contains("mysql") || hint.contains("maria")) {
			return EADatabaseType.MYSQL;
		} else if (hint.contains("sqlite")) {
			return EADatabaseType.SQLITE;
		}
		return EADatabaseType.MSSQL;
	}

	/** "[http|https][://|:]host[:|,]port" to "protocol:..,address:..,port:.."; null when there is no host. */
	private static String cloudValue(String serverText) {
		String s = serverText == null ? "" : serverText.trim();
		String protocol = null;
		Matcher m = CLOUD_SERVER.matcher(s);
		if (m.matches()) {
			protocol = m.group(1).toLowerCase(Locale.ROOT);
			s = m.group(2);
		}
		String port = null;
		int sep = Math.max(s.lastIndexOf(':'), s.lastIndexOf(','));
		if (sep > 0 && s.substring(sep + 1).matches("\\d+")) {
			port = s.substring(sep + 1);
			s = s.substring(0, sep);
		}
		if (s.isEmpty()) {
			return null;
		}
		return (protocol == null ? "" : "protocol:" + protocol + ",") + "address:" + s + (port == null ? "" : ",port:" + port);
	}

	/** "protocol:http,address:host,port:1234" to "http:host:1234"; null when there is no address. */
	private static String cloudServer(String cloudValue) {
		if (cloudValue == null) {
			return null;
		}
		Map<String, String> parts = new HashMap<>();
		for (String part : cloudValue.split(",")) {
			int colon = part.indexOf(':');
			if (colon > 0) {
				parts.put(part.substring(0, colon).trim().toLowerCase(Locale.ROOT), part.substring(colon + 1).trim());
			}
		}
		String address = parts.get("address");
		if (address == null || address.isEmpty()) {
			return null;
		}
		String protocol = parts.getOrDefault("protocol", "").toLowerCase(Locale.ROOT);
		boolean web = protocol.equals("http") || protocol.equals("https");
		String port = parts.get("port");
		if (port == null || port.isEmpty()) {
			port = protocol.equals("https") ? "443" : "80";
		}
		return (web ? protocol + ":" : "") + address + ":" + port;
	}

	private static boolean isConnectString(String text) {
		int sep = text.indexOf("---");
		String body = (sep >= 0 ? text.substring(sep + 3) : text).trim();
		if (body.startsWith(";")) {
			body = body.substring(1).trim();
		}
		return body.regionMatches(true, 0, "Connect=", 0, 8) || body.regionMatches(true, 0, "ConnectEx=", 0, 10)
				|| sep >= 0 && body.contains("=");
	}

	private static boolean isText(byte[] bytes) {
		for (byte b : bytes) {
			int c = b & 0xFF;
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
				return false;
			}
		}
		return true;
	}

	private static String decodeText(byte[] bytes) {
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	private static String first(Map<String, String> values, String... keys) {
		for (String key : keys) {
			String value = values.get(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static int indexOf(String s, char c, int from) {
		int i = s.indexOf(c, from);
		return i < 0 ? s.length() : i;
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
