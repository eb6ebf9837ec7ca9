/*
 * Base incremental project builder that selects the EA model files to build and passes each one to
 * the subclass's doBuild. From the resource delta it takes EA files that were added or changed,
 * and class files whose methods carry the annotation type given to the constructor. If such a
 * class file changed, or if there is no delta, every EA file in the project is built. The
 * annotation check reads class files through JDT internal APIs, chosen by the version of the JDT
 * bundle and partly called by reflection. The monitor field is set only during build and lets the
 * visitors stop on cancel.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.builders;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.compiler.env.IBinaryAnnotation;
import org.eclipse.jdt.internal.compiler.env.IBinaryMethod;
import org.eclipse.jdt.internal.compiler.env.IBinaryType;
import org.eclipse.jdt.internal.core.ClassFile;
import org.osgi.framework.Bundle;

public abstract class AbstractEABridgeBuilder extends IncrementalProjectBuilder {

	/**
	 * Dots become slashes, so a.b.Marker is stored as a/b/Marker; it is then found with contains
	 * in the binary annotation type names, which use slashes.
	 */
	private final String buildAnnotationType;
	private IProgressMonitor monitor;
	
	public AbstractEABridgeBuilder(Class<?> buildAnnotationType) {
		this.buildAnnotationType = buildAnnotationType.getCanonicalName().replace('.', '/');
	}

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		// The delta is null when the builder has no earlier state, which leads to a scan of the
		// whole project below.
		IResourceDelta delta = getDelta(getProject());
		this.monitor = monitor == null ? new NullProgressMonitor() : monitor;
		try {
			Collection<IFile> files = getEapFilesForBuild(delta);
			for (IFile file : files) {
				doBuild(file, monitor);
			}
			return null;
		} finally {
			this.monitor = null;
		}
	}
	
	protected abstract void doBuild(IFile file, IProgressMonitor monitor);
	
	/**
	 * Returns a set, so an EA file reached by both the delta and the project scan is built once.
	 */
	private Collection<IFile> getEapFilesForBuild(IResourceDelta delta) throws CoreException {
		Set<IFile> eapFiles = new HashSet<>();
		if (delta != null) {
			List<IFile> classFiles = new ArrayList<>();
			delta.accept((childDelta) -> {
				if (monitor != null && monitor.isCanceled()) {
					return false;
				}
				IResource resource = childDelta.getResource();
				// Removed resources and other kinds of change are skipped.
				switch (childDelta.getKind()) {
				case IResourceDelta.ADDED:
				case IResourceDelta.CHANGED:
					if (resource instanceof IFile) {
						if (EAResourceUtils.isEaFile((IFile) resource)) {
							eapFiles.add((IFile) resource);
						} else if ("class".equalsIgnoreCase(resource.getFileExtension()) && hasBuildAnnotation((IFile) resource)) {
							classFiles.add((IFile) resource);
						}
					}
					break;
				}
				// Returning true makes the visitor descend only into folders and projects.
				return (resource != null && resource instanceof IContainer);
			});
			// A changed annotated class can affect every model, so in that case control falls
			// through to the full scan, which adds to the same set.
			if (classFiles.isEmpty()) {
				if (eapFiles.isEmpty()) {
					return Collections.emptyList();
				}
				return eapFiles;
			}
		}

		getProject().accept((resource) -> {
			if (monitor != null && monitor.isCanceled()) {
				return false;
			} else if (resource instanceof IFile && EAResourceUtils.isEaFile((IFile) resource)) {
				eapFiles.add((IFile) resource);
			}
			return resource instanceof IContainer;
		});
		return eapFiles;
	}

	private boolean hasBuildAnnotation(IFile classIFile) {
		try {
			return internalHasBuildAnnotation(classIFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Any element that is not a JDT ClassFile counts as not annotated.
	 */
	private boolean internalHasBuildAnnotation(IFile classIFile) throws Exception {
		IClassFile file = JavaCore.createClassFileFrom(classIFile);
		if (file instanceof ClassFile) {
			IBinaryMethod[] methods = getMethods((ClassFile) file, classIFile);
			if (methods != null) {
				for (IBinaryMethod method : methods) {
					IBinaryAnnotation[] annotations = method.getAnnotations();
					if (annotations != null) {
						for (IBinaryAnnotation annotation : annotations) {
							if (String.valueOf(annotation.getTypeName()).contains(buildAnnotationType)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private IBinaryMethod[] getMethods(ClassFile classFile, IFile classIFile) throws Exception {
		Bundle jdtBundle = Platform.getBundle("org.eclipse.jdt.core");
		try {
			// A 3.x bundle with minor version below 13 counts as pre-Oxygen; for example 3.12 uses
			// the reflective getBinaryTypeInfo, while 3.13 or 4.x uses BinaryTypeFactory.
			if (isPreOxygen(jdtBundle)) {
				IBinaryType binaryType = getBinaryTypeInfoReflectively(classFile, classIFile);
				return binaryType.getMethods();
			}
			// Oxygen and later: read the type via BinaryTypeFactory, looked up reflectively
			Object binaryTypeDescriptor = invokeReflectively("org.eclipse.jdt.internal.core.nd.java.model.BinaryTypeFactory",
					"createDescriptor", classFile);
			// The second argument to readType is null, so hasMatchingSignature does not check that
			// parameter's type.
			IBinaryType binaryTypeInfo = (IBinaryType) invokeReflectively("org.eclipse.jdt.internal.core.nd.java.model.BinaryTypeFactory",
					"readType", binaryTypeDescriptor, null);
			IBinaryMethod[] methods = (binaryTypeInfo == null) ? null : binaryTypeInfo.getMethods();
			return methods; // null if no binary info could be computed
		} catch (Exception e) {
			System.err.println("AbstractEABridgeBuilder.getMethods() failed for JDT " + jdtBundle.getVersion()
					+ " with a " + e.getClass().getSimpleName() + ": " + e.getMessage());
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
			// An empty array means no annotated methods, so the class file does not trigger a full
			// build.
			return new IBinaryMethod[0];
		}
	}
	
	/**
	 * Takes the first method named getBinaryTypeInfo that has either no parameters or one IFile
	 * parameter, and moves on to the next one if the call throws; returns null if none succeeds.
	 */
	private IBinaryType getBinaryTypeInfoReflectively(ClassFile classFile, IFile classIFile) {
		for (Method method : ((Object) classFile).getClass().getDeclaredMethods()) {
			if ("getBinaryTypeInfo".equals(method.getName())) {
				try {
					if (method.getParameters().length == 0) {
						return (IBinaryType) method.invoke(classFile);
					} else if (method.getParameters().length == 1 && method.getParameterTypes()[0] == IFile.class) {
						return (IBinaryType) method.invoke(classFile, classIFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// try the next
				}
			}
		}
		return null;
	}
	
	/**
	 * Calls a static method, since the target is null, on the first declared method whose
	 * signature matches; returns null if the class is not found, nothing matches, or the call
	 * throws. The cast to T is unchecked.
	 */
	private <T> T invokeReflectively(String className, String methodName, Object... params) {
		try {
			Class<?> clazz = Class.forName(className);
			for (Method method : clazz.getDeclaredMethods()) {
				if (hasMatchingSignature(method, methodName, params)) {
					if (!method.isAccessible()) {
						method.setAccessible(true);
					}
					return (T) method.invoke(null, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For example, the arguments (descriptor, null) match a two-parameter method only if the
	 * descriptor's class can be assigned to the first parameter type; a null argument matches any
	 * type.
	 */
	private boolean hasMatchingSignature(Method method, String methodName, Object... params) {
		if (!method.getName().equals(methodName)) {
			return false;
		} else if (params == null || params.length == 0) {
			// no need to (possibly) access a parameter type
			return method.getParameterCount() == 0;
		} else if (params.length != method.getParameterCount()) {
			return false;
		} 
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				Class<?> expectedType = params[i].getClass();
				Class<?> actualType = method.getParameterTypes()[i];
				if (!actualType.isAssignableFrom(expectedType)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isPreOxygen(Bundle jdtBundle) {
		if (jdtBundle.getVersion().getMajor() == 3 && jdtBundle.getVersion().getMinor() < 13) {
			return true;
		}
		return false;
	}
}
