package com.syvilia.bridges.ea.core.internal.utils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * <p>
 * This class takes a TableModel and prints it to an OutputStream.
 * </p>
 */
public class TablePrinter {

	/**
	 * Reads every remaining row, so the result set is used up afterwards. An empty result gives an
	 * empty array. Binary values become uppercase hex strings so they print as text.
	 */
	public static Object[][] convertToArray(ResultSet resultSet) throws SQLException {
		final int colCount = resultSet.getMetaData().getColumnCount();
		final List<Object[]> rows = new ArrayList<>();
		while (resultSet.next()) {
			final Object[] row = new Object[colCount];
			// JDBC columns start at 1 while the row array starts at 0.
			for (int i = 1; i <= colCount; i++) {
				final Object value = resultSet.getObject(i);
				if (value instanceof byte[]) {
					row[i - 1] = bytesToHex((byte[]) value);
				} else {
					row[i - 1] = value;
				}
			}
			rows.add(row);
		}
		return rows.toArray(new Object[rows.size()][]);
	}

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking stops sign extension; without it a byte such as 0xF0 would give a negative
			// index. Example: {0x0A, 0xFF} becomes "0AFF".
			int b = bytes[i] & 0xFF;
			hexChars[i * 2] = HEX_ARRAY[b >>> 4];
			hexChars[i * 2 + 1] = HEX_ARRAY[b & 0x0F];
		}
		return new String(hexChars);
	}

	public static String[] getColumnNames(ResultSet resultSet) throws SQLException {
		final int colCount = resultSet.getMetaData().getColumnCount();
		final String[] columns = new String[colCount];
		for (int i = 1; i <= colCount; i++) {
			columns[i - 1] = resultSet.getMetaData().getColumnName(i);
		}
		return columns;
	}

	/**
	 * Print a table from the given SQL ResultSet in ASCII form into output
	 * stream.
	 *
	 * @param resultSet
	 *            The SQl result set.
	 * @param rowNumbering
	 *            if true each row is numbered at the start of the row.
	 * @param cellLengthLimit optional limit for max string length printed for each cell.
	 *                        Multiple lines are squashed into a single string of at most
	 *                        this length.
	 * @param stream
	 *            The OutputStream to write to. If it is not a PrintStream, it
	 *            is wrapped into one.
	 * @param grepPattern Optional pattern: if present, only rows are printed have
	 *                    this pattern included. Note that matching is done on
	 *                    the entire row line, ie. if <code>rowNumbering=true</code>, then
	 *                    row numbers are included in the matching as well.
	 * @param sortByColumns optional array consisting of column numbers (starting
	 *                with 0) to sort results by, in ascending order.
	 * @throws SQLException sql exception
	 */
	public static void printTable(ResultSet resultSet, boolean rowNumbering, Integer cellLengthLimit, OutputStream stream,
								  Pattern grepPattern, int... sortByColumns) throws SQLException {
		final String[] columns = getColumnNames(resultSet);
		final Object[][] data = convertToArray(resultSet);
		printTable(columns, data, rowNumbering, cellLengthLimit, stream, grepPattern, sortByColumns);
	}

	/**
	 * Print a table from a data table in ASCII form into output stream.
	 *
	 * @param columnNames list of column names
	 * @param data of the table
	 * @param rowNumbering if true each row is numbered at the start of the row.
	 * @param cellLengthLimit optional limit for max string length printed for each cell.
	 *                        Multiple lines are squashed into a single string of at most
	 *                        this length.
	 * @param stream
	 *            The OutputStream to write to. If it is not a PrintStream, it
	 *            is wrapped into one.
	 * @param grepPattern Optional pattern: if present, only rows are printed have
	 *                    this pattern included. Note that matching is done on
	 *                    the entire row line, ie. if <code>rowNumbering=true</code>, then
	 *                    row numbers are included in the matching as well.
	 * @param sortByColumns optional array consisting of column numbers (starting
	 *                with 0) to sort results by, in ascending order.
	 */
	public static void printTable(String[] columnNames, Object[][] data, boolean rowNumbering, Integer cellLengthLimit,
			OutputStream stream, Pattern grepPattern, int... sortByColumns) {
		final TableModel tableModel = new DefaultTableModel(data, columnNames);

		// Without sort columns no sorter is created and rows print in model order.
		RowSorter<?> sorter = null;
		if ((sortByColumns != null) && (sortByColumns.length > 0)) {
			final List<RowSorter.SortKey> sortKeys = new ArrayList<>();
			// Sort keys keep the given order, so the first column is the primary key and later
			// ones only break ties.
			for (int column : sortByColumns) {
				sortKeys.add(new RowSorter.SortKey(column, SortOrder.ASCENDING));
			}
			sorter = new TableRowSorter<>(tableModel);
			sorter.setSortKeys(sortKeys);
		}

		// Null cells are always printed as empty text here.
		new TablePrinter(tableModel, sorter, rowNumbering, false, cellLengthLimit)
				.print(stream, grepPattern);
	}

	private static final String SEPARATOR_CHAR = "\u2014";

	private final TableModel tableModel;
	private final RowSorter<?> sorter;
	private final boolean rowNumbering;
	private final boolean printNull;
	private final Integer cellLengthLimit;
	private final int[] lengths;
	private final int totalLength;
	private final String[] formats;

	private TablePrinter(TableModel tableModel, RowSorter<?> sorter, boolean rowNumbering, boolean printNull, Integer cellLengthLimit) {
		this.tableModel = tableModel;
		this.sorter = sorter;
		this.rowNumbering = rowNumbering;
		this.printNull = printNull;
		this.cellLengthLimit = cellLengthLimit;
		this.lengths = getColumnLengths(tableModel, printNull, cellLengthLimit);
		this.formats = getFormats(lengths);
		// Widths, formats and total length are computed once from all rows, so the model must not
		// change before printing.
		this.totalLength = getTotalLength(lengths);
	}

	private void print(OutputStream stream, Pattern grepPattern) {
		final PrintStream printStream = stream instanceof PrintStream ? (PrintStream) stream
				: new PrintStream(stream);
		// The row number column is as wide as the digit count of the row count, e.g. 120 rows give
		// 3.
		final int numberPrefixLength = String.valueOf(tableModel.getRowCount()).length();
		final String indentFormatWithoutNumber = "%1$-" + numberPrefixLength + "s ";
		final String indentFormatWithNumber = "%1$" + numberPrefixLength + "s ";

		printStream.print(" ");
		indent(printStream, indentFormatWithoutNumber); // Indent the sep line
		// The leading space plus totalLength + 2 * columns - 1 dashes spans exactly the inside of
		// a row's outer bars. Example: widths {3, 5} give rows of 11 characters and 9 dashes
		// between them.
		printStream
		.println(repeat(SEPARATOR_CHAR, totalLength + tableModel.getColumnCount() * 2 - 1));
		if (rowNumbering) {
			printStream.printf(indentFormatWithNumber, "#");
		}
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			printStream.printf(formats[i], tableModel.getColumnName(i));
		}

		indent(printStream, indentFormatWithoutNumber); // Indent the sep line
		printStream.print(getSeparator(SEPARATOR_CHAR, lengths));

		int count = 1;
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			if (grepPattern != null) {
				// The whole row, including its number and trailing newline, is built first so the
				// pattern is tested against the printed text.
				final StringBuffer row = new StringBuffer(totalLength + numberPrefixLength);
				if (rowNumbering) {
					// The number tried is the next printed number, so numbering stays continuous
					// over the rows the filter keeps.
					row.append(String.format(indentFormatWithNumber, count));
				}
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					row.append(String.format(formats[j], getValue(i, j)));
				}
				final String rowString = row.toString();
				// find() accepts a match anywhere in the row, not only the whole line.
				if (grepPattern.matcher(rowString).find()) {
					printStream.print(rowString);
					count++;
				}
			} else {
				if (rowNumbering) {
					printStream.printf(indentFormatWithNumber, count);
				}
				for (int j = 0; j < tableModel.getColumnCount(); j++) {
					printStream.printf(formats[j], getValue(i, j));
				}
				count++;
			}
		}
		final String footerSep = repeat(SEPARATOR_CHAR, totalLength + tableModel.getColumnCount() * 2 - 1);
		printStream.print(" ");
		indent(printStream, indentFormatWithoutNumber); // Indent the sep line
		printStream.println(footerSep);
	}

	/**
	 * The row argument is a position in sorted order; columns are not affected by sorting.
	 */
	private Object getValue(int rowInOriginalModel, int columnInOriginalModel) {
		// If table is sorted, convert the viewable index of the row into the corresponding index in the model
		int row = rowInOriginalModel;
		if (sorter != null) {
			row = sorter.convertRowIndexToModel(rowInOriginalModel);
		}
		// Get value from the data model, which is not sorted!
		final Object res = tableModel.getValueAt(row, columnInOriginalModel);
		if ((res == null) && !printNull) {
			return "";
		} else {
			return formatValue(res, cellLengthLimit);
		}
	}

	/**
	 * Pads with blanks as wide as the row number column so borders line up with numbered rows;
	 * prints nothing without numbering.
	 */
	private void indent(PrintStream printStream, String indexFormat1) {
		if (rowNumbering) {
			printStream.printf(indexFormat1, "");
		}
	}

	/**
	 * Builds the rule under the header, e.g. widths {3, 5} give "|———+—————|" and a newline.
	 */
	private static String getSeparator(String s, int[] lengths) {
		final StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < lengths.length; i++) {
			sb.append(repeat(s, lengths[i]));
			sb.append((i + 1) == lengths.length ? "|" : "+");
		}
		sb.append("\n");
		return sb.toString();
	}

	private static String repeat(String s, int times) {
		final StringBuilder sb = new StringBuilder(times * s.length());
		for (int i = 0; i < times; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Each width is the longest of the header name and every formatted cell. It must apply the
	 * same null and truncation rules as getValue, or cells overflow their column.
	 */
	private static int[] getColumnLengths(TableModel tableModel, boolean printNull, Integer maxLineLength) {
		final int[] lengths = new int[tableModel.getColumnCount()];
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			lengths[i] = tableModel.getColumnName(i).length();
			for (int j = 0; j < tableModel.getRowCount(); j++) {
				final Object value = tableModel.getValueAt(j, i);
				final String valueAsString = (!printNull && (value == null)) ? ""
						: String.valueOf(formatValue(value, maxLineLength));

				lengths[i] = Math.max(valueAsString.length(), lengths[i]);
			}
		}
		return lengths;
	}

	/**
	 * Every cell is left-aligned, padded to its width and closed by a bar; the first cell also
	 * opens the row and the last one ends the line.
	 */
	private static String[] getFormats(int[] lengths) {
		final String[] formats = new String[lengths.length];
		for (int i = 0; i < lengths.length; i++) {
			formats[i] = "%1$-" + lengths[i] + "s|";
		}

		// At least one column is required, since both ends are patched by index.
		formats[0] = "|" + formats[0];
		final int i = lengths.length - 1;
		formats[i] = formats[i] + "\n";
		return formats;
	}

	/**
	 * Sum of widths minus one per column, e.g. {3, 5} gives 6; border lines add the column count
	 * back.
	 */
	private static int getTotalLength(int[] lengths) {
		int totLength = 0;
		for (int i : lengths) {
			totLength += i - 1;
		}
		return totLength;
	}

	/**
	 * If o is a non-empty String, line breaks and tabs are replaced with
	 * spaces and the result is truncated to the given maximum length.
	 *
	 * @param o
	 *            object to process.
	 * @param maxLineLength optional limit for max length of String. Ignored for
	 *            non-String objects
	 * @return the processed string or the original object.
	 */
	private static Object formatValue(Object o, Integer maxLineLength) {
		if (!(o instanceof String)) {
			return o;
		}
		final String s = (String) o;
		if ((s == null) || s.isEmpty()) {
			return s;
		}
		// Carriage return plus line feed is listed first so it becomes one space, not two. This
		// keeps each row on a single output line.
		String res = s.replaceAll("\\r\\n|\\r|\\n|\\t", " ");
		// A null, zero or negative limit leaves the length unchanged. Hex strings from binary
		// columns are truncated too.
		if ((maxLineLength != null) && (maxLineLength > 0)) {
			if (res.length() > maxLineLength) {
				// The ellipsis takes the last position, so the result is exactly the limit long,
				// e.g. limit 5 turns "abcdefgh" into "abcd…".
				res = res.substring(0, maxLineLength - 1) + "\u2026";
			}
		}
		return res;
	}
}
