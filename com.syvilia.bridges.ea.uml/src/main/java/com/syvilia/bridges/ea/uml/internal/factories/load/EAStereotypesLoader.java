/*
 * Turns the rows of the t_stereotypes table into one UML profile. Each row becomes a stereotype
 * plus an extension to the UML metaclass that its AppliesTo value maps to. loadDataFromDatabase
 * reads the rows and sorts them: meta stereotypes go into a map shared through the context, and
 * all other names and GUIDs go into a lookup set. createModelFromData then builds the profile,
 * places it in its own resource and defines it, inside a transaction when one is available.
 * getStereotype answers lookups by name or GUID from a map filled while the profile is built, and
 * calls createModel first if that map is still empty.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.extensions.TransactionRunner;
import com.syvilia.bridges.ea.core.internal.resource.DelegatingUriConverter;
import com.syvilia.bridges.ea.core.internal.resource.EAProxyCreator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.IEAUMLConstants;
import com.syvilia.bridges.ea.uml.internal.factories.EADatatypesResourceFactory;
import com.syvilia.bridges.ea.uml.internal.rows.IStereotypesRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.ExtensionEnd;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Loader that keeps three pieces of per-instance state: the set of known names and GUIDs, the
 * meta-stereotype map it shares with the context, and the name/GUID-to-stereotype map that the
 * profile build fills.
 */
class EAStereotypesLoader extends AbstractEALoaderWithHash implements IStereotypesRow {
	
	/**
	 * Name given to the generated profile; STEREOTYPES_PROFILE_NS_URI below is set as its URI.
	 */
	public static final String STEREOTYPES_PROFILE_NAME = "thecustomprofile";
	
	public static final String STEREOTYPES_PROFILE_NS_URI = "http://www.sparxsystems.com/profiles/thecustomprofile/1.0";
	
	// maps EA metaclass names (AppliesTo) to UML metaclasses
	private static final Map<String, EClass> METACLASS_MAP = new HashMap<String, EClass>() {
		private static final long serialVersionUID = 1L;
		{
			// Keys are lower case and are looked up with the raw AppliesTo text, so a value that
			// differs in case or spelling misses and falls back to Element. Several keys share one
			// target: "choice", "junction" and "terminate" all give Pseudostate, so one stereotype
			// applied to two of them still gets only one base_Pseudostate extension.
			put("action", UMLPackage.Literals.ACTION);
			put("actionpin", UMLPackage.Literals.PIN);
			put("activity", UMLPackage.Literals.ACTIVITY);
			put("activityfinal", UMLPackage.Literals.ACTIVITY_FINAL_NODE);
			put("activityinitial", UMLPackage.Literals.INITIAL_NODE);
			put("activityparameter", UMLPackage.Literals.ACTIVITY_PARAMETER_NODE);
			put("activitypartition", UMLPackage.Literals.ACTIVITY_PARTITION);
			put("actor", UMLPackage.Literals.ACTOR);
			put("aggregation", UMLPackage.Literals.ASSOCIATION);
			put("artifact", UMLPackage.Literals.ARTIFACT);
			put("assembly", UMLPackage.Literals.CONNECTOR);
			put("association", UMLPackage.Literals.ASSOCIATION);
			put("associationclass", UMLPackage.Literals.ASSOCIATION_CLASS);
			put("attribute", UMLPackage.Literals.PROPERTY);
			put("centralbuffernode", UMLPackage.Literals.CENTRAL_BUFFER_NODE);
			put("change", UMLPackage.Literals.CHANGE_EVENT);
			put("choice", UMLPackage.Literals.PSEUDOSTATE);
			put("class", UMLPackage.Literals.CLASS);
			put("classifier", UMLPackage.Literals.CLASSIFIER);
			put("collaboration", UMLPackage.Literals.COLLABORATION);
			put("collaborationuse", UMLPackage.Literals.COLLABORATION_USE);
			put("comment", UMLPackage.Literals.COMMENT);
			put("communicationpath", UMLPackage.Literals.COMMUNICATION_PATH);
			put("component", UMLPackage.Literals.COMPONENT);
			put("conditionalnode", UMLPackage.Literals.CONDITIONAL_NODE);
			put("connector", UMLPackage.Literals.CONNECTOR);
			put("constraint", UMLPackage.Literals.CONSTRAINT);
			put("controlflow", UMLPackage.Literals.CONTROL_FLOW);
			put("datastore", UMLPackage.Literals.DATA_STORE_NODE);
			put("datatype", UMLPackage.Literals.DATA_TYPE);
			put("decision", UMLPackage.Literals.DECISION_NODE);
			put("deephistory", UMLPackage.Literals.PSEUDOSTATE);
			put("delegate", UMLPackage.Literals.CONNECTOR);
			put("dependency", UMLPackage.Literals.DEPENDENCY);
			put("deployment", UMLPackage.Literals.DEPLOYMENT);
			put("deploymentspecification", UMLPackage.Literals.DEPLOYMENT_SPECIFICATION);
			put("device", UMLPackage.Literals.DEVICE);
			put("entrypoint", UMLPackage.Literals.PSEUDOSTATE);
			put("enumeration", UMLPackage.Literals.ENUMERATION);
			put("event", UMLPackage.Literals.EVENT);
			put("exceptionhandler", UMLPackage.Literals.EXCEPTION_HANDLER);
			put("executionenvironment", UMLPackage.Literals.EXECUTION_ENVIRONMENT);
			put("exitpoint", UMLPackage.Literals.PSEUDOSTATE);
			put("expansionnode", UMLPackage.Literals.EXPANSION_NODE);
			put("expansionregion", UMLPackage.Literals.EXPANSION_REGION);
			put("extend", UMLPackage.Literals.EXTEND);
			put("extension", UMLPackage.Literals.EXTENSION);
			put("feature", UMLPackage.Literals.FEATURE);
			put("finalstate", UMLPackage.Literals.FINAL_STATE);
			put("flowfinal", UMLPackage.Literals.FLOW_FINAL_NODE);
			put("generalization", UMLPackage.Literals.GENERALIZATION);
			put("historystate", UMLPackage.Literals.PSEUDOSTATE);
			put("include", UMLPackage.Literals.INCLUDE);
			put("information flow", UMLPackage.Literals.INFORMATION_FLOW);
			put("informationitem", UMLPackage.Literals.INFORMATION_ITEM);
			put("initialstate", UMLPackage.Literals.PSEUDOSTATE);
			put("interactionfragment", UMLPackage.Literals.INTERACTION_FRAGMENT);
			put("interactionoccurrence", UMLPackage.Literals.OCCURRENCE_SPECIFICATION);
			put("interface", UMLPackage.Literals.INTERFACE);
			put("junction", UMLPackage.Literals.PSEUDOSTATE);
			put("loopnode", UMLPackage.Literals.LOOP_NODE);
			put("manifest", UMLPackage.Literals.MANIFESTATION);
			put("mergenode", UMLPackage.Literals.MERGE_NODE);
			put("message", UMLPackage.Literals.MESSAGE);
			put("node", UMLPackage.Literals.NODE);
			put("note", UMLPackage.Literals.COMMENT);
			put("object", UMLPackage.Literals.INSTANCE_SPECIFICATION);
			put("object flow", UMLPackage.Literals.OBJECT_FLOW);
			put("operation", UMLPackage.Literals.OPERATION);
			put("package", UMLPackage.Literals.PACKAGE);
			put("packageimport", UMLPackage.Literals.PACKAGE_IMPORT);
			put("packagemerge", UMLPackage.Literals.PACKAGE_MERGE);
			put("parameter", UMLPackage.Literals.PARAMETER);
			put("property", UMLPackage.Literals.PROPERTY);
			put("port", UMLPackage.Literals.PORT);
			put("primitivetype", UMLPackage.Literals.PRIMITIVE_TYPE);
			put("profileapplication", UMLPackage.Literals.PROFILE_APPLICATION);
			put("protocolconformance", UMLPackage.Literals.PROTOCOL_CONFORMANCE);
			put("protocolstatemachine", UMLPackage.Literals.PROTOCOL_STATE_MACHINE);
			put("protocoltransition", UMLPackage.Literals.PROTOCOL_TRANSITION);
			put("realization", UMLPackage.Literals.REALIZATION);
			put("realisation", UMLPackage.Literals.REALIZATION);
			put("receive", UMLPackage.Literals.ANY_RECEIVE_EVENT);
			put("region", UMLPackage.Literals.REGION);
			put("send", UMLPackage.Literals.ACTION);
			put("sequence", UMLPackage.Literals.LIFELINE);
			put("signal", UMLPackage.Literals.SIGNAL);
			put("state", UMLPackage.Literals.STATE);
			put("statemachine", UMLPackage.Literals.STATE_MACHINE);
			put("sub-state", UMLPackage.Literals.STATE);
			put("terminate", UMLPackage.Literals.PSEUDOSTATE);
			put("transition", UMLPackage.Literals.TRANSITION);
			put("trigger", UMLPackage.Literals.TRIGGER);
			put("usecase", UMLPackage.Literals.USE_CASE);
			put("usecaselink", UMLPackage.Literals.RELATIONSHIP);
		}
	};
	
	// Guids and Names in one set
	private final Set<String> stereotypeGuidsAndNames = new HashSet<>();
	
	/**
	 * Null until the first meta stereotype is seen; after that it is the same instance that is
	 * stored in the context under "META_STEREOTYPE_GUIDS".
	 */
	private Map<Map.Entry<String, String>, String> metaStereotypeNamesAndMetaclassToGuid;
	
	/**
	 * Filled only by createStereotypeWithDanglingExtension, so it stays empty until the profile
	 * has been built.
	 */
	private final Map<String, Stereotype> stereotypeNameOrGuidToStereotypes = new HashMap<>();
	
	/**
	 * Null gives false. Meta stereotypes are never added to the set, so they are not reported as
	 * stereotypes here even though they get a profile stereotype.
	 */
	boolean isStereotype(String nameOrGuid) {
		if (nameOrGuid != null && stereotypeGuidsAndNames.contains(nameOrGuid)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param nameOrGuid a stereotype name or the GUID of the stereotype
	 * @return the UML2 stereotype matching the stereotype name or GUID
	 */
	Stereotype getStereotype(String nameOrGuid) {
		// An empty set means no ordinary stereotype rows were loaded, so null is returned without
		// building anything.
		if (stereotypeGuidsAndNames.isEmpty()) {
			return null;
		}
		
		// The map is empty until the profile is built, so createModel is run lazily on the first
		// lookup.
		if (stereotypeNameOrGuidToStereotypes.isEmpty()) {
			createModel();
		}
		
		return stereotypeNameOrGuidToStereotypes.get(nameOrGuid);
	}
	
	EAStereotypesLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences);
	}
	
	/**
	 * Reads Stereotype, ea_guid, AppliesTo and Description from every row, ordered by Stereotype.
	 * It returns every row, meta ones included, so createProfile also makes stereotypes for the
	 * meta stereotypes.
	 */
	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		try {
			// t_stereotypes has also the AppliesTo column for stereotypes
			List<Map<String, Object>> data = context.db.selectOrdered(
					"t_stereotypes", 
					null /* no where condition */, 
					new String[] { "Stereotype" }, 
					new String[]{"Stereotype","ea_guid","AppliesTo","Description"}
			);
			
			// A name that has several rows, for example one per AppliesTo value, adds each row's
			// GUID and adds the name once, since the set drops the duplicate.
			for (Map<String, Object> row : data) {
				String guid = (String)row.get("ea_guid");
				String stereotype = (String)row.get("Stereotype");
				// find out meta stereotypes, so the UML:Class (metaclass)
				if (IEAUMLConstants.METATYPE_STEREOTYPES.contains(stereotype)) {
					// Meta stereotypes are keyed by name together with AppliesTo rather than by
					// name alone, so one name can map to a different GUID for each metaclass.
					addMetaStereotypeToContext(stereotype, guid, ((String) row.get("AppliesTo")));
				} else {
					stereotypeGuidsAndNames.add(guid);
					stereotypeGuidsAndNames.add(stereotype);					
				}
			}
			
			return data;
		
		} catch (Exception e) {
			// A failure is reported through LoadErrorHandler, and the empty list then makes
			// createModelFromData return without creating a profile.
			e.printStackTrace();
			String msg = "Loading stereotypes data from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			
			return Collections.emptyList();
		}
	}

	/**
	 * The first call either adopts the map stored in the context and empties it of earlier
	 * entries, or creates a map and stores it there. Each later call must find that same instance
	 * in the context, or it throws IllegalStateException.
	 */
	private void addMetaStereotypeToContext(String name, String guid, String metaclass) {
		@SuppressWarnings("unchecked")
		Map<Map.Entry<String, String>, String> map = (Map<Map.Entry<String, String>, String>) context.getData("META_STEREOTYPE_GUIDS");
		
		// we do this to initialize our internal field metaStereotypeNamesAndMetaclassToGuid
		// and allocate it only 1 time ... 
		if (metaStereotypeNamesAndMetaclassToGuid == null) {
			// With no map in the context yet, a new one is created and registered, so other code
			// reading "META_STEREOTYPE_GUIDS" sees the entries added here.
			if (map == null) {
				map = new HashMap<>();
				metaStereotypeNamesAndMetaclassToGuid = map;
				context.addData("META_STEREOTYPE_GUIDS", map);
			} else { 
				// as we have stored it, we reuse the old map from the context and clear it
				metaStereotypeNamesAndMetaclassToGuid = map;
				map.clear();
			}
		} else if (map == null || map != metaStereotypeNamesAndMetaclassToGuid) {
			// this here should never happen
			throw new IllegalStateException("The cached map in the context should not change or be null after initialization, but it is: " 
					+ map + "\nDebug this case!");
		}
		
		// An immutable entry works as a composite key with value equality. A repeated (name,
		// AppliesTo) pair overwrites the earlier GUID.
		Map.Entry<String, String> nameAndMetaclass = new AbstractMap.SimpleImmutableEntry<>(name, metaclass);
		metaStereotypeNamesAndMetaclassToGuid.put(nameAndMetaclass, guid);
	}
	
	/**
	 * The profile is built fully in memory first and is attached to its resource only inside the
	 * transaction runner.
	 */
	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		// No rows means no profile and no resource, so the name/GUID map stays empty.
		if (data.isEmpty()) {
			return;
		}
		
		Profile profile = createProfile(data);
		// create resource
		Resource internalEAProfileResource = createStereotypesResource();
		
		// The resource joins the resource set before the profile is added to it.
		context.getResourceSet().getResources().add(internalEAProfileResource);
		
		runInTransactionIfAvailable(() -> {
			
			internalEAProfileResource.getContents().add(profile);
			// define() is called only once the profile is in its resource. Marking the resource
			// unmodified afterwards keeps this generated content from showing as a user change.
			profile.define();
			internalEAProfileResource.setModified(false);
		}, internalEAProfileResource);
	}
	
	private Resource createStereotypesResource() {
		// For example, a context URI of "model.eap" becomes "model" after trimFileExtension and
		// then "model.t_stereotypes.profile.eap".
		String stereotypesUri = context.getUri().trimFileExtension() + "." + "t_stereotypes.profile.eap";
		URI uri = URI.createURI(stereotypesUri);
		Resource internalEAProfileResource = EADatatypesResourceFactory.getUmlResourceFactory().createResource(uri);
		
		// Registers a delegating URI converter on the resource set for the profile resource URI.
		DelegatingUriConverter.setDelegatingUriConverter(context.getResourceSet(), new URI[] { uri });
		
		return internalEAProfileResource;
	}
	
	/**
	 * When the extension manager provides a TransactionRunner, the work runs in an unprotected
	 * transaction and the resource is then marked not dirty through that runner. Otherwise the
	 * runnable is simply called on the current thread.
	 */
	private void runInTransactionIfAvailable(Runnable runnable, Resource loadedResource) {
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		
		TransactionRunner transactionRunner = extensionManager.getTransactionRunner();
		if (transactionRunner != null) {
			transactionRunner.runInUnprotectedTransaction(context.getResourceSet(), runnable);
			
			// mark the loaded resource as not dirty
			transactionRunner.setResourceNotDirty(loadedResource);
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Gives the profile its fixed name and URI and references the UML metamodel through a proxy.
	 * Rows with the same Stereotype name share one stereotype, and each row can add one more
	 * extension.
	 */
	public Profile createProfile(List<Map<String, Object>> data) {
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName(STEREOTYPES_PROFILE_NAME);
		profile.setURI(STEREOTYPES_PROFILE_NS_URI);
		profile.createMetamodelReference(getMetamodelReferenceAsProxy());

		// A LinkedHashSet keeps the extensions in row order.
		Set<Extension> extensions = new LinkedHashSet<>();
		
		for (Map<String, Object> row : data) {
			extensions.add(createStereotypeWithDanglingExtension(profile, row));
		}
		
		// Removes the nulls, which come from skipped "cd-rom" rows and from rows whose metaclass
		// extension already existed.
		extensions.remove(null);
		// Extensions are added only after all rows are processed, so each one's end and base
		// property already exist when it joins the profile.
		profile.getOwnedTypes().addAll(extensions);
		
		return profile;
	}
	
	/**
	 * "Dangling" because the returned extension is not owned by the profile yet; createProfile
	 * adds it later.
	 */
	private Extension createStereotypeWithDanglingExtension(Profile profile, Map<String, Object> row) {
		String stereotypeName = (String) row.get("Stereotype");
		
		// skip the special "cd-rom" stereotype of Enterprise Architect
		if ("cd-rom".equals(stereotypeName)) {
			// No stereotype is created for "cd-rom", and nothing is mapped under its name or GUID.
			return null;
		}
		
		String stereotypeGuid = (String) row.get("ea_guid");
		String stereotypeDescription = (String) row.get("Description");
		String eaMetaclass = (String) row.get("AppliesTo");
		
		Stereotype stereotype = getOrCreateStereotype(profile, stereotypeName, stereotypeDescription);
		Extension extension = createExtensionIfMissing(stereotype, eaMetaclass);
		
		// For a name with several rows, both the name and each row's GUID resolve to the same
		// shared stereotype.
		stereotypeNameOrGuidToStereotypes.put(stereotypeName, stereotype);
		stereotypeNameOrGuidToStereotypes.put(stereotypeGuid, stereotype);
		
		return extension;
	}
	
	/*
	 * The extension contains an attribute with name base_Metaclass
	 * hence, we only can have one extension per stereotype and metaclass
	 */
	private Extension createExtensionIfMissing(Stereotype stereotype, String eaMetaclass) {
		// An AppliesTo value that is missing from the map, or null, resolves to the Element
		// metaclass.
		org.eclipse.uml2.uml.Class umlMetaclass = getMetaclassAsProxy(eaMetaclass);
		// For example, AppliesTo "class" maps to the Class metaclass, giving "base_Class". The
		// extension is named "Class_Foo" and its end "extension_Foo" for a stereotype named Foo.
		String stereotypePropertyName = "base_" + umlMetaclass.getName();
		Property existingProperty = stereotype.getOwnedAttribute(stereotypePropertyName, null);
		// Returns null when a base property for this metaclass already exists. This happens when a
		// name repeats with the same AppliesTo or with two values that map to one metaclass.
		if (existingProperty != null) {
			return null;
		}
		
		Extension extension = (Extension) EcoreUtil.create(UMLPackage.Literals.EXTENSION);
		extension.setName(umlMetaclass.getName() + "_" + stereotype.getName());
		
		ExtensionEnd extensionEnd = (ExtensionEnd) extension.createOwnedEnd("extension_" + stereotype.getName(), stereotype, UMLPackage.Literals.EXTENSION_END);
		// The extension end is made composite.
		extensionEnd.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		
		stereotype.createOwnedAttribute(stereotypePropertyName, umlMetaclass)
			.setAssociation(extension);
		
		// Runs after every new base property so that the bounds of the earlier properties are
		// recomputed as well.
		checkExtensionBounds(stereotype);
		return extension;
	}
	
	/**
	 * Exactly one extension makes its base property required (lower bound 1). With two or more,
	 * every base property gets lower bound 0. For example, adding base_Interface next to
	 * base_Class lowers both to 0.
	 */
	private void checkExtensionBounds(Stereotype stereotype) {
		List<Property> extensionProperties = new LinkedList<>();
		
		for (Property property : stereotype.getOwnedAttributes()) {
			if (property.getAssociation() instanceof Extension) {
				extensionProperties.add(property);
			}
		}
		
		int lowerBound = extensionProperties.size() > 1 ? 0 : 1;
		for (Property extensionProperty : extensionProperties) {
			extensionProperty.setLower(lowerBound);
		}
	}

	/**
	 * Proxy to the UML metamodel model under fragment "_0"; it is resolved only when something
	 * follows the proxy.
	 */
	private Model getMetamodelReferenceAsProxy() {
		return (Model) EAProxyCreator.createProxy(
				UMLPackage.Literals.MODEL,
				URI.createURI(UMLResource.UML_METAMODEL_URI),
				"_0");
	}

	private org.eclipse.uml2.uml.Class getMetaclassAsProxy(String eaMetaclass) {
		EClass mappedUmlMetaclass = METACLASS_MAP.get(eaMetaclass);
		
		// Element is the fallback for an AppliesTo value with no mapping.
		EClass umlMetaclass = mappedUmlMetaclass != null ? mappedUmlMetaclass : UMLPackage.Literals.ELEMENT;
		return getMetaclassAsProxy(umlMetaclass);
	}
	
	/**
	 * Builds a Class proxy into the UML metamodel with fragment "/0/" followed by the metaclass
	 * name, for example "/0/Property".
	 */
	private org.eclipse.uml2.uml.Class getMetaclassAsProxy(EClass umlMetaclass) {
		org.eclipse.uml2.uml.Class proxy = (org.eclipse.uml2.uml.Class) EAProxyCreator.createProxy(
				UMLPackage.Literals.CLASS,
				URI.createURI(UMLResource.UML_METAMODEL_URI),
				"/0/" + umlMetaclass.getName());
		// Setting the name on the unresolved proxy lets createExtensionIfMissing build "base_"
		// names and extension names without loading the metamodel.
		proxy.setName(umlMetaclass.getName());
		return proxy;
	}
	
	/**
	 * Reuses a stereotype of the same name already in the profile, otherwise creates a
	 * non-abstract one.
	 */
	private Stereotype getOrCreateStereotype(Profile profile, String stereotypeName, String stereotypeDescription) {
		Stereotype stereotype = profile.getOwnedStereotype(stereotypeName);
		
		if (stereotype == null)
			stereotype = profile.createOwnedStereotype(stereotypeName, false);
		
		// A comment is added for a non-empty description only when no existing comment has the
		// same text after trimming, so repeated rows with equal descriptions yield one comment.
		if (!EAFactoryHelper.nullOrEmpty(stereotypeDescription)) {
			boolean alreadyCrated = stereotype.getOwnedComments().stream().anyMatch(c -> stereotypeDescription.trim().equals(c.getBody().trim()));
			if (!alreadyCrated) {
				stereotype.createOwnedComment().setBody(stereotypeDescription);
			}
		}
		
		return stereotype;
	}
}
