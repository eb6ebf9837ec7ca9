/*
 * Tests EAFactoryContext on a resource that is never loaded, with a TestAdapterFactory and a fresh
 * context from setUp for each test. The tests register elements, packages, attributes, additional
 * rows and guid-only elements, then check lookups by id, guid and object type in both directions,
 * including what replacing and removing a registration leave. Others check that adapting finds an
 * EA adapter already attached, that registering while loading notifies an AddedToEAAdapter once,
 * that being connected needs both a registration and membership in the resource unless unloading,
 * and how keyed data is replaced.
 */
package com.syvilia.bridges.ea.core.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper.TestAdapterFactory;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.Before;
import org.junit.Test;

/**
 * The two-way maps between elements and their EA ids and GUIDs, and the adapters the context
 * attaches.
 */
public class EAFactoryContextTest {

	private EAResourceImpl resource;
	private EAFactoryContext context;

	@Before
	public void setUp() {
		// The file URI is never opened; only the resource object and its contents are used.
		resource = new EAResourceImpl(URI.createFileURI("context.eap"));
		context = new EAFactoryContext(null, resource, resource.getURI(), false, new TestAdapterFactory());
	}

	@Test
	public void idsAndGuidsMapBothWays() {
		final EClass element = EcoreFactory.eINSTANCE.createEClass();
		// addElement returns the adapter it attaches, the same one the adapter factory finds
		// afterwards.
		final EAAdapter adapter = context.addElement(element, 5, "{E}");

		assertSame(element, context.getElementForId(5));
		assertSame(element, context.getObjectForId(EAObjectType.ELEMENT, 5));
		assertSame(element, context.getElementForGuid("{E}"));
		assertEquals(Integer.valueOf(5), context.getIdForElement(element));
		assertEquals("{E}", context.getGuidForElement(element));
		assertEquals(EAObjectType.ELEMENT, context.getObjectType(element));
		// An element registration answers only element lookups: the same id 5 finds nothing among
		// packages.
		assertNull(context.getIdForPackage(element));
		assertNull(context.getPackageForId(5));
		// the adapter knows the context and is the one found later
		assertSame(context, adapter.getEAContext());
		assertSame(adapter, context.getAdapterFactory().adapt(element));
		assertEquals(new IDs("{E}", 5, EAObjectType.ELEMENT), adapter.getIDs());

		// an id given to another element is no longer the first one's
		final EClass other = EcoreFactory.eINSTANCE.createEClass();
		// Registering id 5 again moves it to the new element and clears the first element's id,
		// while the guid {E} still resolves to the first element.
		context.addElement(other, 5, "{O}");
		assertSame(other, context.getElementForId(5));
		assertNull(context.getIdForElement(element));
		assertSame(element, context.getElementForGuid("{E}"));

		// a new registration of another kind replaces the former one (attribute becomes part)
		final EClass property = EcoreFactory.eINSTANCE.createEClass();
		context.addAttribute(property, 9, "{P}");
		// add with ELEMENT ids replaces the attribute registration of the same object: id 9 and
		// the attribute lookups are gone, and id 10 resolves as an element.
		context.add(property, new IDs("{P}", 10, EAObjectType.ELEMENT));
		assertNull(context.getAttributeForId(9));
		assertNull(context.getIdForAttribute(property));
		assertSame(property, context.getElementForId(10));
		assertEquals(EAObjectType.ELEMENT, context.getObjectType(property));
		// Two element ids remain, 5 now held by other and 10, since element lost its id above.
		assertEquals(2, context.getAllElementIDs().size());
		assertTrue(context.getAllAttributeIDs().isEmpty());
	}

	@Test
	public void additionalRowsResolveToTheElementAndGoWithIt() {
		final EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
		context.addPackage(pkg, 3, "{P}");
		// The additional ELEMENT row with id 7 and its own guid resolves to the package, while the
		// package keeps id 3, guid {P} and type PACKAGE as its main registration; the extra ids
		// are the adapter's one redundant IDs entry.
		final EAAdapter adapter = context.addAdditional(pkg, EAObjectType.ELEMENT, "{P-ELEMENT}", 7);

		assertSame(pkg, context.getPackageForId(3));
		assertSame(pkg, context.getElementForId(7));
		assertSame(pkg, context.getElementForGuid("{P-ELEMENT}"));
		assertEquals(Integer.valueOf(7), context.getIdForElement(pkg));
		assertEquals(Integer.valueOf(3), context.getIdForPackage(pkg));
		assertEquals("{P}", context.getGuidForElement(pkg));
		assertEquals(EAObjectType.PACKAGE, context.getObjectType(pkg));
		assertEquals(1, adapter.getRedundantIDs().size());

		// a guid-only element (parameter, region) has a guid and an adapter, but no type
		final EClass parameter = EcoreFactory.eINSTANCE.createEClass();
		// A guid-only registration still returns an EAAdapterImpl but records no object type.
		assertTrue(context.addGuidElement(parameter, "{R}") instanceof EAAdapterImpl);
		assertNull(context.getObjectType(parameter));

		// Removing the package clears its main and its additional registrations and detaches its
		// adapter; the guid-only element is removed with its adapter passed in.
		context.remove(pkg);
		context.remove(parameter, EAAdapterImpl.adapt(parameter));
		assertNull(context.getPackageForId(3));
		assertNull(context.getElementForId(7));
		assertNull(context.getElementForGuid("{P-ELEMENT}"));
		assertNull(context.getElementForGuid("{P}"));
		assertNull(context.getGuidForElement(pkg));
		assertNull(context.getObjectType(pkg));
		assertNull(context.getElementForGuid("{R}"));
		assertTrue(context.getAllElementIDs().isEmpty());
		assertNull(EAAdapterImpl.adapt(pkg));
		assertNull(EAAdapterImpl.adapt(parameter));
		// Removing null must not throw.
		context.remove(null);
	}

	@Test
	public void adaptingFindsAnExistingEAAdapterAndAddingNotifiesWaitingElements() {
		// an EA adapter that does not answer isAdapterForType is found all the same
		final EClass application = EcoreFactory.eINSTANCE.createEClass();
		// A proxy whose boolean methods answer false and all others null, so isAdapterForType is
		// false; the factory still returns it and attaches no second adapter.
		final EAAdapter foreign = (EAAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EAAdapter.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
		application.eAdapters().add(foreign);
		assertSame(foreign, context.getAdapterFactory().adapt(application));
		assertEquals(1, application.eAdapters().size());

		final EClass element = EcoreFactory.eINSTANCE.createEClass();
		final List<String> added = new ArrayList<>();
		element.eAdapters().add(new AddedToEAAdapter() {
			@Override
			protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
				added.add(type + " " + id + " " + guid);
				return true;
			}
		});
		// With loading set, addElement notifies the waiting AddedToEAAdapter with type, id and
		// guid; a second notification no longer reaches it.
		context.setLoading(true);
		context.addElement(element, 11, "{L}");
		assertEquals(1, added.size());
		// The type's string form here is the lower-case word element.
		assertEquals("element 11 {L}", added.get(0));
		context.notifyAddedToEA(element, null, null, null);
		assertEquals(1, added.size());
	}

	@Test
	public void connectedMeansRegisteredAndInTheResource() {
		final EClass element = EcoreFactory.eINSTANCE.createEClass();
		context.addElement(element, 1, "{C}");
		// Registered but not yet in the resource's contents, so not connected.
		assertFalse(context.isEAConnected(element));
		resource.getContents().add(element);
		assertTrue(context.isEAConnected(element));
		final EClass unregistered = EcoreFactory.eINSTANCE.createEClass();
		resource.getContents().add(unregistered);
		assertFalse(context.isEAConnected(unregistered));
		resource.getContents().remove(element);
		// Removed from the contents, the still registered element counts as connected while the
		// unloading flag is set.
		context.setUnloading(true);
		assertTrue(context.isEAConnected(element));
	}

	@Test
	public void dataIsReplacedAndRemovedByKey() {
		// addData returns the value it replaces, null for a new key; after null is put, getData
		// gives null.
		assertNull(context.addData("key", "first"));
		assertEquals("first", context.addData("key", "second"));
		assertEquals("second", context.addData("key", null));
		assertNull(context.getData("key"));
	}
}
