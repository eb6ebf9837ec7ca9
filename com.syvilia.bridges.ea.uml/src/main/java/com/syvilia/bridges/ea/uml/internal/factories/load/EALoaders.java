/*
 * Loads Enterprise Architect repository data into a UML model in two phases, using one specialised
 * loader per kind of EA data. loadData runs every loader's data phase as a LoadDataTask, possibly
 * on several threads, and folds their hash values, plus those of element contributors, into one
 * number with XOR. createResourceContents then calls each loader's createModel on the calling
 * thread in a fixed order, handing the maps built by earlier loaders to later ones. All loaders
 * share the factory context and one list of pending cross-references, which is resolved in two
 * passes; most loaders also share a HiddenIDs registry.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.internal.adapters.EAProfileAdapter;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.extensions.LoadSaveContext;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileDefiner;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadDataTask;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Owns one loader per EA data kind plus the state they share, so one instance carries a whole load
 * from data reading through model creation.
 */
class EALoaders {

	private final EAFactoryContext context;

	/**
	 * Never null: the constructor substitutes a no-op reporter, so the code calls it without null
	 * checks.
	 */
	private final ProgressReporter reporter;

	/**
	 * Supplies the load thread count, the element contributors and the options for primitive type
	 * case and same-resource profile lookup.
	 */
	private final EAUMLExtensionManager umlExtensionMgr;

	/**
	 * Pending cross-references, handed to every loader in the constructor; resolveCrossReferences
	 * removes the entries it resolves, and the first resolution pass clears the list afterwards.
	 */
	final List<CrossReference> xrefs;

	/**
	 * Records which packages, elements, attributes, operations, connectors and GUIDs lie in hidden
	 * packages; cross-references into them are reported instead of resolved, and the hidden
	 * package ids go to element contributors.
	 */
	final HiddenIDs hiddenIds;

	final EAPackageLoader packageLoader;

	final EAElementLoader elementLoader;

	final EAAttributeLoader attrLoader;

	final EAOperationLoader opLoader;

	final EAParameterLoader paramLoader;

	final EADiagramLoader diagLoader;

	final EADiagramObjectsLoader diagObjLoader;

	final EAConnectorLoader connectorLoader;

	final EAStereotypesLoader stereotypesLoader;

	final EAObjectConstraintsLoader objConstrLoader;

	final EAAttributeConstraintsLoader attrConstrLoader;

	final EAOperationPreConstraintsLoader opPreConstrLoader;

	final EAOperationPostConstraintsLoader opPostConstrLoader;

	final EAConnectorConstraintsLoader connConstrLoader;

	/**
	 * Reads stereotype data through the stereotypes loader passed to its constructor, and later
	 * holds the stereotype applications that the tag loaders and resolvers use.
	 */
	final EAXrefLoader xrefLoader;

	final EAElementTagLoader elementTagLoader;

	final EAAttributeTagLoader attrTagLoader;

	final EAOperationTagLoader opTagLoader;

	final EAConnectorTagLoader connTagLoader;

	final EAParameterTagLoader paramTagLoader;

	/**
	 * Handles the delegation of (relative) progress notifications from the
	 * individual loaders to top-level clients. Implementing clients must
	 * support a single long-living progress bar with tasks that can be started
	 * and completed any number of times.<br>
	 * <br>
	 * Furthermore, clients are allowed to interrupt the loading process at
	 * arbitrary points by using {@link #progress(String)}.
	 * 
	 */
	public static interface ProgressReporter {

		/**
		 * The specified named task is starting now.
		 * 
		 * @param metaType
		 *            the task that is starting
		 * @throws InterruptedException
		 *             if further processing should be interrupted
		 */
		void progress(String metaType) throws InterruptedException;

		/**
		 * The specified amount was transferred; also see
		 * {@link #progress(String)}.
		 * 
		 * @param metaTypeWithCount
		 *            number and type that completed
		 */
		void checkPoint(String metaTypeWithCount);
	}

	/**
	 * Builds every loader over the same context and xrefs list, so cross-references that any
	 * loader records are resolved centrally by this class.
	 */
	public EALoaders(EAFactoryContext context, EAUMLExtensionManager umlExtensionMgr, ProgressReporter reporter) {
		this.context = context;
		// A null reporter becomes an anonymous implementation whose two methods do nothing, so
		// progress calls never interrupt that load.
		this.reporter = reporter != null ? reporter : new ProgressReporter() {

			@Override
			public void progress(String metaType) throws InterruptedException
			{
			}

			@Override
			public void checkPoint(String metaTypeWithCount)
			{
			}
		};
		this.umlExtensionMgr = umlExtensionMgr;
		this.xrefs = new LinkedList<>();
		this.hiddenIds = new HiddenIDs();

		this.packageLoader = new EAPackageLoader(context, xrefs, hiddenIds);
		this.elementLoader = new EAElementLoader(context, xrefs, hiddenIds);
		this.attrLoader = new EAAttributeLoader(context, xrefs, hiddenIds);
		this.opLoader = new EAOperationLoader(context, xrefs, hiddenIds);
		this.paramLoader = new EAParameterLoader(context, xrefs, hiddenIds);
		// The diagram, diagram object, stereotype, xref and tagged value loaders get no HiddenIDs;
		// the other loaders both receive and share it.
		this.diagLoader = new EADiagramLoader(context, xrefs);
		this.diagObjLoader = new EADiagramObjectsLoader(context, xrefs);
		this.connectorLoader = new EAConnectorLoader(context, xrefs, hiddenIds);
		this.stereotypesLoader = new EAStereotypesLoader(context, xrefs);
		this.objConstrLoader = new EAObjectConstraintsLoader(context, xrefs, hiddenIds);
		this.attrConstrLoader = new EAAttributeConstraintsLoader(context, xrefs, hiddenIds);
		this.opPreConstrLoader = new EAOperationPreConstraintsLoader(context, xrefs, hiddenIds);
		this.opPostConstrLoader = new EAOperationPostConstraintsLoader(context, xrefs, hiddenIds);
		this.connConstrLoader = new EAConnectorConstraintsLoader(context, xrefs, hiddenIds);
		this.xrefLoader = new EAXrefLoader(context, xrefs, stereotypesLoader);
		this.elementTagLoader = new EAElementTagLoader(context, xrefs);
		this.attrTagLoader = new EAAttributeTagLoader(context, xrefs);
		this.opTagLoader = new EAOperationTagLoader(context, xrefs);
		this.connTagLoader = new EAConnectorTagLoader(context, xrefs);
		this.paramTagLoader = new EAParameterTagLoader(context, xrefs);
	}

	/**
	 * Each task takes a loader, the hash flag, a consumer for its hash, a callback that reports
	 * progress and injects results from other loaders, and the tasks whose loaders that callback
	 * reads. The result XORs all collected hashes starting from 23 when hashing, else 0; for
	 * hashes {5, 9}: 23^5 = 18, 18^9 = 27. Because hashes is a set, two loaders yielding the same
	 * value contribute it once instead of cancelling. InterruptedException from the reporter
	 * aborts the load.
	 */
	public int loadData(boolean computeDataHash) throws InterruptedException
	{
		// Synchronized because tasks may add their hashes from several threads at once; allGuids
		// is filled only inside the xref task callback and read after runTasks returns.
		Set<Integer> hashes = Collections.synchronizedSet(new HashSet<>());
		Set<String> allGuids = new HashSet<>();
		LoadDataTask packTask = new LoadDataTask(packageLoader, computeDataHash, hashes::add,
				() -> reporter.progress("package data"));

		LoadDataTask elemTask = new LoadDataTask(elementLoader, computeDataHash, hashes::add,
				() -> reporter.progress("element data"), packTask);

		LoadDataTask attrTask = new LoadDataTask(attrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("attribute data");
			// Attributes are matched against the element ids the element loader read, which is why
			// elemTask is listed after the callback.
			attrLoader.setElementIds(elementLoader.getElementIds());
		}, elemTask);

		LoadDataTask opTask = new LoadDataTask(opLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("operation data");
			opLoader.setElementIds(elementLoader.getElementIds());
		}, elemTask);

		LoadDataTask paramTask = new LoadDataTask(paramLoader, computeDataHash, hashes::add, () -> {
			paramLoader.setOperationIds(opLoader.getOperationIds());
			reporter.progress("parameter data");
		}, opTask);

		// Diagrams need the ids of interactions found among the elements.
		LoadDataTask diagTask = new LoadDataTask(diagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("diagram data");
			diagLoader.setInteractionIds(elementLoader.getInteractionIds());
		}, elemTask);

		// Only diagTask is listed, since the callback reads just the interaction diagram map that
		// the diagram loader builds.
		LoadDataTask diagObjTask = new LoadDataTask(diagObjLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("diagram object data");
			diagObjLoader.setInteractionDiagramIdToInteractionId(
					diagLoader.getInteractionDiagramIdToInteractionId());
		}, diagTask);

		// Connectors need five lookup tables, four from the element loader and one from the
		// diagram loader, so both elemTask and diagTask are listed.
		LoadDataTask connTask = new LoadDataTask(connectorLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("connector data");
			connectorLoader.setElementIds(elementLoader.getElementIds());
			connectorLoader.setElementIdToParentIdMap(elementLoader.getElementIdToParentIdMap());
			connectorLoader.setForkAndJoinIdToKind(elementLoader.getForkAndJoinIdToKind());
			connectorLoader.setProxyConnectorIds(
					elementLoader.getProxyConnectorElementIdToGuidAndConnectorGuids());
			connectorLoader.setInteractionDiagramIdToInteractionId(
					diagLoader.getInteractionDiagramIdToInteractionId());
		}, elemTask, diagTask);

		// No callback reads other loaders here, so this task lists no other tasks.
		LoadDataTask stereotypesTask = new LoadDataTask(stereotypesLoader, computeDataHash, hashes::add,
				() -> reporter.progress("stereotypes data"));

		LoadDataTask objConstrTask = new LoadDataTask(objConstrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("element constraints data");
			objConstrLoader.setIds(elementLoader.getElementIds());
		}, elemTask);

		LoadDataTask attrConstrTask = new LoadDataTask(attrConstrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("attribute constraints data");
			attrConstrLoader.setIds(attrLoader.getAttributeIds());
		}, attrTask);

		LoadDataTask opPreConstrTask = new LoadDataTask(opPreConstrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("operation pre constraints data");
			opPreConstrLoader.setIds(opLoader.getOperationIds());
		}, opTask);

		LoadDataTask opPostConstrTask = new LoadDataTask(opPostConstrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("operation post constraints data");
			opPostConstrLoader.setIds(opLoader.getOperationIds());
		}, opTask);

		LoadDataTask connConstrTask = new LoadDataTask(connConstrLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("connector constraints data");
			connConstrLoader.setIds(connectorLoader.getConnectorIds());
		}, connTask);

		// Gathers the GUIDs of elements, attributes, operations, connectors and parameters into
		// one set so the xref loader can check targets against it; stereotypesTask is listed
		// although the callback does not read it, as the xref loader holds the stereotypes loader.
		LoadDataTask xrefTask = new LoadDataTask(xrefLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("xref data");
			allGuids.addAll(elementLoader.getElementGuids());
			allGuids.addAll(attrLoader.getAttributeGuids());
			allGuids.addAll(opLoader.getOperationGuids());
			allGuids.addAll(connectorLoader.getConnectorGuids());
			allGuids.addAll(paramLoader.getParameterGuids());
			xrefLoader.setAllGuids(allGuids);
			xrefLoader.setForkAndJoinGuidToKind(elementLoader.getForkAndJoinGuidToKind());
		}, elemTask, attrTask, opTask, connTask, paramTask, stereotypesTask);

		LoadDataTask elemTagTask = new LoadDataTask(elementTagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("element tagged value data");
			elementTagLoader.setIds(elementLoader.getElementIds());
		}, elemTask);

		LoadDataTask attrTagTask = new LoadDataTask(attrTagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("attribute tagged value data");
			attrTagLoader.setIds(attrLoader.getAttributeIds());
		}, attrTask);

		LoadDataTask opTagTask = new LoadDataTask(opTagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("operation tagged value data");
			opTagLoader.setIds(opLoader.getOperationIds());
		}, opTask);

		LoadDataTask connTagTask = new LoadDataTask(connTagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("connector tagged value data");
			connTagLoader.setIds(connectorLoader.getConnectorIds());
		}, connTask);

		// Parameter tags are matched against both parameter and connector GUIDs, so both producing
		// tasks are listed.
		LoadDataTask paramTagTask = new LoadDataTask(paramTagLoader, computeDataHash, hashes::add, () -> {
			reporter.progress("parameter tagged value data");
			paramTagLoader.setGuids(paramLoader.getParameterGuids(),
					connectorLoader.getConnectorGuids());
		}, paramTask, connTask);

		// All twenty tasks are passed at once; the thread count comes from the extension manager.
		LoadDataTask.runTasks(umlExtensionMgr.getLoadConcurrentThreads(), packTask, elemTask, attrTask,
				opTask, paramTask, diagTask, diagObjTask, connTask, stereotypesTask, objConstrTask,
				attrConstrTask, opPreConstrTask, opPostConstrTask, connConstrTask, xrefTask, elemTagTask,
				attrTagTask, opTagTask, connTagTask, paramTagTask);

		// Runs after all tasks because contributors receive id sets from several loaders and the
		// allGuids set filled by the xref task.
		if (computeDataHash) {
			reporter.progress("extension data");
			hashes.add(getExtensionHash(allGuids));
		}
		return hashes.stream().reduce(computeDataHash ? 23 : 0, (a, b) -> a ^ b);
	}

	/**
	 * Copying the map values into a HashSet means a contributor registered under several keys is
	 * asked once; XOR-ing its hash twice would cancel it to zero. A contributor that throws is
	 * reported and its hash left out, while the others still contribute; with no contributors the
	 * result is 0.
	 */
	private int getExtensionHash(Set<String> allGuids) throws InterruptedException
	{
		Set<IElementContributor> elementContributors = new HashSet<>(
				umlExtensionMgr.getElementContributors().values());
		int extensionHash = 0;
		if (!elementContributors.isEmpty()) {
			// One LoadSaveContext is created and shared by every contributor in the loop.
			IContext loadSaveContext = new LoadSaveContext(context, false);
			for (IElementContributor elementContributor : elementContributors) {
				String label = elementContributor.getLabel();
				// Contributors with a null or empty label are named by their simple class name in
				// angle brackets for progress and error messages.
				String name = EAFactoryHelper.nullOrEmpty(label)
						? new StringBuilder("<").append(elementContributor.getClass().getSimpleName())
								.append(">")
								.toString()
						: label;
				reporter.progress(new StringBuilder(name).append(" data").toString());

				try {
					int extensionDataHash = elementContributor.computeDataHash(hiddenIds.getHiddenPackageIds(),
							allGuids, packageLoader.getPackageIds(), elementLoader.getElementIds(),
							attrLoader.getAttributeIds(), opLoader.getOperationIds(),
							connectorLoader.getConnectorIds(), loadSaveContext);
					extensionHash = extensionHash ^ extensionDataHash;
				}
				catch (Exception e) {
					String msg = new StringBuilder().append("Extension ")
							.append(name)
							.append(" failed to calculate data hash")
							.toString();
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		}
		return extensionHash;
	}

	/**
	 * Creates the model strictly in sequence, because later loaders receive maps filled by earlier
	 * createModel calls; only the root models of the package loader are added to contents, and the
	 * checkpoint counts come from the context's id sets.
	 */
	public void createResourceContents(List<EObject> contents) throws InterruptedException
	{
		reporter.progress("package creation");
		packageLoader.createModel();
		contents.addAll(packageLoader.getRootModels());
		reporter.checkPoint(new StringBuilder().append(context.getAllPackageIDs().size())
				.append(" EA packages")
				.toString());

		reporter.progress("classifiers");
		elementLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(context.getAllElementIDs().size())
				.append(" EA elements")
				.toString());

		reporter.progress("attributes");
		attrLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(context.getAllAttributeIDs().size())
				.append(" EA attributes")
				.toString());

		reporter.progress("operations");
		opLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(context.getAllOperationIDs().size())
				.append(" EA operations")
				.toString());

		reporter.progress("parameters");
		paramLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(paramLoader.getParameterGuids().size())
				.append(" EA parameters")
				.toString());

		// The diagram step has no progress call of its own; diagrams and diagram objects both
		// receive the interactions the element loader created.
		diagLoader.setInteractions(elementLoader.getInteractionsById());
		diagLoader.createModel();

		reporter.progress("diagram objects");
		diagObjLoader.setInteractions(elementLoader.getInteractionsById());
		diagObjLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(diagObjLoader.getInstanceIdToLifelines().size())
				.append(" EA diagram objects (implicit lifelines)")
				.toString());

		reporter.progress("connectors");
		// The transition triggers are taken from the xref loader before its own createModel call
		// at the stereotypes step.
		connectorLoader.setClassifierIdToParts(elementLoader.getClassifierIdToPartsMap());
		connectorLoader.setInstanceIdToLifelines(diagObjLoader.getInstanceIdToLifelines());
		connectorLoader.setPartToTypeMap(elementLoader.getPartToTypeMap());
		connectorLoader.setBehaviorToPartitionMap(elementLoader.getBehaviorToPartitionMap());
		connectorLoader.setTransitionTriggers(xrefLoader.getTransitionTriggers());
		connectorLoader.createModel();
		reporter.checkPoint(new StringBuilder().append(context.getAllConnectorIDs().size())
				.append(" EA connectors")
				.toString());

		reporter.progress("constraints");
		objConstrLoader.createModel();
		attrConstrLoader.createModel();
		opPreConstrLoader.createModel();
		opPostConstrLoader.createModel();
		connConstrLoader.createModel();
		int conCount1 = objConstrLoader.getCount();
		int conCount2 = attrConstrLoader.getCount();
		int conCount3 = opPreConstrLoader.getCount();
		int conCount4 = opPostConstrLoader.getCount();
		int conCount5 = connConstrLoader.getCount();
		// The checkpoint reports the sum over the five constraint loaders, e.g. 4 + 0 + 2 + 1 + 3
		// = 10 constraints.
		int conCount = conCount1 + conCount2 + conCount3 + conCount4 + conCount5;
		reporter.checkPoint(
				new StringBuilder().append(conCount).append(" constraints").toString());

		// resolve cross-references that were not resolved prior to this loader
		// run and clean up
		if (!xrefs.isEmpty()) {
			// The count is taken before resolving so the checkpoint can show resolved against
			// total: 100 pending with 3 left gives "97 / 100".
			int xrefCount = xrefs.size();
			reporter.progress(new StringBuilder().append(xrefCount).append(" cross references").toString());
			resolveCrossReferences(xrefs, elementLoader.getNameToTypeMap(),
					elementLoader.getAllTypeNames(), umlExtensionMgr.isIgnorePrimitiveTypeCase(), null);
			reporter.checkPoint(new StringBuilder().append(xrefCount - xrefs.size())
					.append(" / ")
					.append(xrefCount)
					.append(" cross references")
					.toString());

			// Unresolved references were already reported, so clearing leaves the list holding
			// only references added later, such as by stereotype resolvers.
			xrefs.clear();
		}

		Collection<Profile> definedProfiles;
		// Profiles found in this resource are defined only when that option is on; otherwise the
		// xref loader gets an empty set. The checkpoint shows defined against found, e.g. "2 / 3"
		// when one definition fails.
		if (umlExtensionMgr.isSearchProfilesInSameResource()) {
			if (!elementLoader.getProfiles().isEmpty()) {
				reporter.progress("profiles");
			}
			definedProfiles = defineProfiles(elementLoader.getProfiles());
			reporter.checkPoint(new StringBuilder().append(definedProfiles.size())
					.append(" / ")
					.append(elementLoader.getProfiles().size())
					.append(" profiles defined")
					.toString());
		} else {
			definedProfiles = Collections.emptySet();
		}

		reporter.progress("stereotypes");
		// The xref loader needs the port map and defined profiles before createModel builds
		// stereotype applications; unused profile resources are unloaded right after.
		xrefLoader.setPortIdToSingleProvidedInterfaceIdMap(
				elementLoader.getPortIdToSingleProvidedInterfaceIdMap());
		xrefLoader.setDefinedProfiles(definedProfiles);
		xrefLoader.createModel();
		xrefLoader.unloadUnusedProfileResources();
		reporter.checkPoint(new StringBuilder().append("additional properties and ")
				.append(xrefLoader.getStereotypeApplications().size())
				.append(" stereotypes")
				.toString());

		// Both loaders create slots only after stereotypes are applied, and the two counts are
		// reported together.
		int runStateSlots = elementLoader.createSlots();
		int associationSlots = connectorLoader.createSlots();
		reporter.checkPoint(new StringBuilder().append(runStateSlots)
				.append(" primitive-typed and ")
				.append(associationSlots)
				.append(" link slots")
				.toString());

		reporter.progress("tagged values");
		// Every tag loader receives the same stereotype application map; connector tags also get
		// the synchronous messages with returns from the connector loader.
		elementTagLoader.setStereotypeApplications(xrefLoader.getStereotypeApplications());
		attrTagLoader.setStereotypeApplications(xrefLoader.getStereotypeApplications());
		opTagLoader.setStereotypeApplications(xrefLoader.getStereotypeApplications());
		paramTagLoader.setStereotypeApplications(xrefLoader.getStereotypeApplications());
		connTagLoader.setStereotypeApplications(xrefLoader.getStereotypeApplications());
		connTagLoader.setSyncMessagesWithReturn(connectorLoader.getSyncMessagesWithReturn());

		elementTagLoader.createModel();
		attrTagLoader.createModel();
		opTagLoader.createModel();
		connTagLoader.createModel();
		paramTagLoader.createModel();
		// The five counts appear both summed and one by one in the checkpoint, in the same order
		// as the format string.
		int tagCount1 = elementTagLoader.getCount();
		int tagCount2 = attrTagLoader.getCount();
		int tagCount3 = opTagLoader.getCount();
		int tagCount4 = connTagLoader.getCount();
		int tagCount5 = paramTagLoader.getCount();
		int tagCount = tagCount1 + tagCount2 + tagCount3 + tagCount4 + tagCount5;
		reporter.checkPoint(String.format(
				"%d tagged values (as EAnnotations) for %d elements, %d attributes, %d operations, %d connectors, and %d parameters",
				tagCount, tagCount1, tagCount2, tagCount3, tagCount4, tagCount5));

		// invoke additional stereotype resolvers
		processStereotypeResolvers(xrefLoader.getStereotypeApplications());

		// resolve additional cross-references that may have been added by
		// stereotype resolvers
		if (!xrefs.isEmpty()) {
			// Unlike the first pass, this pass passes the stereotype applications and does not
			// clear the list, so unresolved references remain in xrefs afterwards.
			int xrefCount = xrefs.size();
			reporter.progress(
					new StringBuilder().append(xrefCount).append(" additional cross references").toString());
			resolveCrossReferences(xrefs, elementLoader.getNameToTypeMap(),
					elementLoader.getAllTypeNames(), umlExtensionMgr.isIgnorePrimitiveTypeCase(),
					xrefLoader.getStereotypeApplications());
			reporter.checkPoint(new StringBuilder().append(xrefCount - xrefs.size())
					.append(" / ")
					.append(xrefCount)
					.append(" additional cross references")
					.toString());
		}
	}

	/**
	 * Calls the resolver attached to each stereotype application, giving it the element, the
	 * stereotype of the application object and the raw stereotype data. A failing resolver is
	 * reported against the element's applied stereotypes and the loop goes on with the next
	 * application.
	 */
	private void processStereotypeResolvers(
			Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications)
	{
		for (Element element : stereotypeApplications.keySet()) {
			for (EAXrefStereotypeApplication stereotypeApplication : stereotypeApplications.get(element)) {
				if (stereotypeApplication.stereotypeResolver != null) {
					Stereotype stereotype = UMLUtil
							.getStereotype(stereotypeApplication.getStereotypeApplicationObject());
					try {
						stereotypeApplication.stereotypeResolver.stereotypeApplied(element, stereotype,
								stereotypeApplication.getRawStereotypesInDatabase());
					}
					catch (Exception e) {
						String msg = new StringBuilder().append("Stereotype resolver '")
								.append(stereotypeApplication.stereotypeResolver.getLabel())
								.append("' failed with ")
								.append(e.getClass().getSimpleName())
								.toString();
						LoadErrorHandler.reportLoadIssue(e, element,
								UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, true, msg, context);
					}
				}
			}
		}
	}

	/**
	 * Tries to resolve the given cross references.
	 * Resolved cross references are removed from the list. Unresolved or failed
	 * cross references remain in the list.
	 */
	private void resolveCrossReferences(List<CrossReference> xrefs,
			Map<String, NamedElement> nameToTypeMap,
			Set<String> allTypeNames,
			boolean ignorePrimitiveTypeCase,
			Map<Element, List<EAXrefStereotypeApplication>> allStApps)
	{
		// removeIf drops exactly the references for which resolveCrossReference returns true, so
		// every failure path must return false to keep the entry.
		xrefs.removeIf(
				xref -> resolveCrossReference(xref, nameToTypeMap, allTypeNames, ignorePrimitiveTypeCase,
						allStApps));
	}

	/**
	 * Tries to resolve the given cross reference; references to elements inside
	 * hidden packages are reported and left unresolved.
	 */
	private boolean resolveCrossReference(CrossReference crossReference,
			Map<String, NamedElement> nameToTypeMap,
			Set<String> allTypeNames,
			boolean ignorePrimitiveTypeCase,
			Map<Element, List<EAXrefStereotypeApplication>> allStApps)
	{
		// The hidden package check runs first, so a reference into a hidden package is reported
		// and never handed to the reference's own resolution.
		String hiddenPackageName = isRefToHiddenElement(crossReference);
		if (hiddenPackageName != null) {
			String msg = formatHiddenXrefTargetMsg(crossReference, hiddenPackageName);
			LoadErrorHandler.reportLoadIssue(null, crossReference.owner, crossReference.feature, false,
					msg, context);
			return false;
		}
		try {
			// A false result and a thrown exception are both reported with the same two keys and
			// return false, so one broken reference does not stop the others.
			if (!crossReference.resolveCrossReference(context, nameToTypeMap, allTypeNames,
					ignorePrimitiveTypeCase, allStApps)) {
				String msg = String.format("Could not resolve cross-reference: %s",
						crossReference.toString());
				LoadErrorHandler.reportLoadXrefIssue(crossReference.owner, crossReference.feature,
						crossReference.getTargetName(), true, msg, context, "brokenTypeUnsetRef",
						"brokenTypeSelectElement");
				return false;
			}
			return true;
		}
		catch (Exception e) {
			String msg = String.format("Unexpected exception occurred while resolving cross-reference: %s",
					crossReference.toString());
			LoadErrorHandler.reportLoadIssue(e, crossReference.owner, crossReference.feature, true, msg,
					context, "brokenTypeUnsetRef", "brokenTypeSelectElement");
			return false;
		}
	}

	/**
	 * Builds the report text for a reference into a hidden package, naming the target by its GUID
	 * when that GUID matches the GUID pattern, and otherwise by object type and numeric id.
	 */
	private String formatHiddenXrefTargetMsg(CrossReference xRef, String hiddenPackageName)
	{
		String feature = xRef.targetName != null
				? new StringBuilder(" '").append(xRef.feature.getName()).append("'").toString()
				: "";
		String target = EAFactoryHelper.nullOrEmpty(xRef.guid)
				|| !EAResource.PATTERN_GUID.matcher(xRef.guid).matches()
						? new StringBuilder().append(xRef.eaObjectType)
								.append(" with id ")
								.append(xRef.id)
								.toString()
						: new StringBuilder("element with guid ").append(xRef.guid).toString();
		return String.format(
				"Could not resolve cross-reference%s to %s because it is contained inside the hidden package '%s'",
				feature, target, hiddenPackageName);
	}

	/**
	 * Returns the nearest hidden package name, or null when the reference is not hidden. A
	 * well-formed GUID is checked first; the typed id is checked after, and only when the type is
	 * set and IDs.isValidId accepts the id.
	 */
	private String isRefToHiddenElement(CrossReference xref)
	{
		if (!EAFactoryHelper.nullOrEmpty(xref.guid)
				&& EAResource.PATTERN_GUID.matcher(xref.guid).matches()) {
			String hiddenPackageName = hiddenIds.getHiddenGuidNearestPackageName(xref.guid);
			if (hiddenPackageName != null) {
				return hiddenPackageName;
			}
		}
		if (xref.eaObjectType != null && IDs.isValidId(xref.id)) {
			String hiddenPackageName = getHiddenPackageName(xref.eaObjectType, xref.id);
			if (hiddenPackageName != null) {
				return hiddenPackageName;
			}
		}
		return null;
	}

	/**
	 * Only packages, elements, attributes, operations and connectors are tracked in HiddenIDs; any
	 * other object type gives null and counts as not hidden.
	 */
	private String getHiddenPackageName(EAObjectType eaObjectType, Integer id)
	{
		switch (eaObjectType) {
		case PACKAGE:
			return hiddenIds.getHiddenPackageNearestPackageName(id);
		case ELEMENT:
			return hiddenIds.getHiddenElementNearestPackageName(id);
		case ATTRIBUTE:
			return hiddenIds.getHiddenAttributeNearestPackageName(id);
		case OPERATION:
			return hiddenIds.getHiddenOperationNearestPackageName(id);
		case CONNECTOR:
			return hiddenIds.getHiddenConnectorNearestPackageName(id);
		default:
			return null;
		}
	}

	/**
	 * Defines each profile and attaches its EAProfileAdapter to the resulting definition package;
	 * a profile that fails is reported and left out, so the result can be smaller than the input.
	 */
	private Collection<Profile> defineProfiles(List<Profile> profiles)
	{
		List<Profile> definedProfiles = new LinkedList<>();
		for (Profile profile : profiles) {
			// The adapter is obtained outside the try block, so an exception from adapt is not
			// caught here.
			EAProfileAdapter adapter = EAProfileAdapter.adapt(profile);
			try {
				EPackage definition = UMLProfileDefiner.defineProfile(profile);
				definition.eAdapters().add(adapter);
				definedProfiles.add(profile);
			}
			catch (Exception e) {
				String msg = new StringBuilder().append(
						"Failed to define profile; please check wether profile '")
						.append(profile.getName())
						.append("' is valid: ")
						.append(e.getMessage())
						.toString();
				LoadErrorHandler.reportLoadIssue(e, profile, UMLPackage.Literals.PROFILE___DEFINE, true, msg,
						context);
			}
		}
		return definedProfiles;
	}
}
