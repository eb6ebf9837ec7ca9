package com.syvilia.bridges.ea.core.internal.jdbc;

import com.syvilia.bridges.ea.core.internal.cloud.EACloudRequest;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudResponse;
import com.syvilia.bridges.ea.core.internal.cloud.EACloudResponse.ResponseKind;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns ERROR responses from the cloud server into SQLExceptions with a SQLState callers can test.
 */
public class EACloudErrorHandler {

	/**
	 * The same server message in several languages. Each is searched as a substring of the full
	 * message.
	 */
	private static final List<String> COMPLEX_QUERY_MSSQL = Arrays.asList(new String[] { 
			"Interner Fehler: Ein Ausdrucksdienstelimit wurde erreicht.", // in German
			"Internal error: An expression services limit has been reached.", // in English
			"Error interno: se ha alcanzado el límite de servicios de una expresión.", // in Spanish
			"Erro interno: um limite dos serviços de expressão foi atingido.", // in Portuguese
			"Errore interno: è stato raggiunto un limite per i servizi di gestione delle espressioni.", // in Italian
			"Erreur interne : une limite des services d’expression est dépassée." }); // in French
	
	/**
	 * Also treated as "query too complex".
	 */
	private static final String COMPLEX_QUERY_MYSQL = "Got a packet bigger than 'max_allowed_packet'";
	
	/**
	 * Standard SQLState for integrity constraint violations.
	 */
	private static final String SQLSTATE_INTEGRITY_CONSTRAINT_VIOLATION = "23000";
	/* different details sent by EA for dup keys: 
	"(code: 18) Database exception: Native Update FAILED with error:  Duplicate entry 'Name' for key 'ix_t_connector_stereotype'" ([Interner Fehler])" on err, (19) expected 0
	"Error executing query<INSERT INTO t_objectproperties ([...])> - err=[OSCONN error description: Ein doppelter Schlüssel kann in einem eindeutigen Index nicht eingefügt werden. Löschen Sie diesen Index, oder verwenden Sie IGNORE_DUP_KEY, um den Fehlertyp zu ändern.]."
	"OSCONN error description: Cannot insert duplicate key row in object 'r_role_mngt' with unique index 'unique_r_role_mngt'. The duplicate key value is (r_capability, 9c6f25f6-bd0e...(truncated)"
    */
	private static final Pattern INTEGRITY_CONSTRAINT_VIOLATION_PATTERN = Pattern.compile(
			Pattern.quote("(code: 18) Database exception") + ".+(" 
				+ "Ein doppelter Schl.ssel kann.+nicht eingef.gt werden" /*de*/ + "|"
				+ "Cannot insert duplicate key row in object.+with unique index" /*en*/ + "|" 
				+ "Native Update FAILED with error:\\s+Duplicate entry.+for key " + ")" + ".+" , 
		Pattern.DOTALL | Pattern.MULTILINE);
		
    /* different details sent by EA:
	(code: 18) Database exception: Native Update Failed, no current record  
	Error executing query<DELETE FROM t_diagrammessagecage WHERE diagramID='[ID_ORIGIN]'> - err=[OSCONN error description: BOF o. EOF ist True, es wird ein aktueller Datensatz benötigt.]
	on err, (19) expected 0
	(code: 18) Database exception: Native Update FAILED with error:  
	Error executing query<UPDATE t_connector SET StereotypeEx='' ,LineStyle='0' WHERE Connector_ID=0218CF9E-...(truncated)
	with error BOF o. EOF ist True, es wird ein aktueller Datensatz benötigt.
	on err, (19) expected 0
	*/
    // (code: 18) Database exception: Native Update FAILED ...
    // BOF o(?:(?:de)?r|\.) EOF ist? True.+(tigt einen aktuellen Datensatz|ein aktueller Datensatz ben.tigt|requires a current record)
    // Native Update Failed, no current record
	private static final Pattern MISSING_RECORD_PATTERN = Pattern.compile(
			Pattern.quote("(code: 18) Database exception") + ".+(?:" 
				+ "BOF o(?:(?:de)?r|\\.) EOF ist? True.+(tigt einen aktuellen Datensatz|ein aktueller Datensatz ben.tigt" /*de*/ + "|requires a current record" /*en*/ + ")" + "|"
				+ "Native Update Failed, no current record" + ")" + ".+" , 
		Pattern.DOTALL | Pattern.MULTILINE);

	// trailing text of server-side errors for SELECTs whose column aliases contain special chars
	private static final String UNABLE_SERIALIZE_RECORDSET = "Unable to serialize recordset to file";

	/**
	 * DOTALL lets multi-line messages match. Example: "(code: 18) Database exception..." gives
	 * group "18" and SQLState "EA-18".
	 */
	private static final Pattern MSG_CODE_PATTERN = Pattern.compile("^\\(code: (\\d+)\\) .+", Pattern.DOTALL);
	
	/**
	 * Returns false if the response is null or not an ERROR. Returns true only for a missing
	 * record when updating. Every other error throws.
	 */
	static boolean handleErrorResponse(EACloudResponse response, EACloudRequest request, boolean insertNotUpdate) throws SQLException {
		if (response != null && response.kind == ResponseKind.ERROR) {
			// The message is the first cell of the first row. An empty result gives "", a null
			// first row also gives "".
			String msg = (response.result.isEmpty() || response.result.get(0) == null) ? "" : response.result.get(0)[0];
			// Messages over 1000 chars keep the first 990 and the last 10. A 1500-char message
			// becomes 990 + "..." + 10 = 1003 chars. The patterns see the whole text.
			String shortMsg = (msg == null || msg.length() <= 1000) ? msg :
				msg.substring(0, 990) + "..." + msg.substring(msg.length() - 10, msg.length());

			// matches() must cover the whole text. insertNotUpdate decides which of the two
			// patterns is tried.
			if (!insertNotUpdate && msg != null && MISSING_RECORD_PATTERN.matcher(msg).matches()) {
				// on a missing record we do not fail here but let the caller handle the result
				return true;
			} else if (insertNotUpdate && msg != null && INTEGRITY_CONSTRAINT_VIOLATION_PATTERN.matcher(msg).matches()) {
				throw new SQLException(String.format("Integrity constraint violation for \"%s\": %s", request, response), SQLSTATE_INTEGRITY_CONSTRAINT_VIOLATION);
			} else if (isComplexQuery(msg)) {
				throw new SQLException("A server-side error occurred, the query is too complex: " + shortMsg, "EA_COMPLEX_QUERY");
			} else {
				Matcher matcher = MSG_CODE_PATTERN.matcher(shortMsg == null ? "" : shortMsg);
				String sqlState = matcher.matches() ? ("EA-" + matcher.group(1)) : null;
				// Example: "(code: 18) Database exception: x" becomes "Database exception: x". The
				// anchored pattern ensures the first ')' closes the code.
				String shortMsgWithoutCode = (sqlState == null) ? shortMsg : shortMsg.substring(shortMsg.indexOf(')') + 2); // +2: skip ")" and the following space
				if (shortMsg != null && shortMsg.trim().endsWith(UNABLE_SERIALIZE_RECORDSET)) { 
					throw new SQLException("A server-side error occurred, maybe because a column contains a special char (if so, try 'as <simple-name>'): " + shortMsgWithoutCode, sqlState);
				} else {
					throw new SQLException("A server-side error occurred: " + shortMsgWithoutCode, sqlState);
				}
			}
		}
		return false;
	}
	
	private static boolean isComplexQuery(String msg) {
		// Null or empty input is never complex.
		if (msg != null && !msg.isEmpty()) {
			for (String mssqlMsg : COMPLEX_QUERY_MSSQL) {
				if (msg.contains(mssqlMsg)) {
					return true;
				}
			}
			if (msg.contains(COMPLEX_QUERY_MYSQL)) {
				return true;
			}
		}
		return false;
	}

}
