package com.syvilia.bridges.ea.core.jdbc;

import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface for low level database access. To implement access for a specific
 * database a class implementing that interface needs to be written.
 */
public interface IDatabaseAccess {

	/**
	 * represents a where statement for a sql query.
	 * example where = "F_EA_GUID = '{%s}'" collection = {"adfdasf"} results in
	 * the sql statement: "F_EA_GUID = '{adfdasf}'
	 */
	public class Where {
		/**
		 * The raw clause. With conditions it must hold exactly one "%s", which the constructor
		 * checks.
		 */
		final public String where;
		/**
		 * Null only for a static clause. A List passed in is kept as the same object, not copied.
		 */
		final public List<? extends Object> conditions;

		final public String delimiter;

		/**
		 * Cache for the joined conditions. It is filled on first use and never reset, so later
		 * changes to a kept List are not seen after that.
		 */
		private String conditionString;

		/**
		 * just wraps simple static where statement.example "F_EA_GUID =
		 * '{adsfdasf}'"
		 */
		public Where(String where) {
			// Static form: conditions stay null, so toString returns the clause verbatim and
			// getConditionCount is 0.
			this.where = where;
			conditions = null;
			delimiter = null;
		}

		/**
		 * creates parameterized statement. example where = "F_EA_GUID = '{%s}'"
		 * collection = {"adfdasf"} results in the sql statement: "F_EA_GUID =
		 * '{adfdasf}'
		 * 
		 * @param delimiter
		 *            to join the collection to form the where statement
		 */
		public Where(String whereWithPlaceholder, Collection<? extends Object> conditions,
				String delimiter) {
			// The checks run only when conditions are given, so a null collection builds a static
			// clause without a placeholder check.
			if (conditions != null) {
				if (whereWithPlaceholder.indexOf("%s") == -1) {
					throw new IllegalArgumentException(
							"Placeholder '%s' is missing in parameter whereWithPlaceholder");
				}
				// search for a second placeholder behind the first one
				if (whereWithPlaceholder.indexOf("%s", whereWithPlaceholder.indexOf("%s") + 2) >= 0) {
					throw new IllegalArgumentException(
							"There must only be one placeholder '%s' in parameter whereWithPlaceholder");
				}
				if (conditions.isEmpty()) {
					throw new IllegalArgumentException(
							"List of conditions must not be empty!");
				}
			}
			this.where = whereWithPlaceholder;
			// Collections that are not Lists are copied into an ArrayList, so the join uses one
			// iteration order.
			this.conditions = conditions == null || conditions instanceof List<?> ? (List<? extends Object>) conditions
					: new ArrayList<Object>(conditions);
			// A null delimiter is stored as "" so JoinStr always gets a non-null separator.
			this.delimiter = delimiter == null ? "" : delimiter;
		}

		@Override
		public String toString() {
			// Only the parameterized form goes through String.format. There, any other "%" in the
			// clause is read as a format sign and must be written "%%".
			return conditions == null ? where : String.format(where,
					getConditionString());
		}

		public String getConditionString() {
			if (conditionString == null) {
				conditionString = JoinStr.join(delimiter, conditions);
			}
			return conditionString;
		}

		public int getConditionCount() {
			return conditions == null ? 0 : conditions.size();
		}

		/**
		 * The new clause is validated again. It must contain one "%s" whenever this instance has
		 * conditions. The cached join is copied so it is not built twice.
		 */
		public Where withNewWhere(String where) {
			Where newWhere = new Where(where, this.conditions, this.delimiter);
			newWhere.conditionString = this.conditionString;
			return newWhere;
		}
	}

	String getCurrentDriver();

	List<Map<String, Object>> select(String table, String columns,
			String... conditions) throws SQLException;

	/**
	 * Takes a Where instead of raw condition strings, so the placeholder and the joined conditions
	 * are formed by the Where itself.
	 */
	List<Map<String, Object>> select(String table, Where where, String... columns) throws SQLException;

	/**
	 * returns the all rows in the given table, in the given columns with unique
	 * values over the given conditions.
	 *
	 * @param fromTable
	 *            table name
	 * @param columns
	 *            column names separated with ","
	 * @param conditions
	 *            will be of mode AND connected
	 * @return list with row data maps as entries
	 */
	List<Map<String, Object>> selectDistinct(String fromTable, String columns,
			String... conditions) throws SQLException;

	/**
	 * returns the all rows in the given table, in the given columns,
	 * having the given conditions. the result will be ordered by
	 * the given order by statement.
	 *
	 * @param fromTable
	 *            table name
	 * @param columns
	 *            column names separated with ","
	 * @param orderBy array of column names to order
	 * @param conditions
	 *            will be of mode AND connected
	 * @return list with row data maps as entries
	 */
	List<Map<String, Object>> selectOrdered(String fromTable, String columns, String[] orderBy,
			String... conditions) throws SQLException;

	/**
	 * returns the all rows in the given table, in the given columns with unique
	 * values over the given conditions in the given order.
	 *
	 * @param fromTable
	 *            table name
	 * @param columns
	 *            column names separated with ","
	 * @param orderBy array of column names to order
	 * @param conditions
	 *            will be of mode AND connected
	 * @return list with row data maps as entries
	 */
	List<Map<String, Object>> selectDistinctOrdered(String fromTable, String columns, String[] orderBy,
			String... conditions) throws SQLException;

	/**
	 * executes the given sql statements. The statements should all be complete
	 * and directly executable as a whole.E.g. "DROP TABLE x"
	 */
	Map<String, Object> executeSql(String[] sqlStatements, String... params) throws SQLException;

	/**
	 * Returns a single cell of the table
	 *
	 * @param table
	 *            Name of the table
	 * @param column
	 *            The column containing the value to access
	 * @param rowId
	 *            the id of the row
	 */
	<T> T selectSingleOrdered(String table, String column, String[] orderBy,
			String rowId) throws SQLException;

	<T> T selectSingle(String table, String column, String rowId) throws SQLException;

	/**
	 * Returns the given columns from a single row matching the conditions
	 *
	 * @param table
	 *            Name of the table
	 */
	Map<String, Object> selectSingleRow(String table, String columns,
			String... conditions) throws SQLException;

	/**
	 * returns a list with an entry for each row. The
	 * content of a row is the first element of a row that is read with the
	 * column parameter.
	 */
	<T> List<T> selectList(String fromTable, String column, String rowId) throws SQLException;

	<T> List<T> selectList(String table, Where where, String columns) throws SQLException;

	/**
	 * works like selectList but returns with an entry for each row. The
	 * content of a row is the first element of a row that is read with the
	 * column parameter.
	 *
	 * @param columns - comma separated list of columns
	 * @param orderBy array of column names to order
	 */
	<T> List<T> selectListOrdered(String fromTable, String columns, String[] orderBy,
			String rowId) throws SQLException;

	/**
	 * Updates the rows of a table matching the given condition with the given data.
	 *
	 * @param table
	 *            table name
	 * @param rowId
	 *            Which rows to update
	 * @param data
	 *            column names and their new values
	 */
	int update(String table, String rowId, Map<String, Object> data)
			throws SQLException;

	/**
	 * Deletes the rows of a table where the condition matches.
	 *
	 * @param table
	 *            tablename
	 * @param rowId
	 *            condition e.g. "ID=1"
	 */
	void delete(String table, String rowId) throws SQLException;
	
	/**
	 * Overload taking a Where instead of a plain condition string.
	 */
	void delete(String table, Where rowId) throws SQLException;

	/**
	 * Inserts a value into a given table.
	 */
	int insert(String table, String id, Map<String, Object> columnNames)
			throws SQLException;

	int[] insert(String table, String id, List<String> columnNames,
			List<List<Object>> valuesList) throws SQLException;

	String sqlIndexOf(String vararg, String separator);

	/**
	 * Returns true if the sql exception was thrown because of a query being too complex.
	 */
	boolean isSqlExceptionTooComplexQuery(SQLException e);

	/**
	 * returns the columns as a string.
	 */
	String sqlColumnAsString(String columnname, int outputsize);

	/**
	 * Prefer the overload that takes an output size.
	 */
	@Deprecated
	String sqlColumnAsString(String columname);

	String escapeColumn(String keyword);

	boolean isReadOnly();

	boolean isReplication();

	String formatDate(Date lastDestination);

}
