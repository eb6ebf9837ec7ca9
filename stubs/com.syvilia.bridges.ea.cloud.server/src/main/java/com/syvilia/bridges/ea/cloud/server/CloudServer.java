/*
 * Stand-in for the modelling tool maker's cloud server, which cannot be had here. It speaks the protocol
 * that the bridge's cloud fragment (com.syvilia.bridges.ea.core.cloud-fragment: EACloudRequest, EACloudResponse, EAXmlResultSetXml)
 * speaks and runs the SQL it receives on the SQLite models (.qea files) of one folder. Our own design:
 * - listens on 127.0.0.1 only; port and folder from the arguments "<folder> [port]" or the system
 *   properties eacloud.folder (default: the working directory) and eacloud.port (default 1804, the port
 *   of IEACloudConstants.DEFAULT_SERVER); port 0 takes a free port;
 * - every request is a POST whose query parameter "model" names the model: "<model>.qea" (or "<model>"
 *   when it ends with .qea) in the folder; credentials are not checked;
 * - request bodies as EACloudRequest writes them (see parse); reply bodies framed as EACloudResponse
 *   reads them: int32 kind (1 HANDSHAKE, 2 QUERY_FILE, 3 RESULT_FILE, 4 UPDATE_OK, 5 ERROR), int32
 *   payload length, payload in UTF-8 (row-set XML, or the error message);
 * - SQL errors come back as ERROR "(code: <SQLite result code>) <SQLite message>"; requests are served
 *   one after another, each on its own connection to the model.
 */
package com.syvilia.bridges.ea.cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvilia.interop.enterprise.architect.EAEncryption;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CloudServer {

	public static final String PROPERTY_FOLDER = "eacloud.folder";
	public static final String PROPERTY_PORT = "eacloud.port";
	/** The port of IEACloudConstants.DEFAULT_SERVER ("localhost:1804"). */
	public static final int DEFAULT_PORT = 1804;

	// request commands: byte 3 of the body; a handshake starts with 0x10
	private static final int CMD_HANDSHAKE = -1;
	private static final int CMD_QUERY = 1;
	private static final int CMD_SERVER_INFO = 3;
	private static final int CMD_RECORD_SET = 5;
	private static final int CMD_DB_INFO = 6;
	private static final int CMD_UPDATE = 15;

	// reply kinds: the first int32 of the reply body
	private static final int HANDSHAKE = 1;
	private static final int QUERY_FILE = 2;
	private static final int RESULT_FILE = 3;
	private static final int UPDATE_OK = 4;
	private static final int ERROR = 5;

	private static final Pattern TABLE_NAME = Pattern.compile("\\w+");
	private static final Pattern RECORD_SET_QUERY = Pattern.compile("\\s*select\\s+\\*\\s+from\\s+(\\S+)(?:\\s+where\\s+(.+?))?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Path folder;
	private final HttpServer http;

	private CloudServer(Path folder, int port) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start(); // no executor: requests are served one after another
	}

	/** Starts a server for the .qea models in folder on 127.0.0.1:port (0 = a free port). */
	public static CloudServer start(Path folder, int port) throws IOException {
		if (!Files.isDirectory(folder)) {
			throw new IOException("Not a folder: " + folder);
		}
		return new CloudServer(folder, port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments "[folder] [port]"; without them the system properties eacloud.folder and eacloud.port. */
	public static void main(String[] args) throws IOException {
		String folder = args.length > 0 ? args[0] : System.getProperty(PROPERTY_FOLDER, ".");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger(PROPERTY_PORT, DEFAULT_PORT);
		CloudServer server = start(Paths.get(folder), port);
		System.out.println("EA cloud stand-in server on http://127.0.0.1:" + server.getPort() + "/ serving the .qea models in "
				+ server.folder + " (Ctrl+C stops it)");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] reply = answer(queryParameter(exchange.getRequestURI().getRawQuery(), "model"),
					exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
		} finally {
			exchange.close();
		}
	}

	private byte[] answer(String model, byte[] body) {
		int cmd = 0;
		try {
			ByteBuffer data = ByteBuffer.wrap(body);
			cmd = body.length >= 8 && body[0] == 0x10 ? CMD_HANDSHAKE : data.getInt();
			data.position(8);
			switch (cmd) {
			case CMD_HANDSHAKE:
				modelFile(model);
				return frame(HANDSHAKE, "");
			case CMD_SERVER_INFO:
				return frame(QUERY_FILE, RowSet.of(Map.of("DBMAN_DEFAULTMAXSIMQUERIES", 1)).toXml());
			case CMD_DB_INFO:
				modelFile(model);
				return frame(QUERY_FILE, RowSet.of(Map.of("dbms", "SL3")).toXml());
			case CMD_QUERY: {
				chars(data, data.getShort() & 0xFFFF); // db, the same as the model parameter
				data.position(data.position() + 2);
				String sql = EAEncryption.decode(chars(data, data.getInt()));
				try (Connection connection = open(model); Statement statement = connection.createStatement();
						ResultSet rs = statement.executeQuery(sql)) {
					RowSet rows = new RowSet(rs.getMetaData());
					rows.addRows(rs);
					return frame(QUERY_FILE, rows.toXml());
				}
			}
			case CMD_UPDATE: {
				chars(data, data.getShort() & 0xFFFF);
				data.position(data.position() + 4);
				String sql = EAEncryption.decode(chars(data, data.getInt()));
				try (Connection connection = open(model); Statement statement = connection.createStatement()) {
					statement.executeUpdate(sql);
					return frame(UPDATE_OK, "");
				}
			}
			case CMD_RECORD_SET: {
				chars(data, data.getShort() & 0xFFFF);
				String request = EAEncryption.decode(chars(data, data.getInt()));
				try (Connection connection = open(model)) {
					return frame(RESULT_FILE, recordSetUpdate(connection, request).toXml());
				}
			}
			default:
				throw new IllegalArgumentException("Unknown command " + cmd);
			}
		} catch (SQLException e) {
			System.err.println("EA cloud stand-in server: command " + cmd + " failed: " + e.getMessage());
			return frame(ERROR, (e.getErrorCode() != 0 ? "(code: " + e.getErrorCode() + ") " : "") + e.getMessage());
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			return frame(ERROR, "Malformed request (command " + cmd + "): " + e);
		} catch (Exception e) {
			return frame(ERROR, String.valueOf(e));
		}
	}

	/**
	 * Applies a {@code <RecordsetUpdateRequest query="select * from T where W"[ new="true"]><Row><Column
	 * name="C" vt="N"[ value="v"]/>...</Row></RecordsetUpdateRequest>}: inserts one row (new="true") or
	 * updates every row matching W, and answers with those rows, all columns.
	 */
	private static RowSet recordSetUpdate(Connection connection, String request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request))).getDocumentElement();
		Matcher query = RECORD_SET_QUERY.matcher(root.getAttribute("query"));
		String tableName = query.matches() ? plainName(query.group(1)) : "";
		if (!TABLE_NAME.matcher(tableName).matches()) {
			throw new SQLException("Unsupported record set query: " + root.getAttribute("query"));
		}
		String table = quote(tableName);
		String where = query.group(2) == null ? "1=1" : query.group(2);

		RowSet answer;
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT * FROM " + table + " WHERE 1=2")) {
			answer = new RowSet(rs.getMetaData());
		}
		NodeList nodes = root.getElementsByTagName("Column");
		List<Element> values = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add((Element) nodes.item(i));
			columns.add(quote(answer.column(plainName(values.get(i).getAttribute("name")))));
		}

		List<Long> rowIds = new ArrayList<>();
		connection.setAutoCommit(false);
		if ("true".equals(root.getAttribute("new"))) {
			String sql = columns.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
					: "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
			try (PreparedStatement insert = connection.prepareStatement(sql)) {
				bind(insert, values);
				insert.executeUpdate();
			}
			try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT last_insert_rowid()")) {
				rs.next();
				rowIds.add(rs.getLong(1));
			}
		} else {
			try (Statement statement = connection.createStatement();
					ResultSet rs = statement.executeQuery("SELECT rowid FROM " + table + " WHERE " + where)) {
				while (rs.next()) {
					rowIds.add(rs.getLong(1));
				}
			}
			if (!columns.isEmpty()) {
				try (PreparedStatement update = connection.prepareStatement(
						"UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE rowid = ?")) {
					for (Long rowId : rowIds) {
						bind(update, values);
						update.setLong(values.size() + 1, rowId);
						update.executeUpdate();
					}
				}
			}
		}
		connection.commit();

		try (PreparedStatement select = connection.prepareStatement("SELECT * FROM " + table + " WHERE rowid = ?")) {
			for (Long rowId : rowIds) {
				select.setLong(1, rowId);
				try (ResultSet rs = select.executeQuery()) {
					answer.addRows(rs);
				}
			}
		}
		return answer;
	}

	/** vt: 0 null, 3 int, -1 boolean, anything else (8 string, 7 date) as text. */
	private static void bind(PreparedStatement statement, List<Element> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			Element column = values.get(i);
			String vt = column.getAttribute("vt");
			String value = column.hasAttribute("value") ? column.getAttribute("value") : null;
			if (value == null || "0".equals(vt)) {
				statement.setNull(i + 1, Types.NULL);
			} else if ("3".equals(vt) && value.matches("-?\\d+")) {
				statement.setLong(i + 1, Long.parseLong(value));
			} else if ("-1".equals(vt)) {
				statement.setInt(i + 1, "true".equalsIgnoreCase(value) || value.matches("-?[1-9]\\d*") ? 1 : 0);
			} else {
				statement.setString(i + 1, value);
			}
		}
	}

	private Connection open(String model) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + modelFile(model));
	}

	/** The model's .qea file in the folder. */
	private Path modelFile(String model) throws SQLException {
		String name = model.toLowerCase(Locale.ROOT).endsWith(".qea") ? model : model + ".qea";
		Path file = folder.resolve(name);
		if (!Files.isRegularFile(file)) {
			throw new SQLException("Unknown model '" + model + "': there is no " + name + " in " + folder);
		}
		return file;
	}

	/** The 2-byte chars of a request: low byte first. */
	private static String chars(ByteBuffer data, int count) {
		StringBuilder text = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			text.append((char) ((data.get() & 0xFF) | (data.get() & 0xFF) << 8));
		}
		return text.toString();
	}

	private static byte[] frame(int kind, String payload) {
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + bytes.length).putInt(kind).putInt(bytes.length).put(bytes).array();
	}

	private static String queryParameter(String rawQuery, String key) {
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(key)) {
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	/** Strips one pair of [], "" or `` quotes. */
	private static String plainName(String name) {
		if (name.length() > 1 && (name.startsWith("[") && name.endsWith("]") || name.startsWith("\"") && name.endsWith("\"")
				|| name.startsWith("`") && name.endsWith("`"))) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}
}
