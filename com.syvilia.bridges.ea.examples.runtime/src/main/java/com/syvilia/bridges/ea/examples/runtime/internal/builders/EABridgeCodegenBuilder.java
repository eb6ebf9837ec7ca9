package com.syvilia.bridges.ea.examples.runtime.internal.builders;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.examples.runtime.codegen.EACodegen;
import com.syvilia.bridges.ea.examples.runtime.codegen.EACodegenFile;
import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;
import com.syvilia.bridges.ea.examples.runtime.internal.utils.EABridgeAnnotationUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Builder to execute {@link EACodegen} methods to generate code during build time. 
 */
public class EABridgeCodegenBuilder extends AbstractEABridgeBuilder {
	
	public static final String BUILDER_ID = "com.syvilia.bridges.ea.examples.runtime.codegen.builder";
	
	/**
	 * Name for the sub folder that will contain the generated files.
	 */
	private static final String GEN_FOLDER = "src-gen";
	
	private final Pattern classifierTypePattern;
	private final List<String> supportedClassifierNames;
	
	public EABridgeCodegenBuilder() {
		super(EACodegen.class);
		supportedClassifierNames = IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES.stream()
				.map(t -> t.getName())
				.collect(Collectors.toList());
		// Builds a regex matching type signatures whose simple name is one of the supported UML
		// meta-class names, optionally prefixed with the org.eclipse.uml2.uml package and ending
		// in ';'. For a supported name Class, it matches both "QClass;" and
		// "Lorg.eclipse.uml2.uml.Class;".
		classifierTypePattern = Pattern.compile("[QL](?:org\\.eclipse\\.uml2\\.uml\\.)?(?:" + JoinStr.join("|", supportedClassifierNames) + ");");
	}
	
	
	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// Deletes everything inside src-gen but keeps the folder itself.
		IFolder genFolder = getProject().getFolder(GEN_FOLDER);
		if(genFolder.exists()) {
			for(IResource resource : genFolder.members()) {
				resource.delete(true, null);
			}
		}
	}
	
	
	@Override
	protected void doBuild(IFile file, IProgressMonitor monitor) {
		try {
			Map<Class<? extends PackageableElement>, List<Method>> templates = getCodegenTemplates();
			// Without any annotated template the model file is not even loaded.
			if(templates.isEmpty()) {
				return;
			}
			
			// 1. Load resource
			EAResource resource = EAResourceUtils.loadEAResourceSilent(file, true, monitor);
			
			// 2. Find elements
			Map<PackageableElement, List<Method>> elementsToGenerate = getElementsToGenerate(resource, templates);
			
			// 3. Run Generators
			Map<Class<?>, Object> generatorInstances = new HashMap<>();
			// Iteration order of the HashMap is not defined, so generation order across elements
			// is unspecified.
			for(PackageableElement element: elementsToGenerate.keySet()) {
				for(Method method : elementsToGenerate.get(element)) {
					Object instance = getInstanceOfParentClass(method, generatorInstances);
					if(instance != null) {
						generate(element, instance, method, monitor);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and not rethrown to the build.
			EABridgeExamplesRuntimeActivator.logError("EA Codegen Build failed", e);
		}
	}
	
	
	/**
	 * Generator instances are keyed by declaring class, so all templates of one class share one
	 * instance for every element of this file's build. The map is created anew in each doBuild
	 * call.
	 */
	private Object getInstanceOfParentClass(Method method, Map<Class<?>, Object> generatorInstances) {
		Class<?> clazz = method.getDeclaringClass();
		Object instance = generatorInstances.get(clazz);
		if(instance != null) {
			return instance;
		} else {
			try {
				// Requires a public no-argument constructor. When it fails, the error is logged
				// and null is returned, so the method is skipped for this element.
				Object newInstance = clazz.newInstance();
				generatorInstances.put(clazz, newInstance);
				return newInstance;
			} catch (Exception e) {
				generatorInstances.put(clazz, null);
				EABridgeExamplesRuntimeActivator.logError("Could not instantiate class '" + clazz.getCanonicalName() +
						"', please make sure it has a public constructor without parameters.", e);
			}
		}
		return null;
	}


	private void generate(PackageableElement element, Object generatorInstance, Method method, IProgressMonitor monitor) {
		EACodegen codegen = method.getAnnotation(EACodegen.class);
		CharSequence code;
		try {
			code = (CharSequence) method.invoke(generatorInstance, element);
		} catch (Exception e) {
			logInvocationError(e, generatorInstance, method);
			return;
		}
		String codeString = code == null ? null : code.toString();
		// A null or blank result writes nothing, and any file generated earlier is left untouched.
		if(codeString == null || codeString.trim().isEmpty()) {
			return;
		}
		
		IFile file = getDefaultFileToGenerate(element, codegen, monitor);
		file = adjustFileToGenerate(element, file, generatorInstance, method, monitor);
		if(file == null) {
			return;
		}
		
		try {
			if(!ensureContainerExists(file.getParent(), monitor)) {
				EABridgeExamplesRuntimeActivator.logWarning(String.format(
						"Could not save '%s' because project '%s' is not open.", 
						file.getFullPath().toString(), file.getProject().getName()));
				return;
			}
		} catch (Exception e) {
			EABridgeExamplesRuntimeActivator.logError("Failed to create folder: " + file.getParent(), e);
		}
		
		save(file, codeString, monitor);
	}


	private void save(IFile file, String fileContents, IProgressMonitor monitor) {
		try {
			// Content is encoded with the charset the workspace reports for the file, whether or
			// not the file exists yet.
			InputStream inputStream = new ByteArrayInputStream(fileContents.getBytes(file.getCharset()));
			if(file.exists()) {
				file.setContents(inputStream, true, true, monitor);
			} else {
				file.create(inputStream, true, monitor);
			}
		} catch (Exception e) {
			EABridgeExamplesRuntimeActivator.logError(String.format("Failed to save file '%s'", file.getFullPath().toString()), e);
		}
	}


	/**
	 * Calculate the default folder and file name for the generated file. The file name consists
	 * of the name of the the passed element and the extension defined in {@link EACodegen#value()}.
	 * <p>
	 * The passed element's package represents the folder path for it. 
	 * 
	 * @param element - the model element
	 * @param codegen - the {@link EACodegen} annotation
	 * @param monitor - optional monitor
	 * @return a file instance or <code>null</code>
	 */
	private IFile getDefaultFileToGenerate(PackageableElement element, EACodegen codegen, IProgressMonitor monitor) {
		// Unnamed elements get no default file. The file mapping methods are still invoked with
		// null and may supply one.
		if(element == null || element.getName() == null || element.getName().trim().isEmpty()) {
			return null;
		}
		
		IProject project = getProject();
		IFolder srcFolder = project.getFolder(GEN_FOLDER);
		// Nesting packages become nested folders, outermost first. Element Foo in package b inside
		// model a with extension "java" yields src-gen/a/b/Foo.java.
		IFolder subFolder = getFolders(srcFolder, element.getNearestPackage(), monitor);
		String fileExtension = codegen.value();
		return subFolder.getFile(element.getName() + (fileExtension == null ? "" : "." + fileExtension));
	}


	/**
	 * Executes all methods annotated with {@link EACodegenFile} inside the generator
	 * class. These methods can then adjust the path or the name of the default file.
	 * 
	 * @param element - the model element
	 * @param file - the default file to generate
	 * @param generatorInstance - instance of generator class
	 * @param generatorMethod - the currently executed generator method
	 * @param monitor - monitor or null
	 * @return File that will be used to save the content or null if it should not be saved at all
	 */
	private IFile adjustFileToGenerate(PackageableElement element, IFile file, Object generatorInstance,
			Method generatorMethod, IProgressMonitor monitor) {
		
		IFile newFile = file;
		List<Method> fileMappingMethods = getFileMappingMethods(element, generatorInstance, generatorMethod);
		for(Method fileMappingMethod : fileMappingMethods) {
			try {
				// Every mapping method receives the default file, not the result of earlier
				// mapping methods. The last method that returns without error decides the file,
				// and a null result means nothing is saved unless a later method returns a file.
				Object result = fileMappingMethod.invoke(generatorInstance, element, file);
				if(result == null || result instanceof IFile) {
					newFile = (IFile) result;
				} else {
					EABridgeExamplesRuntimeActivator.logError(String.format(
							"Method '%s.%s' must return an instance of %s",
							generatorInstance.getClass().getCanonicalName(),
							fileMappingMethod.getName(), IFile.class.getCanonicalName()));
				}
			} catch (Exception e) {
				logInvocationError(e, generatorInstance, fileMappingMethod);
			}
		}
		return newFile;
	}


	private List<Method> getFileMappingMethods(PackageableElement element, 
			Object generatorInstance, Method generatorMethod) {
		Method[] methods = generatorMethod.getDeclaringClass().getMethods();
		List<Method> fileMethods = new LinkedList<>();
		
		// getMethods only returns public methods, including inherited ones. Non-public methods
		// annotated with EACodegenFile are never called.
		for(Method method : methods) {
			EACodegenFile fileAnnotation = method.getAnnotation(EACodegenFile.class);
			if(fileAnnotation == null) {
				continue;
			}
			if(2 != method.getParameterCount()){
				EABridgeExamplesRuntimeActivator.logError(String.format(
						"Method '%s.%s' must have two parameters of type %s (or subtype) and %s",
						generatorInstance.getClass().getCanonicalName(),
						method.getName(), PackageableElement.class.getCanonicalName(), IFile.class.getCanonicalName()));
				continue;
			}
			// element.getClass() is the EMF implementation class, which implements the UML
			// interfaces. A method whose first parameter is any of those interfaces therefore
			// matches. Methods written for other element types are skipped silently rather than
			// reported.
			if(!method.getParameters()[0].getType().isAssignableFrom(element.getClass())) {
				continue;
			}
			if(!method.getParameters()[1].getType().isAssignableFrom(IFile.class)) {
				EABridgeExamplesRuntimeActivator.logError(String.format(
						"Method '%s.%s' must accept an instance of %s as second parameter",
						generatorInstance.getClass().getCanonicalName(),
						method.getName(), IFile.class.getCanonicalName()));
				continue;
			}
			fileMethods.add(method);
		}
		
		return fileMethods;
	}


	/**
	 * For the given UML model package construct nested Folders inside <code>container</code>.
	 * The folders are not created by this method.
	 * 
	 * @param container - parent folder
	 * @param pack - package representing a folder structure
	 * @param monitor - progress monitor
	 * @return new folder instance
	 */
	private IFolder getFolders(IFolder container, Package pack, IProgressMonitor monitor) {
		Package parent = pack.getNestingPackage();
		if(parent != null) {
			container = getFolders(container, parent, monitor);
		}
		return container.getFolder(pack.getName());
	}
	
	
	/**
	 * Returns a boolean indicating if the given container does exist. If it does not exist,
	 * the method creates the container including all nested containers. 
	 * <p>
	 * Note that this is currently only implemented for folders and projects.
	 * 
	 * @throws IllegalArgumentException If the container is wrong type
	 */
	private boolean ensureContainerExists(IContainer container, IProgressMonitor monitor) throws CoreException {
		// Parents are created before children by recursing up to the project. A missing project is
		// created and opened, and a closed project yields false. Any other container type, such as
		// the workspace root, throws.
		if(container instanceof IFolder) {
			if(!container.exists()) {
				if(ensureContainerExists(container.getParent(), monitor)) {
					((IFolder) container).create(true, true, monitor);					
				} else {
					return false;
				}
			}
			return true;
		} else if(container instanceof IProject) {
			IProject project = (IProject) container;
			if(!project.exists()) {
				project.create(null);
				project.open(null);
			}
			return project.isOpen();
		} else if(container == null) {
			return false;
		}
		throw new IllegalArgumentException("Invalid container type: " + container);
		
	}


	/**
	 * Returns a map containing all elements that should be processed (keys) as well as the
	 * call back methods for each element (values). 
	 */
	private Map<PackageableElement, List<Method>> getElementsToGenerate(EAResource resource, 
			Map<Class<? extends PackageableElement>, List<Method>> templates) {
		Map<PackageableElement, List<Method>> elementsToGenerate = new HashMap<PackageableElement, List<Method>>();
		TreeIterator<EObject> iter = resource.getAllContents();
		while(iter.hasNext()) {
			EObject obj = iter.next();
			
			//Check elements
			if(obj instanceof PackageableElement) {
				for(Class<? extends PackageableElement> clazz : templates.keySet()) {
					if(clazz.isInstance(obj)) {
						elementsToGenerate.computeIfAbsent((PackageableElement) obj, k -> new LinkedList<>())
								.addAll(templates.get(clazz));
					}
				}
			}
			
			//Prune all elements that are not needed and can not contain elements to process
			if(!(obj instanceof PackageableElement)) {
				// Pruning skips the whole subtree, so elements nested under a
				// non-PackageableElement are never found.
				iter.prune();
			}
		}
		return elementsToGenerate;
	}
	
	
	/**
	 * Returns a map from model element type to a list of 
	 * methods annotated with "@EACodegen". 
	 */
	private Map<Class<? extends PackageableElement>, List<Method>> getCodegenTemplates() {
		Map<Class<? extends PackageableElement>, List<Method>> templates = new HashMap<>();
		Collection<Method> methods = EABridgeAnnotationUtils.loadAnnotatedMethods(getProject(),
				EACodegen.class, classifierTypePattern);
		for(Method method : methods) {
			// Only methods whose first parameter is a PackageableElement type are kept; all others
			// are dropped without a message.
			Class<?> umlType = method.getParameterTypes()[0];
			if(PackageableElement.class.isAssignableFrom(umlType)) {
				@SuppressWarnings("unchecked")
				Class<? extends PackageableElement> classifierType = 
						(Class<? extends PackageableElement>) umlType;
				MapUtils.addToListMap(templates, classifierType, method);
			}
		}
		return templates;
	}
	
	private void logInvocationError(Exception e, Object generatorInstance, Method method) {
		// Unwraps reflection's wrapper so the log shows the generator's own exception.
		Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
		// A null or empty message is left out. An NPE in my.Gen.gen logs "NullPointerException in:
		// my.Gen.gen", while a message "bad" logs "IllegalStateException (bad) in: my.Gen.gen".
		String msg = cause.getMessage() == null || cause.getMessage().isEmpty() ? "" : " (" + cause.getMessage() + ")";
		EABridgeExamplesRuntimeActivator.logError(String.format("%s%s in: %s.%s", 
				cause.getClass().getSimpleName(),
				msg,
				generatorInstance.getClass().getCanonicalName(),
				method.getName()), cause);
	}
}
