/*
 * Registers three workbench checks that build throwaway Java projects in the running workspace and
 * assert on what the examples runtime's builders leave behind. Each check first turns
 * auto-building off and restores the previous setting in its finally block, so only its own
 * explicit builds run. The path is always the same: javaProject creates the project with its
 * natures and classpath, write places Java sources under src, emptyModel or libraryModel puts
 * model/Library.eap in place, a full build runs, and then markers or generated files are read
 * back. The two model-based checks also call BehindLicenceCheck.install first and hand its
 * returned value back to restore at the end. A check returns a one-line summary on success and
 * fails through require or an AssertionError.
 */
package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.examples.runtime.internal.natures.EABridgeCodegenNature;
import com.syvilia.bridges.ea.examples.runtime.internal.natures.EABridgeValidationNature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ide.IDE;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Checks of com.syvilia.bridges.ea.examples.runtime: its builders, natures, marker type and quick fixes in Java
 * projects of the workspace. The first check loads through the front door and ends at the licence check; the others
 * run behind it: while they run, EA models are loaded by a resource factory of this bundle that connects them as core's
 * and uml's test helpers do (see {@link BehindLicenceCheck}); from there the builders, the EMF validation and the
 * quick fixes are the project's own code.
 */
class ExamplesRuntimeChecks {

    /**
     * Type id of the validation markers; marker() searches only this type, including subtypes.
     */
    private static final String MARKER = "com.syvilia.bridges.ea.examples.runtime.validation.diagnostic";
    /**
     * Marker type for models that failed to load: the licence check expects exactly one, and
     * marker() lists these when a validation marker is missing.
     */
    private static final String LOAD_ERROR = "com.syvilia.bridges.ea.core.loaderror";

    /**
     * Source for src/rules/LibraryRules.java. A rule returns null for no marker. For the model
     * from libraryModel, abstract Media gives the error with quick fix id "abstractPrefix", and
     * Book's attribute length gives the warning with no quick fix. Book is not abstract, so it
     * gives nothing. The messages here must match the strings that validationRulesAndQuickfix
     * looks up, character for character.
     */
    private static final String RULES = String.join("\n",
            "package rules;",
            "import com.syvilia.bridges.ea.examples.runtime.validation.EAValidation;",
            "import com.syvilia.bridges.ea.examples.runtime.validation.Quickfix;",
            "import com.syvilia.bridges.ea.examples.runtime.validation.Severity;",
            "import org.eclipse.uml2.uml.Element;",
            "import org.eclipse.uml2.uml.NamedElement;",
            "import org.eclipse.uml2.uml.Property;",
            "public class LibraryRules {",
            "    @EAValidation(severity = Severity.error, quickfix = \"abstractPrefix\")",
            "    public String abstractClassName(Element element) {",
            "        if (element instanceof org.eclipse.uml2.uml.Class && ((org.eclipse.uml2.uml.Class) element).isAbstract()",
            "                && !((NamedElement) element).getName().startsWith(\"Abstract\"))",
            "            return \"Abstract class '\" + ((NamedElement) element).getName() + \"' should start with 'Abstract'\";",
            "        return null;",
            "    }",
            "    @EAValidation(severity = Severity.warning)",
            "    public String lengthAttribute(Element element) {",
            "        if (element instanceof Property && \"length\".equals(((Property) element).getName()))",
            "            return \"Attribute 'length' has no type\";",
            "        return null;",
            "    }",
            "    @Quickfix(id = \"abstractPrefix\", label = \"Add the prefix 'Abstract'\")",
            "    public Boolean fixAbstractClassName(Element element) {",
            "        ((NamedElement) element).setName(\"Abstract\" + ((NamedElement) element).getName());",
            "        return Boolean.TRUE;",
            "    }",
            "}", "");

    /**
     * Source for src/gen/Templates.java. For Media it yields "class Media (abstract)" and for Book
     * "class Book". codegenWritesAndCleans rebuilds the same string from the model to compare, so
     * both places must change together.
     */
    private static final String TEMPLATES = String.join("\n",
            "package gen;",
            "import com.syvilia.bridges.ea.examples.runtime.codegen.EACodegen;",
            "import org.eclipse.uml2.uml.Class;",
            "public class Templates {",
            "    @EACodegen(\"txt\")",
            "    public String generate(Class c) {",
            "        return \"class \" + c.getName() + (c.isAbstract() ? \" (abstract)\" : \"\");",
            "    }",
            "}", "");

    /** Adds the checks to the workbench check's list. */
    void addTo(Map<String, WorkbenchCheck.Check> checks) {
        // The key is the name the check is reported under, and a second put with the same key
        // replaces the first. The method references are bound to this instance.
        checks.put("examples runtime: validation builder marks the licence refusal", this::licenceRefusalMarker);
        checks.put("examples runtime: validation rules give markers, their quick fix changes the model",
                this::validationRulesAndQuickfix);
        checks.put("examples runtime: codegen writes src-gen, a clean empties it", this::codegenWritesAndCleans);
    }

    /** A Java project with the validation nature and an (empty) EA model builds: the model gets the licence refusal. */
    String licenceRefusalMarker() throws Exception {
        // Auto-building is off so that creating the project and the model triggers no builds of
        // its own. The returned earlier value is restored even when a require fails.
        boolean autoBuilding = setAutoBuilding(false);
        try {
            // BehindLicenceCheck is not installed here, so the build loads the model the regular
            // way, and that is what must yield the refusal.
            IProject project = javaProject("examples.licence", EABridgeValidationNature.NATURE_ID);
            // The builder needs only a model file to load, so an empty repository is enough.
            IFile model = emptyModel(project);
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
            // DEPTH_ZERO looks only at the model file itself, and exactly one marker is required,
            // so a duplicate load-error marker also fails the check.
            IMarker[] markers = model.findMarkers(LOAD_ERROR, true, IResource.DEPTH_ZERO);
            require(markers.length == 1, "load-error markers on " + model.getFullPath() + ": " + describe(markers));
            String message = markers[0].getAttribute(IMarker.MESSAGE, "");
            // The "" and -1 defaults make a missing message or severity fail the require instead
            // of throwing.
            require(message.startsWith("Invalid or missing license"), "load-error marker: " + message);
            require(markers[0].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR, "not an error: " + message);
            return markers[0].getType() + " on " + model.getFullPath() + ": " + message;
        } finally {
            setAutoBuilding(autoBuilding);
        }
    }

    /**
     * Behind the licence check: the @EAValidation rules of a Java project with the validation nature, run by its build on
     * a loaded UML model, give markers with the rules' messages and severities; the workbench offers the rule's
     * @Quickfix on its marker (and nothing of it on the other), and running it changes the element in the model.
     */
    String validationRulesAndQuickfix() throws Exception {
        boolean autoBuilding = setAutoBuilding(false);
        // Installed before anything is created or built, because libraryModel itself loads and
        // saves the model. The value returned is kept for restore in the finally block.
        Object factory = BehindLicenceCheck.install();
        try {
            IProject project = javaProject("examples.validation", EABridgeValidationNature.NATURE_ID);
            // Written before the build so that the same FULL_BUILD compiles the rules; write also
            // creates src/rules.
            write(project.getFile("src/rules/LibraryRules.java"), RULES);
            IFile model = libraryModel(project);
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
            // Without compiled rules the builder skips them. Checking here reports the Java errors
            // instead of a puzzling missing marker.
            requireCompiled(project);

            // marker() matches the message exactly and throws if it is absent, so both lookups
            // double as existence checks.
            IMarker abstractMedia = marker(model, "Abstract class 'Media' should start with 'Abstract'");
            IMarker length = marker(model, "Attribute 'length' has no type");
            require(abstractMedia.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR, "severity of "
                    + describe(abstractMedia));
            require(length.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_WARNING, "severity of " + describe(length));

            // as the Problems view asks: every marker, the one without a quick fix first
            IMarkerResolution[] none = IDE.getMarkerHelpRegistry().getResolutions(length);
            IMarkerResolution[] fixes = IDE.getMarkerHelpRegistry().getResolutions(abstractMedia);
            // The warning rule names no quickfix, so nothing may be offered on its marker.
            require(none.length == 0, "quick fixes offered on " + describe(length) + ": " + labels(none));
            require(fixes.length == 1 && fixes[0].getLabel().equals("Add the prefix 'Abstract'"),
                    "quick fixes on " + describe(abstractMedia) + ": " + labels(fixes));
            // Runs fixAbstractClassName on the marker's element. classNames reloads Library.eap
            // into a fresh resource set, so the check passes only if the rename was saved to the
            // file.
            fixes[0].run(abstractMedia);

            List<String> classes = classNames(model);
            // Both conditions are needed: the class must be renamed, not have a second class added
            // beside it.
            require(classes.contains("AbstractMedia") && !classes.contains("Media"), "classes after the quick fix: " + classes);
            return "markers '" + abstractMedia.getAttribute(IMarker.MESSAGE, "") + "' (error), '"
                    + length.getAttribute(IMarker.MESSAGE, "") + "' (warning); quick fix '" + fixes[0].getLabel()
                    + "' run: classes " + classes;
        } finally {
            BehindLicenceCheck.restore(factory);
            setAutoBuilding(autoBuilding);
        }
    }

    /**
     * Behind the licence check: the @EACodegen method of a Java project with the codegen nature writes
     * src-gen/&lt;packages&gt;/&lt;Name&gt;.txt for each class of the loaded model; a clean empties src-gen.
     */
    String codegenWritesAndCleans() throws Exception {
        boolean autoBuilding = setAutoBuilding(false);
        Object factory = BehindLicenceCheck.install();
        try {
            IProject project = javaProject("examples.codegen", EABridgeCodegenNature.NATURE_ID);
            write(project.getFile("src/gen/Templates.java"), TEMPLATES);
            IFile model = libraryModel(project);
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
            requireCompiled(project);

            List<String> written = new ArrayList<>();
            // A fresh resource set reads the model as saved. The expected paths come from the
            // model instead of being hard-coded, so they follow changes to libraryModel.
            Resource resource = new ResourceSetImpl().getResource(uri(model), true);
            try {
                for (Class c : EcoreUtil.<Class> getObjectsByType(allContents(resource), UMLPackage.Literals.CLASS)) {
                    // For Media the path is src-gen/, then the root model's name and "/", then
                    // Library/Media.txt, because packagePath includes every nesting package.
                    String path = "src-gen/" + packagePath(c.getNearestPackage()) + c.getName() + ".txt";
                    IFile file = project.getFile(path);
                    require(file.exists(), path + " not written; src-gen: " + members(project.getFolder("src-gen")));
                    // Decoded with the file's own charset and compared without any trailing
                    // newline, exactly as TEMPLATES returns the text.
                    String text = new String(file.getContents().readAllBytes(), file.getCharset());
                    require(text.equals("class " + c.getName() + (c.isAbstract() ? " (abstract)" : "")),
                            path + ": " + text);
                    written.add(path);
                }
            } finally {
                // Unloaded in finally so the resource is released even when a require inside the
                // loop throws.
                resource.unload();
            }
            // Two, for Media and Book, so a loop that found fewer or more classes than
            // libraryModel created fails here.
            require(written.size() == 2, "classes of the model: " + written);

            // After a clean, src-gen must still exist but be empty; a deleted folder fails as
            // well.
            project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
            IFolder srcGen = project.getFolder("src-gen");
            require(srcGen.exists() && srcGen.members().length == 0, "src-gen after the clean: " + members(srcGen));
            return "written " + written + "; src-gen empty after the clean";
        } finally {
            BehindLicenceCheck.restore(factory);
            setAutoBuilding(autoBuilding);
        }
    }

    // ---- projects ----

    /**
     * A new Java project (source folder src, output bin, the JDK's system library and the bundles the example code
     * compiles against) with the given nature after the Java nature.
     */
    private static IProject javaProject(String name, String nature) throws Exception {
        // A project of the same name left from an earlier run is deleted together with its content
        // (force on), so every run starts empty.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // The Java nature comes first and the examples nature second. A refused description is
        // reported with the message of each child status.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID, nature });
        try {
            project.setDescription(description, null);
        } catch (CoreException e) {
            throw new AssertionError("natures of " + name + ": " + Arrays.stream(e.getStatus().getChildren())
                    .map(IStatus::getMessage).collect(Collectors.toList()), e);
        }
        // src must exist before the classpath's source entry points at it; bin is only named as
        // the output location.
        project.getFolder("src").create(true, true, null);
        IJavaProject javaProject = JavaCore.create(project);
        List<IClasspathEntry> entries = new ArrayList<>();
        entries.add(JavaCore.newSourceEntry(project.getFolder("src").getFullPath()));
        entries.add(JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null));
        for (String bundle : Arrays.asList("com.syvilia.bridges.ea.examples.runtime", "org.eclipse.uml2.uml",
                "org.eclipse.emf.ecore", "org.eclipse.emf.common")) {
            // Each bundle is resolved to its file in the running platform, so the example sources
            // compile against the same classes the builders run with.
            entries.add(JavaCore.newLibraryEntry(new Path(FileLocator.getBundleFile(Platform.getBundle(bundle)).getPath()),
                    null, null));
        }
        javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFolder("bin").getFullPath(), null);
        // getOptions(false) returns only project-specific options, so compliance 17 is set on the
        // project without copying the workspace defaults into it.
        Map<String, String> options = javaProject.getOptions(false);
        JavaCore.setComplianceOptions("17", options);
        javaProject.setOptions(options);
        return project;
    }

    /** The sources compiled without errors (else the builders skip them). */
    static void requireCompiled(IProject project) throws Exception {
        // Java problems anywhere in the project, subtypes included; only errors count, so warnings
        // pass.
        IMarker[] problems = project.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
        List<IMarker> errors = Arrays.stream(problems)
                .filter(m -> m.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR).collect(Collectors.toList());
        require(errors.isEmpty(), "Java problems: " + describe(errors.toArray(new IMarker[0])));
    }

    /** model/Library.eap: a copy of core's empty repository. */
    private static IFile emptyModel(IProject project) throws Exception {
        // create fails if model already exists; every caller works on a project fresh from
        // javaProject, and libraryModel calls this once.
        project.getFolder("model").create(true, true, null);
        IFile model = project.getFile("model/Library.eap");
        // Copies core's packaged empty repository byte for byte; try-with-resources closes the
        // stream.
        try (InputStream template = EAResourceImpl.class.getResourceAsStream("/template/empty.eap")) {
            model.create(template, true, null);
        }
        return model;
    }

    /**
     * model/Library.eap with package Library: the abstract class Media and the class Book with the attribute length,
     * written behind the licence check into an empty repository.
     */
    private static IFile libraryModel(IProject project) throws Exception {
        // Both callers reach this only after BehindLicenceCheck.install, because the model is
        // loaded and saved here.
        IFile model = emptyModel(project);
        Resource resource = new ResourceSetImpl().getResource(uri(model), true);
        Model root = (Model) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.MODEL);
        // Reports the resource's contents and load errors when no Model root is found, which is
        // the first sign of a failed load.
        require(root != null, "no model in " + model.getFullPath() + ": " + resource.getContents() + " " + resource.getErrors());
        Package library = root.createNestedPackage("Library");
        library.createOwnedClass("Media", true);
        // The null type leaves length untyped, matching the warning rule's message.
        library.createOwnedClass("Book", false).createOwnedAttribute("length", null);
        resource.save(null);
        resource.unload();
        // Refreshes the file so the workspace sees its saved content before the build.
        model.refreshLocal(IResource.DEPTH_ZERO, null);
        return model;
    }

    /**
     * Creates missing parent folders first, then the file as UTF-8 bytes; create fails if the file
     * already exists.
     */
    private static void write(IFile file, String text) throws Exception {
        createFolders(file.getParent());
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
    }

    /**
     * Recurses up to the first existing ancestor and creates the folders on the way back down. The
     * project always exists, so the cast only ever meets folders.
     */
    private static void createFolders(IResource folder) throws Exception {
        if (!folder.exists()) {
            createFolders(folder.getParent());
            ((IFolder) folder).create(true, true, null);
        }
    }

    /**
     * The description is changed and set back on the workspace; the earlier value is returned so
     * the caller can restore it.
     */
    private static boolean setAutoBuilding(boolean on) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description = workspace.getDescription();
        boolean was = description.isAutoBuilding();
        description.setAutoBuilding(on);
        workspace.setDescription(description);
        return was;
    }

    // ---- models and markers ----

    private static URI uri(IFile file) {
        // Platform resource URI of the workspace file, with the path encoded.
        return URI.createPlatformResourceURI(file.getFullPath().toString(), true);
    }

    /**
     * getObjectsByType takes a collection, so the tree iterator is copied into a list.
     */
    private static List<EObject> allContents(Resource resource) {
        List<EObject> all = new ArrayList<>();
        resource.getAllContents().forEachRemaining(all::add);
        return all;
    }

    /**
     * Reads the saved state of the file through a fresh resource set and unloads it in finally,
     * even if the lookup throws.
     */
    private static List<String> classNames(IFile model) throws Exception {
        Resource resource = new ResourceSetImpl().getResource(uri(model), true);
        try {
            return EcoreUtil.<Class> getObjectsByType(allContents(resource), UMLPackage.Literals.CLASS).stream()
                    .map(NamedElement::getName).collect(Collectors.toList());
        } finally {
            resource.unload();
        }
    }

    /** The nesting packages' names, outermost first, each followed by "/". */
    private static String packagePath(Package pack) {
        // Stops at a null package. With a root package R holding Library it gives "R/Library/".
        return pack == null ? "" : packagePath(pack.getNestingPackage()) + pack.getName() + "/";
    }

    /**
     * Returns the first marker of MARKER's type whose message is equal. On failure it lists all
     * such markers and the load-error markers on the file, which tells a failed load from a rule
     * that gave no marker.
     */
    static IMarker marker(IFile file, String message) throws Exception {
        IMarker[] markers = file.findMarkers(MARKER, true, IResource.DEPTH_ZERO);
        for (IMarker marker : markers) {
            if (message.equals(marker.getAttribute(IMarker.MESSAGE, ""))) {
                return marker;
            }
        }
        throw new AssertionError("no marker '" + message + "' on " + file.getFullPath() + ": " + describe(markers)
                + "; load errors: " + describe(file.findMarkers(LOAD_ERROR, true, IResource.DEPTH_ZERO)));
    }

    /**
     * Varargs; an empty array gives "[]", and a missing severity shows as -1.
     */
    private static String describe(IMarker... markers) throws Exception {
        List<String> all = new ArrayList<>();
        for (IMarker marker : markers) {
            all.add(marker.getType() + " " + marker.getResource().getName() + " '" + marker.getAttribute(IMarker.MESSAGE, "")
                    + "' severity " + marker.getAttribute(IMarker.SEVERITY, -1));
        }
        return all.toString();
    }

    /**
     * Labels only, for failure messages.
     */
    private static String labels(IMarkerResolution[] resolutions) {
        return Arrays.stream(resolutions).map(IMarkerResolution::getLabel).collect(Collectors.toList()).toString();
    }

    /**
     * accept also visits the folder itself, so a present folder lists itself first; a missing
     * folder gives "[]".
     */
    private static String members(IFolder folder) throws Exception {
        List<String> all = new ArrayList<>();
        if (folder.exists()) {
            // Returning true descends into subfolders, so nested generated files are listed too.
            folder.accept(r -> {
                all.add(r.getProjectRelativePath().toString());
                return true;
            });
        }
        return all.toString();
    }
}
