/*
 * Provides an Eclipse IOConsole that opens a model database file given by a URI and lets the user
 * type SQL and console commands against its JDBC connection. init sets up colors and three output
 * streams and loads the database. Only when a connection was obtained does it wire the input
 * stream and start a background thread running runDispatchLoop. That loop reads one trimmed line
 * at a time and hands it to handleInput, which matches fixed keywords and regular expressions and
 * routes each line to query, printing, transaction or reload methods. These methods share the
 * fields db, connection, readOnly and cellLimit, and when the loop ends it unloads the database
 * and removes the console.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.console;

import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.LInfo;
import com.syvilia.bridges.ea.core.internal.utils.ReflectionUtil;
import com.syvilia.bridges.ea.core.internal.utils.TablePrinter;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Super simple SQL console. To keep things simple, deliberately prints stack traces to System.err in several places.
 */
public class SqlConsole extends IOConsole {

    /**
     * Short alias for the case-insensitive flag, shared by all command patterns.
     */
    private static final int NOCASE = Pattern.CASE_INSENSITIVE;

    /**
     * The table name must start with t_ followed only by letters and underscores. handleInput cuts
     * it out at index 8, right after 'columns ', and printColumns concatenates it into SQL.
     */
    private static final Pattern CMD_COLUMNS = Pattern.compile("columns t_[a-zA-Z_]+", NOCASE);
    /**
     * Same shape as CMD_COLUMNS; the name after 'reindex ' (8 characters) is passed to
     * reindexTable.
     */
    private static final Pattern CMD_REINDEX = Pattern.compile("reindex t_[a-zA-Z_]+", NOCASE);

    // select queries
    private static final Pattern CMD_SELECT = Pattern.compile("\\s*select\\s.*", NOCASE);
    /**
     * Used only to detect a 'plain select' line. CMD_SELECT_PLAIN2 captures the select part in
     * group 1, so the 'plain' prefix is dropped before execution.
     */
    private static final Pattern CMD_SELECT_PLAIN = Pattern.compile("\\s*plain\\s+select\\s.*", NOCASE);
    private static final Pattern CMD_SELECT_PLAIN2 = Pattern.compile("\\s*plain\\s+(select\\s.*)", NOCASE);
    /**
     * The FILTERED2 variant splits the line: 'select * from t_object | grep Foo' gives group 1
     * 'select * from t_object ' and group 2 'Foo'. Because the first .* is greedy, the split
     * happens at the last '|' that is followed by grep.
     */
    private static final Pattern CMD_SELECT_FILTERED = Pattern.compile("\\s*select\\s.*\\|\\s*grep\\s+.+", NOCASE);
    private static final Pattern CMD_SELECT_FILTERED2 = Pattern.compile("\\s*(select\\s.*)\\|\\s*grep\\s+(.+)", NOCASE);
    // alter (update, delete, insert)
    private static final Pattern CMD_ALTER = Pattern.compile("\\s*(?:update|delete|insert)\\s.*", NOCASE);

    /**
     * Only digits are accepted, so negative values never reach setCellLimit. A number too large
     * for int still fails in Integer.valueOf, and handleInput catches that.
     */
    private static final Pattern CMD_CELL_LIMIT = Pattern.compile("cell limit \\d+", NOCASE);

    /**
     * Index order matters: 0 background, 1 input, 2 status output, 3 query results, 4 errors, as
     * used by init, initInputStream and initOutputStreams.
     */
    private static final int[] LIGHT_SCHEME = new int[] { SWT.COLOR_WHITE, SWT.COLOR_BLACK, SWT.COLOR_DARK_GREEN, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_RED };
    private static final int[] DEFAULT_SCHEME = LIGHT_SCHEME;

    /**
     * Filled by initColors before setBackground and before any output stream is colored.
     */
    private final Color[] schemeColors = new Color[DEFAULT_SCHEME.length];

    private final URI uri;
    /**
     * Output channels built in initOutputStreams: writer for status messages, errors for failures,
     * sqlStream for result tables. closeConsole closes and nulls all of them.
     */
    private BufferedWriter writer;
    private BufferedWriter errors;
    private BufferedReader reader;
    private PrintStream sqlStream;
    /**
     * Taken by reflection from db in getConnection. Null means no database is loaded, which query
     * checks before executing.
     */
    private Connection connection;
    private IDatabaseControl db;
    /**
     * Starts true and is reset to true on every unload. 'enable write access' clears it, and it
     * gates reindex, update/delete/insert, save and rollback.
     */
    private boolean readOnly = true;
    /**
     * Maximum cell length handed to TablePrinter; query translates 0 into a null limit, meaning no
     * truncation. Only 0 or 10 to 1000 are accepted by setCellLimit.
     */
    private int cellLimit = 100;

    public SqlConsole(URI uri) {
        // The title is built before the constructor body can validate uri, hence the inline null
        // check; the exception below then rejects null or non-existing URIs.
        super("SQL Console: " + (uri == null ? "" : uri.toString()), null, null, true);
        if (uri == null || !URIConverter.INSTANCE.exists(uri, null)) {
            throw new IllegalArgumentException("URI does not exist: " + uri);
        }
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    protected void init() {
        super.init();
        // Colors must exist before setBackground and initOutputStreams, which both index
        // schemeColors.
        initColors();
        setBackground(schemeColors[0]);
        initOutputStreams();
        loadDatabase();
        // A null connection means loadDatabase failed. In that case no input stream or dispatch
        // thread is set up, and the console only shows output.
        if (connection != null) {
            initInputStream();
            println("Initialization complete. Enter 'help' for more information. Enter 'exit' to close database connection.");
            // readLine blocks, so the dispatch loop runs on its own thread instead of the thread
            // that called init.
            new Thread(() -> runDispatchLoop()).start();
        }
        else {
            println("Initialization failed. Please check whether the selected eap-file is valid and can be loaded with the SYVILIA EA-Bridge.");
        }
    }

    private void initColors() {
        for (int i = 0; i < DEFAULT_SCHEME.length; i++) {
            schemeColors[i] = Display.getDefault().getSystemColor(DEFAULT_SCHEME[i]);
        }
    }

    private void initOutputStreams() {
        // Each stream gets its own color, so status text, results and errors are told apart
        // visually.
        IOConsoleOutputStream outStream = newOutputStream();
        IOConsoleOutputStream sqlOutputStream = newOutputStream();
        IOConsoleOutputStream errorStream = newOutputStream();
        outStream.setColor(schemeColors[2]);
        sqlOutputStream.setColor(schemeColors[3]);
        errorStream.setColor(schemeColors[4]);
        writer = new BufferedWriter(new OutputStreamWriter(outStream));
        // Autoflush is on for sqlStream; the two BufferedWriters are instead flushed by println
        // after every line.
        sqlStream = new PrintStream(sqlOutputStream, true);
        errors = new BufferedWriter(new OutputStreamWriter(errorStream));
    }

    private void initInputStream() {
        IOConsoleInputStream inStream = getInputStream();
        inStream.setColor(schemeColors[1]);
        reader = new BufferedReader(new InputStreamReader(inStream));
    }

    private void loadDatabase() {
        println("Initializing database: " + uri + " . . .");
        // Lets the 'Initializing' message appear before the possibly slow database load starts.
        syncWithUI();
        try {
            // db is assigned before getConnection runs, so a failure in getConnection leaves db
            // set but connection null. Every failure is only reported on the error stream.
            db = new EAModelDB(URIToOSPathConverter.getFileFromURI(uri), false, null, null, null, null);
            connection = getConnection(db);
        } catch (Exception e) {
            printerr("Could not load database (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
    }

    // processes pending UI events so that console output becomes visible before long-running work
    private void syncWithUI() {
        final Display display = Display.getDefault();
        final Runnable readAndDispatchRunnable = () -> {
            // readAndDispatch returns false once no events are queued, so this drains the pending
            // queue and stops.
            while (display.readAndDispatch()) {}
        };
        // On the UI thread the drain runs directly. From other threads, such as the dispatch loop,
        // syncExec runs it on the UI thread and blocks until it finishes.
        if (Thread.currentThread() == display.getThread()) {
            readAndDispatchRunnable.run();
        } else {
            display.syncExec(readAndDispatchRunnable);
        }
    }

    private void unloadDatabase() {
        println("Unloading resource: " + uri + " . . .");
        syncWithUI();
        // Only db.close is called; the connection object itself is just dropped, which makes query
        // report a closed connection.
        connection = null;
        if (db != null) {
            db.close();
        }
        db = null;
        // Write access must be enabled again after every close or reload.
        readOnly = true;
    }

    private static Connection getConnection(IDatabaseAccess db) throws Exception {
        // A null db yields a null connection, which init and query treat as not loaded.
        if (db == null) return null;
        // Reads the private field eaConnection of db, then that object's private field connection.
        // Any exception from ReflectionUtil propagates to loadDatabase, which reports it.
        Object eaConnection = ReflectionUtil.getPrivateFieldValue(db, "eaConnection");
        return (Connection) ReflectionUtil.getPrivateFieldValue(eaConnection, "connection");
    }

    private void runDispatchLoop() {
        boolean running = true;
        while (running) {
            String line;
            try {
                // readLine returns null at end of stream. handleInput answers null with true, so
                // the loop simply continues.
                line = reader.readLine();
                running = handleInput(line == null ? null : line.trim());
            } catch (IOException e) {
                // Only this exact message ends the loop silently. Any other IOException is printed
                // and also ends the loop.
                if ("Input Stream Closed".equals(e.getMessage())) {
                    running = false;
                    continue;
                }
                // exception which we did not expect, print stack trace
                e.printStackTrace();
                printerr("An unexpected exception occurred, closing console: " + e.getMessage());
                running = false;
            }
        }
        // Both ways out of the loop, a false from handleInput and an IOException, reach the unload
        // and console removal here.
        unloadDatabase();
        closeConsole();
    }

    /**
     * Returns false only for exit, quit or bye, which ends runDispatchLoop; every other input,
     * including null, returns true. Keywords are compared case-insensitively on trimmed input, and
     * the order of checks decides which branch wins.
     */
    private boolean handleInput(String input) {
        if (input == null) {
            return true;
        } else if ("exit".equalsIgnoreCase(input) || "quit".equalsIgnoreCase(input) || "bye".equalsIgnoreCase(input)) {
            println("Closing resource, database connection, and console." + (readOnly ? "" : " Unsaved changes will be lost."));
            return false;
        } else if ("close".equalsIgnoreCase(input)) {
            println("Closing resource and database connection. Reload resource with 'reload', close console with 'exit'." + (readOnly ? "" : " Unsaved changes will be lost."));
            // Unlike exit, this keeps the loop running, so 'reload' can open the database again.
            unloadDatabase();
        } else if ("help".equalsIgnoreCase(input)) {
            printHelp();
        } else if ("clear".equalsIgnoreCase(input)) {
            clearConsole();
        } else if ("reload".equalsIgnoreCase(input)) {
            // Unloading happens only when a database is loaded. loadDatabase then assigns fresh db
            // and connection values.
            if (db != null) {
                unloadDatabase();
            }
            loadDatabase();
        } else if ("rollback".equalsIgnoreCase(input)) {
            rollback();
        } else if ("tables".equalsIgnoreCase(input)) {
            printTables();
        } else if (CMD_COLUMNS.matcher(input).matches()) {
            printColumns(input.substring(8));
        } else if (CMD_REINDEX.matcher(input).matches()) {
            if (readOnly) {
                printerr("Currently in read-only mode. To enable write access, enter 'enable write access'.");
            } else {
                reindexTable(input.substring(8));
            }
        } else if (input.equalsIgnoreCase("cell limit")) {
            println("Current cell truncation limit is " + (cellLimit == 0 ? "disabled" : cellLimit) + ".");
        } else if (CMD_CELL_LIMIT.matcher(input).matches()) {
            try {
                // substring(11) skips 'cell limit '; e.g. 'cell limit 250' yields 250, which
                // setCellLimit accepts.
                setCellLimit(Integer.valueOf(input.substring(11)));
            } catch (NumberFormatException e) {
                printerr("Invalid cell truncation limit (" + input.substring(11) + "), please use a value 10 <= limit <= 1000 or 0 for no limit.");
            }
        } else if ("save".equalsIgnoreCase(input)) {
            save();
        } else if ("enable write access".equalsIgnoreCase(input) || "enable write support".equalsIgnoreCase(input)) {
            // When LInfo.isT() is true, readOnly stays unchanged.
            if (LInfo.isT()) {
                println("Write access is not available with a trial license.");
            } else {
                readOnly = false;
                println("Write access enabled - USE WITH CAUTION AND AT YOUR OWN RISK! Make sure the file is not open elsewhere! Commit changes with 'save'.");
            }
        } else if (CMD_SELECT_FILTERED.matcher(input).matches()) {
            queryFiltered(input);
        } else if (CMD_SELECT.matcher(input).matches()) {
            query(input, false, null);
        } else if (CMD_SELECT_PLAIN.matcher(input).matches()) {
            queryPlain(input);
        } else if (CMD_ALTER.matcher(input).matches()) {
            if (readOnly) {
                printerr("Currently in read-only mode. To enable write access, enter 'enable write access'.");
            } else {
                query(input, false, null);
            }
        } else {
            printerr("Unknown input. Enter 'help' to get more information about valid input.");
        }
        return true;
    }

    private void printHelp() {
        println("This is an experimental SQL console with a database connection to: " + uri);
        println("Available commands:");
        println("  help                   - show this help");
        println("  clear                  - clear console");
        println("  close                  - close database connection, release resource, but keep console open");
        println("  reload                 - Reload resource and create new database connection (useful when database was changed externally)");
        println("  rollback               - Rollback current transaction (reverts all changes since last save)");
        println("  exit                   - close database connection, release resource, close console");
        println("  tables                 - show all tables of the connected database");
        println("  columns <table>        - show list of columns and types of the given table, e.g.: tables t_package");
        println("  cell limit n           - set cell truncation limit to the specified value (default is 100, 0 for no limit, current value: " + cellLimit + ")");
        println("  enable write access    - by default, only 'select' statements work; write access must be enabled explicitly to avoid database modifications by mistake; currently " + (readOnly ? "disabled" : "enabled"));
        println("  reindex <table>        - re-index the given table; useful if the table has an invalid page index, e.g. when unexpected SQL exceptions occur");
        println("  save                   - save database modifications (update/insert/delete)");
        println("  select ...             - execute a select query on the database, e.g.: select * from t_package");
        println("  select ... | grep <r>  - filter the rows of an executed query with a regular expression r, e.g.: select * from t_object | grep MyClass[0-9]+");
        println("  delete ...             - execute a delete query on the database, e.g.: delete from t_package where ea_guid = '{2F992DE4-224B-4c83-8796-B123C4C9E6A2}'");
        println("  update ...             - execute an update query on the database, e.g.: update t_package set Name = 'MyName' where Package_ID = 1");
        println("  insert ...             - execute an insert query on the database");
    }

    /**
     * Stores 0 or any value from 10 to 1000. A value such as 5 or 2000 is rejected and the old
     * limit kept.
     */
    private void setCellLimit(int newLimit) {
        if (newLimit >= 10 && newLimit <= 1000) {
            println("Cell truncation limit changed from " + cellLimit + " to " + newLimit + ".");
            cellLimit = newLimit;
        } else if (newLimit == 0) {
            println("Cell truncation limit disabled (was " + cellLimit + ") - USE WITH CAUTION! No limit may blow your console!.");
            cellLimit = newLimit;
        } else {
            printerr("Invalid cell truncation limit ("+newLimit+"), please use a value 10 <= limit <= 1000 or 0 for no limit. Limit is currently " + (cellLimit == 0 ? "disabled" : cellLimit) + ".");
        }
    }

    private void queryFiltered(String input) {
        Matcher matcher = CMD_SELECT_FILTERED2.matcher(input);
        if (matcher.matches()) {
            // Group 2 is compiled case-sensitive, unlike the command patterns. A malformed regex
            // is reported and no query runs.
            String regex = matcher.group(2);
            try {
                Pattern filter = Pattern.compile(regex);
                query(matcher.group(1), false, filter);
            } catch (PatternSyntaxException e) {
                printerr("Malformatted regular expression '" + regex +"': " + e.getMessage());
            }
        } else {
            printerr("Could not extract regular expression: \\s*(select\\s.*)\\|\\s*grep\\s+(.+)");
        }
    }

    private void queryPlain(String input) {
        Matcher matcher = CMD_SELECT_PLAIN2.matcher(input);
        if (matcher.matches()) {
            // The prefix is stripped: 'plain select a from t_x' runs 'select a from t_x' with
            // plain set to true.
            query(matcher.group(1), true, null);
        } else {
            printerr("Match fail '" + matcher.pattern().toString() +"': " + input);
        }
    }

    /**
     * Executes any SQL string on connection. A result set is converted by TablePrinter and printed
     * either as '; '-joined lines when plain, or as a table truncated to cellLimit and filtered by
     * filter. A null filter is passed on unchanged.
     */
    private void query(String line, boolean plain, Pattern filter) {
        if (connection == null) {
            printerr("Resource and database connection closed. Try to 'reload' resource.");
            return;
        }
        try {
            Statement stmt = connection.createStatement();
            try {
                // execute returns true only when the statement yields a result set.
                if (stmt.execute(line)) {
                    ResultSet rs = stmt.getResultSet();
                    try {
                        Object[][] data = TablePrinter.convertToArray(rs);
                        String[] columns = TablePrinter.getColumnNames(rs);
                        if (plain) {
                            printPlain(columns, data);
                        } else {
                            Integer limit = cellLimit == 0 ? null : cellLimit;
                            TablePrinter.printTable(columns, data, true, limit, sqlStream, filter);
                        }
                    } finally {
                        // Close failures of rs and stmt are swallowed so they cannot replace the
                        // query outcome.
                        try {
                            rs.close();
                        } catch (Exception e) {}
                    }
                } else {
                    println("Query successful.");
                }
            } catch (SQLException e) {
                // SQL errors from execution or result reading are reported without a stack trace.
                // An SQLException from createStatement or other exceptions reach the outer catch,
                // which prints one.
                printerr("SQL Query failed (SQL state " + e.getSQLState() + "): " + e.getMessage());
            } finally {
                try {
                    stmt.close();
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
            printerr("A " + e.getClass().getSimpleName() + " occurred: " + e.getMessage());
        }
    }

    private void printPlain(String[] columns, Object[][] data) {
        // Header line first, then one line per row, each joined by JoinStr with '; '.
        sqlStream.println(JoinStr.join("; ", columns));
        for (Object[] row : data) {
            sqlStream.println(JoinStr.join("; ", row));
        }
    }

    private void println(String string) {
        // Every message is indented by two spaces; printerr does the same on the error stream.
        println(writer, "  " + string);
    }

    private void printerr(String string) {
        println(errors, "  " + string);
    }

    /**
     * Writes, ends the line and flushes at once, so output appears while the dispatch thread waits
     * for input. An IOException with the message 'Output Stream is closed' is ignored silently;
     * others print a stack trace.
     */
    private void println(BufferedWriter writer, String string) {
        try {
            writer.write(string);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            if (!"Output Stream is closed".equals(e.getMessage())) {
                // we don't expect any other exceptions
                e.printStackTrace();
            }
        }
    }

    private void printColumns(String table) {
        try {
            Statement stmt = connection.createStatement();
            try {
                // 'top 1' limits the rows fetched because only the result set metadata is read.
                if (stmt.execute("select top 1 * from " + table)) {
                    ResultSet rs = stmt.getResultSet();
                    // LinkedHashMap keeps columns in result set order; a repeated column name
                    // would keep a single entry with the last type.
                    Map<String, String> columns = new LinkedHashMap<>();
                    try {
                        ResultSetMetaData metaData = rs.getMetaData();
                        int colCount = metaData.getColumnCount();
                        // JDBC metadata columns are numbered from 1 to colCount inclusive.
                        for (int i = 1; i <= colCount; i++) {
                            String name = metaData.getColumnName(i);
                            String type = metaData.getColumnTypeName(i);
                            columns.put(name, type);
                        }
                    } finally {
                        try {
                            rs.close();
                        } catch (Exception e) {}
                    }
                    printColumns(table, columns);
                } else {
                    printerr("Could not get columns of table: " + table);
                }
            } finally {
                try {
                    if (stmt != null) stmt.close();
                } catch (Exception e) {}
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Errors here go to the normal output stream, unlike query, which uses printerr.
            println("An SQL exception was thrown (SQL state: " + e.getSQLState() + "): " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            println("A " + e.getClass().getSimpleName() + " was thrown: " + e.getMessage());
        }
    }

    private void printColumns(String table, Map<String, String> columns) {
        println("Table " + table + " has " + columns.size() + " columns:");
        for (String column : columns.keySet()) {
            println("  " + column + " : " + columns.get(column));
        }
    }

    /**
     * Asks the JDBC metadata for objects of type TABLE in every catalog and schema. Names are
     * collected first and printed sorted only after the result set is closed.
     */
    private void printTables() {
        ResultSet tables = null;
        List<String> tableNames = new ArrayList<>();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            tables = metaData.getTables(null, null, null, new String[] {"TABLE"});
            while (tables.next()) {
                tableNames.add(tables.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            printerr("SQL Query failed to get list of tables (SQL state: " + e.getSQLState() + "): " + e.getMessage());
            // The return still runs the finally block, which closes tables.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            printerr("Failed to get list of tables: " + e.getMessage());
            return;
        } finally {
            try {
                if (tables != null) tables.close();
            } catch (SQLException e) {}
        }
        Collections.sort(tableNames);
        println(tableNames.size() + " tables found:");
        println(JoinStr.join(tableNames));
    }

    private void reindexTable(String table) {
        try {
            // Runs through db.executeSql rather than connection; e.g. 'reindex t_object' sends
            // 'reindex all on t_object'.
            db.executeSql(new String[] { "reindex all on " + table }, new String[0]);
            println("Reindex successful.");
        } catch (SQLException e) {
            e.printStackTrace();
            println("An SQL exception was thrown (SQL state: " + e.getSQLState() + "): " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            println("A " + e.getClass().getSimpleName() + " was thrown: " + e.getMessage());
        }
    }

    private void rollback() {
        if (readOnly) {
            printerr("Connection does not have write access. Enter 'enable write access' to enable write access.");
            return;
        }
        try {
            // connection.rollback is called only when db reports transaction support; otherwise
            // nothing is undone.
            if (db.supportsTransactions()) {
                connection.rollback();
                println("Rollback successful.");
            } else {
                println("Database driver does not support transactions.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            println("An SQL exception was thrown (SQL state: " + e.getSQLState() + "): " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            println("A " + e.getClass().getSimpleName() + " was thrown: " + e.getMessage());
        }
    }

    private void save() {
        if (readOnly) {
            printerr("Connection does not have write access. Enter 'enable write access' to enable write access.");
            return;
        }
        try {
            if (db.supportsTransactions()) {
                // After commit, auto-commit is set off again, so later changes stay pending until
                // the next save or rollback.
                connection.commit();
                connection.setAutoCommit(false);
                println("Save successful.");
            } else {
                println("Database driver does not support transactions. All changes are immediately committed.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            println("An SQL exception was thrown (SQL state: " + e.getSQLState() + "): " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            println("A " + e.getClass().getSimpleName() + " was thrown: " + e.getMessage());
        }
    }

    private void closeConsole() {
        // Called only at the end of runDispatchLoop, after unloadDatabase. It closes every stream
        // before removing this console from the console manager.
        quiteClose(reader);
        quiteClose(writer);
        quiteClose(errors);
        quiteClose(sqlStream);
        reader = null;
        writer = null;
        errors = null;
        sqlStream = null;
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { this });
    }

    /**
     * Skips null and ignores IOException, so every stream in closeConsole gets its close attempt
     * even if an earlier one fails.
     */
    private void quiteClose(Closeable closable) {
        try {
            if (closable != null) closable.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
