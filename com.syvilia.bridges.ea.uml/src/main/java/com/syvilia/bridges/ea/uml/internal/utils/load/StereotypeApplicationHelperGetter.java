package com.syvilia.bridges.ea.uml.internal.utils.load;

import java.lang.reflect.Method;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Class that is taking the instance of {@link UMLUtil.StereotypeApplicationHelper} depending on
 * what the available UML library provides.
 *
 */
public class StereotypeApplicationHelperGetter {

	/**
	 * The method takes the instance of {@link UMLUtil.StereotypeApplicationHelper} for the given
	 * notifier if a static <code>getInstance(Notifier)</code> method is available; otherwise the
	 * singleton {@link UMLUtil.StereotypeApplicationHelper#INSTANCE} is returned.
	 *
	 * @param notifier notifier to get the helper for
	 * @return {@link UMLUtil.StereotypeApplicationHelper} instance for the given notifier
	 */
	public static UMLUtil.StereotypeApplicationHelper getInstance(final Notifier notifier) {
		try {
			Method method;
			// The per-notifier getInstance is looked up reflectively, so this works with UML
			// libraries that lack it. Only a method with exactly one Notifier parameter is used,
			// and it is invoked statically.
			final Method[] methods = UMLUtil.StereotypeApplicationHelper.class.getDeclaredMethods();
			for (int index = 0; index < methods.length; index++) {
				method = methods[index];
				if ("getInstance".equals(method.getName())) {
					if (method.getParameterTypes().length == 1 && Notifier.class.equals(method.getParameterTypes()[0])) {
						return (UMLUtil.StereotypeApplicationHelper) method.invoke(null, notifier);
					}
				}
			}
		} catch (Throwable t) {
			// ignore and just take the default
		}

		// This fallback is used when no matching method exists or reflection fails for any reason,
		// because the catch swallows every Throwable.
		final UMLUtil.StereotypeApplicationHelper singletonInstance = UMLUtil.StereotypeApplicationHelper.INSTANCE;
		return singletonInstance;
	}

}
