/*
 * SQL Server helpers shared by the access classes. One reads the current session's date_format
 * setting and turns its three-letter day/month/year order into a DateFormat, falling back to
 * yyyy-MM-dd. The other tells whether a SQLException carries one of the error codes that mark a
 * query as too complex for the server.
 */
package com.syvilia.bridges.ea.core.internal.jdbc.utils;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MssqlLanguageUtil {

	private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static DateFormat getLocalizedDateFormat(IDatabaseAccess db) {
		try {
			// @@SPID is the current connection's session id, so this reads the date order of the
			// session that db is using.
			String dateFormat = (String) db.selectSingle("sys.dm_exec_sessions", "session_id=@@SPID", "date_format");
			if (dateFormat != null && dateFormat.length() == 3) {
				return createDateFormat(dateFormat);
			}
		} catch (Exception e) {
			// Any failure, including a non-String result failing the cast, is printed and falls
			// through to the default format.
			e.printStackTrace();
		}
		return DEFAULT_DATE_FORMAT;
	}

	/**
	 * Maps the order code to a pattern with '-' separators, e.g. "dmy" gives dd-MM-yyyy. An
	 * unknown code gets the shared default.
	 */
	private static DateFormat createDateFormat(String dateFormat) {
		if ("ymd".equals(dateFormat)) {
			return new SimpleDateFormat("yyyy-MM-dd");
		} else if ("dmy".equals(dateFormat)) {
			return new SimpleDateFormat("dd-MM-yyyy");
		} else if ("mdy".equals(dateFormat)) {
			return new SimpleDateFormat("MM-dd-yyyy");
		} else if ("ydm".equals(dateFormat)) {
			return new SimpleDateFormat("yyyy-dd-MM");
		} else if ("myd".equals(dateFormat)) {
			return new SimpleDateFormat("MM-yyyy-dd");
		} else if ("dym".equals(dateFormat)) {
			return new SimpleDateFormat("dd-yyyy-MM");
		}
		return DEFAULT_DATE_FORMAT;
	}

	public static boolean isComplexQueryError(SQLException e) {
		// A null exception counts as not complex.
		if (e == null) {
			return false;
		}
		int error = e.getErrorCode();
		if (error == 8623 || // 8623: 'The query processor ran out of internal
		                     // resources ...'
		    error == 8632) { // 8632: 'Internal error: The expression
		                     // references...'
			return true;
		}
		return false;
	}
}
