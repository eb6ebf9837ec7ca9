/*
 * Records which model items are hidden, by numeric ID and by GUID, and finds the hidden package
 * name nearest to each. Registrations form a chain: attributes, operations and connectors point to
 * an element, elements point to a package, and packages carry a name, while each registered GUID
 * points directly to its resolved package ID or to null. Packages must be added before their
 * elements, elements before their attributes, operations and connectors, and operations before
 * their parameters; otherwise the link is stored as null or the add throws. Adding an ID or GUID
 * again overwrites the earlier entry.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HiddenIDs {

	/**
	 * Every add method writes here; a null value means the GUID is hidden but has no known hidden
	 * package.
	 */
	private final Map<String, Integer> hiddenGuidsToPackageId = new HashMap<String, Integer>();
	private final Map<Integer, String> hiddenPackageIdToName = new HashMap<Integer, String>();
	private final Map<Integer, Integer> hiddenElementIdToPackageId = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> hiddenAttributeIdToElementId = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> hiddenOperationIdToElementId = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> hiddenConnectorIdToSourceElementId = new HashMap<Integer, Integer>();

	public void addHiddenPackage(Integer id, String guid, String name) {
		if (!IDs.isValidId(id))
			throw new IllegalArgumentException("Invalid package ID: " + id);
		hiddenPackageIdToName.put(id, name);
		hiddenGuidsToPackageId.put(guid, id);
	}

	public void addHiddenElement(Integer id, String guid, Integer packageId) {
		if (!IDs.isValidId(id))
			throw new IllegalArgumentException("Invalid element ID: " + id);
		// An element whose package is invalid or not already registered is still recorded, with a
		// null package, so it counts as hidden but resolves to no package name.
		if (!IDs.isValidId(packageId) || !hiddenPackageIdToName.containsKey(packageId)) {
			hiddenElementIdToPackageId.put(id, null);
			hiddenGuidsToPackageId.put(guid, null);
		} else {
			hiddenElementIdToPackageId.put(id, packageId);
			hiddenGuidsToPackageId.put(guid, packageId);
		}
	}

	public void addHiddenAttribute(Integer id, String guid, Integer elementId) {
		if (!IDs.isValidId(id))
			throw new IllegalArgumentException("invalid attribute ID: " + id);
		if (!IDs.isValidId(elementId))
			throw new IllegalArgumentException("Invalid element ID: " + elementId);
		// The element's package ID, possibly null, is copied to the GUID now, so re-registering
		// the element later does not change what this GUID resolves to, although ID lookups follow
		// the current element entry.
		if (!hiddenElementIdToPackageId.containsKey(elementId))
			throw new IllegalStateException("Unknown element ID: " + elementId);

		hiddenAttributeIdToElementId.put(id, elementId);
		hiddenGuidsToPackageId.put(guid, hiddenElementIdToPackageId.get(elementId));
	}

	public void addHiddenOperationId(Integer id, String guid, Integer elementId) {
		if (!IDs.isValidId(id))
			throw new IllegalArgumentException("invalid operation ID: " + id);
		if (!IDs.isValidId(elementId))
			throw new IllegalArgumentException("Invalid element ID: " + elementId);
		if (!hiddenElementIdToPackageId.containsKey(elementId))
			throw new IllegalStateException("Unknown element ID: " + elementId);

		hiddenOperationIdToElementId.put(id, elementId);
		hiddenGuidsToPackageId.put(guid, hiddenElementIdToPackageId.get(elementId));
	}

	public void addHiddenConnector(Integer id, String guid, Integer hiddenElementId) {
		if (!IDs.isValidId(id))
			throw new IllegalArgumentException("invalid connector ID: " + id);
		// Unlike attributes, an invalid or unregistered source element does not throw; the
		// connector is kept with a null source and resolves to no package name.
		if (!IDs.isValidId(hiddenElementId) || !hiddenElementIdToPackageId.containsKey(hiddenElementId)) {
			hiddenConnectorIdToSourceElementId.put(id, null);
			hiddenGuidsToPackageId.put(guid, null);
		} else {
			hiddenConnectorIdToSourceElementId.put(id, hiddenElementId);
			hiddenGuidsToPackageId.put(guid, hiddenElementIdToPackageId.get(hiddenElementId));
		}
	}

	/**
	 * Stricter than the other adds: the operation's element and that element's package must both
	 * be valid, so a parameter GUID is stored only with a real package ID. Parameters are not kept
	 * by ID, only by GUID.
	 */
	public void addHiddenParameter(String guid, int operationId) {
		if (EAFactoryHelper.nullOrEmpty(guid))
			throw new IllegalArgumentException("GUID invalid: " + operationId);
		if (!IDs.isValidId(operationId))
			throw new IllegalArgumentException("Operation ID invalid: " + operationId);
		Integer elementId = hiddenOperationIdToElementId.get(operationId);
		if (!IDs.isValidId(elementId))
			throw new IllegalStateException("Operation ID " + operationId + " has invalid element ID as owner: " + elementId);
		Integer packageId = hiddenElementIdToPackageId.get(elementId);
		if (!IDs.isValidId(packageId))
			throw new IllegalStateException("Operation ID " + operationId + " owner (element with id " + elementId + ") has invalid package id as owner: " + packageId);
		hiddenGuidsToPackageId.put(guid, packageId);
	}

	/**
	 * Read-only views of the live key sets, so they reflect later additions.
	 */
	public Set<Integer> getHiddenPackageIds() {
		return Collections.unmodifiableSet(hiddenPackageIdToName.keySet());
	}

	public Set<Integer> getHiddenElementIds() {
		return Collections.unmodifiableSet(hiddenElementIdToPackageId.keySet());
	}

	public Set<Integer> getHiddenOperationIds() {
		return Collections.unmodifiableSet(hiddenOperationIdToElementId.keySet());
	}

	/**
	 * Also true for GUIDs stored with a null package, since only the key is checked.
	 */
	public boolean isHiddenGuid(String guid) {
		if (!EAFactoryHelper.nullOrEmpty(guid) && hiddenGuidsToPackageId.containsKey(guid))
			return true;
		return false;
	}

	/**
	 * Returns null both for an unknown GUID and for a hidden GUID without a package; isHiddenGuid
	 * tells them apart.
	 */
	public String getHiddenGuidNearestPackageName(String guid) {
		Integer packageId = hiddenGuidsToPackageId.get(guid);
		return packageId == null ? null : hiddenPackageIdToName.get(packageId);
	}

	public boolean isHiddenPackage(Integer packageId) {
		if (IDs.isValidId(packageId) && hiddenPackageIdToName.containsKey(packageId))
			return true;
		return false;
	}

	public String getHiddenPackageNearestPackageName(Integer packageId) {
		return hiddenPackageIdToName.get(packageId);
	}

	public boolean isHiddenElement(Integer elementId) {
		if (IDs.isValidId(elementId) && hiddenElementIdToPackageId.containsKey(elementId))
			return true;
		return false;
	}

	public boolean isHiddenOperation(Integer operationId) {
		if (IDs.isValidId(operationId) && hiddenOperationIdToElementId.containsKey(operationId))
			return true;
		return false;
	}

	public boolean isHiddenConnector(Integer connectorId) {
		if (IDs.isValidId(connectorId) && hiddenConnectorIdToSourceElementId.containsKey(connectorId))
			return true;
		return false;
	}

	public String getHiddenElementNearestPackageName(Integer elementId) {
		Integer packageId = hiddenElementIdToPackageId.get(elementId);
		return packageId == null ? null : hiddenPackageIdToName.get(packageId);
	}

	/**
	 * Resolves attribute to element to package to name, e.g. attribute 7 on element 3 in package 1
	 * named "Core" gives "Core"; a null at any step gives null.
	 */
	public String getHiddenAttributeNearestPackageName(Integer attributeId) {
		Integer elementId = hiddenAttributeIdToElementId.get(attributeId);
		if (elementId == null)
			return null;
		Integer packageId = hiddenElementIdToPackageId.get(elementId);
		return packageId == null ? null : hiddenPackageIdToName.get(packageId);
	}

	public String getHiddenOperationNearestPackageName(Integer operationId) {
		Integer elementId = hiddenOperationIdToElementId.get(operationId);
		if (elementId == null)
			return null;
		Integer packageId = hiddenElementIdToPackageId.get(elementId);
		return packageId == null ? null : hiddenPackageIdToName.get(packageId);
	}

	/**
	 * Follows the source element recorded by addHiddenConnector through the same
	 * element-to-package chain.
	 */
	public String getHiddenConnectorNearestPackageName(Integer connectorId) {
		Integer sourceElementId = hiddenConnectorIdToSourceElementId.get(connectorId);
		if (sourceElementId == null)
			return null;
		Integer packageId = hiddenElementIdToPackageId.get(sourceElementId);
		return packageId == null ? null : hiddenPackageIdToName.get(packageId);
	}
}
