/*
 * Finds methods carrying a given annotation in a workspace Java project and loads them as
 * reflective Methods. getAnnotatedTypes walks the project's resources and keeps the primary type
 * of each error-free .java file that has a well-formed annotated method in the JDT model.
 * loadMethods then loads those types through one shared ProjectClassLoader and collects their
 * annotated methods at runtime. A type that fails to load is logged and skipped.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.utils;

import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class EABridgeAnnotationUtils {
	
	/**
	 * Matches JDT signatures for both unresolved and resolved names, e.g. "QString;",
	 * "QCharSequence;" and "Ljava.lang.String;".
	 */
	private static final Pattern STRING_TYPE_PATTERN = Pattern.compile("[QL](?:java\\.lang\\.)?(?:String|CharSequence);");
	
	public static <T extends Annotation> List<Method> loadAnnotatedMethods(IProject iProject, Class<T> annotationClass,Pattern parameterTypePattern) {
		IJavaProject project = JavaCore.create(iProject);
		List<IType> annotatedTypes = getAnnotatedTypes(iProject, project,annotationClass,parameterTypePattern);
		List<Method> methods = loadMethods(annotatedTypes, project, annotationClass);
		return methods;
	}

	private static <T extends Annotation> List<Method> loadMethods(List<IType> annotatedTypes, IJavaProject javaProject,Class<T> annotationClass) {
		List<Method> methods = new ArrayList<Method>();
		ProjectClassLoader classLoader = null;
		for (IType type : annotatedTypes) {	
			// This throw is outside the try below, so a single binary type aborts the whole lookup
			// instead of being logged.
			if (type.isBinary()) {
				// TODO support binary entries
				// see 'org.eclipse.sphinx.emf.mwe.dynamic.operations.BasicWorkflowRunnerOperation'
				throw new UnsupportedOperationException("Not implemented; see 'org.eclipse.sphinx.emf.mwe.dynamic.operations.BasicWorkflowRunnerOperation' how to do this.");
			} 
			
			// The loader is created only once at least one source type is found, and is shared by
			// all types.
			if (classLoader == null) {
				classLoader = new ProjectClassLoader(javaProject);
			}
				
			try {
				// A failure for one type is logged and the remaining types are still processed.
				methods.addAll(loadAnnotatedMethods(classLoader, type, annotationClass));
			} catch (Exception e) {
				EABridgeExamplesRuntimeActivator.logError(
						"Failed to load validation rules from class: " + type.getFullyQualifiedName(), e);
			}
		}
		return methods;
	}

	private static <T extends Annotation> List<Method> loadAnnotatedMethods(ProjectClassLoader classLoader, IType type,Class<T> annotationClass)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String typeName = type.getFullyQualifiedName();

		Class<?> clazz = classLoader.loadClass(typeName);
		List<Method> methods = new ArrayList<Method>();
		for (Method method : clazz.getDeclaredMethods()) {
			// No signature check happens here; the JDT pass only decides which types are loaded,
			// and every method with the annotation is kept.
			T annotation = method.getAnnotation(annotationClass);
			if (annotation != null) {
				methods.add(method);
			}
		}

		return methods;

	}

	private static List<IType> getAnnotatedTypes(final IProject iProject, final IJavaProject project, final Class<? extends Annotation> annotationClass,final  Pattern parameterTypePattern) {

		final List<IType> annotatedTypes = new ArrayList<IType>();
		try {
			iProject.accept(resource -> {
				try {
					if (resource instanceof IFile) {
						
						if (!"java".equals(resource.getFileExtension())) {
							return true;
						}
						// skip files with compile errors
						int maxSeverity = resource.findMaxProblemSeverity(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, false, IResource.DEPTH_INFINITE);
						// Warnings and infos pass; only files with error severity are skipped.
						boolean isOk = maxSeverity < IMarker.SEVERITY_ERROR;
						if (!isOk) {
							return true;
						}
						// Resolves the file to its Java element, whatever the depth of its source folder.
						IJavaElement element = JavaCore.create(resource);

						if (element instanceof ICompilationUnit) {
							IType type = ((ICompilationUnit) element).findPrimaryType();

							if (hasEABridgeAnnotatedMethod(type, annotationClass.getSimpleName(), parameterTypePattern)) {
								annotatedTypes.add(type);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true only for containers makes the visitor descend into folders but
				// not past files.
				return resource instanceof IContainer;
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return annotatedTypes;
	}

	private static boolean hasEABridgeAnnotatedMethod(IType type, String annotationClassSimpleName, Pattern paraemterTypePattern) throws JavaModelException {

		if (type == null)
			return false;

		for (IMethod method : type.getMethods()) {
			// The annotation is matched by simple name, so any annotation with that simple name
			// counts.
			IAnnotation annotation = method.getAnnotation(annotationClassSimpleName);
			if (annotation.exists()) {
				boolean stringReturnType = STRING_TYPE_PATTERN.matcher(method.getReturnType()).matches();
				// Methods with zero or several parameters fail without consulting the caller's
				// pattern.
				boolean singleElementParameter = method.getNumberOfParameters() != 1 ? false
						: paraemterTypePattern.matcher(method.getParameterTypes()[0]).matches();

				// A bad return type is reported first; the parameter problem is logged only when
				// the return type is fine, and the loop moves on to the next method.
				if (!stringReturnType) {
					EABridgeExamplesRuntimeActivator.logError(String.format(
							"Method %s#%s has @%s annotation, so it should have 'String' as return type, not: %s",
							type.getFullyQualifiedName(), method.getElementName(), annotationClassSimpleName,
							method.getReturnType()));
				} else if (!singleElementParameter) {
					EABridgeExamplesRuntimeActivator.logError(String.format(
							"Method %s#%s has @%s annotation, so it should have a single parameter of type UML 'Element', not: %s",
							type.getFullyQualifiedName(), method.getElementName(), annotationClassSimpleName,
							Arrays.toString(method.getParameterTypes())));
				} else {
					// One method with a valid signature is enough to select the type.
					return true;
				}
			}
		}
		return false;
	}

}
