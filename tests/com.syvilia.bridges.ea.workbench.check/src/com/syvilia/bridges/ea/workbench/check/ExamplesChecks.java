package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.EAResource;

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
 * install their projects; the welcome page's entries (intro/tutorials.xml) open the cheat sheet or the wizard they
 * name; after opening a cheat sheet, every step of it (its action, as the cheat sheet names it) runs on the installed
 * project, in the cheat sheet's order, and does what its name says up to the point where the licence check refuses a
 * model load, which it then reports as the code does. Dialogs a step opens are noted and closed with their default
 * button (Cancel for the Clean dialog); what a step prints to System.err is kept for its check.
 */
class ExamplesChecks {

    private static final String DOC = "com.syvilia.bridges.ea.examples.doc";
    private static final String VALIDATION = "SYVILIA EA-Bridge Live Validation Example Project";
    private static final String CODEGEN = "SYVILIA EA-Bridge Live Codegen Example Project";
    private static final String MODEL = "model/Library.eap";
    private static final String RULES = "src/com/syvilia/bridges/ea/example/validation/SampleValidationRules.java";
    private static final String TEMPLATE = "src/com/syvilia/bridges/ea/example/codegen/SampleCodegenTemplates.xtend";
    private static final String LIBRARY_JAVA = "src-gen/LibraryModel/Library/Library.java";
    private static final String BOOK_JAVA = "src-gen/LibraryModel/Library/Book.java";
    private static final String UML_EDITOR = "com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID";
    private static final String PROBLEMS = "org.eclipse.ui.views.ProblemView";
    private static final String CHEAT_SHEET_VIEW = "org.eclipse.ui.cheatsheets.views.CheatSheetView";
    private static final String LICENCE = "Invalid or missing license";
    private static final Pattern REMOVE_XXX = Pattern.compile(".*(?:XXX|\\* \\d\\.|\\* \\*/).*");
    private static final String SCREENSHOT = "examples-cheat-sheet.png";

    /** What one run of a step left to look at. */
    private static class Run {
        final List<String> dialogs = new ArrayList<>();
        String err = "";
    }

    /** Looks at what a step did: returns a detail or throws. */
    private interface Effect {
        String check(Run run) throws Exception;
    }

    private final IWorkbench workbench;
    private final Map<String, Effect> effects = new LinkedHashMap<>();
    private final Map<String, String> modelHash = new LinkedHashMap<>();

    ExamplesChecks(IWorkbench workbench) {
        this.workbench = workbench;
        validationEffects();
        codegenEffects();
    }

    /** Adds the checks to the workbench check's list: the wizards, then the welcome page's entries in their order. */
    void addTo(Map<String, WorkbenchCheck.Check> c) {
        c.put("examples: the validation project wizard installs its project",
                () -> wizardInstalls("com.syvilia.bridges.ea.examples.newValidationProjectWizard", VALIDATION, RULES));
        c.put("examples: the codegen project wizard installs its project",
                () -> wizardInstalls("com.syvilia.bridges.ea.examples.newCodegenProjectWizard", CODEGEN, TEMPLATE));
        List<Properties> links;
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
            if (link.getProperty("csId") != null) {
                c.put(name + " opens cheat sheet " + link.getProperty("csId"), () -> opensCheatSheet(link));
                List<String> steps;
                try {
                    steps = cheatSheetActions(link.getProperty("csId"));
                } catch (Exception e) {
                    c.put(name + ": its cheat sheet's steps", () -> {
                        throw e;
                    });
                    continue;
                }
                for (int i = 0; i < steps.size(); i++) {
                    String action = steps.get(i);
                    c.put("examples: step " + (i + 1) + " of " + link.getProperty("csId") + ", "
                            + action.substring(action.lastIndexOf('.') + 1), () -> step(action));
                    if (i == 0 && steps.size() > 1 && action.endsWith("LoadNewLiveModelValidationExampleAction")) {
                        c.put("examples: screenshot of the cheat sheet beside its installed project",
                                () -> screenshot(VALIDATION, MODEL));
                    }
                }
            } else {
                c.put(name + " opens wizard " + link.getProperty("wizardId"), () -> opensWizard(link));
            }
        }
        c.put("examples: the tutorials left no unsaved editor", this::noUnsavedEditor);
    }

    // ---- the wizards and the welcome page ----

    /** The registered new-wizard, run as File > New does it, installs the project; it is deleted again afterwards. */
    private String wizardInstalls(String wizardId, String projectName, String mainFile) throws Exception {
        IWizardDescriptor descriptor = workbench.getNewWizardRegistry().findWizard(wizardId);
        require(descriptor != null, "no new-wizard " + wizardId);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (project.exists()) project.delete(true, true, null);
        INewWizard wizard = (INewWizard) descriptor.createWizard();
        wizard.init(workbench, StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(shell(), wizard);
        dialog.create();
        boolean finished = wizard.performFinish();
        dialog.close();
        require(finished, wizardId + ": performFinish returned false");
        require(project.isOpen(), "project not installed: " + projectName);
        IFile main = project.getFile(mainFile);
        require(main.exists() && project.getFile(MODEL).exists(), "missing " + mainFile + " or " + MODEL);
        String text = text(main);
        require(text.contains("XXX"), "the wizard alone keeps the getting-started comment; it is gone from " + mainFile);
        String natures = String.join(", ", project.getDescription().getNatureIds());
        int files = count(project);
        project.delete(true, true, null);
        return descriptor.getLabel() + " (" + wizard.getClass().getName() + ") installed '" + projectName + "': "
                + files + " files, natures " + natures;
    }

    /** OpenCheatSheetIntroAction, with the link's parameters: the cheat sheet view shows that cheat sheet. */
    private String opensCheatSheet(Properties link) throws Exception {
        Run run = runIntroAction(link);
        IViewPart view = page().findView(CHEAT_SHEET_VIEW);
        require(view != null, "no cheat sheet view open");
        // CheatSheetView is internal (x-friends): its viewer through the API interface
        String shown = ((ICheatSheetViewer) view.getClass().getMethod("getCheatSheetViewer").invoke(view)).getCheatSheetID();
        require(link.getProperty("csId").equals(shown), "the cheat sheet view shows " + shown);
        require(run.dialogs.isEmpty(), "dialogs opened: " + run.dialogs);
        return "cheat sheet view shows " + shown + " ('" + view.getTitle() + "')";
    }

    /** OpenWizardAction, with the link's parameters: it opens the wizard registered under that id (then cancelled). */
    private String opensWizard(Properties link) throws Exception {
        String wizardId = link.getProperty("wizardId");
        IConfigurationElement registered = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.newWizards"))
                .filter(e -> wizardId.equals(e.getAttribute("id"))).findFirst().orElse(null);
        require(registered != null, "no new-wizard " + wizardId);
        Run run = runIntroAction(link);
        String expected = registered.getAttribute("class");
        require(run.dialogs.size() == 1 && run.dialogs.get(0).contains(expected),
                "dialogs opened: " + run.dialogs + ", expected the wizard " + expected);
        return run.dialogs.get(0);
    }

    private Run runIntroAction(Properties link) throws Exception {
        Bundle doc = Platform.getBundle(link.getProperty("pluginId"));
        IIntroAction action = (IIntroAction) doc.loadClass(link.getProperty("class")).getDeclaredConstructor().newInstance();
        IIntroSite site = (IIntroSite) Proxy.newProxyInstance(IIntroSite.class.getClassLoader(),
                new Class<?>[] { IIntroSite.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getShell": return shell();
                    case "getWorkbenchWindow": return window();
                    case "getPage": return page();
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        return run(() -> action.run(site, link));
    }

    /** The runAction links of the welcome page's content (intro/tutorials.xml of the doc bundle), in their order. */
    private static List<Properties> welcomeLinks() throws Exception {
        IConfigurationElement config = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.intro.configExtension"))
                .filter(e -> DOC.equals(e.getContributor().getName())).findFirst().orElse(null);
        require(config != null, "no org.eclipse.ui.intro.configExtension of " + DOC);
        List<Properties> links = new ArrayList<>();
        NodeList nodes = parse(DOC, config.getAttribute("content")).getElementsByTagName("link");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String url = node.getAttribute("url");
            require(url.startsWith("http://org.eclipse.ui.intro/runAction?"), "not a runAction link: " + url);
            Properties link = new Properties();
            for (String parameter : url.substring(url.indexOf('?') + 1).split("&")) {
                link.setProperty(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
            }
            link.setProperty("label", node.getAttribute("label"));
            links.add(link);
        }
        require(!links.isEmpty(), "no links in " + config.getAttribute("content"));
        return links;
    }

    /** The action classes of the registered cheat sheet's items, in their order. */
    private static List<String> cheatSheetActions(String csId) throws Exception {
        IConfigurationElement sheet = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.cheatsheets.cheatSheetContent"))
                .filter(e -> csId.equals(e.getAttribute("id"))).findFirst().orElse(null);
        require(sheet != null, "no cheat sheet " + csId);
        List<String> actions = new ArrayList<>();
        NodeList items = parse(sheet.getContributor().getName(), sheet.getAttribute("contentFile")).getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            NodeList action = ((Element) items.item(i)).getElementsByTagName("action");
            require(action.getLength() == 1, "item " + (i + 1) + " of " + csId + " has no action");
            actions.add(((Element) action.item(0)).getAttribute("class"));
        }
        return actions;
    }

    private static Document parse(String bundle, String path) throws Exception {
        URL url = Platform.getBundle(bundle).getEntry(path);
        require(url != null, "no " + path + " in " + bundle);
        try (InputStream in = url.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    // ---- the cheat-sheet steps ----

    /** Runs the step's action as the cheat sheet does (a new instance of the class, run()), then looks at its effect. */
    private String step(String className) throws Exception {
        Effect effect = effects.get(className.substring(className.lastIndexOf('.') + 1));
        require(effect != null, "no check for the action " + className);
        IAction action = (IAction) Platform.getBundle(DOC).loadClass(className).getDeclaredConstructor().newInstance();
        Run run = run(action::run);
        return effect.check(run);
    }

    private void validationEffects() {
        effects.put("LoadNewLiveModelValidationExampleAction", run -> {
            IProject project = installed(VALIDATION, "com.syvilia.bridges.ea.examples.runtime.validation.nature");
            String rules = text(project.getFile(RULES));
            require(Arrays.stream(rules.split("\n")).noneMatch(l -> REMOVE_XXX.matcher(l).matches()),
                    "getting-started lines left in " + RULES);
            require(rules.contains("(severity = Severity.warning)") && rules.contains("fixRenameAbstractClass"), RULES);
            hashModel(VALIDATION);
            syncBuild();
            return "installed with " + count(project) + " files, getting-started lines gone from "
                    + RULES.substring(RULES.lastIndexOf('/') + 1) + "; the build on " + MODEL + ": "
                    + markers(project.getFile(MODEL));
        });
        effects.put("SelectBookCategoryInUMLAction", run -> noDialog(run) + modelRefused(VALIDATION, "BookCategory"));
        effects.put("SelectBookCategoryInEAAction", run -> noDialog(run) + notLoaded(VALIDATION, "BookCategory")
                + ", so EA is not asked");
        effects.put("CreateInconsistencyInEAModelAction", run -> noDialog(run) + dbRefused(run, VALIDATION));
        effects.put("ShowUMLAndProblemsAction", run -> {
            require(run.dialogs.size() == 1 && run.dialogs.get(0).startsWith("Clean"), "dialogs: " + run.dialogs);
            require(page().findView(PROBLEMS) != null, "no Problems view");
            return "Problems view shown, Clean dialog offered (cancelled); " + modelRefused(VALIDATION, "category");
        });
        effects.put("SelectInconsistencyInProblemsViewAction", run -> {
            require(active() != null && PROBLEMS.equals(active().getSite().getId()), "active part: " + active());
            return noDialog(run) + "Problems view active; load-failed markers on " + MODEL + ": "
                    + markers(file(VALIDATION, MODEL), "Load failed.+");
        });
        effects.put("SelectCategoryAndSwitchEditorPageAction", run -> {
            IEditorPart editor = editor(VALIDATION, MODEL);
            String page = editor instanceof MultiPageEditorPart ? ", editor page " + activePage(editor) : "";
            require(page().findView(PROBLEMS) != null, "no Problems view");
            return noDialog(run) + modelRefused(VALIDATION, "category") + page;
        });
        effects.put("QuickFixInconsistencyInEAModelAction", run -> noDialog(run) + dbRefused(run, VALIDATION) + "; "
                + modelRefused(VALIDATION, "category"));
        effects.put("SelectLengthInUMLAction", run -> noDialog(run) + modelRefused(VALIDATION, "length")
                + "; markers 'Attribute 'length'...': " + markers(file(VALIDATION, MODEL), "Attribute 'length'.+"));
        effects.put("ChangeSeverityAction", run -> {
            String rules = text(file(VALIDATION, RULES));
            require(rules.contains("(severity = Severity.error)") && !rules.contains("(severity = Severity.warning)"),
                    "severity not changed in " + RULES);
            return noDialog(run) + selected(VALIDATION, RULES, "(severity = Severity.error)");
        });
        effects.put("HighlightQuickFixMethodInEditorAction", run -> noDialog(run)
                + selected(VALIDATION, RULES, "fixRenameAbstractClass"));
        effects.put("QuickFixForMediaIssueAction", run -> noDialog(run) + "no Quick Fix dialog: markers 'Abstract class "
                + "'Media'...': " + markers(file(VALIDATION, MODEL), "Abstract class 'Media' should.+") + "; "
                + modelRefused(VALIDATION, "AbstractMedia"));
        effects.put("SelectAbstractMediaInUMLAction", run -> noDialog(run) + modelRefused(VALIDATION, "AbstractMedia"));
    }

    private void codegenEffects() {
        effects.put("LoadNewLiveCodegenerationExampleAction", run -> {
            IProject project = installed(CODEGEN, "com.syvilia.bridges.ea.examples.runtime.codegen.nature");
            String template = text(project.getFile(TEMPLATE));
            require(Arrays.stream(template.split("\n")).noneMatch(l -> REMOVE_XXX.matcher(l).matches()),
                    "getting-started lines left in " + TEMPLATE);
            require(project.getFile(LIBRARY_JAVA).exists() && project.getFile(BOOK_JAVA).exists(), "no src-gen");
            hashModel(CODEGEN);
            return noDialog(run) + "installed with " + count(project) + " files, getting-started lines gone from "
                    + TEMPLATE.substring(TEMPLATE.lastIndexOf('/') + 1) + "; " + modelRefused(CODEGEN, "media");
        });
        effects.put("SelectLibraryInUMLAction", run -> noDialog(run) + modelRefused(CODEGEN, "media"));
        effects.put("SelectLibraryInEAAction", run -> noDialog(run) + notLoaded(CODEGEN, "Library")
                + ", so EA is not asked");
        effects.put("ShowCodegenTemplateFileAction", run -> {
            require(isActive(CODEGEN, TEMPLATE), "active editor: " + page().getActiveEditor());
            return noDialog(run) + "template open in " + page().getActiveEditor().getSite().getId();
        });
        effects.put("HighlightClassGenerationDefInTemplateAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "def generate(Class c)"));
        effects.put("ShowLibrarySourcecodeFileAction", run -> {
            require(isActive(CODEGEN, LIBRARY_JAVA), "active editor: " + page().getActiveEditor());
            String text = text(file(CODEGEN, LIBRARY_JAVA));
            ITextSelection selection = selection(CODEGEN, LIBRARY_JAVA);
            require(selection.getOffset() == text.indexOf("class Library") + 6, "selection at " + selection.getOffset());
            return noDialog(run) + selected(CODEGEN, LIBRARY_JAVA, "Library");
        });
        effects.put("HighlightFieldsGenerationDefInTemplateAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "def genType(Property property)") + ", "
                + selected(CODEGEN, LIBRARY_JAVA, "Media") + "; " + sideBySide());
        effects.put("ShowEditorsSideBySideAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "«a.visibilityAsString» «a.genType» «a.name»;") + ", "
                + selected(CODEGEN, LIBRARY_JAVA, "public Media media;") + "; " + sideBySide());
        effects.put("ChangeFieldsToListsInTemplateAction", run -> {
            String template = text(file(CODEGEN, TEMPLATE));
            require(template.contains("return \"void\"\n\t\tif (property.multivalued)\n\t\t\treturn \"List<\" + "
                    + "property.type.name + \">\""), "genType not changed in " + TEMPLATE);
            return noDialog(run) + "genType gives lists; " + generated();
        });
        effects.put("AddImportStatementToTemplateAction", run -> {
            require(text(file(CODEGEN, TEMPLATE)).contains("package «c.packageName»;\n\n\t\timport java.util.List;"),
                    "no import in " + TEMPLATE);
            return noDialog(run) + "import added to the template; " + generated();
        });
        effects.put("HighlightImportStatementInBookJavaFileAction", run -> {
            require(isActive(CODEGEN, BOOK_JAVA), "active editor: " + page().getActiveEditor());
            require(stackOf(CODEGEN, LIBRARY_JAVA) == stackOf(CODEGEN, BOOK_JAVA), "Library.java and Book.java apart");
            return noDialog(run) + "Book.java in front, stacked with Library.java; " + sideBySide();
        });
        effects.put("ChangeImportStatementConditionalAction", run -> {
            String template = text(file(CODEGEN, TEMPLATE));
            require(template.contains("package «c.packageName»;\n\n\t\t«IF !c.ownedAttributes.filter[type != null && "
                    + "multivalued].empty»\n\n\t\t\timport java.util.List;\n\t\t«ENDIF»"), "import not conditional");
            return noDialog(run) + "the import is conditional; " + generated();
        });
        effects.put("HighlightImportStatementInLibraryJavaFileAction", run -> noDialog(run)
                + selected(CODEGEN, TEMPLATE, "«IF !c.ownedAttributes.filter[type != null && multivalued].empty»\n\n"
                        + "\t\t\timport java.util.List;\n\t\t«ENDIF»") + "; " + sideBySide());
    }

    // ---- what the steps left ----

    private IProject installed(String name, String nature) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        require(project.isOpen(), "project not installed: " + name);
        require(project.hasNature(nature), name + " natures: " + Arrays.toString(project.getDescription().getNatureIds()));
        require(project.getFile(MODEL).exists(), "no " + MODEL);
        return project;
    }

    /**
     * The model is open in the EA UML editor, whose load ended at the licence check (the refusal is the resource's
     * error); so the element the step selects is not there.
     */
    private String modelRefused(String project, String element) throws Exception {
        IEditorReference reference = editorReference(project, MODEL);
        require(reference != null, MODEL + " is not open; editors: " + Arrays.stream(page().getEditorReferences())
                .map(r -> r.getId() + " " + r.getName()).collect(Collectors.toList()));
        require(UML_EDITOR.equals(reference.getId()), MODEL + " open in " + reference.getId());
        EAResource resource = eaResource(reference.getEditor(true));
        require(resource != null, "no EA resource in the editor's resource set");
        String errors = ((Resource) resource).getErrors().stream().map(Resource.Diagnostic::getMessage)
                .collect(Collectors.joining("; "));
        require(errors.contains(LICENCE), "errors of " + MODEL + ": " + errors);
        require(modelUnchanged(project), MODEL + " changed");
        return MODEL + " open in the EA UML editor, its load refused: '" + errors + "'; " + notLoaded(project, element);
    }

    /** The element is in no resource of an open EA UML editor. */
    private String notLoaded(String project, String element) throws Exception {
        for (IEditorReference reference : page().getEditorReferences()) {
            if (UML_EDITOR.equals(reference.getId())) {
                EAResource resource = eaResource(reference.getEditor(true));
                if (resource == null) continue;
                for (var it = ((Resource) resource).getAllContents(); it.hasNext();) {
                    Object o = it.next();
                    require(!(o instanceof org.eclipse.uml2.uml.NamedElement)
                            || !element.equals(((org.eclipse.uml2.uml.NamedElement) o).getName()), element + " is loaded");
                }
            }
        }
        return element + " is not loaded";
    }

    /** The step opened the model database directly (EAModelDB): refused by the licence check, printed, model unchanged. */
    private String dbRefused(Run run, String project) throws Exception {
        require(run.err.contains(LICENCE), "System.err of the step: " + run.err);
        require(modelUnchanged(project), MODEL + " changed");
        String line = Arrays.stream(run.err.split("\n")).filter(l -> l.contains(LICENCE)).findFirst().get().trim();
        return "the model database refused, printed: '" + line + "'; " + MODEL + " unchanged";
    }

    private String noDialog(Run run) {
        require(run.dialogs.isEmpty(), "dialogs opened: " + run.dialogs);
        return "";
    }

    private void hashModel(String project) throws Exception {
        modelHash.put(project, text(file(project, MODEL)).hashCode() + "");
    }

    private boolean modelUnchanged(String project) throws Exception {
        return (text(file(project, MODEL)).hashCode() + "").equals(modelHash.get(project));
    }

    /** The text selected in the file's open text editor is the given one. */
    private String selected(String project, String path, String text) throws Exception {
        ITextSelection selection = selection(project, path);
        require(text.equals(selection.getText()), path + ": selected '" + selection.getText() + "', not '" + text + "'");
        return "'" + text.replace("\n", "\\n").replace("\t", "\\t") + "' selected in " + path.substring(path.lastIndexOf('/') + 1);
    }

    private ITextSelection selection(String project, String path) throws Exception {
        IEditorPart editor = editor(project, path);
        require(editor instanceof ITextEditor, path + " is not open in a text editor: " + editor);
        return (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
    }

    /** The template and Library.java are in two part stacks, side by side. */
    private String sideBySide() throws Exception {
        Object template = stackOf(CODEGEN, TEMPLATE), library = stackOf(CODEGEN, LIBRARY_JAVA);
        require(template != null && library != null && template != library, "the template and Library.java share a stack");
        return "template and Library.java side by side";
    }

    private MElementContainer<?> stackOf(String project, String path) throws Exception {
        IEditorPart editor = editor(project, path);
        require(editor != null, path + " is not open");
        MPart part = editor.getSite().getService(MPart.class);
        return part == null ? null : part.getParent();
    }

    /** The code generation did not run again: without the Xtend SDK no template class is compiled (src-gen as shipped). */
    private String generated() throws Exception {
        syncBuild();
        String library = text(file(CODEGEN, LIBRARY_JAVA));
        return "auto-build done, Library.java " + (library.contains("public Media media;")
                ? "as shipped (no compiled template: the Xtend SDK is not installed)" : "regenerated: " + library);
    }

    private String markers(IFile file) throws Exception {
        return markers(file, ".*");
    }

    private String markers(IFile file, String messagePattern) throws Exception {
        List<String> found = new ArrayList<>();
        for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
            String message = marker.getAttribute(IMarker.MESSAGE, "");
            if (message.matches(messagePattern)) found.add(marker.getType() + " '" + message + "'");
        }
        return found.isEmpty() ? "none" : String.join(", ", found);
    }

    private int activePage(IEditorPart editor) throws Exception {
        Method method = MultiPageEditorPart.class.getDeclaredMethod("getActivePage");
        method.setAccessible(true);
        return (Integer) method.invoke(editor);
    }

    /** The EA resource of an EA UML editor, as the doc bundle's UMLResourceUtil finds it (viewer input). */
    private static EAResource eaResource(IEditorPart editor) throws Exception {
        if (editor == null) return null;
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
        IEditorPart[] dirty = page().getDirtyEditors();
        require(dirty.length == 0, "unsaved: " + Arrays.stream(dirty).map(IEditorPart::getTitle).collect(Collectors.toList()));
        int open = page().getEditorReferences().length;
        page().closeAllEditors(false);
        page().resetPerspective();
        return open + " editors open, none unsaved; closed (" + page().getEditorReferences().length + " left)";
    }

    // ---- the screenshot ----

    /** The installed project revealed in the Project Explorer, the cheat sheet beside it: the window, saved as PNG. */
    private String screenshot(String project, String path) throws Exception {
        IViewPart explorer = page().showView("org.eclipse.ui.navigator.ProjectExplorer");
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(file(project, path)));
        IViewPart sheet = page().findView(CHEAT_SHEET_VIEW);
        require(sheet != null, "no cheat sheet view open");
        page().bringToTop(sheet);
        syncUI();
        Display display = workbench.getDisplay();
        Rectangle bounds = shell().getBounds();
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
        boolean[] running = { true };
        Runnable[] closer = new Runnable[1];
        closer[0] = () -> {
            if (!running[0]) return;
            for (Shell s : display.getShells()) {
                if (s == shell() || s.isDisposed() || !s.isVisible() || !(s.getData() instanceof Dialog)) continue;
                // the workbench's own progress dialogs ("User Operation is Waiting" while a build runs) close themselves
                if (s.getData().getClass().getName().startsWith("org.eclipse.ui.internal.progress.")) continue;
                Object dialog = s.getData();
                String title = s.getText();
                if (dialog instanceof WizardDialog) {
                    Object wizard = ((WizardDialog) dialog).getCurrentPage().getWizard();
                    run.dialogs.add("wizard '" + title + "' (" + wizard.getClass().getName() + ")");
                    ((WizardDialog) dialog).close();
                } else {
                    run.dialogs.add(title);
                    if (title.startsWith("Clean") || s.getDefaultButton() == null) {
                        ((Dialog) dialog).close();
                    } else {
                        s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
            display.timerExec(300, closer[0]);
        };
        display.timerExec(300, closer[0]);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                captured.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                captured.write(b, off, len);
            }
        }, true));
        try {
            runnable.run();
            syncUI();
        } finally {
            System.setErr(err);
            running[0] = false;
            run.err = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
        return run;
    }

    private void syncUI() {
        Display display = workbench.getDisplay();
        while (display.readAndDispatch()) {
            // dispatch what is queued
        }
    }

    private void syncBuild() throws Exception {
        org.eclipse.core.runtime.jobs.Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, new NullProgressMonitor());
        syncUI();
    }

    // ---- the workbench ----

    private IWorkbenchWindow window() {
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

    private static IFile file(String project, String path) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(project).getFile(path);
    }

    private IEditorReference editorReference(String project, String path) throws Exception {
        IFile file = file(project, path);
        for (IEditorReference reference : page().getEditorReferences()) {
            if (file.equals(ResourceUtil.getFile(reference.getEditorInput()))) return reference;
        }
        return null;
    }

    private IEditorPart editor(String project, String path) throws Exception {
        IEditorReference reference = editorReference(project, path);
        return reference == null ? null : reference.getEditor(true);
    }

    private boolean isActive(String project, String path) {
        IEditorPart editor = page().getActiveEditor();
        return editor != null && file(project, path).equals(ResourceUtil.getFile(editor.getEditorInput()));
    }

    /** The file's text (the example files are UTF-8; the model is read as ISO-8859-1, byte for byte). */
    private static String text(IFile file) throws Exception {
        try (InputStream in = file.getContents(true)) {
            return new String(in.readAllBytes(), file.getName().endsWith(".eap") ? StandardCharsets.ISO_8859_1
                    : StandardCharsets.UTF_8);
        }
    }

    private static int count(IProject project) throws Exception {
        int[] files = { 0 };
        project.accept(resource -> {
            if (resource.getType() == IResource.FILE) files[0]++;
            return true;
        });
        return files[0];
    }
}
