package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * A map for table entries which require a GUID.
 *
 */
final public class InsertionMap extends UpdateMap {

	/**
	 * Either a caller-supplied value, NO_GUID, or a newly generated GUID. Never null.
	 */
	public final String guid;

	/**
	 * Constant for a GUID that is not stored in the map.
	 */
	public static final String NO_GUID = "<NO_GUID>"; //$NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * @param eaObjectType non-null type hint, null for none
	 * @param guid GUID, {@link #NO_GUID}, or null for a generated one
	 * @param guidColumn GUID column name, null for default ("ea_guid")
	 * @param element 
	 * @param eaDataProvider
	 */
	public InsertionMap(EAObjectType eaObjectType, String guid, String guidColumn, Element element, EAFactoryContext eaDataProvider) {
		super(eaObjectType);
		// A GUID is generated only for a null argument. NO_GUID is kept as is.
		this.guid = (guid != null) ? guid : (createNewGuid(element, eaDataProvider));
		// Compares the argument, not the field: with NO_GUID no GUID column is written at all.
		if (!NO_GUID.equals(guid)) {
			putString(guidColumn == null ? "ea_guid" : guidColumn, this.guid);
		}
	}

	/**
	 * Constructor, assumes "ea_guid" column.
	 * 
	 * @param eaObjectType non-null type hint, null for none
	 * @param guid GUID, {@link #NO_GUID}, or null for a generated one
	 * @param element 
	 * @param eaDataProvider
	 */
	public InsertionMap(EAObjectType eaObjectType, String guid, Element element, EAFactoryContext eaDataProvider) {
		this(eaObjectType, guid, null, element, eaDataProvider);
	}

	/**
	 * Constructor with generated GUID and "ea_guid" column.
	 * @param eaObjectType non-null type hint, null for none
	 * @param eaDataProvider
	 */
	public InsertionMap(EAObjectType eaObjectType, Element element, EAFactoryContext eaDataProvider) {
		this(eaObjectType, null, null, element, eaDataProvider);
	}

	/**
	 * Constructor with generated GUID and "ea_guid" column based on <code>dontCareElement</code>.
	 * @param dontCareElement
	 * @param eaDataProvider
	 */
	public InsertionMap(Element dontCareElement, EAFactoryContext eaDataProvider) {
		this(null, null, null, dontCareElement, eaDataProvider);
	}

	/**
	 * Convert an {@link UpdateMap} to an {@link InsertionMap}.
	 * @param updateMap non-null
	 * @param eaDataProvider
	 */
	@SuppressWarnings("nls")
	public InsertionMap(UpdateMap updateMap, EAFactoryContext eaDataProvider) {
		// The GUID comes from the source map, or is generated when the map has none. putAll skips
		// "ea_guid", so the column set by this(...) is not written twice, which checkColumn would
		// reject.
		this(updateMap.eaObjectType, (String) updateMap.map().get("ea_guid"), null, eaDataProvider);
		this.putAll(updateMap.map());
	}

	/**
	 * Generate a new GUID for a given EMF element.
	 * @param element 
	 * @param context
	 * @return the new GUID from the extension manager's GUID provider
	 */
	public static String createNewGuid(EObject element, EAFactoryContext context) {
		// The context must carry an EAExtensionManager under DATA_KEY. It supplies the GUID
		// provider.
		EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
		String newGuid = extensionManager.getGuidProvider().createNewGuid(element);
		return newGuid;
	}

}
