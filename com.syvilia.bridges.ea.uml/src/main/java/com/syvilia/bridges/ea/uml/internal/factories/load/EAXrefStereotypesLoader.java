/*
 * Turns the stereotype entries of cross-reference rows into UML stereotype applications, in two
 * phases. prepareStereotypeApplications is called once per row: it reads the Description column,
 * resolves each raw stereotype name and records a pending application under its element in the map
 * passed to the constructor. A raw name is tried against several sources in turn: standard-profile
 * prefixes, ignored prefixes, contributed resolvers, the model's own stereotypes and finally a
 * profile named in the qualified name. applyStereotypes then walks that map. For each pending
 * application it gives the root package a profile application, once per profile URI, and creates
 * the stereotype application object. Most problems are reported through LoadErrorHandler and the
 * entry is skipped.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.internal.utils.ReflectionUtil;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLConstants;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileLoader;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfilesRegistered;
import com.syvilia.bridges.ea.uml.internal.rows.IXrefRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StereotypeApplicationHelperGetter;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

class EAXrefStereotypesLoader extends AbstractEALoader implements IXrefRow {
	
	/**
	 * Raw names with either of these prefixes are looked up in the registered standard UML profile
	 * after the prefix is stripped, e.g. "EAUML::X" becomes "X".
	 */
	private static final String EAUML_PROFILE_FQN_PREFIX = "EAUML::";
	private static final String EA_STANDARD_PROFILE_FQN_PREFIX = "StandardProfileL2::";

	/** 
	 * Xref types marking a stereotype that is applied to the source or target end of a connector.
	 */
	@SuppressWarnings("nls")
	private static final List<String> EA_STEREOTYPE_SUB_TYPES = Arrays.asList(
			"connectorSrcEnd property", 
			"connectorDestEnd property");

	/**
	 * Built in the constructor from the context and the base class's extension manager. It maps
	 * profile names to Profile objects and can unload profile resources that were not used.
	 */
	private final UMLProfileLoader profileLoader;

	private final EAStereotypesLoader stereotypesLoader;
	/**
	 * Raw names already reported as unresolvable, so each name produces at most one load issue per
	 * loader, however many elements carry it.
	 */
	private final Set<String> reportedStereotypes = new HashSet<String>();
	/**
	 * Pairs of root package and profile URI that already have a profile application. Because the
	 * entries are compared by value, a repeat pair is not added and no second application is
	 * created.
	 */
	private final Set<Map.Entry<org.eclipse.uml2.uml.Package, URI>> appliedProfiles = new HashSet<Map.Entry<org.eclipse.uml2.uml.Package, URI>>(8);
	/**
	 * Supplied by the caller and shared with it. Prepare calls add to it, applyStereotypes reads
	 * it, and each list in it may be sorted in place.
	 */
	private final Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications;
	/**
	 * Set once a stereotype definition with a proxy metaclass reference has been met, so the
	 * blacklist clearing runs at most once per loader.
	 */
	private boolean sphixProxyBlacklistCleared = false;

	EAXrefStereotypesLoader(EAFactoryContext context,
			Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications, EAStereotypesLoader stereotypesLoader) {
		super(context, null);
		this.stereotypeApplications = stereotypeApplications;
		this.stereotypesLoader = stereotypesLoader;
		// Must follow the super call, because the extension manager comes from the base class.
		this.profileLoader = new UMLProfileLoader(context, getExtensionManager());
	}
	
	void setDefinedProfiles(Collection<Profile> definedProfiles) {
		profileLoader.setDefinedProfiles(definedProfiles); 
	}

	void unloadUnusedProfileResources() {
		profileLoader.unloadUnusedProfileResources();
	}

	/**
	 * Does nothing when the Description yields no names. Every application that resolves receives
	 * the full list of raw names from the row, not just its own name, so each one knows all the
	 * stereotypes stored in the database for the element.
	 */
	void prepareStereotypeApplications(Element element, Map<String, Object> row) {
		List<String> rawStereotypes = getRawStereotypeNames((String) row.get("Description"), element); //$NON-NLS-1$
		if (rawStereotypes.isEmpty())
			return;
		String type = (String) row.get("Type"); //$NON-NLS-1$
		// For a connector-end Type the stereotype belongs to that end, not to the connector. For
		// example, "connectorDestEnd property" on an association with two member ends targets
		// member end 1.
		Element actualElement = EA_STEREOTYPE_SUB_TYPES.contains(type) ? getSubElement(element, type) : element;
		for (String rawStereotypeName : rawStereotypes) {
			EAXrefStereotypeApplication stereotypeApplication = prepareStereotypeApplication(actualElement,rawStereotypeName);
			if (stereotypeApplication != null) {
				stereotypeApplication.setRawStereotypesInDatabase(rawStereotypes);
			}
		}
	}

	/**
	 * Source end maps to index 0 and destination end to index 1. The element itself is returned
	 * when the type matches neither, or when the element is not an Association or Connector with
	 * exactly two ends.
	 */
	private Element getSubElement(Element element, String type) {
		int index = "connectorSrcEnd property".equals(type) ? 0 : "connectorDestEnd property".equals(type) ? 1
				: -1;
		if (index!= -1) {
			if (element instanceof Association && ((Association) element).getMemberEnds().size() == 2)
				return (Element) ((Association) element).getMemberEnds().get(index);
			if (element instanceof Connector && ((Connector) element).getEnds().size() == 2)
				return (Element) ((Connector) element).getEnds().get(index);
		}
		return element;
	}
	
	/**
	 * Resolution order is: the two standard prefixes, then the EAUI and EAREQ prefixes (which
	 * return null), then each contributed resolver with the first non-null result winning. After
	 * that come the model's own stereotypes, by raw name and then as "profile::name" with the
	 * internal profile's name, and finally a lookup of the profile named before the last "::".
	 */
	private EAXrefStereotypeApplication prepareStereotypeApplication(Element element, String rawStereotypeName) {

		//UML Standard Stereotype
		if (rawStereotypeName.startsWith(EAUML_PROFILE_FQN_PREFIX))
			return prepareUmlStandardStereotypeApplication(element, rawStereotypeName.substring(EAUML_PROFILE_FQN_PREFIX.length()));
		else if (rawStereotypeName.startsWith(EA_STANDARD_PROFILE_FQN_PREFIX))
			return prepareUmlStandardStereotypeApplication(element, rawStereotypeName.substring(EA_STANDARD_PROFILE_FQN_PREFIX.length()));
		
		//EAUI and EAREQ stereotypes are ignored
		
		else if (rawStereotypeName.startsWith("EAUI::")) //$NON-NLS-1$
			return null;
		else if (rawStereotypeName.startsWith("EAREQ::")) //$NON-NLS-1$
			return null;
		
		//Use contributed stereotype resolver
		for (IStereotypeResolver stereotypeResolver : getExtensionManager().getStereotypeResolvers()){
			EAXrefStereotypeApplication stApp = resolveFromStereotypeResolver(rawStereotypeName, stereotypeResolver, element);
			if (stApp != null)
				return stApp;
		}

		// The raw name may be a GUID or a plain name known to the stereotypes loader, because
		// getRawStereotypeNames substitutes a GUID whenever the loader knows it.
		if (stereotypesLoader.isStereotype(rawStereotypeName))
			return resolveFromInternalProfile(rawStereotypeName, element);
		// StereotypeCreator writes the model's own stereotypes with the internal profile's name.
		String[] fqn = splitStereotypeFqn(rawStereotypeName);
		if (fqn != null && EAStereotypesLoader.STEREOTYPES_PROFILE_NAME.equals(fqn[0]) && stereotypesLoader.isStereotype(fqn[1]))
			return resolveFromInternalProfile(fqn[1], element);
		else {
			// Only names without a usable "::" separator reach the unresolvable report. Qualified
			// names are always handed to resolveFromProfile, which does its own reporting.
			String[] stereotypeFqn = splitStereotypeFqn(rawStereotypeName);
			if (stereotypeFqn != null){
				String profileName = stereotypeFqn[0];
				String stereotypeName = stereotypeFqn[1];
				return resolveFromProfile(profileName,stereotypeName,element);
			}
			else {
				reportUnresolvableStereotype(rawStereotypeName, element);
				return null;
			}
		}
	}
	
	private EAXrefStereotypeApplication prepareUmlStandardStereotypeApplication(Element element,String stereotypeName){
		// The standard profile is fetched from the registry by its pathmap location URI. The
		// stereotype lookup passes true, which ignores case, as in resolveFromProfile.
		Profile standardProfile = UMLProfilesRegistered.INSTANCE.registeredProfilesByLocationUri.get(URI.createURI("pathmap://UML_PROFILES/Standard.profile.uml")); //$NON-NLS-1$
		Stereotype stereotype = standardProfile.getOwnedStereotype(stereotypeName, true);
		if (stereotype == null || !UMLProfileHelper.isStereotypeApplicable(element, stereotype))
			return null;
		else
			return prepareStereotypeApplication(stereotype, element, null);
	}

	/**
	 * A raw name starting with "{" is treated as a GUID and swapped for the internal stereotype's
	 * name before the resolver sees it. If the resolver throws, the exception is reported as a
	 * non-fatal issue and tmpStereotype stays null. The method then returns null and the caller
	 * moves on to the next resolver.
	 */
	private EAXrefStereotypeApplication resolveFromStereotypeResolver(
			String rawStereotypeName, IStereotypeResolver stereotypeResolver,
			Element element) {
		Stereotype tmpStereotype = null;
		try {
			String nonGuidRawStereotypeName = rawStereotypeName.startsWith("{") ?  //$NON-NLS-1$
					stereotypesLoader.getStereotype(rawStereotypeName).getName() : rawStereotypeName;
			tmpStereotype = stereotypeResolver.getMatchingStereotype(UMLProfilesRegistered.INSTANCE.registeredProfiles,
					nonGuidRawStereotypeName, context.getEAResource(), element);
		}
		catch (Exception e){
			String message = new StringBuilder("Exception by stereotype resolver '") //$NON-NLS-1$
										.append(stereotypeResolver.getLabel())
										.append("'.").toString(); //$NON-NLS-1$
			LoadErrorHandler.reportLoadIssue(e, element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES,
					false, message, context);
		}
		
		if (isStereotypeApplicable(element, tmpStereotype)){
			EAXrefStereotypeApplication stApp = prepareStereotypeApplication(tmpStereotype, element, stereotypeResolver);
			if (stApp != null){
				return stApp;
			}
		}
		return null;
	}
	
	/**
	 * A stereotype that is not applicable, or whose definition is missing, is reported unless its
	 * name is one of the metatype stereotypes. Either way the method returns null.
	 */
	private EAXrefStereotypeApplication resolveFromInternalProfile(
			String rawStereotypeName, Element element) {
		Stereotype stereotype = stereotypesLoader.getStereotype(rawStereotypeName);
		if (isStereotypeApplicable(element, stereotype)){
			EAXrefStereotypeApplication stApp = prepareStereotypeApplication(stereotype, element, null);
			if (stApp != null){
				return stApp;
			}
		}
		if (!IEAUMLConstants.METATYPE_STEREOTYPES.contains(stereotype.getName())) {
			@SuppressWarnings("nls")
			String msg = new StringBuilder("Stereotype ")
			.append(stereotype.getName()).append(" (defined in EA model) is not applicable to: ")
			.append(element.eClass().getName()).toString();
			LoadErrorHandler.reportLoadIssue(null, 
					element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, false, msg, context);
		}
		return null;
	}
	
	/**
	 * The stereotype name is matched ignoring case. A missing profile is reported unless the
	 * extension manager is set to ignore unknown profiles. A found profile whose stereotype is
	 * missing or not applicable returns null without a report.
	 */
	private EAXrefStereotypeApplication resolveFromProfile(String profileName, String stereotypeName, Element element){
		// find corresponding profile
		Profile profile = profileLoader.findProfile(profileName);
		if (profile != null) {
			boolean ignoreStereotypeCase = true;
			Stereotype tmpStereotype = profile.getOwnedStereotype(stereotypeName, ignoreStereotypeCase);
			if (isStereotypeApplicable(element, tmpStereotype)){
				EAXrefStereotypeApplication stApp = prepareStereotypeApplication(tmpStereotype, element, null);
				if (stApp != null){
					return stApp;
				}
			}
		} else if (!getExtensionManager().isIgnoreUnknownProfiles()){
			@SuppressWarnings("nls")
			String msg = new StringBuilder("Cannot find profile for stereotype: ")
			.append(profileName).append("::").append(stereotypeName).toString();
			LoadErrorHandler.reportLoadIssue(null, 
					element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, false, msg, context);
		}
		return null;
	}

	/**
	 * Metatype stereotypes are skipped silently. For a typed Property that is not a Port, a debug
	 * trace is printed before the report. The report itself relies on Set.add returning false for
	 * a name already seen, so each raw name is reported once.
	 */
	private void reportUnresolvableStereotype(String rawStereotypeName,
			Element element) {
		if (IEAUMLConstants.METATYPE_STEREOTYPES.contains(rawStereotypeName))
			/*
			 * skip meta type stereotypes
			 */
			return;
		if (element instanceof Property && !(element instanceof Port)
				&& ((Property) element).getType() != null) {
			if (EABridgeActivator.DEBUG_MODE)
				System.out
						.println(new StringBuilder(
								"EAXrefLoader.prepareStereotypeApplications() TODO: filter redundant stereotypes for Properties as Parts, e.g. in components: ")
								.append(rawStereotypeName).append(" -> ") //$NON-NLS-1$ //$NON-NLS-2$
								.append(UMLUtil.getQualifiedText(element)).toString());
		}
		if (reportedStereotypes.add(rawStereotypeName))
			LoadErrorHandler.reportLoadIssue(null,
					element,
					UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES,
					false,
					new StringBuilder(
							"Could not find any registered UML Profile for stereotype '") //$NON-NLS-1$
							.append(rawStereotypeName)
							.append("'; registered profiles: ") //$NON-NLS-1$
							.append(UMLProfilesRegistered.INSTANCE
									.allProfileNamesAsString).toString(),
					context);
	}

	/**
	 * Gathers everything needed to apply the stereotype later: the EA element type (left null for
	 * Parameters), the profile URI, the profile definition from the context's resource set and the
	 * EClass that defines the stereotype. The result is added to the shared map immediately. If
	 * the definition is missing, the problem is reported and nothing is added.
	 */
	private EAXrefStereotypeApplication prepareStereotypeApplication(Stereotype stereotype, Element element, IStereotypeResolver stereotypeResolver) {
		EAObjectType eaElementType = element instanceof Parameter ? null : EAFactoryHelper.getEAElementType(element);
		Profile profile = stereotype.getProfile(); 
		URI profileUri = EcoreUtil.getURI(profile);
		EPackage profileDefinition = getProfileDefinitionInResourceSet(profile, profileUri);
		
		String profileName = profile.getName();
		String stereotypeName = stereotype.getName();
		
		EClass stereotypeDefinition = UMLProfilesRegistered.getStereotypeDefinition(stereotypeName, profileDefinition);
		if (stereotypeDefinition == null) {
			@SuppressWarnings("nls")
			String msg = new StringBuilder("UML profile '").append(profileName)
			.append("' is missing definition for applied stereotype: ")
			.append(stereotypeName).toString();
			LoadErrorHandler.reportLoadIssue(null, 
					element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, false, msg, context);
			return null;
		}
		String elementType = eaElementType == null ? null : eaElementType.name;
		EAXrefStereotypeApplication stereotypeApplication = new EAXrefStereotypeApplication(
				elementType, profileName, stereotypeName, profileUri, profileDefinition, stereotypeDefinition, stereotypeResolver);
		MapUtils.addToListMap(stereotypeApplications, element, stereotypeApplication);
		return stereotypeApplication;
	}

	/**
	 * If the profile lives in the context's resource set, its definition is read from the
	 * profile's annotation; otherwise the registry supplies a definition for that resource set.
	 * Standard UML profile definitions are accepted as they are. Any other definition must sit in
	 * a resource of the context's resource set, and if not a RuntimeException is thrown.
	 */
	private EPackage getProfileDefinitionInResourceSet(Profile profile, URI profileUri) {
		EPackage profileDefinition = context.getResourceSet() == profile.eResource().getResourceSet() ? 
				UMLProfileHelper.getProfileDefinitionFromAnnotation(profile) :
					UMLProfilesRegistered.getRegisteredProfileDefinition(profile, context.getResourceSet());
		if (profileDefinition == null)
			throw new RuntimeException(
					new StringBuilder("Could not load profile definition for profile '").append(profileUri).append("' in resource set.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		if (UMLProfilesRegistered.INSTANCE.umlStandardProfileUris.contains(profileUri))
			return profileDefinition;
		if (profileDefinition.eResource() == null || context.getResourceSet() != profileDefinition.eResource().getResourceSet())
			throw new RuntimeException(
					new StringBuilder("Failed to load definition of profile '").append(profileUri).append("' in resource set: ").append(profileDefinition).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return profileDefinition;
	}
	
	/**
	 * Splits at the last "::", so "A::B::C" gives "A::B" and "C". It returns null both when there
	 * is no separator (index -1) and when the name starts with one (index 0).
	 */
	private String[] splitStereotypeFqn(String stereotypeName) {
		int separatorIndex = stereotypeName.lastIndexOf("::"); //$NON-NLS-1$
		if (separatorIndex <= 0)
			return null;
		return new String[] { stereotypeName.substring(0, separatorIndex),
				stereotypeName.substring(separatorIndex + "::".length()) }; //$NON-NLS-1$
	}
	
	/**
	 * Rejects null or abstract stereotypes, the one named "stereotype" in profile
	 * "thecustomprofile", and stereotypes without a definition. A null element passes once those
	 * checks pass. Otherwise some "base_" reference of the definition must have a type of which
	 * the element is an instance.
	 */
	private boolean isStereotypeApplicable(Element element, Stereotype stereotype){
		if (stereotype == null || stereotype.isAbstract())
			return false;
		if ("stereotype".equals(stereotype.getName()) && "thecustomprofile".equals(stereotype.getProfile().getName())) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		EClass definition = stereotype.getDefinition();
		if (definition == null)
			return false;
		if (element == null)
			return true;
		for (EReference ref : definition.getEAllReferences())
			if (ref.getName() != null && ref.getName().startsWith("base_")) { //$NON-NLS-1$
				EClassifier type = ref.getEType();
				if (type != null && type.isInstance(element))
					return true;
			}
		return false;
	}
	
	/**
	 * Entries keep their order in the Description. A non-empty qualified name is used when one can
	 * be extracted. Otherwise the GUID is used if the stereotypes loader knows it, and the plain
	 * name if it does not.
	 */
	private List<String> getRawStereotypeNames(String description,
			Element elementForErrorReporting) {
		List<String> result = new ArrayList<String>();
		for (String entry : StringExtractor.extractStereotypeEntries(description)) {
			String fqName = StringExtractor.extractStereotypeFQName(entry, context,
					elementForErrorReporting);
			if (fqName != null && !fqName.isEmpty())
				result.add(fqName);
			else {
				Map.Entry<String, String> nameAndGuid = StringExtractor
						.extractStereotypeWithGuid(entry);
				String name = nameAndGuid.getKey();
				String guid = nameAndGuid.getValue();
				if (stereotypesLoader.isStereotype(guid))
					result.add(guid);
				else
					result.add(name);
			}
		}
		return result;
	}

	/**
	 * A list with more than one entry is sorted by the applications' natural order before it is
	 * applied. Elements without a nearest package are skipped.
	 */
	public void applyStereotypes() {
		for (Map.Entry<Element, List<EAXrefStereotypeApplication>> entry : stereotypeApplications
				.entrySet()) {
			Element element = entry.getKey();
			List<EAXrefStereotypeApplication> appliedStereotypeApplications = entry
					.getValue();
			if (appliedStereotypeApplications.size() > 1)
				Collections.sort(appliedStereotypeApplications);
			for (EAXrefStereotypeApplication stereotypeApplication : appliedStereotypeApplications) {
				org.eclipse.uml2.uml.Package nearestPackage = element
						.getNearestPackage();
				if (nearestPackage == null)
					continue;
				applyStereotype(element, nearestPackage, stereotypeApplication);
			}
		}
	}

	/**
	 * The root package gets its profile application before the stereotype is applied, and the
	 * proxy check runs before the helper creates the application object. The resulting object is
	 * stored on the pending application and adapted through the context's adapter factory. Any
	 * exception is reported with the flag set to true, and the caller's loop carries on with the
	 * next application.
	 */
	public void applyStereotype(Element element,
			org.eclipse.uml2.uml.Package nearestPackage,
			EAXrefStereotypeApplication stereotypeApplication) {
		try {
			ensureProfileApplication(nearestPackage,
					stereotypeApplication.profileUri,
					stereotypeApplication.profileDefinition);
			ensureProxiesAreResolvedInSphinx(stereotypeApplication, element);
			EObject stApp = StereotypeApplicationHelperGetter.getInstance(
					context.getEAResource()).applyStereotype(element,
							stereotypeApplication.stereotypeDefinition);

			stereotypeApplication.setStereotypeApplicationObject(stApp);

			context.getAdapterFactory().adapt(stApp);

		} catch (Exception e) {
			@SuppressWarnings("nls")
			String msg = new StringBuilder("Failed to apply stereotype '")
					.append(stereotypeApplication.stereotypeName).append("' to: ")
					.append(UMLUtil.getQualifiedText(element)).toString();
			if (EABridgeActivator.DEBUG_MODE)
				System.err.println(new StringBuilder("EAXrefLoader.applyStereotypes() ") //$NON-NLS-1$
						.append(msg).toString());
			LoadErrorHandler.reportLoadIssue(e, element,
					UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES,
					true, msg, context);
		}
	}

	/**
	 * Clears the blacklist of the Sphinx proxy helper adapter once, as soon as a stereotype
	 * definition still refers to its metaclass by proxy.
	 */
	@SuppressWarnings("nls")
	protected void ensureProxiesAreResolvedInSphinx(
			EAXrefStereotypeApplication stereotypeApplication, Element element) {
		try {
			if (sphixProxyBlacklistCleared)
				return;
			if (metamodelReferenceIsProxy(stereotypeApplication.stereotypeDefinition)) {
				Object blacklist = getProxyHelperAdapterBlacklist(element);
				if (blacklist != null)
					ReflectionUtil.invoke(blacklist.getClass(), "clearAll", blacklist); // invoke blacklist.clearAll()
				// The flag is set even when no blacklist was found, so the adapter lookup is not
				// repeated. If an exception is thrown before this line, the flag stays false and
				// the next call tries again.
				sphixProxyBlacklistCleared = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("nls")
	private boolean metamodelReferenceIsProxy(EClass stereotypeDefinition)
			throws Exception {
		EStructuralFeature feature = getBaseElementStructuralFeature(stereotypeDefinition); // find "base_X" attribute
		if (feature != null && feature.getEType() != null && feature.getEType().eIsProxy()) // if it has a proxy reference
			return true;
		return false;
	}

	@SuppressWarnings("nls")
	private Object getProxyHelperAdapterBlacklist(Element element)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		// Both the adapter and its blacklist are reached through reflection. The method returns
		// null when the resource set has no such adapter.
		Adapter proxyHelperAdapter = getProxyHelperAdapter(element);
		if (proxyHelperAdapter == null)
			return null;
		return ReflectionUtil.invoke(proxyHelperAdapter.getClass(), "getBlackList", proxyHelperAdapter); // invoke ProxyHelperAdapter.getBlackList()
	}

	/**
	 * The adapter is matched by its fully qualified class name, so the class never has to be
	 * referenced directly. The first match on the element's resource set wins.
	 */
	private Adapter getProxyHelperAdapter(Element element) {
		for (Adapter adapter : element.eResource().getResourceSet().eAdapters())
			if ("org.eclipse.sphinx.emf.internal.ecore.proxymanagement.ProxyHelperAdapter".equals(adapter.getClass().getName()))
				return adapter;
		return null;
	}

	@SuppressWarnings("nls")
	protected EStructuralFeature getBaseElementStructuralFeature(
			EClass eClass) throws Exception {
		// UMLUtil.getStereotype(EClass) is invoked reflectively as a static call, with a null
		// target. Only when it returns something is the first feature whose name starts with
		// "base_" returned.
		Object stereotype = ReflectionUtil.invoke(UMLUtil.class, "getStereotype", new Class[]{EClass.class}, null, new Object[]{eClass});
		if (stereotype != null) {
			for (EStructuralFeature eStructuralFeature : eClass
					.getEAllStructuralFeatures())
				if (eStructuralFeature.getName().startsWith("base_"))
					return eStructuralFeature;
		}
		return null;
	}

	/**
	 * A null root package is ignored. For a new pair of root package and profile URI, a
	 * ProfileApplication is created whose applied profile is a bare proxy carrying only the
	 * profile URI. An annotation with the UML source URI references the definition EPackage, which
	 * is how UML2 records which profile definition a package applies.
	 */
	private void ensureProfileApplication(
			org.eclipse.uml2.uml.Package pack, URI profileUri, EPackage profileDefinition) {
		org.eclipse.uml2.uml.Package rootPackage = getRootPackage(pack);
		if (rootPackage == null)
			return;
		else if (appliedProfiles.add(new AbstractMap.SimpleImmutableEntry<org.eclipse.uml2.uml.Package, URI>(rootPackage, profileUri))) {
			ProfileApplication profileApplication = rootPackage.createProfileApplication();
			Profile proxy = (Profile) EcoreUtil
					.create(UMLPackage.Literals.PROFILE);
			((InternalEObject) proxy).eSetProxyURI(profileUri);
			profileApplication.setAppliedProfile(proxy);
			EAnnotation annotation = EcoreFactory.eINSTANCE
					.createEAnnotation();
			annotation.setSource("http://www.eclipse.org/uml2/2.0.0/UML"); //$NON-NLS-1$
			annotation.getReferences().add(profileDefinition);
			profileApplication.getEAnnotations().add(annotation);
		}
	}

	/**
	 * Climbs through containers for as long as the container is a Package. It returns the topmost
	 * package of that chain, even if that package itself sits inside a non-package element.
	 */
	private org.eclipse.uml2.uml.Package getRootPackage(
			org.eclipse.uml2.uml.Package pack) {
		if (pack == null)
			return null;
		EObject parent = pack.eContainer();
		return parent instanceof org.eclipse.uml2.uml.Package ? 
				getRootPackage((org.eclipse.uml2.uml.Package)parent) : pack;
	}

}
