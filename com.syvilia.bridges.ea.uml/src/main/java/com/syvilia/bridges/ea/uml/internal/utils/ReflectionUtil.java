/*
 * Static reflection helpers: invoke calls a method declared on the given class and restores its
 * accessible flag afterwards. getDeclaredMethod finds a method by name, searching superclasses
 * too.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	public static <T> T invoke(Class<?> declaringClass, String declaredMethod, Object instance)
			throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		return invoke(declaringClass, declaredMethod, new Class<?>[0], instance);
	}

	public static <T> T invoke(Class<?> declaringClass, String declaredMethod,
			Class<?>[] parameterTypes, Object instance, Object... args)
			throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// The lookup covers declaringClass alone, not its superclasses, and throws
		// NoSuchMethodException if the method is absent.
		Method method = declaringClass.getDeclaredMethod(declaredMethod, parameterTypes);
		boolean originalAccessible = method.isAccessible();
		try {
			method.setAccessible(true);
			return (T) method.invoke(instance, args);
		} finally {
			method.setAccessible(originalAccessible);
		}
	}

	public static Method getDeclaredMethod(Class<?> clazz, String methodName) {
		if (clazz == null) {
			return null;
		}
		// The first method with a matching name wins, whatever its parameters.
		for (Method method : clazz.getDeclaredMethods()) {
			if (methodName.equals(method.getName())) {
				return method;
			}
		}
		// The recursion stops when the superclass is null, giving null if no class in the chain
		// declares the name.
		return getDeclaredMethod(clazz.getSuperclass(), methodName);
	}
}
