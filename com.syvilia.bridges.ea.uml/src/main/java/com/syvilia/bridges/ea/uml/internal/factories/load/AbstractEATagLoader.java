package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAnnotationEAAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.TaggedValueResolver;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Common base class for loaders of tagged values.
 *
 */
@SuppressWarnings("nls")
abstract class AbstractEATagLoader extends AbstractEALoaderWithHash
{
	/**
	 * This is the detail key read from the UML2 annotation of a stereotype feature to match EA tag
	 * names.
	 */
	private static final String ANNOTATION_DETAIL__ORIGINAL_NAME = "originalName";

	private final String table;
	private final String[] tableColumns;
	private final String tagIdColumn;
	private final String tagOwnerIdColumn;
	private final String tagKeyColumn;
	private final String tagValueColumn;
	private final String tagNotesColumn;

	// set externally
	private List<Integer> ids;
	private Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications;

	// statistics
	private int count = 0;

	AbstractEATagLoader(
			EAFactoryContext context,
			List<CrossReference> crossReferences,
			String table,
			String[] tableColumns,
			String tagIdColumn,
			String tagOwnerIdColumn,
			String tagKeyColumn,
			String tagValueColumn,
			String tagNotesColumn)
	{
		super(context, crossReferences);
		this.table = table;
		this.tableColumns = tableColumns;
		this.tagIdColumn = tagIdColumn;
		this.tagOwnerIdColumn = tagOwnerIdColumn;
		this.tagKeyColumn = tagKeyColumn;
		this.tagValueColumn = tagValueColumn;
		this.tagNotesColumn = tagNotesColumn;
	}

	/**
	 * required before loading
	 */
	void setIds(final List<Integer> ids)
	{
		this.ids = ids;
	}

	/**
	 * required before creating tagged values
	 */
	void setStereotypeApplications(final Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications)
	{
		this.stereotypeApplications = stereotypeApplications;
	}

	/**
	 * @return number of successfully loaded and set plain tagged values (i.e. attributes or associations
	 *   with assigned stereotype properties are <strong>not</strong> counted)
	 */
	int getCount()
	{
		return this.count;
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase()
	{
		// This check sits outside the try, so a missing setIds call fails loudly instead of being
		// reported and ignored.
		if (this.ids == null)
			throw new IllegalStateException("IDs must be set before!");
		try
		{
			return loadTags();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			final String msg = "Loading tagged values from database (" + table + ") aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			return Collections.emptyList();
		}
	}

	protected List<Map<String, Object>> loadTags() throws SQLException
	{
		// An empty id list returns at once, as "IN ()" would not be valid SQL.
		if (ids.isEmpty())
			return Collections.emptyList();
		// Ids are joined with "," into the IN clause, e.g. [3, 5] becomes "IN (3,5)".
		final IDatabaseAccess.Where where = new IDatabaseAccess.Where(tagOwnerIdColumn + " IN (%s)", ids, ",");
		return context.db.select(table, where, tableColumns);
	}

	protected abstract EObject getObjectForId(Integer id);

	protected abstract Integer getIdForObject(EObject element);

	@Override
	protected void createModelFromData(final List<Map<String, Object>> data)
	{
		try
		{
			for (final Map<String, Object> row : data)
			{
				final Integer id = (Integer) row.get(tagOwnerIdColumn);
				// Rows whose owner id maps to no object are skipped silently.
				final EObject obj = getObjectForId(id);
				if (obj != null)
					createTaggedValue(obj, row, tagKeyColumn, tagValueColumn, tagNotesColumn);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			final String msg = "Creating classifier tagged values aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, "Creating classifier tagged values aborted due to an unexpected exception!", context);
		}
	}

	protected void createTaggedValue(final EObject element, final Map<String, Object> row, final String colKey, final String colValue, final String colNotes)
	{
		// setStereotypeApplications must be called first, even for elements without stereotypes.
		if (this.stereotypeApplications == null)
			throw new IllegalStateException("Stereotype applications must be set before!");
		if (element == null)
			return;
		// Only EModelElements can hold annotations, so other objects are ignored.
		if (!(element instanceof EModelElement))
			return;
		try
		{
			String key = (String) row.get(colKey);
			String value = (String) row.get(colValue);
			final String notes = (String) row.get(colNotes);
			// The "<memo>" check comes first and applies only when a notes column exists.
			// Otherwise the literal stays as the value. A single blank is read as an empty value.
			if ("<memo>".equals(value) && colNotes != null)
				value = notes;
			else if (" ".equals(value))
				value = "";

			final Integer elementId = tagOwnerIdColumn == null ? null : (Integer) row.get(tagOwnerIdColumn);
			final Integer primaryId = elementId == null ? null : getIdForObject(element);
			// A row counts as redundant when its owner id differs from the id that getIdForObject
			// reports for the same object. For example, owner 17 mapped to an object whose primary
			// id is 12 gives true. Without an owner column, both ids are null, so the row is
			// treated as primary.
			boolean valueOfRedundantElement = !Objects.equals(primaryId, elementId);

			createAnnotationOrStereotypeProperty(element, key, value, notes, valueOfRedundantElement);
		}
		catch (final Exception e)
		{
			final String msg = "Failed to load tagged value with " + tagIdColumn + " = " + row.get(tagIdColumn) + " from " + table;
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}

	/**
	 * Determines whether the given tagged value is a stereotype property or not and adds it
	 * accordingly to EAnnotations / Stereotypes.
	 *
	 * @param element the element, the tagged value belongs to
	 * @param key the tag's key
	 * @param value the tag's value
	 * @param notes the tag's notes
	 * @param valueOfRedundantElement <code>true</code> if the element is a duplicate connector or attribute and the value shouldn't overwrite existing values etc
	 */
	protected void createAnnotationOrStereotypeProperty(final EObject element, final String key, final String value, final String notes, final boolean valueOfRedundantElement)
	{
		// first, try to set a stereotype property
		if (tryCreateStereotypeProperty(element, key, value, valueOfRedundantElement))
			return;
		// when not, fall back to EAnnotation
		setAnnotation(element, key, value, valueOfRedundantElement);
		// offer to extract notes
		final String extractedNotes = StringExtractor.extractTaggedValueNotes(notes);
		// Notes are stored only for tags that fell back to annotations. They use the same key as
		// the tagged value, so a later row with that key replaces them.
		if (!EAFactoryHelper.nullOrEmpty(extractedNotes))
		{
			final EAExtensionManager extensionManager = (EAExtensionManager) this.context.getData(EAExtensionManager.DATA_KEY);
			if (extensionManager.isLoadTaggedValueNotes())
			{
				final EAnnotation noteAnnotation = getOrCreateEAnnotation((EModelElement) element, "http://com.syvilia.bridges.ea.uml/TaggedValueNotes");
				noteAnnotation.getDetails().put(key, extractedNotes);
			}
		}
	}

	/**
	 * Tries to set a stereotype property with a given key.
	 *
	 * @param element the element, the tagged value belongs to
	 * @param key the tag's key
	 * @param value the tag's value
	 * @param valueOfRedundantElement <code>true</code> if it should check whether or not the value has already been set
	 * @return <code>true</code> if a stereotype property has been set
	 */
	private boolean tryCreateStereotypeProperty(
			final EObject element,
			final String key,
			final String value,
			final boolean valueOfRedundantElement)
	{
		final List<EAXrefStereotypeApplication> elementStereotypeApplications = this.stereotypeApplications.get(element);
		// This is not an early exit. The same key may set properties on several stereotype
		// applications of one element, and the annotation fallback runs only if none matched.
		boolean propertySet = false;
		if (elementStereotypeApplications != null)
		{
			for (final EAXrefStereotypeApplication stereotypeApplication : elementStereotypeApplications)
			{
				// The key is reset for each application, because each stereotype has its own key
				// mapping.
				String mappedKey = key;
				if (stereotypeApplication.stereotypeResolver != null)
				{
					final String stereotypeFqn = stereotypeApplication.profileName + "::" + stereotypeApplication.stereotypeName;
					final Map<String, String> map = stereotypeApplication.stereotypeResolver.getStereotypePropertyMap(stereotypeFqn);
					if (map != null)
					{
						final String otherKey = map.get(key);
						if (otherKey != null)
							mappedKey = otherKey;
					}
				}
				final EStructuralFeature feature = stereotypeApplication.stereotypeDefinition.getEStructuralFeature(mappedKey);
				if (feature != null)
				{
					setStereotypeApplicationProperty(element, stereotypeApplication, feature, value, valueOfRedundantElement);
					propertySet = true;
				}
				else
				{
					// When there is no direct feature name match, every feature whose UML
					// "originalName" detail equals the key is set, not just the first.
					for (final EStructuralFeature stProp : stereotypeApplication.stereotypeDefinition.getEStructuralFeatures())
					{
						final String originalName = EcoreUtil.getAnnotation(stProp, "http://www.eclipse.org/uml2/2.0.0/UML", ANNOTATION_DETAIL__ORIGINAL_NAME);
						if (mappedKey.equals(originalName))
						{
							setStereotypeApplicationProperty(element, stereotypeApplication, stProp, value, valueOfRedundantElement);
							propertySet = true;
						}
					}
				}
			}
		}
		return propertySet;
	}

	/**
	 * Sets the given tagged value with the given parameters as an EAnnotation with the
	 * tagged value source to the given element.
	 */
	private void setAnnotation(final EObject element, final String key, String value, final boolean valueOfRedundantElement)
	{
		final EAnnotation annotation = getOrCreateEAnnotation((EModelElement) element, "http://com.syvilia.bridges.ea.uml/TaggedValue");
		// Null becomes empty before the comparison, so a null value and an empty value are treated
		// alike.
		if (value == null)
			value = "";
		if (shouldSetValue(annotation, element, key, value, valueOfRedundantElement))
		{
			// count grows only when a plain tagged value is actually written; stereotype
			// properties never add to it.
			EAResourceUtils.addTaggedValue((EModelElement) element, key, value, !valueOfRedundantElement);
			++count;
		}
	}

	/**
	 * Decides whether or not the value for a certain key should be set. Under the following conditions,
	 * this returns <code>true</code>:
	 * <ul>
	 * <li>always when duplicate tagged value keys are processed</li>
	 * <li>when the key is not already in use</li>
	 * <li>when the referenced element is the primary element and uses a different value</li>
	 * </ul>
	 *
	 * @param annotation the current annotation, where all the tagged values are stored
	 * @param element the element, where the value will be set to
	 * @param key the tag's key
	 * @param value the tag's value
	 * @param valueOfRedundantElement <code>true</code> if it should check whether or not the value has already been set
	 * @return <code>true</code> if the value should be set
	 */
	private boolean shouldSetValue(
			final EAnnotation annotation,
			final EObject element,
			final String key,
			final String value,
			final boolean valueOfRedundantElement)
	{
		final EAExtensionManager extensionManager = (EAExtensionManager) this.context.getData(EAExtensionManager.DATA_KEY);
		// With duplicate keys enabled, every tag is written, whether primary or redundant and
		// whether or not the value is equal.
		if (extensionManager.isLoadDuplicateTaggedValueKeys())
			// always set the value in this case
			return true;

		// both, the primary and the duplicate elements use the same key
		final String existingValue = annotation.getDetails().get(key);
		// A null or empty existing value counts as unset, so even a redundant element may fill it.
		if (EAFactoryHelper.nullOrEmpty(existingValue))
			return true;
		// With equal values nothing is written, even for the primary element. This keeps count and
		// the details from recording the same tag twice.
		if (existingValue.equals(value))
			// same key and value => avoid duplicate set (i.e. colliding hashes)
			return false;
		// For example, existing "A" and new "B": a primary row replaces the value, a redundant row
		// keeps "A".
		if (!valueOfRedundantElement)
			// primary overrides existing
			return true;
		// don't set existing (e.g. for duplicates)
		return false;
	}

	private EAnnotation getOrCreateEAnnotation(final EModelElement element, final String sourceUri)
	{
		// The annotation is reused so that all tags of an element with one source share a single
		// annotation. The adapter is attached only at creation, so it is never added twice.
		EAnnotation existingAnnotation = element.getEAnnotation(sourceUri);
		if (existingAnnotation != null)
			return existingAnnotation;
		final EAnnotation newAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
		newAnnotation.setSource(sourceUri);
		element.getEAnnotations().add(newAnnotation);
		newAnnotation.eAdapters().add(new EAnnotationEAAdapter(context, newAnnotation));
		return newAnnotation;
	}

	/**
	 * Sets a property for an existing {@link EAXrefStereotypeApplication}.
	 * <p>
	 * If the value is a GUID, a corresponding {@link CrossReference} is added to be resolved later
	 * in the loading process.
	 * </p>
	 *
	 * @param element the UML element, to which the tagged value belongs
	 * @param stereotypeApplication the stereotype application, where the tagged value belongs to
	 * @param feature the stereotype property
	 * @param value the value to set to the property
	 * @param valueOfRedundantElement whether this is a value from a duplicate element
	 */
	private void setStereotypeApplicationProperty(
			final EObject element,
			final EAXrefStereotypeApplication stereotypeApplication,
			final EStructuralFeature feature,
			final String value,
			final boolean valueOfRedundantElement)
	{
		final Object typedValue = getTypedObject(element, stereotypeApplication, feature, value);
		if (typedValue != null)
		{
			final EObject stereotypeApplicationObject = stereotypeApplication.getStereotypeApplicationObject();
			try
			{
				// Many-valued properties always append, even for redundant elements, so each row
				// contributes its values. A List result is added element by element.
				if (feature.isMany())
				{
					@SuppressWarnings("unchecked")
					final List<Object> list = (List<Object>) stereotypeApplicationObject.eGet(feature);
					if (typedValue instanceof List)
						list.addAll((List<?>) typedValue);
					else
						list.add(typedValue);
				}
				else
				{
					// Single-valued properties from a redundant element are written only if the
					// slot is still null or empty.
					if (valueOfRedundantElement)
					{
						// don't overwrite values set by primary element
						final Object existingValue = stereotypeApplicationObject.eGet(feature);
						if (EAFactoryHelper.nullOrEmpty(existingValue))
							stereotypeApplicationObject.eSet(feature, typedValue);
					}
					else
						stereotypeApplicationObject.eSet(feature, typedValue);
				}
			}
			catch (final Exception e)
			{
				final String message = "Could not set stereotype property: " + stereotypeApplication.stereotypeName + "." + feature.getName() + " = " + value;
				LoadErrorHandler.reportLoadIssue(e, element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, true, message, context);
			}
		}
	}

	/**
	 * Resolves the typed value of a tagged value via {@link TaggedValueResolver}, reports issues using
	 * {@link LoadErrorHandler} and registers cross-references for referenced GUIDs.
	 */
	private Object getTypedObject(
			final EObject element,
			final EAXrefStereotypeApplication stereotypeApplication,
			final EStructuralFeature feature,
			final String value)
	{
		final EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		return TaggedValueResolver.resolveTypedObject(
				element,
				stereotypeApplication.stereotypeName,
				feature,
				value,
				(e, f, s) -> LoadErrorHandler.reportLoadIssue(e, element, f, true, s, context),
				(guid, eaLang) -> addXref(element, feature, stereotypeApplication, guid, eaLang),
				guid -> extensionManager.getGuidProvider().isValidGuid(guid));
	}

	/**
	 * Adds a cross-reference for the stereotype application to be resolved in a later phase
	 *
	 * @param element the UML element, to which the tagged value belongs
	 * @param feature the stereotype property
	 * @param stereotypeApplication the stereotype application, where the tagged value belongs to
	 * @param guid the GUID of the referenced element
	 * @param eaLang the EALang of the referenced element (if available)
	 */
	private void addXref(
			final EObject element,
			final EStructuralFeature feature,
			final EAXrefStereotypeApplication stereotypeApplication,
			final String guid,
			final String eaLang)
	{
		final EObject stApp = stereotypeApplication.getStereotypeApplicationObject();
		// When the resolver reports an EALang, the reference carries the owning element's EALang
		// rather than the reported one. The GUID is trimmed in both branches.
		if (eaLang != null)
		{
			final String lang = AbstractEAElementAdapter.adapt(element).getEALang();
			addXref(new CrossReference(stApp, (EReference) feature, null, guid.trim(), lang));
		}
		else
			addXref(new CrossReference(stApp, (EReference) feature, guid.trim()));
	}
}
