package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.IGuidProvider;
import com.syvilia.bridges.ea.core.guid.DefaultGuidProvider;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.extensions.ExtensionLoader;
import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyResolver;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAMarkerHelper;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * An EA model as an EMF resource. Loading opens the model's database (an {@link EAModelDB} on the
 * file the URI names), creates the {@link EAFactoryContext} and lets the content factory (the load
 * option {@link EAResource#EA_CONTENT_FACTORY}, else the contribution to the extension point
 * {@link IEAContentFactory#EXTENSION_POINT_ID}, else the one given to
 * {@link #initializeContentFactory(IEAContentFactory)}) build the contents. Model changes are
 * written to the database by the adapters of the elements as they happen; saving runs the
 * about-to-save listeners and commits. A resource that was never loaded and has contents is
 * written into its (empty) database on save.
 * <p>
 * When the license check refuses the connection, the load ends without exception: the refusal is
 * the resource's error, and the only root is an {@link EClass} whose name is the refusal followed
 * by {@link #LICENSE_HINT}.
 * </p>
 */
public class EAResourceImpl extends ResourceImpl implements EAResource, IEAProxyResolver.IEAMainProxyResolver {

    /**
     * The attribute of the content factory extension point that names the factory class.
     */
    public static final String CONTENT_FACTORY_ATTRIBUTE = "content_factory";

    /**
     * Appended to the refusal of the license check to name the root class of a refused resource.
     */
    public static final String LICENSE_HINT = "; please make sure you have a valid license: http://www.syvilia.com/eabridge/";

    /** EAConnection's refusal starts with this text. */
    private static final String LICENSE_REFUSAL = "Invalid or missing license";

    /** The empty model that a new model file starts from. */
    private static final String EMPTY_MODEL_TEMPLATE = "/template/empty.eap";

    /** The table of the model's global options (columns Property and Value). */
    private static final String GLOBAL_OPTIONS_TABLE = "usys_system";

    /** Driver key to the labels of its drivers joined with ":::"; set by EAConnection's class init. */
    private static volatile Map<String, String> databaseDrivers = Collections.emptyMap();

    private static volatile IEAContentFactory standaloneContentFactory;
    private static List<IEAContentFactory> registeredContentFactories;

    private final Map<Object, Object> defaultLoadOptions = new HashMap<>();
    private final Map<Object, Object> defaultSaveOptions = new HashMap<>();
    private final Set<Runnable> aboutToSaveListeners = new LinkedHashSet<>();

    private IDatabaseControl db;
    private EAFactoryContext context;
    private IEAContentFactory contentFactory;
    private IEAProxyResolver proxyResolver;
    /** The options of the last load, for the hash computations. */
    private Map<Object, Object> loadOptions;
    /** OS path of the model file (or connection file) and its time stamp at the last load/save. */
    private String osPath;
    private long fileTimeStamp;
    /** The data hash of the last load/save; null when unknown. */
    private Integer dataHash;
    /** Contents and issues kept over an unload after an external change, see doUnload. */
    private List<EObject> keptContents;
    private List<Diagnostic> keptErrors;
    private List<Diagnostic> keptWarnings;

    public EAResourceImpl(URI uri) {
        super(uri);
    }

    // Static configuration --------------------------------------------------

    /**
     * The registered database drivers: driver key (e.g. "" for model files, "mssql") to the labels
     * of its available drivers, joined with ":::". Filled when the database connection class is
     * initialised, which this method forces.
     */
    public static Map<String, String> getDatabaseDrivers() {
        try {
            // EAConnection's class initialisation reads the drivers and calls setDBDrivers.
            Class.forName(EAConnection.class.getName(), true, EAConnection.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            EABridgeActivator.log("Failed to read the database drivers", IStatus.ERROR, e, false, true);
        }
        return databaseDrivers;
    }

    /**
     * Called by EAConnection's class initialisation with the drivers read from the extension
     * registry.
     */
    public static void setDBDrivers(Map<String, String> dbDrivers) {
        databaseDrivers = dbDrivers == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(dbDrivers));
    }

    /**
     * Sets the content factory for resources loaded where no extension registry provides one
     * (outside Eclipse).
     */
    public static void initializeContentFactory(IEAContentFactory contentFactory) {
        standaloneContentFactory = contentFactory;
    }

    private static synchronized List<IEAContentFactory> getRegisteredContentFactories() {
        if (registeredContentFactories == null) {
            registeredContentFactories = ExtensionLoader.loadJavaExtensions(IEAContentFactory.EXTENSION_POINT_ID,
                    CONTENT_FACTORY_ATTRIBUTE, IEAContentFactory.class);
        }
        return registeredContentFactories;
    }

    /**
     * The load option may hold a factory, or a factory id or a content type that a factory is
     * compatible with. Without it, the first registered factory is taken, else the standalone one.
     */
    private static IEAContentFactory findContentFactory(Map<?, ?> options) {
        final Object option = options.get(EA_CONTENT_FACTORY);
        if (option instanceof IEAContentFactory) {
            return (IEAContentFactory) option;
        }
        final List<IEAContentFactory> factories = new ArrayList<>(getRegisteredContentFactories());
        if (standaloneContentFactory != null) {
            factories.add(standaloneContentFactory);
        }
        if (option instanceof String) {
            for (IEAContentFactory factory : factories) {
                if (option.equals(factory.getContentFactoryId()) || (factory.getCompatibleContentTypes() != null
                        && factory.getCompatibleContentTypes().contains(option))) {
                    return factory;
                }
            }
            return null;
        }
        return factories.isEmpty() ? null : factories.get(0);
    }

    // EAResource ------------------------------------------------------------

    @Override
    public Map<Object, Object> getDefaultLoadOptions() {
        return defaultLoadOptions;
    }

    @Override
    public Map<Object, Object> getDefaultSaveOptions() {
        return defaultSaveOptions;
    }

    /**
     * True unless the resource is connected to a database opened for writing.
     */
    @Override
    public boolean isReadonly() {
        return db == null || db.isReadOnly();
    }

    /**
     * Gives the object of this resource of the asked type: its {@link EAFactoryContext}, its
     * database ({@link com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess}), its content factory, its
     * proxy resolver or the resource itself. Null if there is none, e.g. while not connected.
     *
     * @param element the element the object is asked for (all elements of a resource share them)
     */
    public <T> T adapt(Class<T> type, Object element) {
        if (type == null) {
            return null;
        }
        for (Object candidate : new Object[] { context, db, contentFactory, proxyResolver, this }) {
            if (type.isInstance(candidate)) {
                return type.cast(candidate);
            }
        }
        return null;
    }

    // About-to-save listeners -------------------------------------------------

    /**
     * Adds a listener that is run before each save commits; adding it again has no effect.
     */
    public void addAboutToSaveListener(Runnable listener) {
        synchronized (aboutToSaveListeners) {
            aboutToSaveListeners.add(listener);
        }
    }

    public void removeAboutToSaveListener(Runnable listener) {
        synchronized (aboutToSaveListeners) {
            aboutToSaveListeners.remove(listener);
        }
    }

    /**
     * The listeners of the given type, in the order they were added.
     */
    public <T> Collection<T> getAboutToSaveListeners(Class<T> type) {
        final List<T> listeners = new ArrayList<>();
        synchronized (aboutToSaveListeners) {
            for (Runnable listener : aboutToSaveListeners) {
                if (type.isInstance(listener)) {
                    listeners.add(type.cast(listener));
                }
            }
        }
        return listeners;
    }

    // Load ------------------------------------------------------------------

    /**
     * Loads from the database; no stream of the file is opened.
     */
    @Override
    public void load(Map<?, ?> options) throws IOException {
        if (isLoaded) {
            return;
        }
        if (keptContents != null && restoreKeptContents()) {
            return;
        }
        final Notification notification = setLoaded(true);
        isLoading = true;
        if (errors != null) {
            errors.clear();
        }
        if (warnings != null) {
            warnings.clear();
        }
        try {
            doLoad(null, options);
        } finally {
            isLoading = false;
            if (notification != null) {
                eNotify(notification);
            }
            setModified(false);
        }
    }

    /**
     * The stream, if any, is not read: the model is read from its database.
     */
    @Override
    protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
        final Map<Object, Object> opts = mergeOptions(options);
        loadOptions = opts;
        removeLoadErrorMarkers(opts);

        osPath = URIToOSPathConverter.getFileFromURI(getURI());
        if (osPath == null) {
            final FileNotFoundException e = new FileNotFoundException("EA model not found: " + getURI());
            reportError(e.getMessage(), e, true, opts);
            throw e;
        }
        final boolean readonly = EAExtensionManager.getLoadOptionOrPreferenceBoolean(opts, EA_PREFERENCES_NODE,
                OPTION_READONLY, IEAPreferencesConstants.READ_ONLY_KEY, OPTION_READONLY_DEFAULT);
        if (!openDatabase(readonly, opts)) {
            return; // refused by the license check
        }
        try {
            initContext(opts);
            context.setLoading(true);
            try {
                dataHash = contentFactory.createContents(context, opts);
            } finally {
                context.setLoading(false);
                context.addData(OPTION_PROGRESS_MONITOR, null);
            }
            fileTimeStamp = timeStamp();
        } catch (Exception e) {
            throw fail("Failed to load EA model " + getURI(), e, opts);
        }
    }

    /**
     * Opens the database and finds the content factory. Returns false if the license check refused
     * the connection, which then is the resource's error and, on load, its root.
     */
    private boolean openDatabase(boolean readonly, Map<Object, Object> opts) throws IOException {
        try {
            db = new EAModelDB(osPath, readonly, EAExtensionManager.getLoadOptionString(opts, OPTION_USERNAME),
                    EAExtensionManager.getLoadOptionString(opts, OPTION_PASSWORD), opts.get(OPTION_DB_DRIVER), opts);
        } catch (Exception e) {
            final Throwable refusal = getLicenseRefusal(e);
            if (refusal != null) {
                if (isLoading) {
                    final EClass info = EcoreFactory.eINSTANCE.createEClass();
                    info.setName(refusal.getMessage() + LICENSE_HINT);
                    getContents().add(info);
                }
                reportError(refusal.getMessage(), refusal, isLoading, opts);
                return false;
            }
            throw fail("Could not open the database of EA model " + getURI(), e, opts);
        }
        contentFactory = findContentFactory(opts);
        if (contentFactory == null) {
            closeDatabase();
            throw fail("No EA content factory found for EA model " + getURI(),
                    new IllegalStateException("Contribute one to the extension point "
                            + IEAContentFactory.EXTENSION_POINT_ID + " or call EAResourceImpl.initializeContentFactory"),
                    opts);
        }
        return true;
    }

    private String getLicenseRefusalMessage() {
        for (Diagnostic error : getErrors()) {
            if (error.getMessage() != null && error.getMessage().startsWith(LICENSE_REFUSAL)) {
                return error.getMessage();
            }
        }
        return LICENSE_REFUSAL;
    }

    private static Throwable getLicenseRefusal(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof IllegalStateException && t.getMessage() != null && t.getMessage().startsWith(LICENSE_REFUSAL)) {
                return t;
            }
        }
        return null;
    }

    private void initContext(Map<Object, Object> opts) {
        context = new EAFactoryContext(db, this, getURI(), db.isReadOnly(), contentFactory.createAdapterFactory());
        context.addData(EAExtensionManager.DATA_KEY, new EAExtensionManager(opts));
        context.addData(OPTION_PROGRESS_MONITOR, opts.get(OPTION_PROGRESS_MONITOR));
        contentFactory.staticInitialize(this);
        proxyResolver = contentFactory.getProxyResolver(context);
        if (proxyResolver != null) {
            proxyResolver.setMainResolver(this);
        }
    }

    /**
     * The default load options, overridden by the given ones. Outside a running platform no GUID
     * provider is registered, so the default one is added unless the options name one.
     */
    private Map<Object, Object> mergeOptions(Map<?, ?> options) {
        final Map<Object, Object> opts = new HashMap<>(defaultLoadOptions);
        if (options != null) {
            opts.putAll(options);
        }
        if (!Platform.isRunning() && !(opts.get(OPTION_GUID_PROVIDER) instanceof IGuidProvider)) {
            opts.put(OPTION_GUID_PROVIDER, new DefaultGuidProvider());
        }
        return opts;
    }

    // Unload and reload only on hash change ---------------------------------

    /**
     * Closes the database and drops the contents. With the option
     * {@link EAResource#OPTION_RELOAD_ONLY_ON_HASH_CHANGE}, an unload after the model file was
     * changed by someone else (such as the reload of an editor) keeps the contents aside if the data
     * hash of the database is still the one of the last load or save; the next load then takes them
     * back instead of loading anew, provided the hash has not changed by then.
     */
    @Override
    protected void doUnload() {
        if (keepContentsForReload()) {
            return;
        }
        final EAFactoryContext ctx = context;
        if (ctx != null) {
            // adapters ignore the removal of the contents; the context stays in this state
            ctx.setUnloading(true);
        }
        try {
            super.doUnload();
            if (ctx != null && contentFactory != null) {
                contentFactory.close(ctx);
            }
        } finally {
            disconnect();
        }
    }

    private boolean keepContentsForReload() {
        if (context == null || dataHash == null || osPath == null || !isReloadOnlyOnHashChange()
                || timeStamp() == fileTimeStamp) {
            return false;
        }
        // The hash of the database as the model wrote it: unsaved changes make it differ.
        final Integer hash = computeDataHash();
        if (!dataHash.equals(hash)) {
            return false;
        }
        context.setUnloading(true);
        keptContents = new ArrayList<>(getContents());
        keptErrors = new ArrayList<>(getErrors());
        keptWarnings = new ArrayList<>(getWarnings());
        getContents().clear();
        getErrors().clear();
        getWarnings().clear();
        context.setUnloading(false);
        try {
            db.close();
        } catch (RuntimeException e) {
            EABridgeActivator.log("Failed to close database of " + getURI(), IStatus.WARNING, e, false, false);
        }
        return true;
    }

    /**
     * Reconnects and takes the kept contents back if the data hash is unchanged; otherwise unloads
     * them for good.
     */
    private boolean restoreKeptContents() {
        final List<EObject> kept = keptContents;
        keptContents = null;
        try {
            if (db.resetConnection() && dataHash.equals(computeDataHash())) {
                final Notification notification = setLoaded(true);
                context.setLoading(true);
                try {
                    getContents().addAll(kept);
                    getErrors().addAll(keptErrors);
                    getWarnings().addAll(keptWarnings);
                } finally {
                    context.setLoading(false);
                }
                fileTimeStamp = timeStamp();
                if (notification != null) {
                    eNotify(notification);
                }
                setModified(false);
                return true;
            }
        } catch (RuntimeException e) {
            EABridgeActivator.log("Reloading " + getURI() + " anew", IStatus.INFO, e, false, false);
        }
        context.setUnloading(true);
        try {
            for (Iterator<EObject> all = getAllProperContents(kept); all.hasNext();) {
                unloaded((InternalEObject) all.next());
            }
            contentFactory.close(context);
        } finally {
            disconnect();
        }
        return false;
    }

    /** The time stamp of the model file; 0 if unknown. */
    private long timeStamp() {
        return osPath == null ? 0 : new File(osPath).lastModified();
    }

    private boolean isReloadOnlyOnHashChange() {
        final EAExtensionManager extensionManager = context == null ? null
                : (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
        return extensionManager != null && extensionManager.isReloadOnlyOnHashChange();
    }

    /**
     * The data hash of the database, computed with a context of its own so that the context of the
     * loaded model is not touched; null if it cannot be computed.
     */
    private Integer computeDataHash() {
        try {
            final EAFactoryContext hashContext = new EAFactoryContext(db, this, getURI(), true, null);
            hashContext.addData(EAExtensionManager.DATA_KEY, context.getData(EAExtensionManager.DATA_KEY));
            return contentFactory.computeDataHash(hashContext, loadOptions);
        } catch (RuntimeException e) {
            EABridgeActivator.log("Failed to compute the data hash of " + getURI(), IStatus.WARNING, e, false, false);
            return null;
        }
    }

    private void disconnect() {
        closeDatabase();
        context = null;
        contentFactory = null;
        proxyResolver = null;
        loadOptions = null;
        dataHash = null;
        keptContents = null;
        keptErrors = null;
        keptWarnings = null;
        synchronized (aboutToSaveListeners) {
            aboutToSaveListeners.clear();
        }
    }

    private void closeDatabase() {
        if (db != null) {
            try {
                db.close();
            } catch (RuntimeException e) {
                EABridgeActivator.log("Failed to close database of " + getURI(), IStatus.WARNING, e, false, false);
            }
            db = null;
        }
    }

    // Save ------------------------------------------------------------------

    /**
     * Runs the about-to-save listeners and commits the database; nothing is written for a read-only
     * resource. A resource that is not connected but has contents writes them into its database
     * first, which must be empty; a model file that does not exist yet is made from the empty model
     * template.
     */
    @Override
    public void save(Map<?, ?> options) throws IOException {
        final Map<Object, Object> saveOptions = new HashMap<>(defaultSaveOptions);
        if (options != null) {
            saveOptions.putAll(options);
        }
        if (context == null) {
            if (getContents().isEmpty()) {
                return;
            }
            initializeDatabase(saveOptions);
        } else if (!context.isReadonly()) {
            context.addData(OPTION_PROGRESS_MONITOR, saveOptions.get(OPTION_PROGRESS_MONITOR));
            try {
                final List<Runnable> listeners;
                synchronized (aboutToSaveListeners) {
                    listeners = new ArrayList<>(aboutToSaveListeners);
                }
                for (Runnable listener : listeners) {
                    try {
                        listener.run();
                    } catch (RuntimeException e) {
                        reportError("Failed to prepare saving " + getURI() + ": " + e.getMessage(), e, false, loadOptions);
                    }
                }
            } finally {
                context.addData(OPTION_PROGRESS_MONITOR, null);
            }
        }
        if (!db.isReadOnly()) {
            try {
                if (!db.commit()) {
                    throw new IllegalStateException("The database did not commit");
                }
            } catch (RuntimeException e) {
                throw fail("Failed to save EA model " + getURI(), e, loadOptions);
            }
            if (isReloadOnlyOnHashChange()) {
                dataHash = computeDataHash();
            }
            fileTimeStamp = timeStamp();
        }
        setModified(false);
    }

    /**
     * Connects a resource that was never loaded and writes its contents into the database.
     */
    private void initializeDatabase(Map<Object, Object> saveOptions) throws IOException {
        final Map<Object, Object> opts = mergeOptions(
                getResourceSet() == null ? saveOptions : getResourceSet().getLoadOptions());
        opts.putAll(saveOptions);
        opts.put(OPTION_READONLY, Boolean.FALSE);
        loadOptions = opts;
        closeDatabase(); // of a load that failed before it had a context
        osPath = URIToOSPathConverter.getFileFromURI(getURI());
        if (osPath == null) {
            createModelFile();
            osPath = URIToOSPathConverter.getFileFromURI(getURI());
            if (osPath == null) {
                throw new FileNotFoundException("EA model not found: " + getURI());
            }
        }
        if (!openDatabase(false, opts)) {
            throw new IOException("Failed to save EA model " + getURI() + ": " + getLicenseRefusalMessage());
        }
        try {
            initContext(opts);
            dataHash = contentFactory.initializeContents(context, opts, getContents());
        } catch (Exception e) {
            throw fail("Failed to write the contents into EA model " + getURI(), e, opts);
        } finally {
            if (context != null) {
                context.addData(OPTION_PROGRESS_MONITOR, null);
            }
        }
    }

    /**
     * Writes the empty model template of this bundle to the resource's URI.
     */
    private void createModelFile() throws IOException {
        try (InputStream template = EAResourceImpl.class.getResourceAsStream(EMPTY_MODEL_TEMPLATE)) {
            if (template == null) {
                throw new FileNotFoundException("Template of an empty EA model not found: " + EMPTY_MODEL_TEMPLATE);
            }
            try (OutputStream model = getURIConverter().createOutputStream(getURI())) {
                template.transferTo(model);
            }
        }
    }

    /**
     * A database cannot be written to a stream.
     */
    @Override
    protected void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
        throw new IOException("An EA model is saved to its database, not to a stream: " + getURI());
    }

    /**
     * Writes a global option of the model (such as "sLang", the default code language of new
     * elements) into the model's option table; it is committed by the next save.
     *
     * @throws IllegalStateException if the resource is not connected or read-only
     */
    public void setGlobalEAOption(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Option key must not be null");
        }
        if (!(db instanceof EABasicDatabaseAccess) || db.isReadOnly()) {
            throw new IllegalStateException("EA model is not connected for writing: " + getURI());
        }
        final EABasicDatabaseAccess access = (EABasicDatabaseAccess) db;
        final String property = db.escapeColumn("Property");
        final String valueColumn = db.escapeColumn("Value");
        try {
            access.checkConnection();
            final Connection connection = access.eaConnection.getConnection();
            int rows;
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE " + GLOBAL_OPTIONS_TABLE + " SET " + valueColumn + "=? WHERE " + property + "=?")) {
                setString(update, 1, value);
                update.setString(2, key);
                rows = update.executeUpdate();
            }
            if (rows == 0) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + GLOBAL_OPTIONS_TABLE + " (" + property + "," + valueColumn + ") VALUES (?,?)")) {
                    insert.setString(1, key);
                    setString(insert, 2, value);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set global EA option '" + key + "' of " + getURI(), e);
        }
        access.changingQueryExecuted();
    }

    private static void setString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    // URI fragments and proxies ---------------------------------------------

    /**
     * Resolves the fragments of EA ids and GUIDs, then those of the content factory's proxy
     * resolver, then EMF's own fragments.
     */
    @Override
    public EObject getEObject(String uriFragment) {
        if (uriFragment == null) {
            return null;
        }
        EObject object = resolve_internal(uriFragment);
        if (object == null && proxyResolver != null) {
            object = proxyResolver.resolve(uriFragment);
        }
        if (object != null) {
            return object;
        }
        // An EA fragment of an element that is not (or no longer) there: EMF would search all
        // contents by id in vain.
        if (context != null && (EAResource.URI_FRAGMENT_PATTERN_ID.matcher(uriFragment).matches()
                || EAResource.URI_FRAGMENT_PATTERN_GUID.matcher(uriFragment).matches())) {
            return null;
        }
        return super.getEObject(uriFragment);
    }

    /**
     * The fragment of the content factory's proxy resolver, else the EA GUID or type and id
     * fragment, else EMF's own.
     */
    @Override
    public String getURIFragment(EObject eObject) {
        if (context != null) {
            final String fragment = proxyResolver == null ? null : proxyResolver.getURIFragment(eObject);
            if (fragment != null) {
                return fragment;
            }
            final String eaFragment = getURIFragment_internal(eObject);
            if (eaFragment != null) {
                return eaFragment;
            }
        }
        return super.getURIFragment(eObject);
    }

    /**
     * Resolves <code>&lt;factory id&gt;_&lt;type&gt;_&lt;id&gt;</code> and
     * <code>&lt;factory id&gt;_{GUID}</code> (braces may be encoded as %7B and %7D) through the
     * context; null for other fragments, other factories and unknown elements.
     */
    @Override
    public EObject resolve_internal(String uriFragment) {
        final EAFactoryContext ctx = context;
        final IEAContentFactory factory = contentFactory;
        if (ctx == null || factory == null || uriFragment == null) {
            return null;
        }
        final Matcher idMatcher = EAResource.URI_FRAGMENT_PATTERN_ID.matcher(uriFragment);
        if (idMatcher.matches()) {
            if (!idMatcher.group(1).equals(factory.getContentFactoryId())) {
                return null;
            }
            try {
                return ctx.getObjectForId(EAObjectType.get(idMatcher.group(2)), Integer.valueOf(idMatcher.group(3)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        final Matcher guidMatcher = EAResource.URI_FRAGMENT_PATTERN_GUID.matcher(uriFragment);
        if (guidMatcher.matches() && guidMatcher.group(1).equals(factory.getContentFactoryId())) {
            return ctx.getElementForGuid(guidMatcher.group(2).replace("%7B", "{").replace("%7D", "}"));
        }
        return null;
    }

    /**
     * <code>&lt;factory id&gt;_&lt;GUID&gt;</code> if the element has a GUID, else
     * <code>&lt;factory id&gt;_&lt;type&gt;_&lt;id&gt;</code> if it has an id, else null.
     */
    @Override
    public String getURIFragment_internal(EObject localEObject) {
        final EAFactoryContext ctx = context;
        final IEAContentFactory factory = contentFactory;
        if (ctx == null || factory == null || localEObject == null) {
            return null;
        }
        final String guid = ctx.getGuidForElement(localEObject);
        if (guid != null) {
            return factory.getContentFactoryId() + "_" + guid;
        }
        final EAObjectType type = ctx.getObjectType(localEObject);
        final Integer id = ctx.getIdFor(localEObject, type);
        if (id != null) {
            return factory.getContentFactoryId() + "_" + type + "_" + id;
        }
        return null;
    }

    // Errors ----------------------------------------------------------------

    /**
     * Makes the error the resource's error, reports it as the options say and returns the
     * exception that ends the load or save.
     */
    private IOException fail(String message, Exception e, Map<?, ?> options) {
        final String text = e.getMessage() == null ? message : message + ": " + e.getMessage();
        reportError(text, e, isLoading, options);
        return e instanceof IOException ? (IOException) e : new IOException(text, e);
    }

    /**
     * Adds an error to the resource's errors; writes it to the error log and, for load errors, as
     * marker on the workspace file if the options (or preferences) say so.
     */
    private void reportError(String message, Throwable exception, boolean loadError, Map<?, ?> options) {
        final EAModelError error = new EAModelError(null, null, null, null, String.valueOf(getURI()), null,
                EAModelError.ERROR, loadError, message, exception);
        if (!getErrors().contains(error)) {
            getErrors().add(error);
        }
        if (EAExtensionManager.getLoadOptionOrPreferenceBoolean(options, EA_PREFERENCES_NODE,
                OPTION_REPORT_TO_ERROR_LOG, IEAPreferencesConstants.REPORT_ERROR_TO_ERROR_LOG_KEY,
                OPTION_REPORT_TO_ERROR_LOG_DEFAULT)) {
            EABridgeActivator.log(message, IStatus.ERROR, exception, false, false);
        }
        if (loadError && isMarkerReported(options)) {
            try {
                EAMarkerHelper.INSTANCE.addMarker(getURI(), EA_ERROR_MARKER_TYPE, message, IMarker.SEVERITY_ERROR,
                        IMarker.PRIORITY_HIGH, null, getURI().lastSegment(), getURI().toString(), null);
            } catch (RuntimeException e) {
                EABridgeActivator.log("Failed to add marker to " + getURI(), IStatus.WARNING, e, false, false);
            }
        }
    }

    private boolean isMarkerReported(Map<?, ?> options) {
        return getURI() != null && getURI().isPlatformResource() && Platform.isRunning()
                && EAExtensionManager.getLoadOptionOrPreferenceBoolean(options, EA_PREFERENCES_NODE,
                        OPTION_REPORT_AS_RESOURCE_MARKERS, IEAPreferencesConstants.REPORT_ERROR_AS_RESOURCE_MARKER_KEY,
                        OPTION_REPORT_AS_RESOURCE_MARKERS_DEFAULT);
    }

    /**
     * The load error markers of a former load (those of its content too: subtypes) go before a new load.
     */
    private void removeLoadErrorMarkers(Map<?, ?> options) {
        if (!isMarkerReported(options)) {
            return;
        }
        try {
            final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(getURI().toPlatformString(true)));
            if (file.exists()) {
                file.deleteMarkers(EA_ERROR_MARKER_TYPE, true, IResource.DEPTH_ZERO);
            }
        } catch (Exception e) {
            EABridgeActivator.log("Failed to remove markers of " + getURI(), IStatus.WARNING, e, false, false);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + getURI() + "'" + (context == null ? "" : " (connected"
                + (isReadonly() ? ", read-only" : "") + ")");
    }
}
