/*
 * Registers named checks into the workbench check's map for the examples' project wizards, the
 * welcome page's runAction links and each step of the cheat sheets those links open, and then
 * verifies what each one left behind. addTo reads the intro content and the cheat sheet XML from
 * the registered bundles and adds the checks in document order. A step looks up its Effect by the
 * action's simple class name and first runs any database edit kept in behind. It then waits for
 * the builds, instantiates and runs the action through run(), and hands the captured Run to the
 * Effect. The factory field is installed by a tutorial's first LoadNewLive step and put back by
 * its last step or by noUnsavedEditor. Each effect checks what earlier steps changed, so the steps
 * must run in the cheat sheet's order.
 */
package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.cheatsheets.ICheatSheetViewer;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks of com.syvilia.bridges.ea.examples.doc and com.syvilia.bridges.ea.examples: the example project wizards
 * install their projects, which the workspace builds; the welcome page's entries (intro/tutorials.xml) open the cheat
 * sheet or the wizard they name; after opening a cheat sheet, every step of it (its action, as the cheat sheet names
 * it) runs on the installed project, in the cheat sheet's order, behind the licence check, and does what its name
 * says. Dialogs a step opens are noted and closed with their default
 * button (Cancel for the Clean dialog, Finish for the Quick Fix dialog, other wizards closed); what a step prints is
 * kept for its check.
 */
class ExamplesChecks {

    /**
     * Contributor name used to find the intro config extension, and the bundle from which every
     * step's action class is loaded.
     */
    private static final String DOC = "com.syvilia.bridges.ea.examples.doc";
    /**
     * Workspace project names; wizardInstalls also compares the name with VALIDATION to choose
     * between checking rule markers and checking regeneration.
     */
    private static final String VALIDATION = "SYVILIA EA-Bridge Live Validation Example Project";
    private static final String CODEGEN = "SYVILIA EA-Bridge Live Codegen Example Project";
    /**
     * Path relative to either example project; both projects carry a model at this same path.
     */
    private static final String MODEL = "model/Library.eap";
    private static final String RULES = "src/com/syvilia/bridges/ea/example/validation/SampleValidationRules.java";
    private static final String TEMPLATE = "src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend";
    private static final String LIBRARY_JAVA = "src-gen/LibraryModel/Library/Library.java";
    private static final String BOOK_JAVA = "src-gen/LibraryModel/Library/Book.java";
    private static final String UML_EDITOR = "com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID";
    private static final String PROBLEMS = "org.eclipse.ui.views.ProblemView";
    private static final String CHEAT_SHEET_VIEW = "org.eclipse.ui.cheatsheets.views.CheatSheetView";
    private static final Pattern REMOVE_XXX = Pattern.compile(".*(?:XXX|\\* \\d\\.|\\* \\*/).*");
    /**
     * Written into the directory named by the WorkbenchCheck.OUT system property.
     */
    private static final String SCREENSHOT = "examples-cheat-sheet.png";

    /** What one run of a step left to look at. */
    private static class Run {
        /**
         * Descriptions of the dialogs the closer timer found, in the order it found them; wizards
         * appear as "wizard 'title' (class)", other dialogs by their shell title.
         */
        final List<String> dialogs = new ArrayList<>();
        /**
         * Both strings are replaced in run's finally block with the UTF-8 decoding of what was
         * teed while the step ran.
         */
        String err = "";
        String out = "";
    }

    /** Looks at what a step did: returns a detail or throws. */
    private interface Effect {
        /**
         * Returns the detail that step() hands back as the check's result, and throws when the
         * step's outcome is not the one expected.
         */
        String check(Run run) throws Exception;
    }

    private final IWorkbench workbench;
    /**
     * Keyed by the action's simple class name and filled by the constructor; step() requires an
     * entry for every action a cheat sheet names, so a new cheat sheet item needs an entry here.
     */
    private final Map<String, Effect> effects = new LinkedHashMap<>();
    /** What runs on the database behind the licence check right before a step (by its action's simple name). */
    private final Map<String, Step> behind = new LinkedHashMap<>();
    /** The resource factory that {@link BehindLicenceCheck#install()} replaced while the validation tutorial runs. */
    private Object factory;

    /**
     * A database edit run before an action, in place of the part of the step that the licence
     * check refuses.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Both maps must be filled before addTo's checks run, because step() only reads them.
     */
    ExamplesChecks(IWorkbench workbench) {
        this.workbench = workbench;
        validationEffects();
        codegenEffects();
    }

    /** Adds the checks to the workbench check's list: the wizards, then the welcome page's entries in their order. */
    void addTo(Map<String, WorkbenchCheck.Check> c) {
        // The two wizard checks come first, so they install and delete their projects before any
        // tutorial installs the same project names.
        c.put("examples: the validation project wizard installs its project",
                () -> wizardInstalls("com.syvilia.bridges.ea.examples.newValidationProjectWizard", VALIDATION, RULES));
        c.put("examples: the codegen project wizard installs its project",
                () -> wizardInstalls("com.syvilia.bridges.ea.examples.newCodegenProjectWizard", CODEGEN, TEMPLATE));
        List<Properties> links;
        // The intro content is read while addTo runs; on failure a single check that rethrows the
        // error takes the place of all link and step checks, so the failure shows when the checks
        // run instead of breaking addTo.
        try {
            links = welcomeLinks();
        } catch (Exception e) {
            c.put("examples: the welcome page's entries", () -> {
                throw e;
            });
            return;
        }
        for (Properties link : links) {
            String name = "examples: welcome '" + link.getProperty("label") + "'";
            // A link with a csId parameter opens a cheat sheet; any other link is treated as a
            // wizard link and checked through its wizardId.
            if (link.getProperty("csId") != null) {
                c.put(name + " opens cheat sheet " + link.getProperty("csId"), () -> opensCheatSheet(link));
                List<String> steps;
                try {
                    // As for the links, a cheat sheet whose steps cannot be read becomes one
                    // rethrowing check, and the loop moves on to the next link.
                    steps = cheatSheetActions(link.getProperty("csId"));
                } catch (Exception e) {
                    c.put(name + ": its cheat sheet's steps", () -> {
                        throw e;
                    });
                    continue;
                }
                for (int i = 0; i < steps.size(); i++) {
                    String action = steps.get(i);
                    // Check names number the steps from 1 and end with the action's simple name;
                    // each lambda captures its own action string.
                    c.put("examples: step " + (i + 1) + " of " + link.getProperty("csId") + ", "
                            + action.substring(action.lastIndexOf('.') + 1), () -> step(action));
                    // The screenshot is queued right after the validation tutorial's first step,
                    // which installs the project it shows, and only when further steps follow.
                    if (i == 0 && steps.size() > 1 && action.endsWith("LoadNewLiveModelValidationExampleAction")) {
                        c.put("examples: screenshot of the cheat sheet beside its installed project",
                                () -> screenshot(VALIDATION, MODEL));
                    }
                }
            } else {
                c.put(name + " opens wizard " + link.getProperty("wizardId"), () -> opensWizard(link));
            }
        }
        // Added last, so it runs after every tutorial's steps and also puts back a factory that a
        // failed last step left installed.
        c.put("examples: the tutorials left no unsaved editor", this::noUnsavedEditor);
    }

    // ---- the wizards and the welcome page ----

    /**
     * The registered new-wizard, run as File > New does it, installs the project, and the workspace builds it behind the
     * licence check (EA models load as {@link BehindLicenceCheck} loads them): its Java compiles, then the validation
     * rules mark model/Library.eap, or the compiled template (xtend-gen) writes src-gen again after a clean. The project
     * is deleted again afterwards.
     */
    private String wizardInstalls(String wizardId, String projectName, String mainFile) throws Exception {
        // The descriptor comes from the same registry that File > New uses; a missing id fails
        // here before anything is deleted or installed.
        IWizardDescriptor descriptor = workbench.getNewWizardRegistry().findWizard(wizardId);
        require(descriptor != null, "no new-wizard " + wizardId);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        // A leftover project is removed first, so the isOpen check below proves that this wizard
        // created the project.
        if (project.exists()) project.delete(true, true, null);
        // install returns the factory it replaced; the finally block puts it back even when a
        // check below fails.
        Object factory = BehindLicenceCheck.install();
        try {
            INewWizard wizard = (INewWizard) descriptor.createWizard();
            wizard.init(workbench, StructuredSelection.EMPTY);
            // create() builds the dialog's shell and pages without opening it, so performFinish
            // runs as pressing Finish would, with no dialog on screen.
            WizardDialog dialog = new WizardDialog(shell(), wizard);
            dialog.create();
            boolean finished = wizard.performFinish();
            dialog.close();
            require(finished, wizardId + ": performFinish returned false");
            require(project.isOpen(), "project not installed: " + projectName);
            IFile main = project.getFile(mainFile);
            require(main.exists() && project.getFile(MODEL).exists(), "missing " + mainFile + " or " + MODEL);
            // The getting-started comment is expected to stay when only the wizard installs the
            // project; the LoadNewLive cheat sheet steps, by contrast, require those lines to be
            // gone.
            require(text(main).contains("XXX"), "the wizard alone keeps the getting-started comment; it is gone from " + mainFile);
            // Builds must be finished before the compiled classes and markers are read.
            syncBuild();
            // The validation project is checked through the markers its rules leave on the model,
            // the codegen project through a clean and a full rebuild.
            String built = compiled(project) + "; " + (VALIDATION.equals(projectName) ? ruleMarkers() : regenerated(project));
            // Natures and the file count are read before the delete, since the handle's contents
            // are gone afterwards.
            String natures = String.join(", ", project.getDescription().getNatureIds());
            int files = count(project);
            project.delete(true, true, null);
            return descriptor.getLabel() + " (" + wizard.getClass().getName() + ") installed '" + projectName + "': "
                    + files + " files, natures " + natures + "; built: " + built;
        } finally {
            BehindLicenceCheck.restore(factory);
        }
    }

    /** The project's Java compiled without errors into bin. */
    private static String compiled(IProject project) throws Exception {
        // The project must first have no compile errors; then every .class file below bin is
        // collected by name, and the visitor returns true so that it descends into the package
        // folders.
        ExamplesRuntimeChecks.requireCompiled(project);
        List<String> classes = new ArrayList<>();
        if (project.getFolder("bin").exists()) project.getFolder("bin").accept(r -> {
            if (r.getName().endsWith(".class")) classes.add(r.getName());
            return true;
        });
        require(!classes.isEmpty(), "nothing compiled into bin");
        return "compiled " + classes;
    }

    /** The rules of SampleValidationRules marked model/Library.eap with their messages and severities. */
    private static String ruleMarkers() throws Exception {
        IFile model = file(VALIDATION, MODEL);
        // marker looks up the marker on the model whose message is the given one.
        IMarker media = ExamplesRuntimeChecks.marker(model, "Abstract class 'Media' should have a name starting with 'Abstract'");
        IMarker length = ExamplesRuntimeChecks.marker(model, "Attribute 'length' of class 'Book' has no type");
        // A default of -1 makes a marker with no severity attribute fail both checks.
        require(media.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR, "not an error: Media");
        require(length.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_WARNING, "not a warning: length");
        return "markers on " + MODEL + ": '" + media.getAttribute(IMarker.MESSAGE, "") + "' (error), '"
                + length.getAttribute(IMarker.MESSAGE, "") + "' (warning)";
    }

    /** A clean empties src-gen; the next build writes the template's classes of the model into it again. */
    private static String regenerated(IProject project) throws Exception {
        // The clean must remove Library.java, which proves that the FULL_BUILD after it writes the
        // files anew.
        project.build(org.eclipse.core.resources.IncrementalProjectBuilder.CLEAN_BUILD, null);
        IFile library = project.getFile(LIBRARY_JAVA);
        require(!library.exists(), "src-gen not emptied by the clean");
        project.build(org.eclipse.core.resources.IncrementalProjectBuilder.FULL_BUILD, null);
        Map<String, String> expected = new LinkedHashMap<>();
        // The expected texts are exact; Book.java's "public void length;" is the field the
        // template writes for the untyped attribute length, which ruleMarkers reports.
        expected.put(LIBRARY_JAVA, "package LibraryModel.Library;\n\npublic class Library {\n\tpublic Media media;\n}\n");
        expected.put("src-gen/LibraryModel/Library/Media.java", "package LibraryModel.Library;\n\npublic class Media {\n\tpublic String title;\n}\n");
        expected.put(BOOK_JAVA, "package LibraryModel.Library;\n\npublic class Book {\n\tpublic BookCategory category;\n\tpublic void length;\n}\n");
        for (Map.Entry<String, String> file : expected.entrySet()) {
            IFile generated = project.getFile(file.getKey());
            require(generated.exists(), file.getKey() + " not written");
            // CRLF is turned into LF before comparing, so generated files match on any
            // line-separator setting; the map's insertion order sets the order of the report.
            String text = text(generated).replace("\r\n", "\n");
            require(text.equals(file.getValue()), file.getKey() + ": " + text);
        }
        return "after a clean, src-gen written again: " + expected.keySet();
    }

    /** OpenCheatSheetIntroAction, with the link's parameters: the cheat sheet view shows that cheat sheet. */
    private String opensCheatSheet(Properties link) throws Exception {
        // The welcome link's own parameters are passed to the intro action, so the check follows
        // the same path as a click on the welcome page.
        Run run = runIntroAction(link);
        IViewPart view = page().findView(CHEAT_SHEET_VIEW);
        require(view != null, "no cheat sheet view open");
        // CheatSheetView is internal (x-friends): its viewer through the API interface
        String shown = ((ICheatSheetViewer) view.getClass().getMethod("getCheatSheetViewer").invoke(view)).getCheatSheetID();
        // The opened view must show the very cheat sheet that the link names, and no dialog may
        // have opened along the way.
        require(link.getProperty("csId").equals(shown), "the cheat sheet view shows " + shown);
        require(run.dialogs.isEmpty(), "dialogs opened: " + run.dialogs);
        return "cheat sheet view shows " + shown + " ('" + view.getTitle() + "')";
    }

    /** OpenWizardAction, with the link's parameters: it opens the wizard registered under that id (then cancelled). */
    private String opensWizard(Properties link) throws Exception {
        String wizardId = link.getProperty("wizardId");
        // The wizard is looked up among the newWizards extensions by its id, and its class
        // attribute is what the opened dialog must show.
        IConfigurationElement registered = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.newWizards"))
                .filter(e -> wizardId.equals(e.getAttribute("id"))).findFirst().orElse(null);
        require(registered != null, "no new-wizard " + wizardId);
        Run run = runIntroAction(link);
        String expected = registered.getAttribute("class");
        // The closer records a wizard as "wizard 'title' (class)", so the contains test matches
        // the opened wizard's class; exactly one dialog must have opened, and run() has already
        // closed it.
        require(run.dialogs.size() == 1 && run.dialogs.get(0).contains(expected),
                "dialogs opened: " + run.dialogs + ", expected the wizard " + expected);
        return run.dialogs.get(0);
    }

    private Run runIntroAction(Properties link) throws Exception {
        // The pluginId parameter names the bundle from which the class parameter is loaded; the
        // action is created through its no-argument constructor.
        Bundle doc = Platform.getBundle(link.getProperty("pluginId"));
        IIntroAction action = (IIntroAction) doc.loadClass(link.getProperty("class")).getDeclaredConstructor().newInstance();
        // The proxy site answers only getShell, getWorkbenchWindow and getPage; methods returning
        // boolean get FALSE so that unboxing does not fail, and every other method returns null.
        IIntroSite site = (IIntroSite) Proxy.newProxyInstance(IIntroSite.class.getClassLoader(),
                new Class<?>[] { IIntroSite.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getShell": return shell();
                    case "getWorkbenchWindow": return window();
                    case "getPage": return page();
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // The Properties object is the parameter map the action receives, holding the keys parsed
        // from the link's query plus label.
        return run(() -> action.run(site, link));
    }

    /** The runAction links of the welcome page's content (intro/tutorials.xml of the doc bundle), in their order. */
    private static List<Properties> welcomeLinks() throws Exception {
        // The first configExtension contributed by DOC is used; its content attribute is a path
        // inside that bundle.
        IConfigurationElement config = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.intro.configExtension"))
                .filter(e -> DOC.equals(e.getContributor().getName())).findFirst().orElse(null);
        require(config != null, "no org.eclipse.ui.intro.configExtension of " + DOC);
        List<Properties> links = new ArrayList<>();
        // Every link element anywhere in the content is taken, in document order.
        NodeList nodes = parse(DOC, config.getAttribute("content")).getElementsByTagName("link");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String url = node.getAttribute("url");
            // Each link must be a runAction link; anything else fails all the link checks through
            // addTo's catch.
            require(url.startsWith("http://org.eclipse.ui.intro/runAction?"), "not a runAction link: " + url);
            Properties link = new Properties();
            // The query is split on '&' and each parameter at its first '=', so a value may itself
            // contain '='; values are not URL-decoded, and a parameter with no '=' throws here.
            // For example, "?pluginId=p&class=a.B&csId=c" gives pluginId=p, class=a.B and csId=c.
            for (String parameter : url.substring(url.indexOf('?') + 1).split("&")) {
                link.setProperty(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
            }
            // Set after the query parameters, so the element's label attribute replaces any query
            // parameter named label.
            link.setProperty("label", node.getAttribute("label"));
            links.add(link);
        }
        require(!links.isEmpty(), "no links in " + config.getAttribute("content"));
        return links;
    }

    /** The action classes of the registered cheat sheet's items, in their order. */
    private static List<String> cheatSheetActions(String csId) throws Exception {
        // The cheat sheet is found by id among the cheatSheetContent extensions, and its
        // contentFile is read from the contributing bundle.
        IConfigurationElement sheet = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.cheatsheets.cheatSheetContent"))
                .filter(e -> csId.equals(e.getAttribute("id"))).findFirst().orElse(null);
        require(sheet != null, "no cheat sheet " + csId);
        List<String> actions = new ArrayList<>();
        NodeList items = parse(sheet.getContributor().getName(), sheet.getAttribute("contentFile")).getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            // getElementsByTagName searches all descendants of the item, and exactly one action
            // element is required per item.
            NodeList action = ((Element) items.item(i)).getElementsByTagName("action");
            require(action.getLength() == 1, "item " + (i + 1) + " of " + csId + " has no action");
            actions.add(((Element) action.item(0)).getAttribute("class"));
        }
        return actions;
    }

    private static Document parse(String bundle, String path) throws Exception {
        // getEntry returns null when the bundle has no such path, which the require turns into a
        // readable failure; the stream is closed once parsing ends.
        URL url = Platform.getBundle(bundle).getEntry(path);
        require(url != null, "no " + path + " in " + bundle);
        try (InputStream in = url.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    // ---- the cheat-sheet steps ----

    /** Runs the step's action as the cheat sheet does (a new instance of the class, run()), then looks at its effect. */
    private String step(String className) throws Exception {
        // The text after the last dot is the key into effects and behind; a name with no dot is
        // used whole.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        Effect effect = effects.get(simpleName);
        require(effect != null, "no check for the action " + className);
        // Only the first LoadNewLive step of a tutorial installs the factory; the null test keeps
        // a later install from overwriting the original that restore needs.
        if (simpleName.startsWith("LoadNewLive") && factory == null) factory = BehindLicenceCheck.install();
        // The database edit runs before the action, so that the action and the effect's check see
        // the database as the refused step would have left it.
        if (behind.containsKey(simpleName)) behind.get(simpleName).run();
        // Builds started by earlier steps finish first, so the action runs on a settled workspace.
        syncBuild();
        // Each action class is loaded from the DOC bundle and run as a fresh instance through
        // run(), which notes and closes the dialogs the action opens.
        IAction action = (IAction) Platform.getBundle(DOC).loadClass(className).getDeclaredConstructor().newInstance();
        Run run = run(action::run);
        return effect.check(run);
    }

    /**
     * The validation tutorial runs behind the licence check: from its first step until its last, EA models load as
     * {@link BehindLicenceCheck} loads them (the builds, the EA UML editor, the quick fix), and the steps that open the
     * model database themselves (4 and 8: refused by the licence check) have their statements run on the database
     * as it stands after a successful check, right before the step runs.
     */
    private void validationEffects() {
        // Step 1: the cheat sheet's own install must leave the nature, the model, the rules
        // without getting-started lines, and then the compiled classes and rule markers after the
        // build.
        effects.put("LoadNewLiveModelValidationExampleAction", run -> {
            IProject project = installed(VALIDATION, "com.syvilia.bridges.ea.examples.runtime.validation.nature");
            String rules = text(project.getFile(RULES));
            require(Arrays.stream(rules.split("\n")).noneMatch(l -> REMOVE_XXX.matcher(l).matches()),
                    "getting-started lines left in " + RULES);
            // The warning severity and fixRenameAbstractClass must still be in place, because
            // ChangeSeverityAction and HighlightQuickFixMethodInEditorAction act on them later.
            require(rules.contains("(severity = Severity.warning)") && rules.contains("fixRenameAbstractClass"), RULES);
            syncBuild();
            return "installed with " + count(project) + " files, getting-started lines gone from "
                    + RULES.substring(RULES.lastIndexOf('/') + 1) + "; " + compiled(project) + "; " + ruleMarkers();
        });
        effects.put("SelectBookCategoryInUMLAction", run -> noDialog(run) + selectedInEditor(VALIDATION, "BookCategory"));
        effects.put("SelectBookCategoryInEAAction", run -> {
            // The action prints the EALink call with the model's absolute location; only that
            // prefix is checked, not the element argument.
            String asked = "EALink.showElementInEAProjectView(" + file(VALIDATION, MODEL).getLocation();
            require(run.out.contains(asked), "EA not asked to show BookCategory: " + run.out);
            // allMatch also holds on an empty list, so the step passes with no dialog or with any
            // number of dialogs of exactly this title.
            require(run.dialogs.stream().allMatch("Cannot find element - show parent?"::equals), "dialogs: " + run.dialogs);
            return "EA asked to show BookCategory, then its parents (the stand-in: not running; dialogs " + run.dialogs + ")";
        });
        behind.put("CreateInconsistencyInEAModelAction", () -> {
            // Renames the t_object row BookCategory to Category and commits; close runs in finally
            // so the database is released even when the update fails.
            EAModelDB db = BehindLicenceCheck.open(file(VALIDATION, MODEL), false);
            try {
                db.update("t_object", "name='BookCategory'", Collections.singletonMap("Name", (Object) "Category"));
                db.commit();
            } finally {
                db.close();
            }
        });
        effects.put("CreateInconsistencyInEAModelAction", run -> {
            List<String> names = objectNames();
            // The names are read back from the database, and the model file must also be in sync
            // with the file system, which shows that the step refreshed it.
            require(names.contains("Category") && !names.contains("BookCategory"), "objects in the database: " + names);
            require(file(VALIDATION, MODEL).isSynchronized(IResource.DEPTH_ZERO), MODEL + " not refreshed");
            return noDialog(run) + "BookCategory renamed to Category in the database, " + MODEL + " refreshed";
        });
        effects.put("ShowUMLAndProblemsAction", run -> {
            // Exactly one dialog, titled Clean, must open; run() closes it without cleaning.
            require(run.dialogs.size() == 1 && run.dialogs.get(0).startsWith("Clean"), "dialogs: " + run.dialogs);
            require(page().findView(PROBLEMS) != null, "no Problems view");
            return "Problems view shown, Clean dialog offered (cancelled); " + inconsistency() + "; "
                    + selectedInEditor(VALIDATION, "category");
        });
        effects.put("SelectInconsistencyInProblemsViewAction", run -> {
            // The action must have activated the Problems view itself, not just shown it.
            require(active() != null && PROBLEMS.equals(active().getSite().getId()), "active part: " + active());
            return noDialog(run) + "Problems view active, " + selectedProblem("Resolved element by guid or id does not match entered name: .+BookCategory.+");
        });
        effects.put("SelectCategoryAndSwitchEditorPageAction", run -> {
            IEditorPart editor = editor(VALIDATION, MODEL);
            // The multi-page editor must be back on page 0, read through activePage.
            require(editor instanceof MultiPageEditorPart && activePage(editor) == 0, "editor page " + activePage(editor));
            return noDialog(run) + selectedInEditor(VALIDATION, "category") + ", editor page 0; "
                    + selectedProblem("Resolved element by guid or id does not match entered name: .+BookCategory.+");
        });
        behind.put("QuickFixInconsistencyInEAModelAction", () -> {
            // Reads Category's Object_ID and writes it as text into the Classifier of attribute
            // category, together with Type 'Category', so the attribute again agrees with the
            // renamed class.
            EAModelDB db = BehindLicenceCheck.open(file(VALIDATION, MODEL), false);
            try {
                Integer categoryId = (Integer) db.selectSingle("t_object", "Name='Category'", "Object_ID");
                Map<String, Object> map = new HashMap<>();
                map.put("Classifier", String.valueOf(categoryId));
                map.put("Type", "Category");
                db.update("t_attribute", "name='category'", map);
                db.commit();
            } finally {
                db.close();
            }
        });
        effects.put("QuickFixInconsistencyInEAModelAction", run -> {
            String selected = selectedInEditor(VALIDATION, "category");
            // The selected element in the reloaded editor is the Property category; its type must
            // now resolve to Category.
            org.eclipse.uml2.uml.Property category = (org.eclipse.uml2.uml.Property) editorSelection(VALIDATION);
            require(category.getType() != null && "Category".equals(category.getType().getName()), "type of category: " + category.getType());
            // No marker beginning with "Resolved element" may be left on the model; markers
            // returns "none" when nothing matches.
            require(markers(file(VALIDATION, MODEL), "Resolved element.+").equals("none"), "the inconsistency is still marked");
            return noDialog(run) + "category refers to Category in the database; reloaded: " + selected
                    + " of type Category, the inconsistency no longer marked";
        });
        effects.put("SelectLengthInUMLAction", run -> noDialog(run) + selectedInEditor(VALIDATION, "length") + "; "
                + selectedProblem("Attribute 'length'.+"));
        effects.put("ChangeSeverityAction", run -> {
            String rules = text(file(VALIDATION, RULES));
            // The one warning severity in the rules file must have become error, with no warning
            // left.
            require(rules.contains("(severity = Severity.error)") && !rules.contains("(severity = Severity.warning)"),
                    "severity not changed in " + RULES);
            return noDialog(run) + selected(VALIDATION, RULES, "(severity = Severity.error)");
        });
        effects.put("HighlightQuickFixMethodInEditorAction", run -> noDialog(run)
                + selected(VALIDATION, RULES, "fixRenameAbstractClass"));
        effects.put("QuickFixForMediaIssueAction", run -> {
            // The Quick Fix wizard is finished by run() through its default button, so Media must
            // now be named AbstractMedia in the database.
            require(run.dialogs.size() == 1 && run.dialogs.get(0).contains("Quick Fix"), "dialogs: " + run.dialogs);
            List<String> names = objectNames();
            require(names.contains("AbstractMedia") && !names.contains("Media"), "objects in the database: " + names);
            return "Quick Fix dialog finished: Media renamed to AbstractMedia in the database; " + selectedInEditor(VALIDATION, "AbstractMedia");
        });
        effects.put("SelectAbstractMediaInUMLAction", run -> {
            try {
                // The finally block runs whether or not the check passes: it puts the original
                // factory back and clears the field, so the codegen tutorial's first step installs
                // it afresh.
                return noDialog(run) + selectedInEditor(VALIDATION, "AbstractMedia");
            } finally {
                BehindLicenceCheck.restore(factory);
                factory = null;
                // the tutorial saved what it changed; its editors close, so that the next tutorial finds its own model
                IEditorPart[] dirty = page().getDirtyEditors();
                page().closeAllEditors(false);
                require(dirty.length == 0, "unsaved: " + Arrays.stream(dirty).map(IEditorPart::getTitle).collect(Collectors.toList()));
            }
        });
    }

    private void codegenEffects() {
        effects.put("LoadNewLiveCodegenerationExampleAction", run -> {
            // Step 1 of the codegen tutorial: besides the nature and the model, the generated
            // Library.java and Book.java must already exist under src-gen.
            IProject project = installed(CODEGEN, "com.syvilia.bridges.ea.examples.runtime.codegen.nature");
            String template = text(project.getFile(TEMPLATE));
            require(Arrays.stream(template.split("\n")).noneMatch(l -> REMOVE_XXX.matcher(l).matches()),
                    "getting-started lines left in " + TEMPLATE);
            require(project.getFile(LIBRARY_JAVA).exists() && project.getFile(BOOK_JAVA).exists(), "no src-gen");
            return noDialog(run) + "installed with " + count(project) + " files, getting-started lines gone from "
                    + TEMPLATE.substring(TEMPLATE.lastIndexOf('/') + 1) + "; " + selectedInEditor(CODEGEN, "Library");
        });
        effects.put("SelectLibraryInUMLAction", run -> noDialog(run) + selectedInEditor(CODEGEN, "Library"));
        effects.put("SelectLibraryInEAAction", run -> {
            // Same test as the validation tutorial's EA step, on the codegen project's model
            // location.
            String asked = "EALink.showElementInEAProjectView(" + file(CODEGEN, MODEL).getLocation();
            require(run.out.contains(asked), "EA not asked to show Library: " + run.out);
            require(run.dialogs.stream().allMatch("Cannot find element - show parent?"::equals), "dialogs: " + run.dialogs);
            return "EA asked to show Library, then its parents (the stand-in: not running; dialogs " + run.dialogs + ")";
        });
        effects.put("ShowCodegenTemplateFileAction", run -> {
            // The template must be the active editor; the detail reports that editor's id.
            require(isActive(CODEGEN, TEMPLATE), "active editor: " + page().getActiveEditor());
            return noDialog(run) + "template open in " + page().getActiveEditor().getSite().getId();
        });
        effects.put("HighlightClassGenerationDefInTemplateAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "def generate(Class c)"));
        effects.put("ShowLibrarySourcecodeFileAction", run -> {
            require(isActive(CODEGEN, LIBRARY_JAVA), "active editor: " + page().getActiveEditor());
            String text = text(file(CODEGEN, LIBRARY_JAVA));
            ITextSelection selection = selection(CODEGEN, LIBRARY_JAVA);
            // The selection must begin at the class name: "class " has 6 characters, so if "class
            // Library" starts at offset 25 the selection starts at 31.
            require(selection.getOffset() == text.indexOf("class Library") + 6, "selection at " + selection.getOffset());
            return noDialog(run) + selected(CODEGEN, LIBRARY_JAVA, "Library");
        });
        // Both editors must hold their highlights and sit in different part stacks.
        effects.put("HighlightFieldsGenerationDefInTemplateAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "def genType(Property property)") + ", "
                + selected(CODEGEN, LIBRARY_JAVA, "Media") + "; " + sideBySide());
        effects.put("ShowEditorsSideBySideAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "«a.visibilityAsString» «a.genType» «a.name»;") + ", "
                + selected(CODEGEN, LIBRARY_JAVA, "public Media media;") + "; " + sideBySide());
        effects.put("ChangeFieldsToListsInTemplateAction", run -> {
            String template = text(file(CODEGEN, TEMPLATE));
            // The tabs and newlines of the edited genType must match exactly, because contains
            // compares the text as stored.
            require(template.contains("return \"void\"\n\t\tif (property.multivalued)\n\t\t\treturn \"List<\" + "
                    + "property.type.name + \">\""), "genType not changed in " + TEMPLATE);
            return noDialog(run) + "genType gives lists; " + generated();
        });
        effects.put("AddImportStatementToTemplateAction", run -> {
            // The import must directly follow the package line, separated by one blank line and
            // two tabs.
            require(text(file(CODEGEN, TEMPLATE)).contains("package «c.packageName»;\n\n\t\timport java.util.List;"),
                    "no import in " + TEMPLATE);
            return noDialog(run) + "import added to the template; " + generated();
        });
        effects.put("HighlightImportStatementInBookJavaFileAction", run -> {
            require(isActive(CODEGEN, BOOK_JAVA), "active editor: " + page().getActiveEditor());
            // The same stack object for both files means Book.java was opened in Library.java's
            // stack.
            require(stackOf(CODEGEN, LIBRARY_JAVA) == stackOf(CODEGEN, BOOK_JAVA), "Library.java and Book.java apart");
            return noDialog(run) + "Book.java in front, stacked with Library.java; " + sideBySide();
        });
        effects.put("ChangeImportStatementConditionalAction", run -> {
            String template = text(file(CODEGEN, TEMPLATE));
            // The import must now be wrapped in an IF over the multivalued typed attributes; the
            // whitespace is compared exactly.
            require(template.contains("package «c.packageName»;\n\n\t\t«IF !c.ownedAttributes.filter[type != null && "
                    + "multivalued].empty»\n\n\t\t\timport java.util.List;\n\t\t«ENDIF»"), "import not conditional");
            return noDialog(run) + "the import is conditional; " + generated();
        });
        effects.put("HighlightImportStatementInLibraryJavaFileAction", run -> {
            // The selection is checked before the factory is put back; if the check throws first,
            // noUnsavedEditor puts the factory back instead.
            String selected = selected(CODEGEN, TEMPLATE, "«IF !c.ownedAttributes.filter[type != null && multivalued].empty»\n\n"
                    + "\t\t\timport java.util.List;\n\t\t«ENDIF»") + "; " + sideBySide();
            BehindLicenceCheck.restore(factory);
            factory = null;
            return noDialog(run) + selected;
        });
    }

    // ---- what the steps left ----

    private IProject installed(String name, String nature) throws Exception {
        // Checks what a LoadNewLive step installed: an open project with the tutorial's nature and
        // the model file.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        require(project.isOpen(), "project not installed: " + name);
        require(project.hasNature(nature), name + " natures: " + Arrays.toString(project.getDescription().getNatureIds()));
        require(project.getFile(MODEL).exists(), "no " + MODEL);
        return project;
    }

    /** The element of that name is selected in the EA UML editor of the project's model, loaded without errors. */
    private String selectedInEditor(String project, String name) throws Exception {
        // The model's open editor must be the EA UML editor; getEditor(true) creates a part that
        // is not yet instantiated.
        IEditorReference reference = editorReference(project, MODEL);
        require(reference != null && UML_EDITOR.equals(reference.getId()), MODEL + " is not open in the EA UML editor");
        EAResource resource = eaResource(reference.getEditor(true));
        // The editor's EA resource must hold a UML Model; otherwise the resource's load errors are
        // reported.
        require(resource != null && ((Resource) resource).getContents().stream().anyMatch(org.eclipse.uml2.uml.Model.class::isInstance),
                "no model loaded from " + MODEL + ": " + (resource == null ? "no EA resource" : ((Resource) resource).getErrors()
                        .stream().map(Resource.Diagnostic::getMessage).collect(Collectors.toList())));
        Object selected = editorSelection(project);
        // The first selected element must be a NamedElement with exactly this name.
        require(selected instanceof org.eclipse.uml2.uml.NamedElement && name.equals(((org.eclipse.uml2.uml.NamedElement) selected).getName()),
                "selected in the EA UML editor: " + selected);
        return name + " selected in the EA UML editor";
    }

    private Object editorSelection(String project) throws Exception {
        IEditorPart editor = editor(project, MODEL);
        org.eclipse.jface.viewers.ISelection selection = editor.getSite().getSelectionProvider().getSelection();
        // A structured selection yields its first element; any other selection is returned as it
        // is, so failure messages can show it.
        return selection instanceof org.eclipse.jface.viewers.IStructuredSelection
                ? ((org.eclipse.jface.viewers.IStructuredSelection) selection).getFirstElement() : selection;
    }

    /** The Problems view selects the marker whose message matches. */
    private String selectedProblem(String messagePattern) {
        IViewPart view = page().findView(PROBLEMS);
        require(view != null, "no Problems view");
        org.eclipse.jface.viewers.ISelection selection = view.getSite().getSelectionProvider().getSelection();
        List<String> selected = new ArrayList<>();
        // Each selected item is adapted to IMarker, and the first marker whose message fully
        // matches the pattern wins; items that are not markers are reported by their string form.
        for (Object o : ((org.eclipse.jface.viewers.IStructuredSelection) selection).toList()) {
            IMarker marker = org.eclipse.core.runtime.Adapters.adapt(o, IMarker.class);
            String message = marker == null ? String.valueOf(o) : marker.getAttribute(IMarker.MESSAGE, "");
            if (marker != null && message.matches(messagePattern)) return "the Problems view selects '" + message + "'";
            selected.add(message);
        }
        // Reached when nothing selected matches, including an empty selection.
        throw new AssertionError("the Problems view selects " + selected + ", not '" + messagePattern + "'");
    }

    /** The load of the validation model marks the inconsistency that step 4 made (attribute category, type BookCategory). */
    private String inconsistency() throws Exception {
        // Only markers whose message names BookCategory count; when there is none, all markers on
        // the model are listed.
        String found = markers(file(VALIDATION, MODEL), "Resolved element by guid or id does not match entered name: .+BookCategory.+");
        require(!found.equals("none"), "no inconsistency marked on " + MODEL + ": " + markers(file(VALIDATION, MODEL)));
        return "marked: " + found;
    }

    /** The names of the objects (t_object) of the validation model, read behind the licence check. */
    private static List<String> objectNames() throws Exception {
        // Opened with true here, while the behind edits open with false; the database is closed
        // even when the select fails.
        EAModelDB db = BehindLicenceCheck.open(file(VALIDATION, MODEL), true);
        try {
            // A null where-clause selects the Name column of every row of t_object.
            return db.selectList("t_object", (String) null, "Name");
        } finally {
            db.close();
        }
    }

    private String noDialog(Run run) {
        // Returns an empty string so that effects can use it as a prefix of their detail.
        require(run.dialogs.isEmpty(), "dialogs opened: " + run.dialogs);
        return "";
    }

    /** The text selected in the file's open text editor is the given one. */
    private String selected(String project, String path, String text) throws Exception {
        ITextSelection selection = selection(project, path);
        require(text.equals(selection.getText()), path + ": selected '" + selection.getText() + "', not '" + text + "'");
        // Newlines and tabs are escaped, so a multi-line selection still reports on one line.
        return "'" + text.replace("\n", "\\n").replace("\t", "\\t") + "' selected in " + path.substring(path.lastIndexOf('/') + 1);
    }

    private ITextSelection selection(String project, String path) throws Exception {
        IEditorPart editor = editor(project, path);
        // The selection is read from the text editor's selection provider and cast as a text
        // selection.
        require(editor instanceof ITextEditor, path + " is not open in a text editor: " + editor);
        return (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
    }

    /** The template and Library.java are in two part stacks, side by side. */
    private String sideBySide() throws Exception {
        Object template = stackOf(CODEGEN, TEMPLATE), library = stackOf(CODEGEN, LIBRARY_JAVA);
        // The two parents are compared by identity: different containers mean separate stacks,
        // side by side.
        require(template != null && library != null && template != library, "the template and Library.java share a stack");
        return "template and Library.java side by side";
    }

    private MElementContainer<?> stackOf(String project, String path) throws Exception {
        IEditorPart editor = editor(project, path);
        require(editor != null, path + " is not open");
        // The part's MPart is taken from its site's services; its parent is the stack holding it,
        // and null is returned when the site has no MPart.
        MPart part = editor.getSite().getService(MPart.class);
        return part == null ? null : part.getParent();
    }

    /**
     * The auto-build ran the template as compiled from xtend-gen: without the Xtend SDK the edit of the template is not
     * compiled, so Library.java stays as that template writes it.
     */
    private String generated() throws Exception {
        // Waits for the auto-build, then requires that Library.java still declares "public Media
        // media;".
        syncBuild();
        String library = text(file(CODEGEN, LIBRARY_JAVA));
        require(library.contains("public Media media;"), "Library.java: " + library);
        return "auto-build done, Library.java as the compiled template of xtend-gen writes it (the edit is not compiled: no Xtend SDK)";
    }

    private String markers(IFile file) throws Exception {
        // ".*" accepts every message, so this lists all problem markers on the file.
        return markers(file, ".*");
    }

    private String markers(IFile file, String messagePattern) throws Exception {
        List<String> found = new ArrayList<>();
        // Finds markers of type PROBLEM and its subtypes on the file alone, not on children;
        // "none" is the value callers compare against.
        for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
            String message = marker.getAttribute(IMarker.MESSAGE, "");
            if (message.matches(messagePattern)) found.add(marker.getType() + " '" + message + "'");
        }
        return found.isEmpty() ? "none" : String.join(", ", found);
    }

    private int activePage(IEditorPart editor) throws Exception {
        // getActivePage is not public on MultiPageEditorPart, so it is reached by reflection with
        // setAccessible.
        Method method = MultiPageEditorPart.class.getDeclaredMethod("getActivePage");
        method.setAccessible(true);
        return (Integer) method.invoke(editor);
    }

    /** The EA resource of an EA UML editor, as the doc bundle's UMLResourceUtil finds it (viewer input). */
    private static EAResource eaResource(IEditorPart editor) throws Exception {
        if (editor == null) return null;
        // getViewer and getInput are called by reflection on whatever editor class this is; the
        // first EAResource in an input ResourceSet is returned, and anything else yields null.
        Object viewer = editor.getClass().getMethod("getViewer").invoke(editor);
        Object input = viewer == null ? null : viewer.getClass().getMethod("getInput").invoke(viewer);
        if (input instanceof ResourceSet) {
            for (Resource resource : ((ResourceSet) input).getResources()) {
                if (resource instanceof EAResource) return (EAResource) resource;
            }
        }
        return null;
    }

    /** The steps saved what they changed: no editor is dirty; then the editors are closed and the page restored. */
    private String noUnsavedEditor() {
        // Puts back a factory that a tutorial's last step did not restore, for example because an
        // earlier step failed.
        if (factory != null) BehindLicenceCheck.restore(factory);
        factory = null;
        IEditorPart[] dirty = page().getDirtyEditors();
        require(dirty.length == 0, "unsaved: " + Arrays.stream(dirty).map(IEditorPart::getTitle).collect(Collectors.toList()));
        // The count is taken before the editors are closed, so the detail shows how many the
        // tutorials left open.
        int open = page().getEditorReferences().length;
        page().closeAllEditors(false);
        // Resetting the perspective brings back the page's default layout after the tutorials
        // rearranged stacks and views.
        page().resetPerspective();
        return open + " editors open, none unsaved; closed (" + page().getEditorReferences().length + " left)";
    }

    // ---- the screenshot ----

    /** The installed project revealed in the Project Explorer, the cheat sheet beside it: the window, saved as PNG. */
    private String screenshot(String project, String path) throws Exception {
        // showView opens or activates the Project Explorer, and the file is selected and revealed
        // in it.
        IViewPart explorer = page().showView("org.eclipse.ui.navigator.ProjectExplorer");
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(file(project, path)));
        IViewPart sheet = page().findView(CHEAT_SHEET_VIEW);
        require(sheet != null, "no cheat sheet view open");
        // The cheat sheet view is brought to the front, and syncUI lets it repaint before the
        // copy.
        page().bringToTop(sheet);
        syncUI();
        Display display = workbench.getDisplay();
        Rectangle bounds = shell().getBounds();
        // The image is sized to the workbench shell, and copyArea copies from the display at the
        // shell's position, so it captures whatever is on screen there.
        Image image = new Image(display, bounds.width, bounds.height);
        GC gc = new GC(display);
        try {
            gc.copyArea(image, bounds.x, bounds.y);
        } finally {
            gc.dispose();
        }
        Path out = Paths.get(System.getProperty(WorkbenchCheck.OUT), SCREENSHOT);
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        // The file is saved as PNG, then the image is disposed; a zero-length file fails the
        // check.
        loader.save(out.toString(), SWT.IMAGE_PNG);
        image.dispose();
        require(Files.size(out) > 0, "empty " + out);
        return out + " (" + bounds.width + "x" + bounds.height + "): '" + sheet.getTitle() + "' beside " + project;
    }

    // ---- running ----

    /**
     * Runs on the UI thread, noting and closing the dialogs it opens (default button; Cancel for the Clean dialog,
     * whose clean would build every project) and keeping what it prints to System.err.
     */
    private Run run(Runnable runnable) {
        Run run = new Run();
        Display display = workbench.getDisplay();
        // One-element arrays let the closer lambda read the flag and reschedule itself by
        // reference.
        boolean[] running = { true };
        Runnable[] closer = new Runnable[1];
        closer[0] = () -> {
            if (!running[0]) return;
            for (Shell s : display.getShells()) {
                // Skips the workbench shell, disposed or hidden shells, and shells whose data is
                // not a JFace Dialog.
                if (s == shell() || s.isDisposed() || !s.isVisible() || !(s.getData() instanceof Dialog)) continue;
                // the workbench's own progress dialogs ("User Operation is Waiting" while a build runs) close themselves
                if (s.getData().getClass().getName().startsWith("org.eclipse.ui.internal.progress.")) continue;
                Object dialog = s.getData();
                String title = s.getText();
                if (dialog instanceof WizardDialog) {
                    // The class name of the current page's wizard identifies which wizard opened.
                    Object wizard = ((WizardDialog) dialog).getCurrentPage().getWizard();
                    run.dialogs.add("wizard '" + title + "' (" + wizard.getClass().getName() + ")");
                    // The Quick Fix wizard is finished by sending a Selection event to its default
                    // button; every other wizard is closed without finishing.
                    if (wizard.getClass().getName().endsWith(".QuickFixWizard")) {
                        // the quick fix the Quick Fix dialog offers first, on the marker it checks: Finish
                        s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    } else {
                        ((WizardDialog) dialog).close();
                    }
                } else {
                    run.dialogs.add(title);
                    // Clean is closed instead of confirmed, and so is any dialog without a default
                    // button; the rest get their default button pressed.
                    if (title.startsWith("Clean") || s.getDefaultButton() == null) {
                        ((Dialog) dialog).close();
                    } else {
                        s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
            // Reschedules itself every 300 ms until running turns false; timers fire only while
            // some event loop is dispatching, such as a modal dialog's loop or syncUI.
            display.timerExec(300, closer[0]);
        };
        display.timerExec(300, closer[0]);
        // System.err and System.out are teed, so output still reaches the console while being
        // captured.
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream(), capturedOut = new ByteArrayOutputStream();
        System.setErr(tee(err, captured));
        System.setOut(tee(out, capturedOut));
        try {
            // The runnable runs on the calling thread; syncUI then dispatches what it queued
            // before the capture ends.
            runnable.run();
            syncUI();
        } finally {
            System.setErr(err);
            System.setOut(out);
            // After the streams are restored, clearing the flag makes the next timer tick return
            // without rescheduling.
            running[0] = false;
            run.err = new String(captured.toByteArray(), StandardCharsets.UTF_8);
            run.out = new String(capturedOut.toByteArray(), StandardCharsets.UTF_8);
        }
        return run;
    }

    /** A stream that writes to both. */
    private static PrintStream tee(PrintStream stream, ByteArrayOutputStream captured) {
        // Both write methods are forwarded, so array writes reach both targets as one block; the
        // PrintStream flushes automatically.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stream.write(b);
                captured.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                stream.write(b, off, len);
                captured.write(b, off, len);
            }
        }, true);
    }

    private void syncUI() {
        Display display = workbench.getDisplay();
        // readAndDispatch returns false once no event is queued, which ends the loop.
        while (display.readAndDispatch()) {
            // dispatch what is queued
        }
    }

    /** The builds are done, also those that a change of the build path (a resolved plug-in container) starts. */
    private void syncBuild() throws Exception {
        // Ends only after three rounds in a row that find no auto-build job after join and settle;
        // a round that finds one resets the count to 0. For example: job, none, none, none makes
        // four rounds, each pausing at least 300 ms.
        for (int quiet = 0; quiet < 3;) {
            org.eclipse.core.runtime.jobs.Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, new NullProgressMonitor());
            // settle also gives the workspace time to start builds triggered by the previous ones,
            // which a join alone would miss.
            settle();
            quiet = org.eclipse.core.runtime.jobs.Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0 ? quiet + 1 : 0;
        }
    }

    /**
     * The workbench has caught up, as between a user's steps: a moment passes, and the Problems view is done searching
     * for markers.
     */
    private void settle() {
        // The condition never holds, which makes this a 300 ms pause.
        WorkbenchCheck.waitUntil(() -> false, 300);
        // Then waits up to 10000 ms until no "Searching for markers" job is running or waiting,
        // sleeping ones excepted.
        WorkbenchCheck.waitUntil(() -> Arrays.stream(org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)).noneMatch(
                j -> j.getName().startsWith("Searching for markers") && j.getState() != org.eclipse.core.runtime.jobs.Job.SLEEPING), 10000);
    }

    // ---- the workbench ----

    private IWorkbenchWindow window() {
        // Falls back to the first window when none is active.
        return workbench.getActiveWorkbenchWindow() != null ? workbench.getActiveWorkbenchWindow()
                : workbench.getWorkbenchWindows()[0];
    }

    private Shell shell() {
        return window().getShell();
    }

    private IWorkbenchPage page() {
        return window().getActivePage();
    }

    private IWorkbenchPart active() {
        return page().getActivePart();
    }

    /**
     * Returns a handle; the file or project may not exist.
     */
    private static IFile file(String project, String path) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(project).getFile(path);
    }

    private IEditorReference editorReference(String project, String path) throws Exception {
        IFile file = file(project, path);
        for (IEditorReference reference : page().getEditorReferences()) {
            // ResourceUtil.getFile gives null for inputs that are not workspace files; the first
            // matching reference is returned.
            if (file.equals(ResourceUtil.getFile(reference.getEditorInput()))) return reference;
        }
        return null;
    }

    private IEditorPart editor(String project, String path) throws Exception {
        IEditorReference reference = editorReference(project, path);
        // getEditor(true) instantiates the part if it has not been created yet, and null is
        // returned when the file is not open.
        return reference == null ? null : reference.getEditor(true);
    }

    private boolean isActive(String project, String path) {
        IEditorPart editor = page().getActiveEditor();
        // Compares the active editor's input file with the project file; false when no editor is
        // active.
        return editor != null && file(project, path).equals(ResourceUtil.getFile(editor.getEditorInput()));
    }

    /** The file's text (the example files are UTF-8; the model is read as ISO-8859-1, byte for byte). */
    private static String text(IFile file) throws Exception {
        try (InputStream in = file.getContents(true)) {
            // ISO-8859-1 maps every byte to one char, so binary .eap content keeps its bytes; all
            // other files are decoded as UTF-8.
            return new String(in.readAllBytes(), file.getName().endsWith(".eap") ? StandardCharsets.ISO_8859_1
                    : StandardCharsets.UTF_8);
        }
    }

    private static int count(IProject project) throws Exception {
        int[] files = { 0 };
        // The visitor returns true to descend into every folder and counts only files, so folders
        // and the project itself are not counted.
        project.accept(resource -> {
            if (resource.getType() == IResource.FILE) files[0]++;
            return true;
        });
        return files[0];
    }
}
