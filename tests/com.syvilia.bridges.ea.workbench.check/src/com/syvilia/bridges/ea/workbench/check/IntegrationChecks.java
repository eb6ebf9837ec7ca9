package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.integration.EAFacade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Checks of the integration with the desktop modelling tool (bundles com.syvilia.bridges.ea.integration and
 * ...integration.ui): EAFacade's calls and the two handlers, run from their commands on a selection. The tool cannot
 * run here; the EALink stand-in reports that it is not running (it prints a line per call, which the checks read).
 * The model element is the root package of an empty model file, loaded as after a successful licence check, which the
 * licence stand-in never gives (see {@link #loadBehindLicenceCheck}).
 */
class IntegrationChecks {
    static final String OPEN_IN_EA = "com.syvilia.bridges.ea.integration.ui.commands.openInEA";
    static final String GET_EA_SELECTION = "com.syvilia.bridges.ea.integration.ui.commands.getEASelection";

    private final IWorkbench workbench;

    IntegrationChecks(IWorkbench workbench) {
        this.workbench = workbench;
    }

    /** Adds the checks to the list of {@link WorkbenchCheck}. */
    void addTo(Map<String, WorkbenchCheck.Check> c) {
        c.put("integration: EAFacade on an EA file", this::facadeOnEAFile);
        c.put("integration: EAFacade on a model element", this::facadeOnModelElement);
        c.put("integration: Show in EA on an EA file", this::showInEAOnFile);
        c.put("integration: Show in EA on a model element", this::showInEAOnModelElement);
        c.put("integration: Get Selection from EA on a model element", this::getSelectionOnModelElement);
        c.put("integration: handlers on a plain UML element", this::handlersOnPlainElement);
        c.put("integration: context menu on EA elements and files", this::contextMenu);
    }

    // ---- the checks ----

    /** EAFacade's calls on a workspace model file give the stand-in's answers: actions print, no selection, not shown. */
    private String facadeOnEAFile() throws Exception {
        IFile file = modelFile();
        List<String> calls = linkCalls(() -> {
            EAFacade.openEA(file);
            EAFacade.syncStereotypes(file, "profile", Arrays.asList("entity"));
            require(EAFacade.getSelectedElementGuidsInProjectView(file) == null, "a selection from a tool that does not run");
            require(!EAFacade.showElementInEAProjectView(file, "{00000000-0000-0000-0000-000000000000}", "package"),
                    "an element shown by a tool that does not run");
            EAFacade.closeEA(file);
            return null;
        });
        require(calls.equals(Arrays.asList("showEA", "syncStereotypes", "getSelectedElementGuidInProjectView",
                "showElementInEAProjectView", "closeEA")), "stand-in calls: " + calls);
        return "stand-in called with " + file.getLocation() + ": " + calls;
    }

    /** EAFacade shows the loaded root package: the stand-in cannot, and without a shell there is no parent to try. */
    private String facadeOnModelElement() throws Exception {
        EAResourceImpl resource = loadBehindLicenceCheck(modelFile());
        try {
            Model model = rootModel(resource);
            boolean[] shown = { true };
            List<String> calls = linkCalls(() -> shown[0] = EAFacade.showElementInEAProjectView(model, null));
            require(!shown[0], "shown by a tool that does not run");
            require(calls.equals(Arrays.asList("showElementInEAProjectView")), "stand-in calls: " + calls);
            return "'" + model.getName() + "' not shown; stand-in calls: " + calls;
        } finally {
            resource.unload();
        }
    }

    /** On the file, "Show in EA" opens it in the tool (the stand-in prints) and shows nothing. */
    private String showInEAOnFile() throws Exception {
        IFile file = modelFile();
        List<String> dialog = new ArrayList<>();
        List<String> calls = linkCalls(() -> execute(OPEN_IN_EA, file, dialog));
        require(dialog.isEmpty(), "a dialog: " + dialog);
        require(calls.equals(Arrays.asList("showEA")), "stand-in calls: " + calls);
        return "no dialog; stand-in calls: " + calls;
    }

    /** On the loaded root package, "Show in EA" asks (the stand-in answered false) whether to show the parent. */
    private String showInEAOnModelElement() throws Exception {
        EAResourceImpl resource = loadBehindLicenceCheck(modelFile());
        try {
            Model model = rootModel(resource);
            require(EAResourceUtils.isEAConnectedElement(model), "the root package is not EA-connected");
            List<String> dialog = new ArrayList<>();
            List<String> calls = linkCalls(() -> execute(OPEN_IN_EA, model, dialog));
            require(calls.equals(Arrays.asList("showElementInEAProjectView")), "stand-in calls: " + calls);
            require(dialog.size() == 2 && dialog.get(0).equals("Cannot find element - show parent?")
                    && dialog.get(1).startsWith("Cannot find element of type 'package' with GUID '{")
                    && dialog.get(1).endsWith("}' in EA. Show parent element instead?"), "dialog: " + dialog);
            return "dialog " + dialog;
        } finally {
            resource.unload();
        }
    }

    /** On the loaded root package, "Get Selection from EA" warns that the tool gave no selection. */
    private String getSelectionOnModelElement() throws Exception {
        EAResourceImpl resource = loadBehindLicenceCheck(modelFile());
        try {
            List<String> dialog = new ArrayList<>();
            List<String> calls = linkCalls(() -> execute(GET_EA_SELECTION, rootModel(resource), dialog));
            require(calls.equals(Arrays.asList("getSelectedElementGuidInProjectView")), "stand-in calls: " + calls);
            require(dialog.equals(Arrays.asList("Could not get elements from EA", "Could not retrieve selection from EA.\n\n"
                    + "The EA must be open with this model, otherwise there cannot be a selected element.")),
                    "dialog: " + dialog);
            return ("dialog " + dialog).replace("\n", "\\n");
        } finally {
            resource.unload();
        }
    }

    /** A UML element of no EA model: both handlers say so, and the tool is not called. */
    private String handlersOnPlainElement() throws Exception {
        Model plain = UMLFactory.eINSTANCE.createModel();
        List<String> result = new ArrayList<>();
        for (String command : Arrays.asList(OPEN_IN_EA, GET_EA_SELECTION)) {
            List<String> dialog = new ArrayList<>();
            List<String> calls = linkCalls(() -> execute(command, plain, dialog));
            require(calls.isEmpty(), "stand-in calls: " + calls);
            require(dialog.equals(Arrays.asList("No valid EA element selected", "The selection is not a valid EA element.")),
                    command + ": dialog " + dialog);
            result.add(dialog.get(0));
        }
        return "dialogs " + result;
    }

    /** The context menu entries: "Show in EA" for an EA element and an EA file, "Get Selection" for an EA element only. */
    private String contextMenu() throws Exception {
        EAResourceImpl resource = loadBehindLicenceCheck(modelFile());
        try {
            Object element = rootModel(resource), file = modelFile(), plain = UMLFactory.eINSTANCE.createModel();
            List<String> seen = new ArrayList<>();
            for (IConfigurationElement menus : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
                if (!menus.getContributor().getName().equals("com.syvilia.bridges.ea.integration.ui")) continue;
                for (IConfigurationElement command : menus.getChildren("command")) {
                    IConfigurationElement when = command.getChildren("visibleWhen")[0].getChildren()[0];
                    String id = command.getAttribute("commandId");
                    seen.add(menus.getAttribute("locationURI") + " " + id);
                    require(visible(when, element), id + " not on an EA element");
                    require(visible(when, file) == id.equals(OPEN_IN_EA), id + " on an EA file: " + visible(when, file));
                    require(!visible(when, plain), id + " on a plain UML element");
                }
            }
            require(seen.size() == 2, "menu entries: " + seen);
            return String.join(", ", seen);
        } finally {
            resource.unload();
        }
    }

    // ---- helpers ----

    /** The command's visibleWhen expression evaluated on a selection of the element. */
    private static boolean visible(IConfigurationElement expression, Object element) throws Exception {
        EvaluationContext context = new EvaluationContext(null, element);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
        context.setAllowPluginActivation(true);
        return ExpressionConverter.getDefault().perform(expression).evaluate(context) == EvaluationResult.TRUE;
    }

    /**
     * Runs the command through the handler service with the element as the current selection; a dialog it opens is
     * closed (answering no) and its title and message are added to the list.
     */
    private Void execute(String commandId, Object element, List<String> dialog) throws Exception {
        IWorkbenchWindow window = workbench.getWorkbenchWindows()[0];
        Display display = window.getShell().getDisplay();
        List<Shell> before = Arrays.asList(display.getShells());
        Runnable closer = new Runnable() {
            @Override
            public void run() {
                for (Shell s : display.getShells()) {
                    if (!before.contains(s) && s.isVisible()) {
                        dialog.add(s.getText());
                        dialog.addAll(labels(s));
                        s.close();
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        };
        display.timerExec(500, closer);
        try {
            IHandlerService handlers = window.getService(IHandlerService.class);
            ICommandService commands = window.getService(ICommandService.class);
            IEvaluationContext context = handlers.createContextSnapshot(false);
            context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
            handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(commandId), null),
                    null, context);
        } finally {
            display.timerExec(-1, closer);
        }
        return null;
    }

    /** The texts of the labels in the shell that have text (a message dialog: its message). */
    private static List<String> labels(Composite composite) {
        List<String> texts = new ArrayList<>();
        for (Control child : composite.getChildren()) {
            if (child instanceof Label && !((Label) child).getText().isEmpty()) texts.add(((Label) child).getText());
            if (child instanceof Composite) texts.addAll(labels((Composite) child));
        }
        return texts;
    }

    /** The stand-in's calls (lines "EALink.call(...)" it prints) made while running the code. */
    private static List<String> linkCalls(Callable<?> code) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            code.call();
        } finally {
            System.setOut(stdout);
            stdout.print(out);
        }
        return Arrays.stream(out.toString().split("\\R")).filter(line -> line.startsWith("EALink."))
                .map(line -> line.substring("EALink.".length(), line.indexOf('('))).collect(Collectors.toList());
    }

    /** integration-check/model.eap: a copy of core's empty model file (its root package "Model" only). */
    private static IFile modelFile() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("integration-check");
        if (!project.exists()) project.create(null);
        if (!project.isOpen()) project.open(null);
        IFile file = project.getFile("model.eap");
        if (!file.exists()) {
            try (InputStream in = Platform.getBundle("com.syvilia.bridges.ea.core").getEntry("template/empty.eap").openStream()) {
                file.create(in, true, null);
            }
        }
        return file;
    }

    private static Model rootModel(EAResourceImpl resource) {
        for (EObject root : resource.getContents()) {
            if (root instanceof Model) return (Model) root;
        }
        throw new AssertionError("no root model in " + resource.getContents());
    }

    /** The file as an EA resource of a new resource set, loaded read-only behind the licence check. */
    private static EAResourceImpl loadBehindLicenceCheck(IFile file) throws Exception {
        return BehindLicenceCheck.load(new ResourceSetImpl(), file, true);
    }
}
