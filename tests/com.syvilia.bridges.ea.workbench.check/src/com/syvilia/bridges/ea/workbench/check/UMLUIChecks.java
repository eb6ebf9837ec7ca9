/*
 * Runs workbench checks of the EA UML UI bundle: addTo registers named checks, and each returns a
 * one-line report or fails through require or an AssertionError. Model files are copied from
 * core's empty template into the umlui-check project, filled once through the UML API and, for the
 * quick-fix checks, broken by direct database updates; they are then loaded or opened through
 * BehindLicenceCheck, so the code under test gets past the licence check. Handlers run through the
 * handler service with the element under test as the current selection, while withDialogs polls
 * the display on a timer, records each new dialog's title and label texts and answers it with the
 * next Consumer. Several checks share handlers.eap, and unhidePackages expects the package that
 * hidePackages hid in it.
 */
package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;
import com.syvilia.bridges.ea.uml.ui.internal.quickfixes.FixBrokenTypeSelectElement;
import com.syvilia.bridges.ea.uml.ui.internal.quickfixes.FixBrokenTypeUnsetRef;
import com.syvilia.bridges.ea.uml.ui.internal.quickfixes.IEADatabaseQuickFix;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.editor.presentation.UMLEditor;

/**
 * Checks of the UML UI (bundle com.syvilia.bridges.ea.uml.ui): the EA UML editor on an EA file (the licence stand-in
 * refuses, so it shows the refusal), its handlers run from their commands on a selection, its preference pages, and
 * its quick fixes. Models that the handlers and quick fixes work on are opened as after a successful licence check,
 * which the licence stand-in never gives (see {@link BehindLicenceCheck}); while a handler or quick fix loads a model
 * itself, EA files load that way through a resource factory of this bundle ({@link BehindLicenceCheck#install}).
 * The editor's screenshot is written to the output folder (umlui-editor.png).
 */
class UMLUIChecks {
    /**
     * Compared with the id of the opened editor's site, which shows that the file association
     * chose the EA UML editor and not another UML editor.
     */
    static final String EDITOR_ID = "com.syvilia.bridges.ea.uml.ui.editor.EAUMLEditorID";
    /**
     * Prefix of the bundle's command ids: execute appends a short name to it, and contextMenu
     * strips it with substring(COMMAND.length()), so the keys of its shown and hidden maps are
     * those same short names.
     */
    static final String COMMAND = "com.syvilia.bridges.ea.uml.ui.commands.";
    /**
     * Marker type of UML load errors; removeMarkers must remove these while the core loaderror
     * marker stays, and markers() looks them up with subtypes included.
     */
    static final String LOAD_ERROR = "com.syvilia.bridges.ea.uml.loaderror";
    /**
     * Preference node qualifier that preferencePage reads in both the default and the instance
     * scope.
     */
    static final String UML_NODE = "com.syvilia.bridges.ea.uml";
    /**
     * EAnnotation source under which a package's tagged values are kept as details; HIDE_TAG is
     * the detail key that hides a package on load.
     */
    static final String TAGGED_VALUES = "http://com.syvilia.bridges.ea.uml/TaggedValue";
    static final String HIDE_TAG = "EABridge-hidePackage";

    /**
     * The checks use only its first window (see window()).
     */
    private final IWorkbench workbench;

    UMLUIChecks(IWorkbench workbench) {
        this.workbench = workbench;
    }

    /** Adds the checks to the list of {@link WorkbenchCheck}. */
    void addTo(Map<String, WorkbenchCheck.Check> c) {
        c.put("uml ui: an EA file opens in the EA UML editor, the licence refusal as its root", this::editorShowsRefusal);
        c.put("uml ui: double-clicking the refusal's help item opens the licence dialog", this::doubleClickOpensLicenceDialog);
        c.put("uml ui: item providers of EA resources", this::itemProviders);
        c.put("uml ui: Change EA Language on a class", this::changeLanguage);
        // Runs after hidePackages on the same handlers.eap: it requires Sub to be hidden already,
        // so moving either registration can break this check.
        c.put("uml ui: Hide Packages on a package", this::hidePackages);
        c.put("uml ui: Un-hide Child Packages on its parent", this::unhidePackages);
        c.put("uml ui: Show Related Elements on a component", this::relatedElements);
        c.put("uml ui: Fix Broken Type References on an EA file", this::fixBrokenTypeRefs);
        c.put("uml ui: Remove EA UML Load Markers on an EA file and on a model element", this::removeMarkers);
        c.put("uml ui: EA Bridge UML Documentation", this::openDocumentation);
        c.put("uml ui: context menu entries on EA elements and files", this::contextMenu);
        // The label picks the checkbox to toggle; null, as for Extensions, takes the first
        // checkbox on the page (see onPage).
        c.put("uml ui: preference page UML", () -> preferencePage("EAUMLPreferencesPage", "Ignore unknown profiles"));
        c.put("uml ui: preference page Coverage", () -> preferencePage("EAUMLCoveragePreferencesPage", "Show hidden packages"));
        c.put("uml ui: preference page Extensions", () -> preferencePage("EAUMLExtensionsPreferencesPage", null));
        c.put("uml ui: preference page Profile Lookup",
                () -> preferencePage("EAUMLSearchProfilePreferencesPage", "Search for registered Eclipse UML profiles"));
        // The quick-fix checks each use their own file (quickfix, unset, select, linebreak), so a
        // repaired row in one file cannot hide the broken row another check needs.
        c.put("uml ui: load error markers of broken references and names offer the quick fixes", this::quickFixesOffered);
        c.put("uml ui: quick fix 'Unset type reference'", this::quickFixUnsetReference);
        c.put("uml ui: quick fix 'Select a new type'", this::quickFixSelectType);
        c.put("uml ui: quick fix 'Remove line breaks'", this::quickFixRemoveLineBreaks);
    }

    // ---- the editor ----

    /**
     * The file opens in the EA UML editor; the load ends at the licence check, so the tree shows the refusal (shortened
     * by the editor) and the help item; the problems page holds the refusal. Takes the screenshot.
     */
    private String editorShowsRefusal() throws Exception {
        // emptyModel reuses the file if it exists; the load still stops at the licence check,
        // because the editor loads through the registered factory and not through
        // BehindLicenceCheck.
        UMLEditor editor = openEditor(emptyModel("refused.eap"));
        require(editor.getSite().getId().equals(EDITOR_ID), "opened in " + editor.getSite().getId());
        // The editor has several pages; the tree must be the page shown rather than the problems
        // page that a failed load can also bring up.
        require(editor.getSelectedPage() == editor.getViewer().getControl(), "the tree is not the shown page");
        List<String> texts = treeTexts((TreeViewer) editor.getViewer());
        // Expects exactly three items: the resource, the refusal and the help item; endsWith
        // leaves room for the prefix the editor puts before a shortened text.
        require(texts.size() == 3 && texts.get(0).endsWith("refused.eap")
                && texts.get(1).endsWith("Invalid or missing license for SYVILIA EA-Bridge")
                && texts.get(2).endsWith("Double click this item to see options how to acquire a valid license."),
                "tree: " + texts);
        String problems = null;
        // The problems page is looked up as any Text widget in the site's shell that mentions the
        // file's platform URI; if several match, the last one wins.
        for (org.eclipse.swt.widgets.Text page : all(editor.getSite().getShell(), org.eclipse.swt.widgets.Text.class)) {
            if (page.getText().contains("Problems encountered in file platform:/resource/umlui-check/refused.eap")) problems = page.getText();
        }
        require(problems != null && problems.contains("Invalid or missing license for SYVILIA EA-Bridge"), "problems page: " + problems);
        String shot = screenshot("umlui-editor.png");
        // The report quotes the second line of the problems text, the first one after the
        // "Problems encountered" heading.
        return "tree " + texts + "; problems page: " + problems.split("\n")[1].trim() + "; screenshot " + shot;
    }

    /** Double-clicking the help item in the tree opens the licence dialog of the licence stand-in. */
    private String doubleClickOpensLicenceDialog() throws Exception {
        UMLEditor editor = openEditor(emptyModel("refused.eap"));
        TreeViewer viewer = (TreeViewer) editor.getViewer();
        TreeItem help = null;
        // Searches the children of each top-level item; a match on the prefix or on the suffix
        // counts, since the editor may shorten the text, and the last match is kept.
        for (TreeItem resource : viewer.getTree().getItems()) {
            for (TreeItem item : resource.getItems()) {
                if (item.getText().startsWith("Double click") || item.getText().endsWith("Double click this item to see options how to acquire a valid license.")) help = item;
            }
        }
        // The help item carries an EClass as its data; it is selected in the viewer first so that
        // the double-click listener finds it as the viewer's selection.
        require(help != null && help.getData() instanceof EClass, "no help item in the tree");
        viewer.setSelection(new StructuredSelection(help.getData()));
        // SWT sends DefaultSelection to a tree on a double-click, so notifying it with the item
        // set acts like a user double-clicking that item.
        Event event = new Event();
        event.item = help;
        String text = help.getText();
        // No answers are given, so withDialogs records the licence dialog's title and texts and
        // then closes it.
        List<String> dialog = withDialogs(() -> {
            viewer.getTree().notifyListeners(SWT.DefaultSelection, event);
            return null;
        });
        require(dialog.size() >= 2 && dialog.get(0).equals("Invalid or missing license")
                && dialog.get(1).contains("refuses every request"), "dialog: " + dialog);
        // Closes the editor so later checks, which look up the first window's active page, do not
        // find it there.
        closeEditors();
        return "'" + text + "' -> dialog " + dialog;
    }

    /** The editor's tree takes the item provider of EA resources from the factory that the bundle registers. */
    private String itemProviders() throws Exception {
        // Composes the factories that bundles registered in the global descriptor registry, which
        // is how the editor's tree finds its item providers; it is disposed in finally.
        ComposedAdapterFactory factory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
        try {
            // The resource is never loaded: adapt needs only its type to select the item provider.
            EAResourceImpl resource = new EAResourceImpl(URI.createURI("platform:/resource/umlui-check/x.eap"));
            Object provider = factory.adapt(resource, ITreeItemContentProvider.class);
            require(provider instanceof ItemProviderAdapter, "item provider: " + provider);
            // The provider's own factory class tells which registered factory answered for
            // EAResourceImpl.
            String type = ((ItemProviderAdapter) provider).getAdapterFactory().getClass().getName();
            require(type.equals("com.syvilia.bridges.ea.uml.ui.internal.factories.EAResourceItemProviderAdapterFactory"),
                    "made by " + type);
            return "made by " + type;
        } finally {
            factory.dispose();
        }
    }

    // ---- the handlers ----

    /**
     * The class's EA language (t_object.GenType, not set for a class the bridge created) changes to the one picked in
     * the handler's dialog among the languages of the model's data types (rows for Java and C++ added first); selected
     * with it, Address (set to Java first) changes too.
     */
    private String changeLanguage() throws Exception {
        // Shared with the Hide and Un-hide checks; filledModel builds its content only the first
        // time.
        IFile file = filledModel("handlers.eap");
        // Opened writable (false) because rows are inserted and updated, and committed before
        // close so the load below sees them.
        EAModelDB languages = BehindLicenceCheck.open(file, false);
        try {
            // Adds a code data type row for Java and for C++, so the handler's dialog, which takes
            // its languages from the model's data types, offers at least two choices.
            for (String product : Arrays.asList("Java", "C++")) {
                Map<String, Object> row = new HashMap<>();
                row.put("Type", "Code");
                row.put("ProductName", product);
                row.put("DataType", "int");
                languages.insert("t_datatypes", "DatatypeID", row);
            }
            // Gives Address a known language; picking one that is neither Java nor Person's
            // current one then proves that both selected classes changed.
            languages.update("t_object", "Name='Address'", Collections.singletonMap("GenType", (Object) "Java"));
            languages.commit();
        } finally {
            languages.close();
        }
        EAResourceImpl resource = loadInDomain(file);
        try {
            Class person = (Class) named(resource, "Person");
            Object address = named(resource, "Address");
            // The adapter on the loaded resource gives the database the load uses and the mapping
            // from elements to their Object_ID.
            EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
            String genType = "SELECT GenType FROM t_object WHERE Object_ID=?";
            Integer id = context.getIdForElement(person);
            // Read before the handler runs; for a class the bridge created this is null, per the
            // javadoc.
            String before = (String) BehindLicenceCheck.value(context.db, genType, id);
            String[] picked = new String[1];
            // A list selects both classes; the first answer handles the language dialog and the
            // second presses OK on whatever the handler shows next.
            List<String> dialogs = execute("changeLanguage", Arrays.asList(person, address), shell -> {
                Combo combo = find(shell, Combo.class);
                for (String language : combo.getItems()) {
                    // Keeps the first item that differs from both before and Java: with items
                    // [C++, Java] and before null, C++ is picked.
                    if (!language.equals(before) && !language.equals("Java") && picked[0] == null) picked[0] = language;
                }
                require(picked[0] != null, "no other language offered: " + Arrays.toString(combo.getItems()));
                combo.setText(picked[0]);
                press(shell, "OK");
            }, shell -> press(shell, "OK"));
            // Read through the same connection the handler wrote through, after it returned.
            String after = (String) BehindLicenceCheck.value(context.db, genType, id);
            Object addressAfter = BehindLicenceCheck.value(context.db, genType, context.getIdForElement((Class) address));
            // Both classes must carry the picked language; the message carries the dialogs to show
            // what the handler reported.
            require(picked[0].equals(after) && picked[0].equals(addressAfter), "GenType " + before + " -> " + after
                    + ", Java -> " + addressAfter + ", picked " + picked[0] + "; dialogs " + dialogs);
            return "GenType '" + before + "' -> '" + after + "', 'Java' -> '" + addressAfter + "'; dialogs " + titles(dialogs);
        } finally {
            resource.unload();
        }
    }

    /** The package gets the tagged value EABridge-hidePackage=true (annotation and database). */
    private String hidePackages() throws Exception {
        // Same file as changeLanguage, loaded writable into an editing domain's resource set as in
        // an editor.
        IFile file = filledModel("handlers.eap");
        EAResourceImpl resource = loadInDomain(file);
        try {
            Package sub = (Package) named(resource, "Sub");
            // The first answer confirms hiding with Yes and the second closes the following
            // message with OK.
            List<String> dialogs = execute("hidePackages", sub, shell -> press(shell, "Yes"), shell -> press(shell, "OK"));
            // The annotation is checked in memory first; save then writes it, and taggedValue
            // reads it back through SQL.
            require("true".equals(EcoreUtil.getAnnotation(sub, TAGGED_VALUES, HIDE_TAG)), "annotation: " + sub.getEAnnotations());
            resource.save(null);
            String value = taggedValue(resource, sub);
            require("true".equals(value), "tagged value in the database: " + value + "; dialogs " + dialogs);
            return "annotation and tagged value EABridge-hidePackage=true; dialogs " + titles(dialogs);
        } finally {
            resource.unload();
        }
    }

    /**
     * The hidden package Sub is not loaded; on its parent Domain the handler finds it in the database and unsets its
     * tagged value EABridge-hidePackage; Sub's other tagged value (author=me) stays; Sub loads again.
     */
    private String unhidePackages() throws Exception {
        // Loaded writable, so the load honours the hidden tag that hidePackages saved and leaves
        // Sub out of the tree.
        IFile file = filledModel("handlers.eap");
        EAResourceImpl resource = loadInDomain(file);
        List<String> dialogs;
        try {
            // With required false, named returns null rather than throwing when Sub is absent.
            require(named(resource, "Sub", false) == null, "the hidden package Sub is loaded (run 'Hide Packages' first)");
            // The handler runs on Domain because Sub is not loaded; it has to find Sub's row in
            // the database by itself.
            dialogs = execute("unhidePackages", named(resource, "Domain"), shell -> press(shell, "Yes"), shell -> press(shell, "OK"));
            // The first entry is the confirmation's title and the second its label text, which
            // must name Sub.
            require(dialogs.size() >= 2 && dialogs.get(0).startsWith("Un-hide 1 package?") && dialogs.get(1).contains("Sub"),
                    "dialogs " + dialogs);
            // Saved before unload in finally; dialogs is declared outside the try so the report
            // can use it later.
            resource.save(null);
        } finally {
            resource.unload();
        }
        // A fresh, read-only resource set: if the tag was unset, Sub now appears in the loaded
        // model.
        resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
        try {
            Package sub = (Package) named(resource, "Sub");
            // Copies the details map so it can be read and printed after the resource is unloaded.
            Map<String, String> tags = new HashMap<>(sub.getEAnnotation(TAGGED_VALUES).getDetails().map());
            // The hide tag must no longer be "true" (removed or set otherwise), and author=me must
            // survive, so the handler touched only that one tagged value.
            require(!"true".equals(tags.get(HIDE_TAG)) && "me".equals(tags.get("author")), "tagged values of Sub: " + tags);
            return "Sub loads again, tagged values " + tags + "; dialogs " + titles(dialogs);
        } finally {
            resource.unload();
        }
    }

    /** The dialog lists the component's required and provided interfaces. */
    private String relatedElements() throws Exception {
        // A plain UML model with no EA resource: the handler works on the component's
        // relationships alone.
        Model model = UMLFactory.eINSTANCE.createModel();
        model.setName("M");
        Component shop = (Component) model.createPackagedElement("Shop", org.eclipse.uml2.uml.UMLPackage.Literals.COMPONENT);
        Interface orders = (Interface) model.createPackagedElement("Orders", org.eclipse.uml2.uml.UMLPackage.Literals.INTERFACE);
        Interface payment = (Interface) model.createPackagedElement("Payment", org.eclipse.uml2.uml.UMLPackage.Literals.INTERFACE);
        // The interface realization makes Orders a provided interface; the usage below makes
        // Payment a required one.
        shop.createInterfaceRealization("provides", orders);
        shop.createUsage(payment);
        List<String> dialogs = execute("relatedElements", shop, shell -> press(shell, "OK"));
        // The message lists counts and qualified names, hence M::Payment with the model's name M.
        require(dialogs.size() == 2 && dialogs.get(0).equals("Related Elements")
                && dialogs.get(1).equals("Required interfaces: 1\n - M::Payment\n\nProvided interfaces: 1\n - M::Orders"),
                "dialogs " + dialogs);
        // Newlines are escaped so that the report stays on one line.
        return dialogs.get(1).replace("\n", "\\n");
    }

    /**
     * On the file with a broken type reference (Person.office has no Classifier, its Type names 'Address'), the handler loads the model, lists the fix, and after confirmation writes the classifier of Address.
     */
    private String fixBrokenTypeRefs() throws Exception {
        // brokenModel sets office's Classifier to 0 while its Type still names Address.
        IFile file = brokenModel("fixrefs.eap");
        // The handler loads the model by itself, so a resource factory that loads behind the check
        // is installed; restore in finally puts back the previous factory even when the run fails.
        Object factory = BehindLicenceCheck.install();
        List<String> dialogs;
        try {
            // The first answer confirms the listed repairs with "Fix References"; the second
            // closes the result message.
            dialogs = execute("fixBrokenTypeRefs", file, shell -> press(shell, "Fix References"), shell -> press(shell, "OK"));
        } finally {
            BehindLicenceCheck.restore(factory);
        }
        // Opened read-only to read what the handler committed.
        EAModelDB db = BehindLicenceCheck.open(file, true);
        try {
            Object address = db.selectSingle("t_object", "Name='Address'", "Object_ID");
            Object classifier = db.selectSingle("t_attribute", "Name='office'", "Classifier");
            // Compared as strings, so an integer Object_ID and a Classifier stored as text still
            // match.
            require(String.valueOf(address).equals(String.valueOf(classifier)), "Classifier of office: " + classifier
                    + ", Address is " + address + "; dialogs " + dialogs);
            return "Classifier of Person.office 0 -> " + classifier + " (Address); dialogs " + dialogs.toString().replace("\n", "\\n");
        } finally {
            db.close();
        }
    }

    /** The UML load error markers of the file go, on the file and on a model element of it; the core marker stays. */
    private String removeMarkers() throws Exception {
        // The file itself is not loaded: removeMarkers works on markers alone.
        IFile file = emptyModel("markers.eap");
        // A null type with subtypes removes every marker on the file, so the counts below start
        // from zero.
        file.deleteMarkers(null, true, IResource.DEPTH_ZERO);
        file.createMarker(LOAD_ERROR).setAttribute(IMarker.MESSAGE, "uml");
        // Core's marker type must survive: the handler removes the UML load error type only.
        file.createMarker("com.syvilia.bridges.ea.core.loaderror").setAttribute(IMarker.MESSAGE, "core");
        execute("removeMarkers", file);
        // Subtypes are included here, so no marker derived from the UML type may be left either.
        require(file.findMarkers(LOAD_ERROR, true, IResource.DEPTH_ZERO).length == 0, "the uml marker is left");
        require(file.findMarkers("com.syvilia.bridges.ea.core.loaderror", false, IResource.DEPTH_ZERO).length == 1, "the core marker is gone");
        file.createMarker(LOAD_ERROR).setAttribute(IMarker.MESSAGE, "uml");
        // A non-EA resource whose platform URI names the file: the model element reaches the file
        // only through this URI.
        Resource resource = new ResourceImpl(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
        Model model = UMLFactory.eINSTANCE.createModel();
        // Adding the model sets its eResource, which the handler needs to reach the file.
        resource.getContents().add(model);
        execute("removeMarkers", model);
        require(file.findMarkers(LOAD_ERROR, true, IResource.DEPTH_ZERO).length == 0, "the uml marker is left (model element)");
        return "uml load error markers removed (file, model element); core load error marker kept";
    }

    /**
     * Help > EA Bridge UML Documentation opens the Help window at the page, without "Problems Opening Link"; it and the
     * help link of the main preference page ask the help system for their pages: its server runs, and serves each page
     * under the help system's own URL for it, with the anchor the link names.
     */
    private String openDocumentation() throws Exception {
        // Collects the help window's title and then the URL of each browser in it.
        List<String> window = new ArrayList<>();
        // Closing editors first keeps the Help menu command from being handled in an editor's
        // context.
        closeEditors();
        // A snapshot of the shells, so the help window is recognised as the new shell holding a
        // Browser.
        List<Shell> before = Arrays.asList(window().getShell().getDisplay().getShells());
        Shell[] helpWindow = new Shell[1];
        // withDialogs skips shells that contain a Browser, so it leaves the help window alone;
        // this code closes it after reading it.
        List<String> dialogs = withDialogs(() -> {
            window().getService(IHandlerService.class).executeCommand(COMMAND + "openDocumentation", null);
            // the window takes the title of the help system once the page is loaded
            WorkbenchCheck.waitUntil(() -> {
                for (Shell shell : window().getShell().getDisplay().getShells()) {
                    if (!before.contains(shell) && !shell.isDisposed() && !all(shell, org.eclipse.swt.browser.Browser.class).isEmpty()) helpWindow[0] = shell;
                }
                // Done once a new browser shell is found and is either disposed or titled "Help…";
                // waitUntil gives up after 30000 ms.
                return helpWindow[0] != null && (helpWindow[0].isDisposed() || helpWindow[0].getText().startsWith("Help"));
            }, 30000);
            if (helpWindow[0] != null && !helpWindow[0].isDisposed()) {
                window.add(helpWindow[0].getText());
                for (org.eclipse.swt.browser.Browser browser : all(helpWindow[0], org.eclipse.swt.browser.Browser.class)) window.add(browser.getUrl());
                helpWindow[0].close();
            }
            return null;
        });
        require(!window.isEmpty() && window.get(0).startsWith("Help"), "no Help window: " + window + "; dialogs " + dialogs);
        // The help system passes the page as the encoded topic query parameter of the browser's
        // URL.
        require(window.stream().anyMatch(u -> u.contains("topic=%2Fcom.syvilia.bridges.ea.uml.doc%2Fdoc%2Fui%2Fui.html")),
                "the Help window is not at the page: " + window);
        require(dialogs.stream().noneMatch(d -> d.startsWith("Problems Opening Link")), "dialogs " + dialogs);
        // A positive port means the help web application's server has started.
        require(WebappManager.getPort() > 0, "the help server does not run; dialogs " + dialogs);
        // Opens core's main preference page without blocking, so the code can search it for its
        // help link.
        PreferenceDialog preferences = PreferencesUtil.createPreferenceDialogOn(window().getShell(),
                "com.syvilia.bridges.ea.core.ui.preferences.EAPreferencesPage", null, null);
        preferences.setBlockOnOpen(false);
        preferences.open();
        try {
            org.eclipse.swt.widgets.Link help = null;
            // The Link whose markup holds <A>help</A>; if several match, the last one found is
            // used.
            for (org.eclipse.swt.widgets.Link link : all(((PreferencePage) preferences.getSelectedPage()).getControl(), org.eclipse.swt.widgets.Link.class)) {
                if (link.getText().contains("<A>help</A>")) help = link;
            }
            require(help != null, "no help link on the page");
            // Copied into an effectively final local so the lambda below can use it.
            org.eclipse.swt.widgets.Link clicked = help;
            dialogs.add("then the link:");
            // Any dialog the link opens is closed; its title joins the list after the "then the
            // link:" marker.
            dialogs.addAll(withDialogs(() -> {
                clicked.notifyListeners(SWT.Selection, new Event());
                return null;
            }, shell -> shell.close()));
        } finally {
            // Closed in finally so a failed require does not leave the preferences dialog open for
            // later checks.
            preferences.close();
        }
        List<String> served = new ArrayList<>();
        // BaseHelpSystem.resolve turns each href into the URL the help server serves for it,
        // keeping a #ref when there is one.
        for (String href : Arrays.asList("/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html", "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Preferences")) {
            URL url = BaseHelpSystem.resolve(href, false);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Anything but HTTP 200 means the server does not serve the page at that URL.
            require(connection.getResponseCode() == 200, url + ": HTTP " + connection.getResponseCode());
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            // With a ref the page must contain its id: "#Preferences" gives getRef() "Preferences"
            // and the anchor id="Preferences"; without one it must contain the page's h1 heading.
            String anchor = url.getRef() == null ? "<h1>EA Bridge UML</h1>" : "id=\"" + url.getRef() + "\"";
            require(page.contains(anchor), url + " has no " + anchor + ": " + page);
            served.add(url.toString());
        }
        return "Help window " + window + "; help server on port " + WebappManager.getPort() + " served " + served + "; dialogs " + dialogs;
    }

    /** Each context menu entry of the bundle shows on the selections it is for, and not on others. */
    private String contextMenu() throws Exception {
        // The filled model provides EA elements and an EA file; notes.txt, created empty, is a
        // workspace file that is not an EA file.
        IFile file = filledModel("handlers.eap");
        IFile text = file.getProject().getFile("notes.txt");
        if (!text.exists()) text.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        // Loaded read-only; visible() evaluates expressions only and changes nothing.
        EAResourceImpl resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
        try {
            Object person = named(resource, "Person"), domain = named(resource, "Domain");
            // Plain UML elements that belong to no EA model: EA-only entries must stay hidden on
            // them.
            Object plainClass = UMLFactory.eINSTANCE.createClass(), plainPackage = UMLFactory.eINSTANCE.createPackage();
            Object component = UMLFactory.eINSTANCE.createComponent();
            // For each short command id, the selections on which its entry must show and those on
            // which it must not.
            Map<String, List<Object>> shown = new LinkedHashMap<>(), hidden = new LinkedHashMap<>();
            shown.put("changeLanguage", Arrays.asList(person));
            hidden.put("changeLanguage", Arrays.asList(plainClass, file));
            shown.put("hidePackages", Arrays.asList(domain));
            hidden.put("hidePackages", Arrays.asList(person, plainPackage));
            shown.put("unhidePackages", Arrays.asList(domain));
            hidden.put("unhidePackages", Arrays.asList(person, plainPackage));
            shown.put("relatedElements", Arrays.asList(component));
            hidden.put("relatedElements", Arrays.asList(person));
            shown.put("fixBrokenTypeRefs", Arrays.asList(file));
            hidden.put("fixBrokenTypeRefs", Arrays.asList(text, person));
            shown.put("removeMarkers", Arrays.asList(file, person));
            hidden.put("removeMarkers", Arrays.asList(text));
            List<String> seen = new ArrayList<>();
            for (IConfigurationElement menus : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
                if (!menus.getContributor().getName().equals("com.syvilia.bridges.ea.uml.ui")) continue;
                for (IConfigurationElement command : menus.getChildren("command")) {
                    String id = command.getAttribute("commandId").substring(COMMAND.length());
                    // Strips the query part of the location URI: "popup:x?after=additions" becomes
                    // "popup:x".
                    seen.add(menus.getAttribute("locationURI").replaceAll("\\?.*", "") + " " + id);
                    // Entries without visibleWhen are counted in seen but not evaluated, so they
                    // need no map entries.
                    if (command.getChildren("visibleWhen").length == 0) continue;
                    // The first child of visibleWhen is the expression itself.
                    IConfigurationElement when = command.getChildren("visibleWhen")[0].getChildren()[0];
                    // A command with visibleWhen needs entries in both maps, because their lists
                    // are iterated directly.
                    for (Object element : shown.get(id)) require(visible(when, element), id + " not on " + element);
                    for (Object element : hidden.get(id)) require(!visible(when, element), id + " on " + element);
                }
            }
            // Seven entries across the bundle's menu contributions, counted whether or not they
            // have visibleWhen.
            require(seen.size() == 7, "menu entries: " + seen);
            return String.join(", ", seen);
        } finally {
            resource.unload();
        }
    }

    /** The command's visibleWhen expression evaluated on a selection of the element. */
    private static boolean visible(IConfigurationElement expression, Object element) throws Exception {
        // The element is the default variable and, wrapped in a selection, the current selection,
        // as a context menu sees it; allowing plug-in activation lets property testers of inactive
        // bundles run.
        org.eclipse.core.expressions.EvaluationContext context = new org.eclipse.core.expressions.EvaluationContext(null, element);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
        context.setAllowPluginActivation(true);
        return org.eclipse.core.expressions.ExpressionConverter.getDefault().perform(expression).evaluate(context)
                == org.eclipse.core.expressions.EvaluationResult.TRUE;
    }

    // ---- the preference pages ----

    /**
     * The page opens under EA Bridge > UML; its checkbox (the first one when no label is given) shows the stored value,
     * a change is stored in the preference node com.syvilia.bridges.ea.uml, shows again when the page reopens, and
     * "Restore Defaults" brings the default back.
     */
    private String preferencePage(String pageName, String label) throws Exception {
        // key, stored and deflt are one-slot arrays so the two page lambdas can share what the
        // first one learns.
        String pageId = "com.syvilia.bridges.ea.uml.ui.preferences." + pageName;
        String[] key = new String[1];
        boolean[] stored = new boolean[1];
        boolean[] deflt = new boolean[1];
        String first = onPage(pageId, (page, box) -> {
            key[0] = keyOf(pageName, box.getText());
            // The default comes from the default scope ("false" when unset); the stored value from
            // the instance scope, falling back to the default.
            deflt[0] = Boolean.parseBoolean(DefaultScope.INSTANCE.getNode(UML_NODE).get(key[0], "false"));
            stored[0] = Boolean.parseBoolean(InstanceScope.INSTANCE.getNode(UML_NODE).get(key[0], String.valueOf(deflt[0])));
            // Example: default true and no instance value gives stored true, so the box must show
            // checked; it is then unchecked and performOk must store "false".
            require(box.getSelection() == stored[0], box.getText() + ": shows " + box.getSelection() + ", stored " + stored[0]);
            box.setSelection(!stored[0]);
            // setSelection fires no event, so Selection is sent by hand for the page's listener to
            // see the change.
            box.notifyListeners(SWT.Selection, new Event());
            require(page.performOk(), "performOk");
            String now = InstanceScope.INSTANCE.getNode(UML_NODE).get(key[0], String.valueOf(deflt[0]));
            require(String.valueOf(!stored[0]).equals(now), "stored " + key[0] + "=" + now);
        }, label);
        // Reopening creates a new page, which must read the value stored by the first run.
        onPage(pageId, (page, box) -> {
            require(box.getSelection() == !stored[0], "reopened: shows " + box.getSelection());
            press(page.getShell(), "Restore Defaults");
            require(box.getSelection() == deflt[0], "after Restore Defaults: shows " + box.getSelection());
            require(page.performOk(), "performOk");
            // get falls back to the default, so this passes whether performOk stores the default
            // or removes the key.
            String now = InstanceScope.INSTANCE.getNode(UML_NODE).get(key[0], String.valueOf(deflt[0]));
            require(String.valueOf(deflt[0]).equals(now), "after Restore Defaults stored " + key[0] + "=" + now);
        }, label);
        return first + ": " + key[0] + " " + stored[0] + " -> " + !stored[0] + " (stored, shown again) -> default " + deflt[0];
    }

    /**
     * Like a BiConsumer but allowed to throw checked exceptions.
     */
    private interface PageCheck {
        void run(PreferencePage page, Button box) throws Exception;
    }

    /** Opens the preferences dialog on the page, runs the check on the page and its checkbox, closes the dialog. */
    private String onPage(String pageId, PageCheck check, String label) throws Exception {
        // null filters show the whole preference tree with this page selected.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window().getShell(), pageId, null, null);
        require(dialog != null, "no dialog for " + pageId);
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            require(dialog.getSelectedPage() instanceof PreferencePage, "selected page: " + dialog.getSelectedPage());
            PreferencePage page = (PreferencePage) dialog.getSelectedPage();
            // The substring from the last dot keeps the dot: ".EAUMLPreferencesPage" must end the
            // page's class name.
            require(page.getClass().getName().endsWith(pageId.substring(pageId.lastIndexOf('.'))), "page " + page.getClass());
            Button box = null;
            for (Button b : all(page.getControl(), Button.class)) {
                // Without a label the first checkbox wins (box is still null only then); with one,
                // the last checkbox whose text equals it.
                if ((b.getStyle() & SWT.CHECK) != 0 && (label == null ? box == null : label.equals(b.getText()))) box = b;
            }
            require(box != null, "no checkbox '" + label + "' on " + page.getTitle());
            check.run(page, box);
            return "'" + page.getTitle() + "' [" + box.getText() + "]";
        } finally {
            dialog.close();
        }
    }

    /**
     * Keys of the Extensions page are derived from the label by the bundle's converter; the other
     * pages map fixed labels to constants, and any other label takes the profile-lookup key.
     */
    private static String keyOf(String pageName, String label) {
        if (pageName.equals("EAUMLExtensionsPreferencesPage")) return IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER.convert(label);
        switch (label) {
        case "Ignore unknown profiles": return IEAUMLPreferencesConstants.UML_IGNORE_UNKNOWN_PROFILES_KEY;
        case "Show hidden packages": return IEAUMLPreferencesConstants.UML_SHOW_HIDDEN_PACKAGES_KEY;
        default: return IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_KEY;
        }
    }

    // ---- the quick fixes ----

    /**
     * A model with a broken type reference (Person.home: Type 'Gone', Classifier 99999), a broken parameter type
     * (find(where): the same) and a name with a line break loads (behind the check) with UML load error markers that
     * offer the quick fixes of the bundle's resolution generator.
     */
    private String quickFixesOffered() throws Exception {
        // markers() loads the file behind the check and keys the UML load error markers by element
        // name.
        IFile file = brokenModel("quickfix.eap");
        Map<String, IMarker> markers = markers(file);
        List<String> offered = new ArrayList<>();
        for (Map.Entry<String, IMarker> marker : markers.entrySet()) {
            // The marker help registry asks the registered resolution generators, so this checks
            // what the Problems view would offer.
            IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker.getValue());
            List<String> labels = new ArrayList<>();
            for (IMarkerResolution resolution : resolutions) labels.add(resolution.getLabel());
            // A line-break marker expects one resolution; any other key expects the two type
            // fixes, in the order of their labels.
            List<String> expected = marker.getKey().equals("LineBreak")
                    ? Arrays.asList("Remove line breaks from database")
                    : Arrays.asList(new FixBrokenTypeUnsetRef().getLabel(), new FixBrokenTypeSelectElement().getLabel());
            require(labels.equals(expected), marker.getKey() + ": resolutions " + labels + " (marker " + describe(marker.getValue()) + ")");
            offered.add(marker.getKey() + " " + labels);
        }
        return String.join("; ", offered);
    }

    /** 'Unset type reference' on the marker of Person.home: its Type is cleared; reloaded, home has no type. */
    private String quickFixUnsetReference() throws Exception {
        // Each brokenModel call re-applies the broken rows, so home names 'Gone' again however
        // earlier runs ended.
        IFile file = brokenModel("unset.eap");
        IMarker marker = markers(file).get("home");
        // The fix runs directly on the database, without the resolution's own load, so no dialog
        // is involved.
        require(fixDatabase(new FixBrokenTypeUnsetRef(), file, marker), "the fix reports no change");
        EAModelDB db = BehindLicenceCheck.open(file, true);
        try {
            Object type = db.selectSingle("t_attribute", "Name='home'", "Type");
            // A cleared Type may come back as null or as an empty string, depending on the column.
            require(type == null || type.toString().isEmpty(), "Type of home: " + type);
        } finally {
            db.close();
        }
        EAResourceImpl resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
        try {
            // A reload in a fresh resource set shows that the load now gives home no type and
            // reports no issue naming it.
            Property home = ((Class) named(resource, "Person")).getOwnedAttribute("home", null);
            require(home != null && home.getType() == null, "home: " + home + " type " + (home == null ? null : home.getType()));
            require(issues(resource, "home").isEmpty(), "issues of home: " + issues(resource, "home"));
            return "marker '" + marker.getAttribute(IMarker.MESSAGE, "") + "' -> Type of home cleared; reloaded without issue";
        } finally {
            resource.unload();
        }
    }

    /** 'Select a new type' on the marker of find(where): the type picked in its dialog (Address) is written. */
    private String quickFixSelectType() throws Exception {
        // Its own file, so the where row is still broken when the dialog offers types.
        IFile file = brokenModel("select.eap");
        IMarker marker = markers(file).get("where");
        List<String> offered = new ArrayList<>();
        // the fix asks the active shell for its dialog: the workbench window, as when run from the Problems view
        window().getShell().forceActive();
        dispatch();
        List<String> dialogs = withDialogs(() -> {
            require(fixDatabase(new FixBrokenTypeSelectElement(), file, marker), "the fix reports no change");
            return null;
        }, shell -> {
            // Records every offered row; "Domain::Address " with its trailing space excludes other
            // names that merely begin with Address.
            Table table = find(shell, Table.class);
            TableItem pick = null;
            for (TableItem item : table.getItems()) {
                offered.add(item.getText());
                if (item.getText().startsWith("Domain::Address ")) pick = item;
            }
            require(pick != null, "Address is not offered: " + offered);
            // A MouseDown one pixel inside the row's bounds selects it as a click would; OK then
            // accepts the choice.
            Rectangle bounds = pick.getBounds();
            Event down = new Event();
            down.x = bounds.x + 1;
            down.y = bounds.y + 1;
            down.button = 1;
            table.notifyListeners(SWT.MouseDown, down);
            press(shell, "OK");
        });
        EAResourceImpl resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
        try {
            Operation find = ((Class) named(resource, "Person")).getOwnedOperation("find", null, null);
            Parameter where = find.getOwnedParameter("where", null);
            // Identity with the reloaded Address shows that the written classifier resolves to
            // that class.
            require(where.getType() == named(resource, "Address"), "type of where: " + where.getType());
            require(issues(resource, "where").isEmpty(), "issues of where: " + issues(resource, "where"));
            return "dialog " + titles(dialogs) + " offered " + offered.size() + " types; where: Address; reloaded without issue";
        } finally {
            resource.unload();
        }
    }

    /**
     * 'Remove line breaks' on the marker of the class named "Line\r\nBreak", run as the Problems view runs it (the
     * resolution loads the model, fixes and saves it; loads go behind the check): the name in the database loses its
     * line break.
     */
    private String quickFixRemoveLineBreaks() throws Exception {
        // Unlike the other quick-fix checks, this one runs the resolution itself, as the Problems
        // view does.
        IFile file = brokenModel("linebreak.eap");
        IMarker marker = markers(file).get("LineBreak");
        IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
        require(resolutions.length == 1, "resolutions " + resolutions.length);
        // The resolution loads the model by itself, so the factory that loads behind the check
        // stays installed until it returns.
        Object factory = BehindLicenceCheck.install();
        try {
            resolutions[0].run(marker);
        } finally {
            BehindLicenceCheck.restore(factory);
        }
        EAModelDB db = BehindLicenceCheck.open(file, true);
        try {
            // Reads every class name, so both the repaired name and the absence of the CRLF name
            // are checked.
            List<Object> names = db.selectList("t_object", new com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where(
                    "Object_Type='Class'"), "Name");
            require(names.contains("LineBreak") && !names.contains("Line\r\nBreak"), "class names in the database: "
                    + names.toString().replace("\r", "\\r").replace("\n", "\\n"));
            return "'" + resolutions[0].getLabel() + "' -> name 'LineBreak' in the database";
        } finally {
            db.close();
        }
    }

    /** Runs the database fix as EAResolutionGenerator's resolution does, on a database opened behind the check. */
    private static boolean fixDatabase(IEADatabaseQuickFix fix, IFile file, IMarker marker) throws Exception {
        // Fails with a message instead of a NullPointerException when the marker map had no entry
        // for the element.
        require(marker != null, "no marker");
        // Opened writable; commit happens only when the fix reports a change, and close in finally
        // drops anything uncommitted.
        EAModelDB db = BehindLicenceCheck.open(file, false);
        try {
            // Passes the element's fragment from the marker's uri attribute, plus its feature,
            // message and location, as the resolution would.
            boolean fixed = fix.fix(db, URI.createURI(marker.getAttribute("uri", "")).fragment(), marker.getAttribute("feature", null),
                    marker.getAttribute(IMarker.MESSAGE, null), marker.getAttribute(IMarker.LOCATION, null));
            if (fixed) db.commit();
            return fixed;
        } finally {
            db.close();
        }
    }

    /**
     * The UML load error markers of a load behind the check (the load reports as markers), by the name of the element
     * their "uri" names: home, where, LineBreak.
     */
    private static Map<String, IMarker> markers(IFile file) throws Exception {
        // Removes every marker on the file first, so the markers found come from this load alone.
        file.deleteMarkers(null, true, IResource.DEPTH_ZERO);
        EAResourceImpl resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
        Map<String, IMarker> markers = new LinkedHashMap<>();
        try {
            for (IMarker marker : file.findMarkers(LOAD_ERROR, true, IResource.DEPTH_ZERO)) {
                String uri = marker.getAttribute("uri", null);
                // false keeps getEObject from loading other resources; markers whose uri resolves
                // to no named element are left out.
                EObject element = uri == null ? null : resource.getResourceSet().getEObject(URI.createURI(uri), false);
                // Keyed by element name; if two elements share a name, the later marker replaces
                // the earlier one.
                if (element instanceof NamedElement) markers.put(((NamedElement) element).getName(), marker);
            }
            // On failure the message adds all markers, the load's issues and the class names in
            // the database, with CR and LF escaped.
            require(markers.keySet().containsAll(Arrays.asList("home", "where", "LineBreak")), "markers " + markers.keySet()
                    + " of " + describe(file.findMarkers(null, true, IResource.DEPTH_ZERO))
                    + "; issues " + issues(resource, null) + "; class names in the database "
                    + resource.adapt(EAFactoryContext.class, null).db.selectList("t_object",
                            new com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where("Object_Type='Class'"), "Name").toString()
                            .replace("\r", "\\r").replace("\n", "\\n"));
        } finally {
            // Unloading leaves the markers on the file, so the returned markers stay usable.
            resource.unload();
        }
        return markers;
    }

    // ---- models ----

    /** umlui-check/NAME: a copy of core's empty model file (its root package "Model" only). */
    private static IFile emptyModel(String name) throws Exception {
        // The project is created and opened when needed; the template is copied only when the file
        // is absent, so an existing file keeps what earlier checks wrote.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("umlui-check");
        if (!project.exists()) project.create(null);
        if (!project.isOpen()) project.open(null);
        IFile file = project.getFile(name);
        if (!file.exists()) {
            try (InputStream in = Platform.getBundle("com.syvilia.bridges.ea.core").getEntry("template/empty.eap").openStream()) {
                file.create(in, true, null);
            }
        }
        return file;
    }

    /**
     * The model (made once): package Domain with the package Sub, the classes Person (attributes home: Address and
     * office: Address; Sub with the tagged value author=me, operation find(where: Address)), Address and LineBreak; written by the model's own adapters.
     */
    private static IFile filledModel(String name) throws Exception {
        // The FILLED persistent property marks a built file, so later calls return it as it is.
        IFile file = emptyModel(name);
        if (file.getPersistentProperty(FILLED) == null) {
            // Loaded writable; the elements are made through the UML API and save lets the bridge
            // write the rows.
            EAResourceImpl resource = BehindLicenceCheck.load(new ResourceSetImpl(), file, false);
            try {
                Model model = null;
                // If there are several Model roots, the last one is used.
                for (EObject root : resource.getContents()) if (root instanceof Model) model = (Model) root;
                require(model != null, "no root model in " + resource.getContents());
                Package domain = model.createNestedPackage("Domain");
                // Sub carries author=me, which unhidePackages expects to survive.
                domain.createNestedPackage("Sub").createEAnnotation(TAGGED_VALUES).getDetails().put("author", "me");
                Class person = domain.createOwnedClass("Person", false);
                Class address = domain.createOwnedClass("Address", false);
                domain.createOwnedClass("LineBreak", false);
                person.createOwnedAttribute("home", address);
                person.createOwnedAttribute("office", address);
                person.createOwnedOperation("find", null, null).createOwnedParameter("where", address);
                resource.save(null);
            } finally {
                resource.unload();
            }
            // Set only after the save returned, so a failed build is tried again on the next call.
            file.setPersistentProperty(FILLED, "true");
        }
        return file;
    }

    /**
     * Workspace persistent property that marks a file as already filled.
     */
    private static final org.eclipse.core.runtime.QualifiedName FILLED = new org.eclipse.core.runtime.QualifiedName("umlui-check", "filled");

    /**
     * The filled model with broken rows: home and where name the missing type 'Gone' (Classifier 99999), office names
     * Address with Classifier 0 (none), LineBreak is named "Line\r\nBreak".
     */
    private static IFile brokenModel(String name) throws Exception {
        // Each update sets fixed values by name, so running it on an already broken file gives the
        // same rows.
        IFile file = filledModel(name);
        EAModelDB db = BehindLicenceCheck.open(file, false);
        try {
            Map<String, Object> gone = new HashMap<>();
            gone.put("Type", "Gone");
            gone.put("Classifier", "99999");
            db.update("t_attribute", "Name='home'", gone);
            db.update("t_operationparams", "Name='where'", gone);
            // office keeps its Type Address but loses its Classifier, the case fixBrokenTypeRefs
            // repairs.
            db.update("t_attribute", "Name='office'", Collections.singletonMap("Classifier", "0"));
            // A CRLF inside the class name is what the line-break quick fix removes.
            db.update("t_object", "Name='LineBreak'", Collections.singletonMap("Name", "Line\r\nBreak"));
            db.commit();
        } finally {
            db.close();
        }
        return file;
    }

    /** The value of the tagged value EABridge-hidePackage of the package in the database, null if it has none. */
    private static String taggedValue(EAResourceImpl resource, Package pack) throws Exception {
        // The property rows hang off the package's t_object row, found through the ea_guid it
        // shares with the t_package row.
        EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
        return (String) BehindLicenceCheck.value(context.db, "SELECT p.[Value] FROM t_objectproperties p, t_object o, t_package k"
                + " WHERE p.Object_ID=o.Object_ID AND o.ea_guid=k.ea_guid AND k.Package_ID=? AND p.Property=?",
                context.getIdForPackage(pack), HIDE_TAG);
    }

    private static EObject named(Resource resource, String name) {
        return named(resource, name, true);
    }

    private static EObject named(Resource resource, String name, boolean required) {
        // Depth-first over the whole resource, so the first element with the name wins.
        for (java.util.Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
            EObject o = it.next();
            if (o instanceof NamedElement && name.equals(((NamedElement) o).getName())) return o;
        }
        if (required) throw new AssertionError("no element '" + name + "' in " + resource.getURI());
        return null;
    }

    /** The messages of the resource's errors and warnings that name the text (all with null). */
    private static List<String> issues(Resource resource, String text) {
        // Errors come first, then warnings; a null text keeps every message.
        List<String> issues = new ArrayList<>();
        for (Resource.Diagnostic d : resource.getErrors()) if (text == null || d.getMessage().contains(text)) issues.add(d.getMessage());
        for (Resource.Diagnostic d : resource.getWarnings()) if (text == null || d.getMessage().contains(text)) issues.add(d.getMessage());
        return issues;
    }

    /**
     * One line per marker with type, message, uri and eafix, for failure messages.
     */
    private static String describe(IMarker... markers) throws Exception {
        List<String> all = new ArrayList<>();
        for (IMarker m : markers) {
            all.add(m.getType() + " '" + m.getAttribute(IMarker.MESSAGE, "") + "' uri=" + m.getAttribute("uri", null) + " eafix="
                    + m.getAttribute("eafix", null));
        }
        return all.toString();
    }

    // ---- behind the licence check ----

    /** The file loaded writable behind the check into the resource set of an editing domain (as in an editor). */
    private static EAResourceImpl loadInDomain(IFile file) throws Exception {
        // The resource set belongs to an AdapterFactoryEditingDomain, so code that asks a resource
        // set for its editing domain finds one, as in an editor.
        AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(
                new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), new BasicCommandStack());
        return BehindLicenceCheck.load(domain.getResourceSet(), file, false);
    }

    // ---- the workbench ----

    private IWorkbenchWindow window() {
        // The checks assume the workbench has at least one window and use the first.
        return workbench.getWorkbenchWindows()[0];
    }

    /**
     * IDE picks the editor from the file's association; the editor is activated and pending events
     * run so its tree is filled.
     */
    private UMLEditor openEditor(IFile file) throws Exception {
        IWorkbenchPage page = window().getActivePage();
        IEditorPart editor = IDE.openEditor(page, file, true);
        require(editor instanceof UMLEditor, "editor: " + editor);
        dispatch();
        return (UMLEditor) editor;
    }

    private void closeEditors() {
        // false closes without asking to save.
        window().getActivePage().closeAllEditors(false);
        dispatch();
    }

    /**
     * Twenty rounds of draining the event queue: work queued while one round runs gets further
     * rounds, and the fixed count keeps repeating timers from holding it forever.
     */
    private void dispatch() {
        Display display = window().getShell().getDisplay();
        for (int i = 0; i < 20; i++) {
            while (display.readAndDispatch()) {
                // run what is pending
            }
        }
    }

    /** The texts of the tree's items down to the second level. */
    private List<String> treeTexts(TreeViewer viewer) {
        // expandToLevel(2) creates the children of the top items, which an unexpanded tree does
        // not have yet.
        dispatch();
        viewer.expandToLevel(2);
        List<String> texts = new ArrayList<>();
        for (TreeItem item : viewer.getTree().getItems()) {
            texts.add(item.getText());
            for (TreeItem child : item.getItems()) texts.add(child.getText());
        }
        return texts;
    }

    /** The workbench window as a PNG file in the output folder; returns its path. */
    private String screenshot(String name) throws Exception {
        Shell shell = window().getShell();
        Display display = shell.getDisplay();
        // Repaints the whole shell, then dispatches and updates for 1.5 s so painting ends before
        // the capture.
        shell.redraw(0, 0, shell.getSize().x, shell.getSize().y, true);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
            dispatch();
            shell.update();
            Thread.sleep(50);
        }
        Rectangle bounds = shell.getBounds();
        // copyArea on a display GC copies screen pixels at the shell's bounds, so anything on top
        // of the window is captured too.
        Image image = new Image(display, bounds.width, bounds.height);
        GC gc = new GC(display);
        try {
            gc.copyArea(image, bounds.x, bounds.y);
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            // The folder comes from the system property WorkbenchCheck.OUT; parent folders are
            // created if missing.
            String out = Paths.get(System.getProperty(WorkbenchCheck.OUT), name).toString();
            new File(out).getParentFile().mkdirs();
            loader.save(out, SWT.IMAGE_PNG);
            return out;
        } finally {
            gc.dispose();
            image.dispose();
        }
    }

    /**
     * Runs the command through the handler service with the element (the elements of a list) as the current selection
     * (none for null); each dialog it opens is answered by the next answer (closed when there is none left); returns the
     * dialogs' titles and label texts.
     */
    @SafeVarargs
    private final List<String> execute(String command, Object element, Consumer<Shell>... answers) throws Exception {
        // Closes editors first so that no editor from an earlier check is active while the handler
        // runs.
        closeEditors();
        return withDialogs(() -> {
            IHandlerService handlers = window().getService(IHandlerService.class);
            ICommandService commands = window().getService(ICommandService.class);
            IEvaluationContext context = handlers.createContextSnapshot(false);
            // null gives an empty selection, a List a selection of its elements, anything else a
            // one-element selection.
            context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME,
                    element == null ? StructuredSelection.EMPTY
                            : element instanceof List ? new StructuredSelection((List<?>) element) : new StructuredSelection(element));
            // No parameters and no trigger event; the snapshot context carries the selection.
            handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(COMMAND + command), null), null,
                    context);
            return null;
        }, answers);
    }

    /** Runs the code; answers the dialogs it opens (see {@link #execute}), a progress dialog and a browser window excepted. */
    @SafeVarargs
    private final List<String> withDialogs(Callable<?> code, Consumer<Shell>... answers) throws Exception {
        // seen starts with the existing shells and grows with each answered one, so a shell is
        // answered once and older shells never are.
        Display display = window().getShell().getDisplay();
        List<Shell> seen = new ArrayList<>(Arrays.asList(display.getShells()));
        List<String> dialogs = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        int[] next = { 0 };
        Runnable answerer = new Runnable() {
            @Override
            public void run() {
                for (Shell s : display.getShells()) {
                    // Invisible shells, progress dialogs (found through the shell's data) and
                    // shells holding a Browser are skipped.
                    if (seen.contains(s) || !s.isVisible() || s.getData() instanceof ProgressMonitorDialog
                            || !all(s, org.eclipse.swt.browser.Browser.class).isEmpty()) continue;
                    seen.add(s);
                    dialogs.add(s.getText());
                    dialogs.addAll(labels(s));
                    try {
                        // Answers are used in order; once they run out, a new dialog is simply
                        // closed.
                        if (next[0] < answers.length) answers[next[0]++].accept(s);
                        else s.close();
                    } catch (Throwable t) {
                        // A failing answer is stored, not thrown: thrown from a timer runnable it
                        // would escape into the event loop instead of this check.
                        failures.add(t);
                        s.close();
                    }
                    // Closes the dialog if the answer left it open, so the code under test can go
                    // on.
                    if (!s.isDisposed()) s.close();
                    // One dialog per tick; the next one is handled 200 ms later.
                    break;
                }
                display.timerExec(200, this);
            }
        };
        // The first look comes 300 ms after the code starts, then every 200 ms until cancelled.
        display.timerExec(300, answerer);
        try {
            code.call();
            // Runs pending events so dialogs opened at the end of the code are still answered.
            dispatch();
        } catch (Exception | AssertionError e) {
            // An error from the code is dropped when an answer failed, because that failure is
            // rethrown below.
            if (failures.isEmpty()) throw e;
        } finally {
            // A delay of -1 cancels the repeating timer.
            display.timerExec(-1, answerer);
        }
        // a failed answer first: it tells why the code failed
        if (!failures.isEmpty()) throw new AssertionError(failures.get(0).getMessage() + "; dialogs " + dialogs, failures.get(0));
        // Titles and label texts in the order the dialogs appeared.
        return dialogs;
    }

    private static void press(Shell shell, String text) {
        for (Button b : all(shell, Button.class)) {
            // Mnemonic ampersands are stripped, so "&OK" matches "OK"; the first matching button
            // gets a Selection event.
            if (b.getText().replace("&", "").equals(text)) {
                b.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // Fails with the shell's title when no button matches.
        throw new AssertionError("no button '" + text + "' in '" + shell.getText() + "'");
    }

    private static <T extends Control> T find(Shell shell, java.lang.Class<T> type) {
        // First match in depth-first order.
        List<T> found = all(shell, type);
        require(!found.isEmpty(), "no " + type.getSimpleName() + " in '" + shell.getText() + "'");
        return found.get(0);
    }

    private static <T extends Control> List<T> all(Control control, java.lang.Class<T> type) {
        List<T> found = new ArrayList<>();
        // The control itself counts, then its descendants depth-first.
        if (type.isInstance(control)) found.add(type.cast(control));
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) found.addAll(all(child, type));
        }
        return found;
    }

    /** The texts of the labels in the shell that have text (a message dialog: its message). */
    private static List<String> labels(Composite composite) {
        List<String> texts = new ArrayList<>();
        // Labels without text are skipped, so a message dialog gives just its message.
        for (Label label : all(composite, Label.class)) {
            if (!label.getText().isEmpty()) texts.add(label.getText());
        }
        return texts;
    }

    /** The dialog titles of the list (the entries that are shell texts are not known; all entries, shortened). */
    private static String titles(List<String> dialogs) {
        List<String> shortened = new ArrayList<>();
        // Entries over 60 characters are cut: a 75-character message becomes its first 60
        // characters plus "...".
        for (String d : dialogs) shortened.add(d.length() > 60 ? d.substring(0, 60) + "..." : d);
        return shortened.toString().replace("\n", "\\n");
    }
}
