/*
 * Builds the contents of the Enterprise Architect resource and then lets the registered element
 * contributors extend it, timing each step. loadResourceContents runs EALoaders to read the rows
 * and compute a data hash, then creates the top-level model objects in the resource. It then
 * groups every contained object by contributor and runs each contributor once with its whole
 * group. checkPoint is the shared stopwatch: the first call starts it, and each later call stores
 * the elapsed time under a unique topic. In the finally block, load issues are promoted and a
 * statistics text is built from those topics for the log, the console or the load options map.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.internal.utils.ProgressMonitorHelper;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.extensions.LoadSaveContext;
import com.syvilia.bridges.ea.uml.internal.extensions.LoadSaveExtensions;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Loads the model data from the Enterprise Architect repository, creates the resource contents
 * and finally runs the registered load extensions.
 */
public class EAModelLoader
{
    /**
     * Gives access to the resource, resource set and context data, and registers objects that
     * contributors create.
     */
    private final EAFactoryContext context;
    private final EAUMLExtensionManager umlExtensionMgr;
    /**
     * Both stay null until the first checkPoint call; their difference is the total time reported
     * in the statistics.
     */
    private Long initialCheckPoint;
    private Long lastCheckPoint;
    /**
     * Insertion order is kept so the statistics list the steps in the order they ran.
     */
    private final Map<String, Long> checkPoints = new LinkedHashMap<String, Long>();
    /**
     * Set only by loadResourceContents; getDataHash never uses it.
     */
    private IProgressMonitor monitor;

    public EAModelLoader(EAFactoryContext context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null!");
        }

        this.context = context;
        // The UML extension manager must already be stored in the context under DATA_KEY; its
        // flags control slow-extension warnings and statistics output.
        this.umlExtensionMgr = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
    }

    /**
     * Loads all data from the Enterprise Architect repository, calculates the hash value, but
     * does not load model elements.
     *
     * @return hash value of database contents, 0 if interrupted
     */
    public int getDataHash()
    {
        // A reporter-less EALoaders is used, so no progress or checkpoints are recorded and no
        // model objects are created here.
        final EALoaders loaders = new EALoaders(context, umlExtensionMgr, null);
        try
        {
            return loaders.loadData(true);
        }
        catch (InterruptedException e)
        {
            return 0;
        }
    }

    /**
     * Loads all data from the Enterprise Architect repository contained in the context, constructs
     * and adds all model elements to the context.
     * <p/>
     * If the resource already has contents, they are kept and only the data hash is calculated.
     *
     * @return hash value of database contents, 0 on unexpected errors
     */
    public int loadResourceContents() throws InterruptedException
    {
        final List<EObject> contents = context.getEAResource().getContents();
        if (!contents.isEmpty())
        {
            // Existing contents are left untouched, and the monitor and checkpoints are not
            // started.
            return getDataHash(); // resource already has contents
        }

        monitor = ProgressMonitorHelper.getProgressMonitor(context);
        // Starts the stopwatch; a second full load through the same instance finds lastCheckPoint
        // already set, so this call throws IllegalArgumentException.
        checkPoint(null);

        int hash;

        try
        {
            // The reporter forwards progress to the monitor, where cancellation can surface as
            // InterruptedException, and records per-metatype timings with a "Model Loading: "
            // prefix.
            final EALoaders loaders = new EALoaders(context, umlExtensionMgr, new EALoaders.ProgressReporter()
            {
                @Override
                public void progress(String metaType) throws InterruptedException
                {
                    ProgressMonitorHelper.reportLoadProgress(context, monitor, metaType);
                }
                @Override
                public void checkPoint(String metaTypeWithCount)
                {
                    EAModelLoader.this.checkPoint("Model Loading: " + metaTypeWithCount);
                }
            });

            EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
            hash = loaders.loadData(extensionManager.isReloadOnlyOnHashChange());
            // A zero hash leaves the hash out of this topic's text.
            checkPoint("Data loaded from database" + (hash == 0 ? "" : " and hash calculated (" + hash + ")"));

            loaders.createResourceContents(contents);
            // resource now contains model elements (or top-most model elements)

            final long modelLoadingTime = lastCheckPoint - initialCheckPoint;
            // The load time so far is the reference for slow extensions; for example, starting at
            // 1000 ms with the last checkpoint at 4000 ms gives 3000 ms. With the warning flag
            // off, Long.MAX_VALUE means no extension time can exceed it.
            processExtensions(umlExtensionMgr.isLoadWarningForSlowExtensions() ? modelLoadingTime : Long.MAX_VALUE);
            return hash;
        }
        catch (InterruptedException e)
        {
            // Cancellation is passed to the caller unchanged; the finally block still promotes
            // issues and reports statistics.
            throw e;
        }
        catch (Exception e)
        {
            // An IllegalStateException whose message is the very same String object as the literal
            // "T" is rethrown instead of being reported.
            if (e instanceof IllegalStateException && "T" == e.getMessage()) throw (RuntimeException) e;

            final String msg = "Unexpected exception during model loading";
            // Every other failure becomes a load issue, and the method returns 0 in place of a
            // hash.
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
            return 0;
        }
        finally
        {
            // The counts are taken before promoteLoadIssues runs, so the statistics show the
            // numbers as they were after loading.
            int errors = context.getEAResource().getErrors().size();
            int warnings = context.getEAResource().getWarnings().size();

            LoadErrorHandler.promoteLoadIssues(context);

            if (warnings > 0 || errors > 0)
            {
                checkPoint(String.format("Promotion of %d load error%s and %d warning%s",
                        errors, errors == 1 ? "" : "s", warnings, warnings == 1 ? "" : "s"));
            }

            reportLoadStatistics(errors, warnings);
        }
    }

    private void checkForDanglingElements()
    {
        final TreeIterator<EObject> iter = context.getEAResource().getAllContents();
        while (iter.hasNext())
        {
            final EObject obj = iter.next();

            final EClass clazz = obj.eClass();

            for (final EReference ref : clazz.getEAllReferences())
            {
                if (!ref.isContainment())
                {
                    final Object value = obj.eGet(ref);

                    if (value instanceof EObject)
                    {
                        checkDanglingElement(obj, ref, (EObject) value);
                    }
                    else if (value instanceof List<?>)
                    {
                        for (Object target : ((List<?>) value))
                        {
                            if (target instanceof EObject)
                            {
                                checkDanglingElement(obj, ref, (EObject) target);
                            }
                        }
                    }
                }
            }
        }
        checkPoint("Check for dangling elements");
    }

    private void checkDanglingElement(EObject obj, EReference ref, EObject target)
    {
        if (target.eResource() == null)
        {
            String msg = "Dangling element: " + target;
            LoadErrorHandler.reportLoadIssue(null, obj, ref, false, msg, null, context);
        }
    }

    /**
     * maxTime is the model loading time, or Long.MAX_VALUE when slow-extension warnings are off.
     */
    private void processExtensions(long maxTime) throws InterruptedException
    {
        ProgressMonitorHelper.reportLoadProgress(context, monitor, "load extensions");

        // A HashMap is used, so the order in which contributors run is not defined by the order of
        // the elements.
        final Map<IElementContributor, List<EObject>> extendedElements = new HashMap<IElementContributor, List<EObject>>();
        for (final TreeIterator<EObject> iter = context.getEAResource().getAllContents(); iter.hasNext(); /**/)
        {
            final EObject obj = iter.next();
            final EClass eClass = obj.eClass();
            // One object can be added to several contributors' lists, and each list keeps tree
            // traversal order.
            final List<IElementContributor> contributors = LoadSaveExtensions.getElementContributors(eClass, context);
            for (IElementContributor contributor : contributors)
            {
                MapUtils.addToListMap(extendedElements, contributor, obj);
            }
        }
        checkPoint("Preparation of "+extendedElements.size()+" EA-Bridge extension"+ (extendedElements.size() == 1 ? "" : "s"));

        if (!extendedElements.isEmpty())
        {
            // One context instance is shared by all contributors in this run.
            final IContext loadSaveContext = new LoadSaveContext(context, false);

            for (IElementContributor contributor : extendedElements.keySet())
            {
                final List<EObject> elements = extendedElements.get(contributor);
                long extensionTime = 0;

                final String contributorName =
                        contributor.getLabel() != null ? contributor.getLabel() : "<" + contributor.getClass().getSimpleName() + ">";

                ProgressMonitorHelper.reportLoadProgress(context, monitor, "load extension: " + contributorName);

                try
                {
                    // Each contributor is called once with all of its elements; the objects it
                    // returns are registered in the context under their own id and guid.
                    final List<IElementContributor.EAElement> newElements = contributor.load(elements, loadSaveContext);
                    if (newElements != null)
                    {
                        for (IElementContributor.EAElement eaElement : newElements)
                        {
                            final EAObjectType eaElementType = EAFactoryHelper.getEAElementType(eaElement.element);
                            context.add(eaElement.element, eaElementType, eaElement.id, eaElement.guid);
                        }
                    }
                    // The time since the previous checkpoint is this contributor's run time,
                    // registration included.
                    extensionTime = checkPoint("Extension: " + contributorName);
                }
                catch (Throwable e)
                {
                    extensionTime = checkPoint("Extension: " + contributorName + " (failed with " + e.getClass().getSimpleName() + ")");
                    final String msg = "";
                    LoadErrorHandler.reportLoadIssue(e, true, msg, context);
                }
                // A warning needs both conditions: slower than the whole model load and over one
                // second. For example, with maxTime 800, a contributor taking 900 ms is not
                // reported, but one taking 1200 ms is.
                if (extensionTime > maxTime && extensionTime > 1000)
                {
                    String msg = "Extension takes suspiciously long to load (" + extensionTime + "ms), because loading the entire model took just " + maxTime + "ms: " + contributor;
                    LoadErrorHandler.reportLoadIssue(null, false, msg, context);
                }
            }
        }
    }

    /**
     * Records the difference of time between current call and last call to this function. The
     * first call must pass a null topic and records the starting time; later calls require a topic.
     *
     * @return milliseconds between current call and previous call, 0 if first call
     */
    private long checkPoint(String topic)
    {
        // Wall-clock milliseconds are used, so the timings are as coarse as the system clock.
        final long now = System.currentTimeMillis();
        if (lastCheckPoint == null)
        { // first call: time for calling model loading
            if (topic != null) throw new IllegalArgumentException("First checkpoint must be without argument because it denotes starting time");
            initialCheckPoint = now;
            lastCheckPoint = now;
            return 0;
        }
        else
        {
            if (topic == null) throw new IllegalArgumentException("Check point requires topic name");
            long topicTime = now - lastCheckPoint;
            // Topics must be unique for each loader. A repeated topic has already replaced the
            // stored time when the exception is thrown, and lastCheckPoint does not move forward.
            final Long duplicateTopic = checkPoints.put(topic, topicTime);
            if (duplicateTopic != null) throw new IllegalArgumentException("Topic was already added: " + topic);
            lastCheckPoint = now;
            return topicTime;
        }
    }

    /**
     * Optionally reports loading statistics into the log, into the System.out.println() console
     * and into the resourceSet.getLoadOptions() map.
     */
    private void reportLoadStatistics(int loadErrors, int loadWarnings)
    {
        // Info logging also needs a running platform, and the options map needs a resource set.
        final boolean reportAsInfoStatus = umlExtensionMgr.isLoadingStatisticsAsInfoStatus() && Platform.isRunning();
        final boolean reportInConsole = umlExtensionMgr.isLoadingStatisticsInConsole();
        final boolean reportInOptionsMap = umlExtensionMgr.isLoadingStatisticsInOptionsMap() && context.getResourceSet() != null;

        /*
         * write load statistics to a String if at least one reports is enabled
         */
        if (reportAsInfoStatus || reportInConsole || reportInOptionsMap)
        {
            int count = 0;
            final Map<String, Integer> counter = new HashMap<String, Integer>(1000);
            // Each root counts once whatever its type; below a root, only objects whose metaclass
            // belongs directly to the UML package are counted and tallied. For example, a Model
            // holding two Classes and one Property gives count 4 with Class[2] and Property[1].
            for (final EObject root : context.getEAResource().getContents())
            {
                ++count;
                for (final TreeIterator<EObject> iterator = root.eAllContents(); iterator.hasNext(); )
                {
                    final EClass eClass = iterator.next().eClass();
                    if (UMLPackage.eINSTANCE == eClass.eContainer())
                    {
                        final String metaClass = eClass.getName();
                        final Integer c = counter.get(metaClass);
                        counter.put(metaClass, c == null ? 1 : c + 1);
                        ++count;
                    }
                }
            }
            final List<String> list = new ArrayList<String>();
            for (String metaClass : counter.keySet())
            {
                list.add(metaClass + "[" + counter.get(metaClass) + "]");
            }
            // Sorting is by plain string order, so "Class[2]" comes before "Property[1]".
            Collections.sort(list);

            final StringBuilder msg = new StringBuilder();
            // The header uses the resource URI's last segment and the total time from the first
            // checkpoint to the last, which includes the promotion checkpoint when there were
            // issues. It says the load was aborted when the monitor was canceled.
            msg.append(String.format("%s with %d model elements %s %d ms with %d load errors and %d warnings:\n", context.getEAResource().getURI().lastSegment(), count,
                    ProgressMonitorHelper.isCanceled(monitor) ? "was aborted loading after" : "loaded in", (lastCheckPoint - initialCheckPoint), loadErrors, loadWarnings));

            for (final String topic : checkPoints.keySet())
            {
                msg.append("  " + topic + ": " + checkPoints.get(topic) + " ms\n");
            }
            msg.append("\nNumber of loaded model elements:\n" + JoinStr.join(list));
            final String message = msg.toString();

            if (reportAsInfoStatus)
            {
                EABridgeUMLActivator.log(message, IStatus.INFO, null, false, false);
            }
            if (reportInConsole)
            {
                System.out.println(message);
            }
            if (reportInOptionsMap)
            {
                context.getResourceSet().getLoadOptions().put("UML_LOADING_STATISTICS_OPTIONS_MAP", message);
            }
        }
    }
}
