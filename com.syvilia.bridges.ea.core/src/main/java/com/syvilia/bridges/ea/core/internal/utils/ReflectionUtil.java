package com.syvilia.bridges.ea.core.internal.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods that are not accessible, such as private members of library
 * classes.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * Returns the value of the field with the given name, declared by the object's class or by one
	 * of its super classes (the nearest declaration wins). Null if the object is null, no such field
	 * exists or it cannot be read.
	 */
	public static Object getPrivateFieldValue(Object object, String fieldName) {
		if (object == null || fieldName == null) {
			return null;
		}
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			final Field field;
			try {
				field = type.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				continue;
			}
			try {
				field.setAccessible(true);
				return field.get(object);
			} catch (RuntimeException | IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Calls the method without parameters that the given class declares itself.
	 */
	public static <T> T invoke(Class<?> declaringClass, String declaredMethod, Object instance)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invoke(declaringClass, declaredMethod, new Class<?>[0], instance);
	}

	/**
	 * Calls the method with the given parameter types that the given class declares itself;
	 * instance is null for a static method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invoke(Class<?> declaringClass, String declaredMethod, Class<?>[] parameterTypes,
			Object instance, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		final Method method = declaringClass.getDeclaredMethod(declaredMethod, parameterTypes);
		method.setAccessible(true);
		return (T) method.invoke(instance, args);
	}
}
