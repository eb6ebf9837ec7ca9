/*
 * Adapts an EAFactoryContext to the IContext interface handed to extension contributors. Id and
 * GUID lookups are forwarded to the context and cast to UML Element. Database calls are forwarded
 * to context.db, each after an optional log line. Write operations (executeSql, update, both
 * delete and insert variants, createNewGuid) throw UnsupportedOperationException while
 * context.isLoading() is true, and pass through otherwise. All model and database state lives in
 * the wrapped context; this object holds only that context and the printQueries flag. Load and
 * save errors are forwarded to LoadErrorHandler and SaveErrorHandler.
 */
package com.syvilia.bridges.ea.uml.internal.extensions;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Implementation of {@link IContext}.
 */
public final class LoadSaveContext implements IContext {

	/**
	 * Message shared by every write guard. The guard checks isLoading() on each call, so one
	 * instance rejects writes during loading and accepts them afterwards.
	 */
	private static final String NOT_AVAILABLE = "Operation not available during loading.";

	private final EAFactoryContext context;
	/**
	 * Fixed at construction; when true, log prints every delegated query to standard output.
	 */
	private final boolean printQueries;

	public LoadSaveContext(EAFactoryContext context, boolean printQueries) {
		// Every method dereferences context, so a null context is rejected here rather than
		// failing later inside a contributor call.
		if (context == null) {
			throw new IllegalArgumentException("Parameter context must not be null");
		}
		this.context = context;
		this.printQueries = printQueries;
	}

	@Override
	public Object getLoadOption(String option) {
		// The extension manager is optional context data; without it every option lookup answers
		// null instead of failing.
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		if (extensionManager == null) {
			return null;
		}
		return extensionManager.getOption(option);
	}

	@Override
	public String getCurrentDriver() {
		return context.db.getCurrentDriver();
	}

	@Override
	public Element getPackageForId(Integer id) {
		// The lookup result is cast, so a non-Element object stored under this id raises
		// ClassCastException.
		return (Element) context.getPackageForId(id);
	}

	@Override
	public Element getElementForId(Integer id) {
		return (Element) context.getElementForId(id);
	}

	@Override
	public Element getAttributeForId(Integer id) {
		return (Element) context.getAttributeForId(id);
	}

	@Override
	public Element getOperationForId(Integer id) {
		return (Element) context.getOperationForId(id);
	}

	@Override
	public Element getConnectorForId(Integer id) {
		return (Element) context.getConnectorForId(id);
	}

	@Override
	public Element getObjectForGuid(String guid) {
		return (Element) context.getElementForGuid(guid);
	}

	@Override
	public Integer getIdForPackage(Element element) {
		return context.getIdForPackage(element);
	}

	@Override
	public Integer getIdForElement(Element element) {
		return context.getIdForElement(element);
	}

	@Override
	public Integer getIdForAttribute(Element element) {
		return context.getIdForAttribute(element);
	}

	@Override
	public Integer getIdForOperation(Element element) {
		return context.getIdForOperation(element);
	}

	@Override
	public Integer getIdForConnector(Element element) {
		return context.getIdForConnector(element);
	}

	@Override
	public String getGuidForObject(Element element) {
		return context.getGuidForElement(element);
	}

	@Override
	public List<Map<String, Object>> select(String table, String where, String... columns) throws SQLException {
		// Logging happens before delegation, so the query is printed even when the database call
		// then throws SQLException.
		log("select", table, where, Arrays.toString(columns));
		return context.db.select(table, where, columns);
	}

	@Override
	public List<Map<String, Object>> select(String table, IDatabaseAccess.Where where, String... columns)
			throws SQLException {
		// where.toString() is evaluated whether or not printing is enabled, so a null Where throws
		// NullPointerException before the database is reached.
		log("select", table, where.toString(), Arrays.toString(columns));
		return context.db.select(table, where, columns);
	}

	@Override
	public List<Map<String, Object>> selectDistinct(String table, String where, String... columns) throws SQLException {
		log("selectDistinct", table, where, Arrays.toString(columns));
		return context.db.selectDistinct(table, where, columns);
	}

	@Override
	public List<Map<String, Object>> selectOrdered(String table, String where, String[] orderColumns,
			String... columns) throws SQLException {
		log("selectOrdered (" + Arrays.toString(orderColumns) + ")", table, where, Arrays.toString(columns));
		return context.db.selectOrdered(table, where, orderColumns, columns);
	}

	@Override
	public List<Map<String, Object>> selectDistinctOrdered(String table, String where, String[] orderColumns,
			String... columns) throws SQLException {
		log("selectDistinctOrdered (" + Arrays.toString(orderColumns) + ")", table, where, Arrays.toString(columns));
		// The log label and the delegated call are the same operation, so a printed query
		// matches what ran.
		return context.db.selectDistinctOrdered(table, where, orderColumns, columns);
	}

	@Override
	public Map<String, Object> executeSql(String[] sql, String... columns) throws SQLException {
		// The guard runs before logging, so a rejected write is never printed.
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		// The statement array goes in the table slot and null in the where slot, so the line reads
		// like "executeSql: [stmt1, stmt2] ;; null ;; [col]".
		log("executeSql", Arrays.toString(sql), null, Arrays.toString(columns));
		return context.db.executeSql(sql, columns);
	}

	@Override
	public <T> T selectSingleOrdered(String table, String where, String[] orderColumns, String column)
			throws SQLException {
		log("selectSingleOrdered (" + Arrays.toString(orderColumns) + ")", table, where, column);
		return context.db.selectSingleOrdered(table, where, orderColumns, column);
	}

	@Override
	public <T> T selectSingle(String table, String where, String column) throws SQLException {
		log("selectSingle", table, where, column);
		return context.db.selectSingle(table, where, column);
	}

	@Override
	public Map<String, Object> selectSingleRow(String table, String where, String... columns) throws SQLException {
		log("selectSingleRow", table, where, Arrays.toString(columns));
		return context.db.selectSingleRow(table, where, columns);
	}

	@Override
	public <T> List<T> selectList(String table, String where, String column) throws SQLException {
		log("selectList", table, where, column);
		return context.db.selectList(table, where, column);
	}

	@Override
	public <T> List<T> selectList(String table, IDatabaseAccess.Where where, String column) throws SQLException {
		log("selectList", table, where.toString(), column);
		return context.db.selectList(table, where, column);
	}

	@Override
	public <T> List<T> selectListOrdered(String table, String where, String[] orderColumns, String column)
			throws SQLException {
		// The printed label carries no order columns, but the delegated call still receives them.
		log("selectListOrdered", table, where, column);
		return context.db.selectListOrdered(table, where, orderColumns, column);
	}

	@Override
	public int update(String table, String where, Map<String, Object> updates) throws SQLException {
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		// updates.toString() is built even when printing is off, so a null map fails here with
		// NullPointerException.
		log("update", table, where, updates.toString());
		return context.db.update(table, where, updates);
	}

	@Override
	public void delete(String table, String where) throws SQLException {
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		log("delete", table, where, null);
		context.db.delete(table, where);
	}

	@Override
	public void delete(String table, IDatabaseAccess.Where where) throws SQLException {
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		log("delete", table, where.toString(), null);
		context.db.delete(table, where);
	}

	@Override
	public int insert(String table, String idColumnName, Map<String, Object> insertion) throws SQLException {
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		log("insert", table, null, insertion.toString());
		return context.db.insert(table, idColumnName, insertion);
	}

	@Override
	public int[] insert(String table, String idColumnName, List<String> columns, List<List<Object>> values)
			throws SQLException {
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		// Columns and rows are combined into one info string of the form "columns = joined
		// values".
		log("insert", table, null, columns.toString() + " = " + JoinStr.join(values));
		return context.db.insert(table, idColumnName, columns, values);
	}

	/**
	 * All arguments are built by the callers before this check, so only the printing is skipped.
	 * Null parts print as "null", e.g. "Extension query -> delete: t_object ;; Object_ID = 5 ;;
	 * null".
	 */
	private void log(String type, String table, String where, String info) {
		if (printQueries) {
			System.out.println("Extension query -> " + type + ": " + table + " ;; " + where + " ;; " + info);
		}
	}

	@Override
	public <T extends EObject> T createProxy(EClass eClass, Integer objectId) {
		// The EA object type is derived from the EClass first, so the proxy is tied to the
		// matching id space. T is not checked and is whatever type the caller assigns the result
		// to.
		EAObjectType eaObjectType = EAFactoryHelper.getEAElementType(eClass);
		return EAFactoryHelper.createProxy(eClass, context, eaObjectType, objectId);
	}

	@Override
	public EAResource getEAResource() {
		return context.getEAResource();
	}

	@Override
	public String createNewGuid(Element element) {
		// GUIDs may only be created while saving, the same as the other write operations.
		if (context.isLoading()) {
			throw new UnsupportedOperationException(NOT_AVAILABLE);
		}
		return InsertionMap.createNewGuid(element, context);
	}

	@Override
	public String sqlIndexOf(String text, String needle) {
		return context.db.sqlIndexOf(text, needle);
	}

	@Override
	@Deprecated
	public String sqlColumnAsString(String column) {
		return context.db.sqlColumnAsString(column);
	}
	
	@Override
	public String escapeColumn(String column) {
		return context.db.escapeColumn(column);
	}
	
	@Override
	public String sqlColumnAsString(String column, int strSize) {
		return context.db.sqlColumnAsString(column, strSize);
	}

	@Override
	public boolean isSqlExceptionTooComplexQuery(SQLException e) {
		return context.db.isSqlExceptionTooComplexQuery(e);
	}

	@Override
	public void reportLoadError(EObject element, Throwable exception, boolean isError, String msg) {
		// The handler receives null as its third argument. Load issues return nothing, unlike save
		// issues.
		LoadErrorHandler.reportLoadIssue(exception, element, null, isError, msg, context);
	}

	@Override
	public EAModelError reportSaveError(EObject element, Throwable exception, boolean isError, String msg) {
		// The returned error is the handle that recallSaveError takes to withdraw this issue
		// later.
		return SaveErrorHandler.reportSaveIssue(exception, element, null, isError, msg, context);
	}

	@Override
	public void recallSaveError(EAModelError error) {
		// The single error is wrapped in a one-element set to fit the handler's collection
		// parameter.
		SaveErrorHandler.recallIssues(context, Collections.singleton(error));
	}

	@Override
	public boolean isReadOnly() {
		// The read-only flag comes from the factory context, while replication and the date format
		// below come from the database access.
		return context.isReadonly();
	}

	@Override
	public boolean isReplication() {
		return context.db.isReplication();
	}

	@Override
	public String formatDate(Date date) {
		return context.db.formatDate(date);
	}

}
