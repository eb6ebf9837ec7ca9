/*
 * Bridges EMF validation to rule methods annotated with EAValidation in the workspace project that
 * owns each model element. For each target, validate loads that project's rules through getRules,
 * then doValidate invokes each rule with the target and turns String results into statuses. The
 * per-project rule lists and the per-class rule instances share one map entry in the constraint's
 * current data, so they persist across targets. getRules must run before getInstances, which
 * throws if that entry does not exist yet.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.validation;

import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;
import com.syvilia.bridges.ea.examples.runtime.internal.quickfix.EADynamicResolutionGenerator;
import com.syvilia.bridges.ea.examples.runtime.internal.utils.EABridgeAnnotationUtils;
import com.syvilia.bridges.ea.examples.runtime.internal.utils.ProjectClassLoader;
import com.syvilia.bridges.ea.examples.runtime.validation.EAValidation;
import com.syvilia.bridges.ea.examples.runtime.validation.Severity;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * The proxy between EMF validation and user defined rules for the model.
 * 
 */
public class EABridgeValidationRule extends AbstractModelConstraint {

	/**
	 * Reported only on a Model target whose project yields no rules, so the hint appears once
	 * instead of on every element.
	 */
	private static final Object NO_RULES_MSG = "No validation rules found. To add a new validation rule, simply add annotation "
			+ EAValidation.class.getSimpleName() + " to a method of a Java class inside your project.";
	/**
	 * Matches type descriptors naming Element, either the simple form QElement; or the qualified
	 * Lorg.eclipse.uml2.uml.Element;, and is passed to the loader together with the annotation.
	 */
	private static final Pattern ELEMENT_TYPE_PATTERN = Pattern.compile("[QL](?:org\\.eclipse\\.uml2\\.uml\\.)?Element;");

	@Override
	public IStatus validate(final IValidationContext ctx) {
		final EObject target = ctx.getTarget();

		final List<Method> rules = getRules(ctx, target);
		if (rules.isEmpty()) {
			// Only a Model gets the missing-rules failure; every other element passes, including a
			// target that has no project at all.
			if (target instanceof Model) {
				return ctx.createFailureStatus(new Object[] { NO_RULES_MSG });
			}
			return ctx.createSuccessStatus();
		}

		final List<IConstraintStatus> results = doValidate(ctx, target, rules);
		// No statuses means every rule passed; a single status is returned as is, and two or more
		// are wrapped in a multi-status.
		if (results.isEmpty())
			return ctx.createSuccessStatus();
		else if (results.size() == 1)
			return results.get(0);
		else
			return ConstraintStatus.createMultiStatus(ctx, results);
	}

	/**
	 * A rule fails by returning a String, which becomes the message; null or any non-String return
	 * counts as a pass. A rule whose class cannot be instantiated, or whose invocation throws, is
	 * logged and skipped, so the remaining rules still run.
	 */
	@SuppressWarnings("unchecked")
	private List<IConstraintStatus> doValidate(IValidationContext ctx, EObject target, List<Method> rules) {
		final List<IConstraintStatus> results = new ArrayList<>(rules.size());
		// One instance per rule class, shared by all its rules and reused for later targets.
		final Map<Class<?>, Object> instances = getInstances(ctx);

		for (final Method rule : rules) {
			final Object instance;
			try {
				instance = getInstance(instances, rule.getDeclaringClass());
			} catch (Exception e) {
				EABridgeExamplesRuntimeActivator.logError(
						"Failed to instantiate rule class '" + rule.getDeclaringClass().getSimpleName() + "'. Make sure it has a public constructor without parameters.", e);
				continue;
			}

			try {
				Object result = rule.invoke(instance, target);
				if (result instanceof String) {
					EAValidation annotation = rule.getAnnotation(EAValidation.class);
					Severity severity = annotation.severity();
					int sev = Severity.warning.equals(severity) ? IStatus.WARNING : IStatus.ERROR;

					final String quickfixString = getQuickfixString(rule, annotation.quickfix());

					results.add(new EAConstraintStatus(ctx, (String) result, sev, quickfixString));
				}
			} catch (Throwable e) {
				EABridgeExamplesRuntimeActivator.logError("Validation rule '" + rule.getDeclaringClass().getSimpleName() + "' failed on model element: "
						+ UMLUtil.getQualifiedText(target), e);
			}
		}
		return results;
	}

	private String getQuickfixString(Method rule, final String[] quickfixIDs) {
		if (quickfixIDs == null || quickfixIDs.length == 0)
			return null;

		return EADynamicResolutionGenerator.createQuickfixString(rule.getDeclaringClass(), quickfixIDs);
	}

	/**
	 * Creates an instance on first use through the no-argument constructor and caches it; a
	 * constructor failure propagates so the caller can skip that rule.
	 */
	private Object getInstance(Map<Class<?>, Object> instances, Class<?> clazz) throws InstantiationException, IllegalAccessException {
		Object instance = instances.get(clazz);
		if (instance != null)
			return instance;

		Object newInstance = clazz.newInstance();
		instances.put(clazz, newInstance);
		return newInstance;
	}

	/**
	 * An empty loaded list is cached as well, so a project without rules is scanned only once
	 * while the constraint data lives.
	 */
	private List<Method> getRules(IValidationContext ctx, EObject target) {
		final IProject project = ProjectClassLoader.getProject(target);
		if (project == null) {
			return Collections.emptyList();
		}

		// have the rules already been loaded for the project of this model element?
		final Map<IProject, List<Method>> projectToRulesMap = getProjectsToRulesMap(ctx);
		List<Method> cachedRules = projectToRulesMap.get(project);
		if (cachedRules != null) {
			return cachedRules;
		}

		final List<Method> rulesToQuickfixes = EABridgeAnnotationUtils.loadAnnotatedMethods(project, EAValidation.class, ELEMENT_TYPE_PATTERN);
		projectToRulesMap.put(project, rulesToQuickfixes);
		return rulesToQuickfixes;
	}

	/**
	 * Reads the value side of the constraint data entry and creates the map on the first call,
	 * because getProjectsToRulesMap leaves that value null.
	 */
	private Map<Class<?>, Object> getInstances(IValidationContext ctx) {
		final Object data = ctx.getCurrentConstraintData();
		if (data instanceof Map.Entry) {
			final Object map = ((Map.Entry) data).getValue();
			if (map instanceof Map) {
				return (Map<Class<?>, Object>) map;
			}
			else {
				final HashMap<Class<?>, Object> newMap = new HashMap<>();
				((Map.Entry) data).setValue(newMap);
				return newMap;
			}
		}

		// Reached only if getRules has not run first, since that call installs the entry.
		throw new IllegalStateException("getProjectsToRulesMap(ctx) should already have created a data entry: " + data);
	}

	// the constraint data is an entry of (project -> rules) as key and (rule class -> instance) as value
	private Map<IProject, List<Method>> getProjectsToRulesMap(IValidationContext ctx) {
		// Returns the key map of an existing entry; otherwise installs a new entry holding an
		// empty project map and a null instance map.
		final Object data = ctx.getCurrentConstraintData();
		if (data instanceof Map.Entry) {
			final Object map = ((Map.Entry) data).getKey();
			if (map instanceof Map) {
				return (Map<IProject, List<Method>>) map;
			}
			else {
				throw new IllegalStateException("getProjectsToRulesMap(ctx) should already have created a data entry: " + data);
			}
		}

		final Map<IProject, List<Method>> map = new HashMap<>();
		ctx.putCurrentConstraintData(new AbstractMap.SimpleEntry<Map<IProject, List<Method>>, Map<Class<?>, Object>>(map, null));
		return map;
	}

}
