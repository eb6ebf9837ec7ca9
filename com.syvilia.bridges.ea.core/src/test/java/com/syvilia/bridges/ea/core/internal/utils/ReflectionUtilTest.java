/*
 * Checks that ReflectionUtil.getPrivateFieldValue finds the private next field that chains two
 * ENotificationImpl objects after add, and that it returns null for an unknown field name or a
 * null object.
 */
package com.syvilia.bridges.ea.core.internal.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.junit.Test;

/**
 * Fields are read where a super class declares them, as EAAdapterImpl reads the chained
 * notification of an EMF notification.
 */
public class ReflectionUtilTest {

	@Test
	public void privateFieldsOfSuperClassesAreRead() {
		final ENotificationImpl first = new ENotificationImpl(
				(InternalEObject) EcoreFactory.eINSTANCE.createEClass(), Notification.SET, 0, null, "a");
		final ENotificationImpl second = new ENotificationImpl(
				(InternalEObject) EcoreFactory.eINSTANCE.createEClass(), Notification.SET, 0, null, "b");
		// The notifiers differ, so add chains the second notification as next of the first.
		first.add(second);
		assertSame(second, ReflectionUtil.getPrivateFieldValue(first, "next"));
		assertNull(ReflectionUtil.getPrivateFieldValue(first, "noSuchField"));
		assertNull(ReflectionUtil.getPrivateFieldValue(null, "next"));
	}
}
