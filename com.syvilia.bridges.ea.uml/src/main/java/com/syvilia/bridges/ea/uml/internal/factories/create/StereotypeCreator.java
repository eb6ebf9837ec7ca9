package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.IGuidProvider;
import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfilesRegistered;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;
import com.syvilia.bridges.ea.uml.internal.utils.TaggedValueResolver;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.TaggedValueGuidCreator;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Writes and removes stereotype applications in EA: blocks in t_xref Description and
 * t_object.Stereotype, plus the tagged values of their attributes.
 */
public class StereotypeCreator extends AbstractCreator {
	
	/**
	 * Group 1 is one whole stereotype block and group 2 its name, up to the first ';'. A
	 * Description may hold several such blocks back to back.
	 */
	private static final Pattern XREF_STEREOTYPE_PATTERN = Pattern.compile("(@STEREO;Name=(.+?);.*?@ENDSTEREO;)");
	
	/**
	 * Holds both the pathmap URI and its normalized form, because a loaded metamodel resource may
	 * report either one.
	 */
	private static final Set<URI> UML_METAMODEL_URIS = new HashSet<URI>(3) {// 3 or fewer entries so default load factor 0.75 won't cause re-hashing
		private static final long serialVersionUID = 1L;
		{
			final URI uri = URI.createURI("pathmap://UML_METAMODELS/UML.metamodel.uml");
			add(uri);
			add(URIConverter.INSTANCE.normalize(uri));
		}
	};
	
	/**
	 * Applies a batch of stereotype applications. First the Xref rows for all of them are written
	 * in one pass. Only if that succeeds are tagged values written, plus t_object.Stereotype for
	 * "element property" targets. Map keys are the application objects; values pair the element
	 * with its stereotype.
	 */
	public static void insertStereotypes(final EAFactoryContext context, final Map<EObject, Entry<Element, Stereotype>> stereotypeApplications) {
		int count = stereotypeApplications.size();
		List<String> guids = new ArrayList<String>(count);
		List<String> elementTypes = new ArrayList<String>(count);
		List<String> stereotypeNames = new ArrayList<String>(count);
		List<String> profileNames = new ArrayList<String>(count);
		
		for (Entry<EObject, Entry<Element, Stereotype>> stAppEntry : stereotypeApplications.entrySet()) {
			Element element = stAppEntry.getValue().getKey();
			Stereotype stereotype = stAppEntry.getValue().getValue();
			
			// An element type with no mapping throws UnsupportedOperationException here. Nothing
			// catches it in this method, so the whole batch aborts before anything is written.
			String elementType = getXrefStereotypeType(element);
			String guid = getXrefGuidForStereotype(context, element);
			String profileName = getEAProfileName(stereotype);
			String stereotypeName = getEAStereotypeName(stereotype, profileName);
			
			guids.add(guid);
			elementTypes.add(elementType);
			stereotypeNames.add(stereotypeName);
			profileNames.add(profileName);
		}
		
		String error = addXrefStereotypes(context, guids, elementTypes, stereotypeNames, profileNames);
		if (error != null) {
			for (Entry<EObject, Entry<Element, Stereotype>> stAppEntry : stereotypeApplications.entrySet()) {
				Element element = stAppEntry.getValue().getKey();
				// The batch either succeeds or fails as a whole, so the same error is reported on
				// every element in it.
				SaveErrorHandler.reportSaveIssue(null, element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, true,
						error, context);
			}
			// No tagged values are written when the Xref rows could not be stored.
			return;
		}
		
		// add values for the stereotype properties
		for (Entry<EObject, Entry<Element, Stereotype>> stAppEntry : stereotypeApplications.entrySet()) {
			EObject stereotypeApplication = stAppEntry.getKey();
			Element element = stAppEntry.getValue().getKey();
			Stereotype stereotype = stAppEntry.getValue().getValue();
			String elementType = getXrefStereotypeType(element);
			UMLProfileHelper profileHelper = (UMLProfileHelper) context.getData(UMLProfileHelper.DATA_KEY);
			// The key is built from the UML profile name, not the EA profile name. For example,
			// profile "SysML" and stereotype "Block" give "SysML::Block". A null profile name
			// gives "null::Block".
			String stereotypeFqn = new StringBuilder(String.valueOf(stereotype.getProfile().getName())).append("::").append(stereotype.getName()).toString();
			
			for (Property attribute : stereotype.getAllAttributes()) {
				String attributeName = attribute.getName();
				// base_* attributes link the application to the extended element and are never
				// written as tagged values.
				if (attributeName != null && attributeName.startsWith("base_")) {
					continue;// XXX ignore base_* properties while creating the Tagged values (EA handles this with that feature type)
				}
				Object value = getValue(element, stereotype, stereotypeApplication, attributeName);
				if (value != null) {
					String propertyName = profileHelper.mapStereotypePropertyNameToEA(stereotypeFqn, attributeName);
					insertStereotypeTaggedValue(context, element, stereotype, propertyName, value);
				}
			}
			
			if ("element property".equals(elementType)) {
				String guid = getXrefGuidForStereotype(context, element);
				addElementStereotype(context, guid, stereotype);
			}
		}
	}
	
	/**
	 * Set the {@link Element Element's} {@link Stereotype Stereotype} to EA. Modifies the
	 * database by writing into the Xref and Object tables.
	 * 
	 * @param context
	 *            The database context
	 * @param element
	 *            The {@code Element} created to EA
	 * @param stereotype
	 *            The element's {@code Stereotype}
	 */
	@Deprecated
	public static void insertStereotype(final EAFactoryContext context, final Element element, final Stereotype stereotype, final EObject stereotypeApplication) {
		String elementType = getXrefStereotypeType(element);
		String guid = getXrefGuidForStereotype(context, element);
		String profileName = getEAProfileName(stereotype);
		String stereotypeName = getEAStereotypeName(stereotype, profileName);
		String message = addXrefStereotype(context, guid, elementType, stereotypeName, profileName);
		if (message == null) {
			// add values for the stereotype properties
			UMLProfileHelper profileHelper = (UMLProfileHelper) context.getData(UMLProfileHelper.DATA_KEY);
			String stereotypeFqn = new StringBuilder(String.valueOf(stereotype.getProfile().getName())).append("::").append(stereotype.getName()).toString();
			for (Property attribute : stereotype.getAllAttributes()) {
				String attributeName = attribute.getName();
				if (attributeName != null && attributeName.startsWith("base_")) {
					continue;// XXX ignore base_* properties while creating the Tagged values (EA handles this with that feature type)
				}
				Object value = getValue(element, stereotype, stereotypeApplication, attributeName);
				if (value != null) {
					String propertyName = profileHelper.mapStereotypePropertyNameToEA(stereotypeFqn, attributeName);
					insertStereotypeTaggedValue(context, element, stereotype, propertyName, value);
				}
			}
			if ("element property".equals(elementType)) {
				addElementStereotype(context, guid, stereotype);
			}
			return;
		}
		String msg = new StringBuilder("Failed to add stereotype application to database: ").append(message).toString();
		SaveErrorHandler.reportSaveIssue(null, element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, true,
				msg, context);
	}

	/**
	 * A feature on the application object wins. The element's own stereotype value is only read
	 * when there is no application or no matching feature.
	 */
	private static Object getValue(Element element, Stereotype stereotype, EObject stereotypeApplication, String attributeName) {
		if (stereotypeApplication != null) {
			EStructuralFeature feature = TaggedValueResolver.getFeature(attributeName, stereotypeApplication.eClass());
			if (feature != null) {
				return stereotypeApplication.eGet(feature);
			}
		}
		return element.getValue(stereotype, attributeName);
	}
	
	/**
	 * XXX workaround for EA feature also using Stereotypes stored in the object table/column - TODO remove once possible 
	 */
	private static boolean addElementStereotype(EAFactoryContext context, String guid, Stereotype stereotype) {
		try {
			// The t_object Stereotype column is filled only while it is empty. An existing value
			// is never overwritten.
			String stereotypes = (String) context.db.selectSingle("t_object", new StringBuilder("ea_guid='").append(guid).append("'").toString(), "Stereotype");
			if (stereotypes == null || stereotypes.isEmpty()) {
				performUpdate(context, "t_object", new StringBuilder("ea_guid='").append(guid).append("'").toString(),
						new UpdateMap("Stereotype", stereotype.getName()));
			}
			return true;
		} catch (SQLException e) {
			// TODO i18n
			e.printStackTrace();
			return false;
		}
	}

	private static String getEAStereotypeName(Stereotype stereotype, String profileName) {
		if ("EAUML".equals(profileName)) {
			/* EA seems to import the standard profiles and meta-models and uses
			 * first-lower-case names for the general artifacts and stereotypes.
			 * TODO make this configurable or otherwise extensible!
			 */
			return EAFactoryHelper.toFirstLower(stereotype.getName());
		}
		return stereotype.getName();
	}

	/**
	 * Standard-profile stereotypes map to an EA profile, falling back to "StandardProfileL2". Any
	 * exception returns null, which ends up as "null" in the FQName built from it.
	 */
	public static String getEAProfileName(Stereotype stereotype) {
		Profile profile = stereotype.getProfile();
		try {
			Resource profileResource = profile.eResource();
			boolean isUmlStandardProfile = profileResource != null
					&& UMLProfilesRegistered.INSTANCE.umlStandardProfileUris.contains(profileResource.getURI());
			if (isUmlStandardProfile) {
				// got "Standard Profile" stereotype => map it to the EA profile
				String eaProfile = UMLProfilesRegistered.getEAProfileForStandardStereotype(stereotype.getName());
				if (eaProfile != null) {
					return eaProfile;
				}
				return "StandardProfileL2";
			}
			return profile.getName();
		} catch (Exception e) {
			// TODO i18n
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Save the stereotype application for an element list (or just an element's
	 * single stereotype) in the {@code Xref} table.
	 * 
	 * @param guids The list of guids of elements
	 * @param objectTypes The types of each element (as seen in the Xref) -
	 *                    also defines the type of EA object
	 * @param stereotypeNames The name for each stereotype
	 * @param profileNames The profile name for each stereotype
	 * @return {@code null} on successfully adding all stereotypes applications to the database, otherwise an error message.
	 */
	private static String addXrefStereotypes(EAFactoryContext context, List<String> guids, List<String> objectTypes, List<String> stereotypeNames, List<String> profileNames) {
		// A null or empty list counts as success and writes nothing.
		final int count = guids == null ? 0 : guids.size();
		if (count == 0) {
			return null;
		}
		Set<String> updatedGuids = new HashSet<String>();
		try {
			// One query covers every guid: the separator "','" inside "('%s')" yields Client IN
			// ('g1','g2',...).
			IDatabaseAccess.Where where = new IDatabaseAccess.Where("Client IN ('%s')", guids, "','");
			List<Map<String, Object>> rows = context.db.select("t_xref", where, new String[] { "Name", "Client", "Description" });
			for (Map<String, Object> row : rows) {
				if (!"Stereotypes".equals(row.get("Name"))) {
					// other cross-references of the same client
					continue;
				}
				String guid = (String) row.get("Client");
				String existingDescription = (String) row.get("Description");
				Map<String, String> entries = splitDescription(existingDescription, XREF_STEREOTYPE_PATTERN);
				StringBuilder addedDescriptions = new StringBuilder();
				// The four lists are parallel, so each index holding this client guid selects a
				// stereotype and profile that were queued for it.
				for (int index = 0; index < count; index++) {
					if (!guid.equals(guids.get(index))) {
						continue;
					}
					String stereotypeName = stereotypeNames.get(index);
					String profileName = profileNames.get(index);
					// If the stereotype is already listed, nothing is written for it. The map only
					// serves this test; the stored Description is not rewritten from it.
					// (XXX duplicates are forbidden when modifying elements)
					if (!removeStereotypeFromMap(entries, stereotypeName, profileName)) {
						addedDescriptions.append(buildXrefStereotype(stereotypeName, profileName));
					}
				}
				if (addedDescriptions.length() > 0) { // update existing set of stereotype applications
					// only save the modified stereotype list in the description
					UpdateMap updateMap = new UpdateMap();
					// The new blocks are appended after the existing ones. This update matches on
					// Name and Client only, not on Type.
					updateMap.putString("Description", new StringBuilder(String.valueOf(existingDescription)).append(addedDescriptions).toString());
					String updateWhere = String.format("%s='%s' AND %s='%s'", "Name", "Stereotypes", "Client", guid);
					performUpdate(context, "t_xref", updateWhere, updateMap);
				}
				// The guid is marked either way, so the insert phase below skips it.
				updatedGuids.add(guid);
			}
		} catch (Exception e) {
			// TODO i18n
			e.printStackTrace();
			return new StringBuilder("Update existing stereotype applications failed with ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).toString();
		}
		
		// updatedGuids is a set, so addCount counts the distinct guids already handled. Zero means
		// every application already had an Xref row.
		int addCount = count - updatedGuids.size();
		if (addCount <= 0) {
			return null;
		}
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		IGuidProvider guidProvider = extensionManager.getGuidProvider();
		try {
			List<List<Object>> values = new ArrayList<List<Object>>(addCount);
			for (int i = 0; i < count; i++) {
				String guid = guids.get(i);
				if (!updatedGuids.contains(guid)) {
					// not known in t_xref => needs to be added
					String stereotypeName = stereotypeNames.get(i);
					String profileName = profileNames.get(i);
					String stereotypeDescription = buildXrefStereotype(stereotypeName, profileName);
					// Each new Xref row gets its own freshly created guid from the extension's
					// guid provider.
					values.add(Arrays.asList(
							guid, "Stereotypes", stereotypeDescription, "Public", objectTypes.get(i), null, null, guidProvider.createNewGuid(null) 
					));
				}
			}
			// All missing rows are inserted in one call. A failure there is reported for the whole
			// batch.
			performXrefInserts(context, values);
		} catch (Exception e) {
			// TODO i18n
			e.printStackTrace();
			return new StringBuilder("Adding ").append(count - updatedGuids.size())
					.append(" new stereotype applications failed with ").append(e.getClass().getSimpleName())
					.append(": ").append(e.getMessage()).toString();
		}
		return null;
	}
	
	/**
	 * Save the stereotype application in the {@code Xref} table.
	 * 
	 * @param objectType kind of EA element, such as {@code connectorSrcEnd property}. See {@link #getXrefStereotypeType(Element)} for details.
	 * @return {@code null} on success, otherwise an error message.
	 */
	@Deprecated
	private static String addXrefStereotype(EAFactoryContext context, String guid, String objectType, String stereotypeName,
			String profileName) {
		try {
			// Unlike the batch path, this lookup and update also match on Type.
			String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Name", "Stereotypes", "Type", objectType, "Client", guid);
			String existingDescription = (String) context.db.selectSingle("t_xref", where, "Description");
			String stereotypeDescription = buildXrefStereotype(stereotypeName, profileName);
			if (existingDescription != null) { // update existing set of stereotype applications
				Map<String, String> entries = splitDescription(existingDescription, XREF_STEREOTYPE_PATTERN);
				if (removeStereotypeFromMap(entries, stereotypeName, profileName)) {
					// The stereotype is already listed, so this counts as success and nothing is
					// written.
					return null; // ensure it's not being added again (duplicates are forbidden)
				}
				// only save the modified stereotype list in the description
				UpdateMap updateMap = new UpdateMap();
				updateMap.putString("Description", new StringBuilder(existingDescription).append(stereotypeDescription).toString());
				performUpdate(context, "t_xref", where, updateMap);
			} else { // add stereotype cross-reference to element property
				performXrefInsert(context, "Stereotypes", objectType, stereotypeDescription, guid, null, null);
			}
			return null;
		} catch (SQLException e) {
			// TODO i18n
			e.printStackTrace();
			return new StringBuilder("Could not add stereotype '").append(stereotypeName).append("' as ").append(objectType)
					.append(" with guid ").append(guid).append(": ").append(e.getMessage()).toString();
		}
	}

	private static String buildXrefStereotype(String stereotypeName, String profileName) {
		// %1$s reuses the stereotype name. For example, ("Block", "SysML") gives
		// "@STEREO;Name=Block;FQName=SysML::Block;@ENDSTEREO;". This is the block that
		// XREF_STEREOTYPE_PATTERN splits out again, with "Block" as group 2.
		return String.format("@STEREO;Name=%s;FQName=%s::%1$s;@ENDSTEREO;", stereotypeName, profileName);
	}
	
	public static void removeStereotype(EAFactoryContext context, Element element, Stereotype stereotype) {
		// No guid means the element was never written to EA, so there is nothing to remove.
		String guid = context.getGuidForElement(element);
		if (guid == null) {
			return;// nothing to do
		}
		String message = removeXrefStereotype(context, guid, getXrefStereotypeType(element), stereotype);
		if (message == null) {
			// remove the stereotype properties as well
			List<String> props = new ArrayList<String>();
			for (Property property : stereotype.getAllAttributes()) {
				if (!property.getName().startsWith("base_")) {
					props.add(property.getName());
				}
			}
			if (!props.isEmpty()) {
				EAEraser.deleteAnnotation(element, context, props.toArray(new String[props.size()]));
			}
			return;
		}
		// TODO i18n
		System.err.println(new StringBuilder("StereotypeCreator.removeStereotype() failed: ").append(message).toString());
	}
	
	private static String removeXrefStereotype(EAFactoryContext context, String guid, String objectType, Stereotype stereotype) {
		try {
			if ("element property".equals(objectType)) {
				// Special workaround (EAUML stores Stereotypes in the Object table)
				String stereotypes = (String) context.db.selectSingle("t_object",
						new StringBuilder("ea_guid='").append(guid).append("'").toString(), "Stereotype");
				// The column is cleared only when its whole value equals the stereotype name,
				// ignoring case.
				if (stereotypes != null && !stereotypes.isEmpty() && stereotype.getName().equalsIgnoreCase(stereotypes)) {
					performUpdate(context, "t_object", new StringBuilder("ea_guid='").append(guid).append("'").toString(),
							new UpdateMap("Stereotype", ""));
				}
			}
			String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Name", "Stereotypes", "Type", objectType, "Client", guid);
			String existingDescription = (String) context.db.selectSingle("t_xref", where, "Description");
			if (existingDescription != null) {
				Map<String, String> entries = splitDescription(existingDescription, XREF_STEREOTYPE_PATTERN);
				String profileName = getEAProfileName(stereotype);
				String stereotypeName = getEAStereotypeName(stereotype, profileName);
				if (removeStereotypeFromMap(entries, stereotypeName, profileName)) {
					// When no stereotype is left, the Xref row is deleted rather than kept with an
					// empty Description.
					if (entries.isEmpty()) {
						performXrefDelete(context, "Stereotypes", objectType, guid);
					} else { // only save the new description
						// Blocks are joined with no separator, since each already ends with
						// "@ENDSTEREO;".
						String newDescription = JoinStr.join("", entries.values());
						performUpdate(context, "t_xref", where, new UpdateMap("Description", newDescription));
					}
				}
			}
			return null;
		} catch (Exception e) {
			// TODO i18n
			e.printStackTrace();
			return new StringBuilder("Removing stereotype '").append(stereotype.getName()).append("' as ").append(objectType)
					.append(" with guid ").append(guid).append("failed with ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).toString();
		}
	}

	/**
	 * @param entries A map of key value pairs where the key is the name of the stereotype and the value is the serialized UML-view stereotype representation in EA.
	 * @return {@code true} iff the stereotype was removed
	 */
	protected static boolean removeStereotypeFromMap(Map<String, String> entries, String stereotypeName, String profileName) {
		// Removing from the map while iterating its key set is allowed only because the method
		// returns right after. Continuing the loop after a removal would risk a
		// ConcurrentModificationException.
		for (String key : entries.keySet()) {
			// The name matches case-insensitively. If the entry carries an FQName, "profile::name"
			// must also appear in it, ignoring case. For example, ("Block", "SysML") matches an
			// entry containing "FQName=sysml::block". Entries without an FQName match on the name
			// alone.
			if (stereotypeName.equalsIgnoreCase(key)) {
				// case insensitive match - now check for the exact FQ-Name
				final String entry = entries.get(key);
				if (entry.contains("FQName")) {
					// A null profile name becomes the text "null" here, so the FQName check then
					// looks for "null::<name>".
					String fqName = new StringBuilder(String.valueOf(profileName)).append("::").append(stereotypeName).toString();
					if (entry.toLowerCase().contains(fqName.toLowerCase())) {
						entries.remove(key);
						return true;
					}
				} else { // old simple representation without FQName
					entries.remove(key);
					return true;
				}
			}
		}
		return false;
	}
	
// TAGGED VALUES ------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Insert the specified property set in the given element in the database
	 * with given value.
	 * 
	 * @param element
	 *            The {@code Element} to set the property
	 * @param property
	 *            The property
	 * @param value
	 *            The property value
	 */
	public static void insertStereotypeTaggedValue(final EAFactoryContext context, final Element element, final Stereotype stereotype, final String property, final Object value) {
		if (context == null) {
			return;
		}
		// Only the first attribute whose name equals the given property is written. If none
		// matches, nothing is written.
		for (Property attribute : stereotype.getAllAttributes()) {
			if (!attribute.getName().equals(property)) {
				continue;
			}
			// The tag guid is derived from the EA profile name, the name of the stereotype that
			// declares the attribute (possibly a general of this one), and the property name.
			final String tagGuid = TaggedValueGuidCreator.createTaggedValueGuid(getEAProfileName(stereotype), ((NamedElement)attribute.getOwner()).getName(), property);
			List<Element> targets = getCrossRefTargets(context, value);
			// If any referenced element is not in EA yet, the value cannot be written. An issue is
			// reported and the write is deferred to an adapter on each pending target.
			if (!areAllCrossRefTargetsConnected(targets)) {
				final String guid = context.getGuidForElement(element);
				final EAObjectType type = context.getObjectType(element);
				final Integer id = type == null ? null : context.getIdFor(element, type);
				String msg = new StringBuilder("Target must be added to EA model before setting stereotype attribute '").append(property).append("'!").toString();
				reportBrokenEAReference(context, element, guid, type, id, null, msg, true);
				final Adapter adapter = new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType eaType, Integer newId, String newGuid) {
						// One adapter instance is shared by all targets. It writes the value only
						// once every target is connected, then detaches itself from all of them.
						if (areAllCrossRefTargetsConnected(targets)) {
							// all cross-ref targets are written into EA => mark the reported issue as fixed and insert this stereotype property:
							reportFixedEAReferenceIfValid(context, true, guid, null, false, true);
							// The element may have been deleted or disconnected while waiting, in
							// which case nothing is written.
							if (EAResourceUtils.isEAConnectedElement(element)) {
								// EA element not deleted & still active => insert this stereotype property
								try {
									String stringValue = getStringValueOf(context, value, attribute);
									String notes = getNotesValueOf(context, attribute);
									AnnotationCreator.insertTaggedValue(context, element,
											property, stringValue, tagGuid, notes);
								} catch (Exception e) {
									String m = new StringBuilder("Failed to set stereotype property '").append(property).append("' to ")
											.append(eaType).append(" with id: ").append(newId).append("\nException: ").append(e.getMessage()).toString();
									reportBrokenEAReference(context, element, guid, type, id, null, m, true);
								}
							}
							// cleanup obsolete adapter:
							for (Element target : targets) {
								target.eAdapters().remove(this);
							}
						}
						return false;// once and only once
					}
				};
				// add adapter:
				for (Element target : targets) {
					target.eAdapters().add(adapter);
				}
				// return rather than break: nothing is written now; the adapter does it later.
				return; // done - wait for the value to be propagated to EA first
			}
			String stringValue = getStringValueOf(context, value, attribute);
			String notes = getNotesValueOf(context, attribute);
			AnnotationCreator.insertTaggedValue(context, element, property, stringValue, tagGuid, notes);
			break;
		}
	}

	private static boolean areAllCrossRefTargetsConnected(List<Element> targets) {
		if (targets != null) {
			for (Element target : targets) {
				Resource targetResource = target.eResource();
				// Elements in a UML resource whose file name ends with "profile.uml" are not
				// waited for.
				if (targetResource instanceof UMLResource && targetResource.getURI().lastSegment().endsWith("profile.uml")) {
					continue;// ignore references to primitive types and UML Metamodel also for new models
				}
				if (!EAResourceUtils.isEAConnectedElement(target)) {
					return false;// this element isn't added to the database yet
				}
			}
		}
		return true;
	}
	
	private static List<Element> getCrossRefTargets(EAFactoryContext context, Object value) {
		// A list value yields only its elements that count as cross-reference targets. An empty
		// result becomes null, which areAllCrossRefTargetsConnected treats as all connected.
		if (isCrossRefTarget(context, value)) {
			return Collections.singletonList((Element) value);
		}
		if (value instanceof List) {
			ArrayList<Element> result = new ArrayList<Element>();
			for (Object obj : (List<?>)value) {
				if (isCrossRefTarget(context, obj)) {
					result.add((Element) obj);
				}
			}
			return result.isEmpty() ? null : result;
		}
		return null;
	}
	
	private static boolean isCrossRefTarget(EAFactoryContext context, Object obj) {
		if (!(obj instanceof Element)) {
			return false;
		}
		// Elements loaded from platform plugins or pathmaps, such as library primitive types,
		// never need to be in EA first.
		if (obj instanceof EObject && ((EObject)obj).eResource() != null) {
			URI uri = ((EObject)obj).eResource().getURI();
			// ignore primitive- and well-known types, like "int", "boolean", "String" from plugins and pathmaps
			if (uri != null && (uri.isPlatformPlugin() || "pathmap".equalsIgnoreCase(uri.scheme()))) {
				return false;
			}
		}
		if (obj instanceof PrimitiveType && EAPrimitiveTypes.isExternalPrimitiveType(context, (Type)obj)) {
			return false;
		}
		return true;
	}

	/**
	 * For an enumeration with literals A and B and default "A", this yields "Values: A,B\r\n
	 * Default: A\r\n". When nothing applies, it returns null rather than "".
	 */
	public static String getNotesValueOf(final EAFactoryContext context, final Property attribute) {
		if (attribute == null) {
			return null;
		}
		// give a set of possible values for Enumerations and/or the default value as a note for this tag:
		String notes = "";
		if (attribute.getType() instanceof Enumeration) {
			List<EnumerationLiteral> literals = ((Enumeration) attribute.getType()).getOwnedLiterals();
			if (literals.size() > 0) {
				notes = "Values: ";
				for (int i = 0; i < literals.size(); i++) {
					notes += (i == 0 ? "" : ",") + literals.get(i).getName();
				}
				notes += "\r\n";
			}
		} else if (attribute.getType() != null && attribute.getType().getName().equalsIgnoreCase("boolean")) {
			notes = "Values: true,false\r\n";// no localization needed, as the representation will always be English
		}
		if (attribute.getDefault() != null && !attribute.getDefault().isEmpty()) {
			notes += (notes.isEmpty() ? "" : " Default: ") + attribute.getDefault() + "\r\n";
		}
		return notes.isEmpty() ? null : notes;
	}
	
	/**
	 * Converts a stereotype attribute value to its tagged-value text. null gives "" and primitive
	 * types use String.valueOf. Enumerations give literal names joined by ",". Metaclass and
	 * stereotype references give target guids joined by ",", leaving out unresolved ones. Any
	 * other case throws UnsupportedOperationException, including a single reference without a
	 * guid.
	 */
	public static String getStringValueOf(final EAFactoryContext context, final Object value, final Property attribute) {
		if (value == null) {
			return "";
		}
		final Type type = attribute.getType();
		
		if (type instanceof PrimitiveType) {
			return String.valueOf(value);
		}
		if (type instanceof Enumeration) {
			if (value instanceof List<?>) {
				List<?> list = (List<?>)value;
				if (list.isEmpty()) {
					return "";
				}
				List<String> literalNames = new ArrayList<String>(list.size());
				for (Object object : list) {
					literalNames.add(getEnumerationLiteralName(object));
				}
				return JoinStr.join(",", literalNames);
			}
			return getEnumerationLiteralName(value);
		}
		
		if (value instanceof PrimitiveType) {
			if (EAPrimitiveTypes.getLanguageForPrimitiveType(context, (PrimitiveType) value) != null) {
				// Primitive-typed values that map to a language type cannot be stored as a tagged
				// value in EA.
				throw new InEANotSupportedException(new StringBuilder("It is not possible in EA to model a tagged value typed with an internal primitive type like this: ").append(((PrimitiveType)value).getName()).toString());
			}
		}
		
		/*
		 * Handle an exception to the cross-reference lookup = references to meta-classes, 
		 * so tagged values linking to something in the UML meta-model, and references to stereotypes.
		 */
		final boolean isUmlMetaClassType = type instanceof org.eclipse.uml2.uml.Class && UML_METAMODEL_URIS.contains(type.eResource().getURI());
		final boolean isStereotypeType = type instanceof org.eclipse.uml2.uml.Stereotype;
		if (isUmlMetaClassType || isStereotypeType) {
			// values of cross references to objects:
			if (value instanceof List<?>) {
				List<?> list = (List<?>)value;
				if (list.isEmpty()) {
					return "";
				}
				List<String> guids = new ArrayList<String>(list.size());
				for (Object object : list) {
					if (object instanceof Element) {
						String guid = context.getGuidForElement((EObject) object);
						if (guid != null) {
							guids.add(guid);
						} else {
							// TODO i18n
							System.err.println(new StringBuilder("StereotypeCreator.getValueOf() - could not resolve object reference (guid) for stereotype property '").append(attribute.getName()).append("', value: ").append(object).toString());
						}
					}
				}
				return JoinStr.join(",", guids);
			}
			
			if (value instanceof Element) {
				String guid = context.getGuidForElement((EObject) value);
				if (guid != null) {
					return guid;
				}
				// TODO i18n
				System.err.println(new StringBuilder("StereotypeCreator.getValueOf() - could not resolve object reference (guid) for stereotype property '").append(attribute.getName()).append("', value: ").append(value).toString());
			}
		}
		throw new UnsupportedOperationException(new StringBuilder("Please implement a value-to-string converter for type: ").append(type.getName()).toString());
	}

	private static String getEnumerationLiteralName(Object value) {
		if (value instanceof EnumerationLiteral) {
			return ((EnumerationLiteral)value).getName();
		}
		if (value instanceof EEnumLiteral) {
			return ((EEnumLiteral)value).getName();
		}
		return "";
	}
	
// GUID handling / Object type name resolution ---------------------------------------------------------------------------------------------------------------------------------

	private static String getXrefGuidForStereotype(EAFactoryContext context, Element element) {
		// Falls back to the owner's guid for a connector end, or to the association's guid for an
		// association end. Returns null if none of these is known.
		String guid = context.getGuidForElement(element);
		if (guid != null) {
			return guid;
		}
		if (element instanceof ConnectorEnd) {
			return context.getGuidForElement(element.getOwner());
		}
		if (element instanceof Property && ((Property)element).getAssociation() != null) {
			// the stereotype for an association end is modeled on the association itself
			return context.getGuidForElement(((Property)element).getAssociation());
		}
		return null;
	}

	/**
	 * Maps an element to the Xref Type text. A ConnectorEnd or association end is a source or
	 * destination end: the adapter decides if it can, otherwise index 0 in the ends counts as the
	 * source. Other elements use the EA element type name in lower case plus " property"; for
	 * example, a name of "Element" gives "element property".
	 */
	private static String getXrefStereotypeType(Element element) {
		if (element instanceof Parameter) {
			return "parameter property";
		}
		if (element instanceof org.eclipse.uml2.uml.Package) {
			// note: UML model/profile is package too, but EA's Project File is something else, not modeled in this context
			return "element property";
		}
		if (element instanceof ConnectorEnd) {
			EAExtendedConnectorEndAdapter endAdapter = EAExtendedConnectorEndAdapter.adapt(element);
			if (endAdapter != null && (endAdapter.isSourceEnd() || endAdapter.isDestEnd())) {
				return endAdapter.isSourceEnd() ? "connectorSrcEnd property" : "connectorDestEnd property";
			} else { // XXX fall back to the end's position in the connector
				return ((Connector)element.getOwner()).getEnds()
						.indexOf(element) == 0 ? "connectorSrcEnd property" : "connectorDestEnd property";
			}
		} else if (element instanceof Property && ((Property) element).getAssociation() != null) {
			EAExtendedPropertyAdapter endAdapter = EAExtendedPropertyAdapter.adapt(element);
			if (endAdapter != null && endAdapter.isAssociationEnd()) {
				return endAdapter.isSourceEnd() ? "connectorSrcEnd property" : "connectorDestEnd property";
			}
			else {
				// An association property not found among the member ends falls through to the
				// generic element type below.
				int index = ((Property) element).getAssociation().getMemberEnds().indexOf(element);
				if (index >= 0) {
					return index == 0 ? "connectorSrcEnd property" : "connectorDestEnd property";
				}
			}
		}
		EAObjectType eaElementType = EAFactoryHelper.getEAElementType(element);
		if (eaElementType != null) {
			return new StringBuilder(eaElementType.name.toLowerCase()).append(" property").toString();
		}
		throw new UnsupportedOperationException(new StringBuilder("Unknown type for stereotype application: ").append(element.eClass()).toString());
	}
	
}
