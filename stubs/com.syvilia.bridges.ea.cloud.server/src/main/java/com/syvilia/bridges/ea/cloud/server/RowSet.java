/*
 * Stand-in for the modelling tool maker's cloud server: the row-set XML of its replies, in the form that
 * the bridge's EAXmlResultSetXml reads (s:Schema, s:ElementType, s:AttributeType + s:datatype per column,
 * rs:data, one z:row per row). Our own choices: a column's dt:type is "int" when all its values are
 * integers in the int range, "float" when all are numbers, "dateTime" (yyyy-MM-ddTHH:mm:ss[.f]) when the
 * declared type names a date or time and all values have that form, else "string" (blobs in Base64);
 * a column without values takes its type from the declared type. NULL and "" are both left out of a row.
 * Of columns of one name the first keeps it; each later one gets the name with the first free number after it.
 */
package com.syvilia.bridges.ea.cloud.server;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class RowSet {

	private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?");
	/** Names the client cannot read back as row attributes. */
	private static final Pattern BAD_NAME = Pattern.compile("^$|[\\s=\"'<>&]");

	private final List<String> names = new ArrayList<>();
	private final List<String> declaredTypes = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	RowSet(ResultSetMetaData metaData) throws SQLException {
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			names.add(metaData.getColumnLabel(i));
			declaredTypes.add(String.valueOf(metaData.getColumnTypeName(i)).toUpperCase(Locale.ROOT));
		}
	}

	private RowSet() {
	}

	/** One row of the given values. */
	static RowSet of(Map<String, ?> row) {
		RowSet rowSet = new RowSet();
		row.forEach((name, value) -> {
			rowSet.names.add(name);
			rowSet.declaredTypes.add("");
		});
		rowSet.rows.add(row.values().toArray());
		return rowSet;
	}

	void addRows(ResultSet rs) throws SQLException {
		while (rs.next()) {
			Object[] row = new Object[names.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			rows.add(row);
		}
	}

	/** The column's name as the table spells it, found ignoring case. */
	String column(String name) throws SQLException {
		for (String column : names) {
			if (column.equalsIgnoreCase(name)) {
				return column;
			}
		}
		throw new SQLException("no such column: " + name);
	}

	String toXml() throws SQLException {
		StringBuilder xml = new StringBuilder("<xml xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
				+ " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">\n<s:Schema id=\"RowsetSchema\">\n"
				+ "<s:ElementType name=\"row\" content=\"eltOnly\">\n");
		List<String> types = new ArrayList<>();
		List<String> sent = new ArrayList<>();
		Set<String> taken = new HashSet<>();
		for (int i = 0; i < names.size(); i++) {
			if (BAD_NAME.matcher(names.get(i)).find()) {
				throw new SQLException("Column name '" + names.get(i) + "' cannot be sent (use 'as <simple-name>'): Unable to serialize recordset to file");
			}
			// a column of a name sent before gets the name with the first number that is free
			String name = names.get(i);
			for (int n = 1; !taken.add(name.toLowerCase(Locale.ROOT)); n++) {
				name = names.get(i) + n;
			}
			sent.add(name);
			types.add(type(i));
			xml.append("<s:AttributeType name=\"").append(name).append("\" rs:number=\"").append(i + 1)
					.append("\"><s:datatype dt:type=\"").append(types.get(i)).append("\"/></s:AttributeType>\n");
		}
		xml.append("</s:ElementType>\n</s:Schema>\n<rs:data>\n");
		for (Object[] row : rows) {
			xml.append("<z:row");
			for (int i = 0; i < row.length; i++) {
				String text = text(row[i], types.get(i));
				if (text != null && !text.isEmpty()) {
					xml.append(' ').append(sent.get(i)).append("=\"").append(escape(text)).append('"');
				}
			}
			xml.append("/>\n");
		}
		return xml.append("</rs:data>\n</xml>\n").toString();
	}

	private String type(int column) {
		String declared = declaredTypes.get(column);
		boolean dates = declared.contains("DATE") || declared.contains("TIME");
		boolean ints = true;
		boolean numbers = true;
		boolean any = false;
		for (Object[] row : rows) {
			Object value = row[column];
			if (value != null) {
				any = true;
				boolean isInt = value instanceof Integer || value instanceof Long && (Long) value == ((Long) value).intValue();
				ints &= isInt;
				numbers &= isInt || value instanceof Double || value instanceof Float;
				dates &= value instanceof String && DATE_TIME.matcher((String) value).matches();
			}
		}
		if (!any) {
			return dates ? "dateTime" : declared.contains("INT") || declared.contains("BOOL") ? "int"
					: declared.contains("REAL") || declared.contains("FLOA") || declared.contains("DOUB") ? "float" : "string";
		}
		return dates ? "dateTime" : ints ? "int" : numbers ? "float" : "string";
	}

	private static String text(Object value, String type) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		String text = String.valueOf(value);
		return "dateTime".equals(type) ? text.substring(0, 10) + 'T' + text.substring(11) : text;
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			default:
				if (c < 0x20) {
					escaped.append("&#x").append(Integer.toHexString(c)).append(';');
				} else {
					escaped.append(c);
				}
			}
		}
		return escaped.toString();
	}
}
