package com.syvilia.bridges.ea.workbench.check;

import static com.syvilia.bridges.ea.workbench.check.WorkbenchCheck.require;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.w3c.dom.Element;

/**
 * Checks of com.syvilia.bridges.ea.core.ui, ...core.ui.dev and the wizards of the MariaDB and MS SQL fragments, driven
 * through the workbench's registries and services and through their widgets as a user would. The wizards and
 * preference pages are shot (coreui-*.png in the output folder). Loading a model ends at the licence check, which the
 * licence stand-in always refuses: that is the expected result where a job opens a model.
 */
class CoreUIChecks {
    static final String PROJECT = "coreui-check";
    static final String WIZARD_CATEGORY = "com.syvilia.bridges.ea.wizards";
    static final String NEW_EAP_WIZARD = "com.syvilia.bridges.ea.core.ui.wizards.NewEapFileWizard";
    static final String NEW_MARIADB_WIZARD = "com.syvilia.bridges.ea.core.ui.wizards.NewMariaDBFileWizard";
    static final String NEW_MSSQL_WIZARD = "com.syvilia.bridges.ea.core.ui.wizards.NewMssqlFileWizard";
    static final String MAIN_PAGE = "com.syvilia.bridges.ea.core.ui.preferences.EAPreferencesPage";
    static final String DRIVERS_PAGE = "com.syvilia.bridges.ea.core.ui.preferences.EADatabaseDriversPreferencesPage";
    static final String OPEN_EA = "com.syvilia.bridges.ea.core.ui.commands.openEA";
    static final String FEEDBACK = "com.syvilia.bridges.ea.core.ui.commands.feedback";
    static final String SQL_CONSOLE = "com.syvilia.bridges.ea.core.ui.dev.commands.openSqlConsole";
    static final String TAGGED_VALUE_LENGTH = "com.syvilia.bridges.ea.core.ui.dev.commands.toggleTaggedValueLength";
    static final String CORE_NODE = "com.syvilia.bridges.ea.core";
    static final String LICENCE_REFUSAL = "Invalid or missing license for SYVILIA EA-Bridge";

    private final IWorkbench workbench;

    CoreUIChecks(IWorkbench workbench) {
        this.workbench = workbench;
    }

    /** Adds the checks to the list of {@link WorkbenchCheck}. */
    void addTo(java.util.Map<String, WorkbenchCheck.Check> c) {
        c.put("core.ui: new model file wizard", this::newModelFileWizard);
        c.put("core.ui: MariaDB connection file wizard", this::mariaDBWizard);
        c.put("core.ui: MariaDB wizard reports a failed save", () -> failedSave(NEW_MARIADB_WIZARD, "taken.mariadb.eap"));
        c.put("core.ui: MS SQL connection file wizard", this::mssqlWizard);
        c.put("core.ui: MS SQL wizard reports a failed save", () -> failedSave(NEW_MSSQL_WIZARD, "taken.mssql.eap"));
        c.put("core.ui: main preference page", this::mainPreferencePage);
        c.put("core.ui: database driver preference page", this::driverPreferencePage);
        c.put("core.ui: property testers on a local and a remote model file", this::propertyTesters);
        c.put("core.ui: context menu on model files", this::contextMenu);
        c.put("core.ui: Open with EA", this::openWithEA);
        c.put("core.ui: feedback", this::feedback);
        c.put("core.ui: refresh on window activation", this::refreshOnActivation);
        c.put("core.ui.dev: tagged value length", this::taggedValueLength);
        c.put("core.ui.dev: SQL console", this::sqlConsole);
    }

    // ---- the checks ----

    /** File > New > EA Model File: the new file is a copy of core's empty model, in the project selected. */
    private String newModelFileWizard() throws Exception {
        IProject project = project();
        WizardDialog dialog = openWizard(NEW_EAP_WIZARD, project);
        try {
            Shell shell = dialog.getShell();
            require(textAfter(shell, "&Container:").getText().equals("/" + PROJECT), "container not taken from the selection");
            Text fileName = textAfter(shell, "File &name:");
            fileName.setText("model.txt");
            require("File extension must be \"eap\"".equals(page(dialog).getErrorMessage()), "error " + page(dialog).getErrorMessage());
            fileName.setText("model.eap");
            require(page(dialog).getErrorMessage() == null && page(dialog).isPageComplete(), "page not complete: " + page(dialog).getErrorMessage());
            Combo language = (Combo) after(shell, "EA &language:");
            List<String> languages = Arrays.asList(language.getItems());
            require(languages.get(0).equals("<none>") && language.getText().equals("<none>"), "languages " + languages);
            require(!language.isEnabled(), "the language can be chosen though the licence is refused");
            shot(shell, "coreui-new-model-wizard.png");
            List<String> dialogs = closingDialogs(() -> click(button(shell, "Finish")));
            require(shell.isDisposed(), "the wizard is still open; dialogs " + dialogs);
            IFile file = project.getFile("model.eap");
            require(file.exists(), "no " + file);
            byte[] template;
            try (InputStream in = Platform.getBundle(CORE_NODE).getEntry("template/empty.eap").openStream()) {
                template = in.readAllBytes();
            }
            byte[] created = Files.readAllBytes(file.getLocation().toFile().toPath());
            require(Arrays.equals(template, created), "not a copy of template/empty.eap");
            return file.getFullPath() + " (" + created.length + " bytes, the template); language combo disabled "
                    + languages + "; dialogs after finish " + dialogs + "; editor " + closeEditors();
        } finally {
            close(dialog);
        }
    }

    /** File > New > MariaDB Connection File: a connection test with the local MariaDB, the error for no server, the file. */
    private String mariaDBWizard() throws Exception {
        IProject project = project();
        WizardDialog dialog = openWizard(NEW_MARIADB_WIZARD, project);
        try {
            Shell shell = dialog.getShell();
            require(textAfter(shell, "File &name:").getText().equals("sample.mariadb.eap"), "file name");
            Text server = textAfter(shell, "&Server location:");
            require(server.getText().equals("localhost:3306"), "server " + server.getText());
            textAfter(shell, "&Database:").setText("ea_test");
            textAfter(shell, "&Login:").setText("ea_test");
            textAfter(shell, "&Password:").setText("ea_test");

            server.setText("");
            String noServer = page(dialog).getErrorMessage();
            require("Missing property 'server' in MariaDB configuration".equals(noServer), "error for no server: " + noServer);
            List<String> noServerTest = closingDialogs(() -> click(button(shell, "Test connection URL")));
            server.setText("localhost:3306");
            require(page(dialog).getErrorMessage() == null, "error " + page(dialog).getErrorMessage());
            String url = textAfter(shell, "Connection URL:").getText();
            require(url.equals("jdbc:mariadb://localhost:3306/ea_test?user=ea_test&password=ea_test"), "URL " + url);
            List<String> test = closingDialogs(() -> click(button(shell, "Test connection URL")));
            require(test.equals(Arrays.asList("Connection successfully tested: The connection test was successful.")),
                    "connection test: " + test);
            Button open = button(shell, "Open file in editor");
            open.setSelection(false);
            shot(shell, "coreui-mariadb-wizard.png");

            List<String> dialogs = closingDialogs(() -> click(button(shell, "Finish")));
            require(shell.isDisposed(), "the wizard is still open; dialogs " + dialogs);
            IFile file = project.getFile("sample.mariadb.eap");
            Properties p = properties(file);
            require("localhost:3306".equals(p.get("server")) && "ea_test".equals(p.get("database")) && "ea_test".equals(p.get("login"))
                    && p.get("password") != null && !"ea_test".equals(p.get("password")), "file " + p);
            return "error for no server '" + noServer + "', its test " + noServerTest + "; test " + test + "; " + file.getFullPath()
                    + " " + p;
        } finally {
            close(dialog);
        }
    }

    /** A file that cannot be saved (a folder of its name appeared) is reported with the reason; the wizard stays open. */
    private String failedSave(String wizardId, String fileName) throws Exception {
        IProject project = project();
        WizardDialog dialog = openWizard(wizardId, project);
        try {
            Shell shell = dialog.getShell();
            if (wizardId.equals(NEW_MSSQL_WIZARD)) {
                ((Combo) after(shell, "&File format:")).setText("EA-Bridge properties file");
            } else {
                button(shell, "Open file in editor").setSelection(false);
            }
            textAfter(shell, "File &name:").setText(fileName);
            require(page(dialog).isPageComplete(), "page not complete: " + page(dialog).getErrorMessage());
            project.getFolder(fileName).create(true, true, null);
            List<String> dialogs = closingDialogs(() -> click(button(shell, "Finish")));
            require(!shell.isDisposed(), "the wizard closed");
            String reported = "Saving file failed: An exception occurred while saving file: " + fileName + "|";
            require(dialogs.size() == 1 && dialogs.get(0).startsWith(reported) && !dialogs.get(0).endsWith("|null"),
                    "dialogs " + dialogs);
            return "dialogs " + dialogs;
        } finally {
            close(dialog);
        }
    }

    /** File > New > MS SQL Connection File: both drivers offered, the test reports no server, a shortcut file, a properties file. */
    private String mssqlWizard() throws Exception {
        IProject project = project();
        WizardDialog dialog = openWizard(NEW_MSSQL_WIZARD, project);
        List<String> result = new ArrayList<>();
        try {
            Shell shell = dialog.getShell();
            require(textAfter(shell, "File &name:").getText().equals("sample.eap"), "file name");
            List<String> drivers = Arrays.asList(((Combo) after(shell, "D&atabase driver:")).getItems());
            require(drivers.size() == 2, "drivers " + drivers);
            textAfter(shell, "&Database:").setText("ea_test");
            textAfter(shell, "&Login:").setText("sa");
            textAfter(shell, "&Password:").setText("secret");
            String connection = textAfter(shell, "EA Connection String:").getText();
            require(connection.contains("ea_test"), "connection string " + connection);
            List<String> test = closingDialogs(() -> click(button(shell, "Test connection URL")));
            require(test.size() == 1 && (test.get(0).startsWith("Connection not successful") || test.get(0).startsWith("Connection test failed")),
                    "connection test: " + test);
            shot(shell, "coreui-mssql-wizard.png");
            List<String> dialogs = closingDialogs(() -> click(button(shell, "Finish")));
            require(shell.isDisposed(), "the wizard is still open; dialogs " + dialogs);
            IFile shortcut = project.getFile("sample.eap");
            String text = new String(Files.readAllBytes(shortcut.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
            require(text.contains(connection), "shortcut file: " + text);
            result.add("drivers " + drivers + "; test " + test + "; " + shortcut.getFullPath() + " '"
                    + text.trim() + "'; editor " + closeEditors());
        } finally {
            close(dialog);
        }
        dialog = openWizard(NEW_MSSQL_WIZARD, project);
        try {
            Shell shell = dialog.getShell();
            Combo format = (Combo) after(shell, "&File format:");
            format.setText("EA-Bridge properties file");
            require(textAfter(shell, "File &name:").getText().equals("sample.mssql.eap"), "file name for the properties format");
            textAfter(shell, "&Database:").setText("ea_test");
            List<String> drivers = Arrays.asList(((Combo) after(shell, "D&atabase driver:")).getItems());
            List<String> dialogs = closingDialogs(() -> click(button(shell, "Finish")));
            require(shell.isDisposed(), "the wizard is still open; dialogs " + dialogs);
            Properties p = properties(project.getFile("sample.mssql.eap"));
            require("localhost:1433".equals(p.get("server")) && "ea_test".equals(p.get("database"))
                    && drivers.contains(p.get("driver")), "file " + p);
            result.add("sample.mssql.eap " + p + "; editor " + closeEditors());
        } finally {
            close(dialog);
        }
        return String.join("; ", result);
    }

    /** Window > Preferences > EA Bridge: a changed value is stored, Restore Defaults brings the default back. */
    private String mainPreferencePage() throws Exception {
        PreferenceDialog dialog = openPreferences(MAIN_PAGE);
        Shell shell = dialog.getShell();
        Button abort = button(shell, "Abort on first error (use with caution!)");
        Button refresh = button(shell, "Refresh EAP files on window activation in case they are modified");
        Button hash = button(shell, "Reload model only on hash change (details in tooltip)");
        require(!abort.getSelection() && refresh.getSelection() && hash.isEnabled(), "not the defaults");
        check(abort);
        check(refresh);
        require(!hash.isEnabled(), "the hash option stays enabled without the refresh");
        shot(shell, "coreui-preferences-main.png");
        click(button(shell, "Apply and Close"));
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(CORE_NODE);
        require(node.getBoolean("OPTION_ABORT_ON_FIRST_ERROR", false) && !node.getBoolean("autorefresh.activation", true),
                "not stored: " + Arrays.asList(node.keys()));
        String stored = "stored OPTION_ABORT_ON_FIRST_ERROR=" + node.get("OPTION_ABORT_ON_FIRST_ERROR", null)
                + ", autorefresh.activation=" + node.get("autorefresh.activation", null);

        dialog = openPreferences(MAIN_PAGE);
        shell = dialog.getShell();
        require(button(shell, "Abort on first error (use with caution!)").getSelection(), "the stored value is not shown");
        click(button(shell, "Restore Defaults"));
        click(button(shell, "Apply and Close"));
        require(node.get("OPTION_ABORT_ON_FIRST_ERROR", null) == null && node.get("autorefresh.activation", null) == null,
                "defaults not restored: " + Arrays.asList(node.keys()));
        return stored + "; restored to the defaults";
    }

    /** Window > Preferences > EA Bridge > Database Drivers: the MS SQL drivers reordered and stored, then the default order. */
    private String driverPreferencePage() throws Exception {
        String key = "database.driver.mssql";
        String defaults = Platform.getPreferencesService().getString(CORE_NODE, key, null, null);
        require(defaults != null && defaults.split(":::").length == 2, "default " + key + " " + defaults);
        PreferenceDialog dialog = openPreferences(DRIVERS_PAGE);
        Shell shell = dialog.getShell();
        org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) after(shell, "Database drivers for *.mssql.eap files:");
        List<String> before = Arrays.asList(list.getItems());
        require(String.join(":::", before).equals(defaults), "list " + before + " for " + defaults);
        Composite buttons = (Composite) find(list.getParent(), c -> c instanceof Composite && c != list.getParent()
                && Arrays.asList(((Composite) c).getChildren()).stream().anyMatch(b -> text(b).equals("Up")));
        for (Control b : buttons.getChildren()) {
            if (text(b).equals("New...") || text(b).equals("Remove")) require(!b.isVisible(), text(b) + " is visible");
        }
        list.select(1);
        list.notifyListeners(SWT.Selection, new Event());
        click(find(buttons, c -> text(c).equals("Up")));
        shot(shell, "coreui-preferences-drivers.png");
        click(button(shell, "Apply and Close"));
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(CORE_NODE);
        String stored = node.get(key, null);
        require((before.get(1) + ":::" + before.get(0)).equals(stored), "stored " + stored);

        dialog = openPreferences(DRIVERS_PAGE);
        shell = dialog.getShell();
        click(button(shell, "Restore Defaults"));
        click(button(shell, "Apply and Close"));
        require(node.get(key, null) == null, "default not restored: " + node.get(key, null));
        return "lists for " + lists(DRIVERS_PAGE) + "; stored " + key + "=" + stored + "; restored to " + defaults;
    }

    /** The four testers on a local model file and on a remote one (a MariaDB connection file). */
    private String propertyTesters() throws Exception {
        IFile local = localModel("testers.eap"), remote = remoteModel("testers.mariadb.eap");
        List<String> answers = new ArrayList<>();
        // expected on the local file, on the remote file
        String[][] expected = { { "isLocalEAModel", "true", "false" }, { "isRemoteEAModel", "false", "true" },
                { "isWorkspaceResource", "true", "true" }, { "isEAConnected", "false", "false" } };
        for (String[] e : expected) {
            boolean onLocal = test(e[0], local), onRemote = test(e[0], remote);
            answers.add(e[0] + " " + onLocal + "/" + onRemote);
            require(onLocal == Boolean.parseBoolean(e[1]) && onRemote == Boolean.parseBoolean(e[2]), "answers " + answers);
        }
        return "local/remote: " + String.join(", ", answers);
    }

    /** The popup menu entries of the two bundles: on local and remote model files, the length tool on local ones only. */
    private String contextMenu() throws Exception {
        IFile local = localModel("testers.eap"), remote = remoteModel("testers.mariadb.eap");
        IFile other = project().getFile("other.txt");
        if (!other.exists()) other.create(new ByteArrayInputStream(new byte[0]), true, null);
        List<String> seen = new ArrayList<>();
        for (IConfigurationElement menus : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
            String contributor = menus.getContributor().getName();
            if (!contributor.equals("com.syvilia.bridges.ea.core.ui") && !contributor.equals("com.syvilia.bridges.ea.core.ui.dev")) continue;
            if (!menus.getAttribute("locationURI").startsWith("popup:")) continue;
            for (IConfigurationElement command : menus.getChildren("command")) {
                IConfigurationElement when = command.getChildren("visibleWhen")[0].getChildren()[0];
                String id = command.getAttribute("commandId");
                seen.add(id.substring(id.lastIndexOf('.') + 1));
                require(visible(when, local), id + " not on a local model file");
                require(visible(when, remote) == !id.equals(TAGGED_VALUE_LENGTH), id + " on a remote model file: " + visible(when, remote));
                require(!visible(when, other), id + " on a text file");
            }
        }
        require(seen.size() == 3, "entries " + seen);
        return "popup entries " + seen;
    }

    /** "Open with EA" runs from its command: the tool runs on Windows only; a remote model cannot be opened. */
    private String openWithEA() throws Exception {
        List<String> onLocal = execute(OPEN_EA, localModel("testers.eap"));
        require(onLocal.size() == 1 && onLocal.get(0).startsWith("Windows required: ") && onLocal.get(0).endsWith(" is only supported on Windows platforms."),
                "on a local file: " + onLocal);
        List<String> onRemote = execute(OPEN_EA, remoteModel("testers.mariadb.eap"));
        require(onRemote.size() == 1 && onRemote.get(0).startsWith("Cannot open EA with remote database: "), "on a remote file: " + onRemote);
        return "local " + onLocal + "; remote " + onRemote;
    }

    /** Help > Report Bug or give Feedback: its dialog asks for the text (closed here, so no mail is sent). */
    private String feedback() throws Exception {
        boolean inHelp = false;
        for (IConfigurationElement menus : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
            if (menus.getContributor().getName().equals("com.syvilia.bridges.ea.core.ui") && menus.getAttribute("locationURI").startsWith("menu:help")) {
                inHelp |= Arrays.stream(menus.getChildren("command")).anyMatch(c -> FEEDBACK.equals(c.getAttribute("commandId")));
            }
        }
        require(inHelp, "not in the Help menu");
        List<String> dialogs = execute(FEEDBACK, project());
        require(dialogs.size() == 1 && dialogs.get(0).startsWith("Report Bug or give Feedback: To help us making the SYVILIA EA-Bridge better"),
                "dialogs " + dialogs);
        return "in the Help menu; dialog " + dialogs;
    }

    /**
     * A model file open in an editor and changed outside the workspace is refreshed when the window is activated, unless
     * the preference autorefresh.activation is off.
     */
    private String refreshOnActivation() throws Exception {
        IFile file = localModel("refresh.eap");
        IWorkbenchWindow window = workbench.getWorkbenchWindows()[0];
        // the default editor of model files (the UML editor); a text editor would refresh the file itself
        String editor = IDE.openEditor(window.getActivePage(), file, true).getEditorSite().getId();
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(CORE_NODE);
        // the workspace's refresh on access would refresh the file when its content type is read (for its label)
        IEclipsePreferences resources = InstanceScope.INSTANCE.getNode("org.eclipse.core.resources");
        resources.putBoolean("refresh.lightweight.enabled", false);
        try {
            node.putBoolean("autorefresh.activation", false);
            require(!changeAndActivate(file, window), "refreshed though the preference is off");
            node.remove("autorefresh.activation");
            require(changeAndActivate(file, window), "not refreshed on activation");
            return file.getFullPath() + " in " + editor + " refreshed on window activation, not with the preference off";
        } finally {
            node.remove("autorefresh.activation");
            resources.remove("refresh.lightweight.enabled");
            closeEditors();
        }
    }

    /** Changes the file outside the workspace, activates another shell and the window again; true if it was refreshed. */
    private boolean changeAndActivate(IFile file, IWorkbenchWindow window) throws Exception {
        Path path = file.getLocation().toFile().toPath();
        Files.write(path, Files.readAllBytes(path));
        path.toFile().setLastModified(System.currentTimeMillis() + 5000);
        require(!file.isSynchronized(IResource.DEPTH_ZERO), "the change is not seen");
        spin(1000);
        require(!file.isSynchronized(IResource.DEPTH_ZERO), "refreshed without activation");
        Shell other = new Shell(window.getShell().getDisplay());
        other.setBounds(0, 0, 100, 100);
        other.open();
        spin(300);
        other.close();
        window.getShell().forceActive();
        WorkbenchCheck.waitUntil(() -> file.isSynchronized(IResource.DEPTH_ZERO), 3000);
        return file.isSynchronized(IResource.DEPTH_ZERO);
    }

    /**
     * Toggle Tagged Value Length Limit: from its command it reports that it cannot open the model (the licence). Its
     * steps behind the licence on a model of a few classes with tagged values (the column types read as the handler
     * reads them, the copy that it names and makes, TaggedValueHelper's change of the copy, committed): the copy's
     * VALUE columns are memo columns that hold a value of 1,000 characters and keep every row; the source is unchanged.
     */
    private String taggedValueLength() throws Exception {
        IFile file = classModel("tags.eap");
        List<String> dialogs = execute(TAGGED_VALUE_LENGTH, file);
        require(dialogs.equals(Arrays.asList("Operation failed: Operation failed: Could not read tagged value column types")),
                "dialogs " + dialogs);
        Map<String, Object> before = taggedValues(file);
        require(before.toString().equals("{t_attributetag=VARCHAR " + CLASSES + ", t_operationtag=VARCHAR " + CLASSES
                + ", t_connectortag=VARCHAR " + CLASSES + "}"), "source " + before);
        IFile copy = project().getFile("tags_ext.eap");
        if (copy.exists()) copy.delete(true, null);
        try (InputStream in = file.getContents()) {
            copy.create(in, true, null);
        }
        Map<String, Integer> lengths = new LinkedHashMap<>();
        for (String table : before.keySet()) lengths.put(table, 4096);
        EAModelDB db = BehindLicenceCheck.open(copy, false);
        try {
            Method change = EAModelDB.class.getClassLoader().loadClass("com.syvilia.bridges.ea.core.utils.TaggedValueHelper")
                    .getDeclaredMethod("setExtendedTaggedValueLength", IDatabaseAccess.class, Map.class);
            change.setAccessible(true);
            change.invoke(null, db, lengths);
            db.commit();
        } finally {
            db.close();
        }
        Map<String, Object> changed = taggedValues(copy);
        require(changed.toString().equals(before.toString().replace("VARCHAR", "LONGVARCHAR")), "copy " + changed);
        String longValue = "x".repeat(1000);
        db = BehindLicenceCheck.open(copy, false);
        try {
            for (String table : before.keySet()) {
                db.insert(table, "PropertyID", tag(0, longValue));
                require(longValue.equals(db.selectSingle(table, "ElementID=0", "\"VALUE\"")), "1,000 characters not stored in " + table);
            }
            db.commit();
        } finally {
            db.close();
        }
        require(taggedValues(file).equals(before), "source changed: " + taggedValues(file));
        return "source " + before + "; copy " + copy.getName() + " " + changed + ", 1,000 characters stored";
    }

    /** Per tagged value table of the model: the type of its VALUE column, as the handler reads it, and its values. */
    private static Map<String, Object> taggedValues(IFile file) throws Exception {
        Map<String, Object> tables = new LinkedHashMap<>();
        EAModelDB db = BehindLicenceCheck.open(file, true);
        try {
            for (String table : Arrays.asList("t_attributetag", "t_operationtag", "t_connectortag")) {
                tables.put(table, db.getColumnType(table, "\"VALUE\"") + " "
                        + db.selectListOrdered(table, null, new String[] { "PropertyID" }, "\"VALUE\""));
            }
        } finally {
            db.close();
        }
        return tables;
    }

    /**
     * The SQL console opens on a model file in the Console view and reports the licence refusal. With the model
     * database as it stands after a successful check (set as its load sets it, then its input read as after a load),
     * a select on t_object prints the model's classes and 'tables' the tables.
     */
    private String sqlConsole() throws Exception {
        IFile file = classModel("console.eap");
        Object[] console = new Object[1];
        List<String> dialogs = closingDialogs(() -> console[0] = executeCommand(SQL_CONSOLE, file));
        require(dialogs.isEmpty(), "dialogs " + dialogs);
        require(console[0] instanceof TextConsole, "no console: " + console[0]);
        IOConsole text = (IOConsole) console[0];
        try {
            require(Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).contains(text), "not in the console manager");
            WorkbenchCheck.waitUntil(() -> text.getDocument().get().contains("Initialization failed"), 10000);
            String refused = text.getDocument().get();
            require(refused.contains("Could not load database (IllegalStateException): " + LICENCE_REFUSAL), "console: " + refused);

            EAModelDB db = BehindLicenceCheck.open(file, true);
            set(text, "db", db);
            set(text, "connection", call(text, "getConnection", db));
            call(text, "initInputStream");
            new Thread(() -> call(text, "runDispatchLoop")).start();
            text.getInputStream().appendData("select Name from t_object where Object_Type = 'Class' order by Name\ntables\n");
            WorkbenchCheck.waitUntil(() -> text.getDocument().get().contains("tables found:"), 10000);
            String output = text.getDocument().get().substring(refused.length());
            for (String name : CLASSES) require(output.contains("|" + name), name + " not selected: " + output);
            require(output.matches("(?s).*\\d+ tables found:.*\\bt_object\\b.*") && output.contains("t_attributetag"), "tables: " + output);
            text.getInputStream().appendData("exit\n");
            WorkbenchCheck.waitUntil(() -> !Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).contains(text), 5000);
            return "'" + text.getName() + "': " + refused.trim().replace('\n', '|') + "; behind the licence: " + output.trim().replace('\n', '|');
        } finally {
            ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { text });
        }
    }

    // ---- helpers ----

    /** Something a user does. */
    interface Action {
        void run() throws Exception;
    }

    private static IProject project() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
        if (!project.exists()) project.create(null);
        if (!project.isOpen()) project.open(null);
        return project;
    }

    /** A copy of core's empty model file in the project. */
    private static IFile localModel(String name) throws Exception {
        IFile file = project().getFile(name);
        if (!file.exists()) {
            try (InputStream in = Platform.getBundle(CORE_NODE).getEntry("template/empty.eap").openStream()) {
                file.create(in, true, null);
            }
        }
        return file;
    }

    static final List<String> CLASSES = Arrays.asList("Customer", "Invoice", "Order");

    /**
     * A copy of core's empty model file in the project with the classes of {@link #CLASSES} in its root package and,
     * per tagged value table, a tagged value 'short' of each, written behind the licence check.
     */
    private static IFile classModel(String name) throws Exception {
        IFile file = project().getFile(name);
        if (file.exists()) file.delete(true, null);
        file = localModel(name);
        EAModelDB db = BehindLicenceCheck.open(file, false);
        try {
            for (String className : CLASSES) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Object_Type", "Class");
                row.put("Name", className);
                row.put("Package_ID", 1);
                row.put("ea_guid", "{" + className + "}");
                int id = db.insert("t_object", "Object_ID", row);
                for (String table : Arrays.asList("t_attributetag", "t_operationtag", "t_connectortag")) {
                    db.insert(table, "PropertyID", tag(id, className));
                }
            }
            db.commit();
        } finally {
            db.close();
        }
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        return file;
    }

    private static Map<String, Object> tag(int elementId, String value) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("ElementID", elementId);
        row.put("Property", "note");
        row.put("\"VALUE\"", value);
        return row;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The console's own (SqlConsole's) method of that name, run as its load runs it. */
    private static Object call(IOConsole console, String name, Object... args) {
        try {
            for (Method m : console.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(console, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A MariaDB connection file in the project, as the wizard writes it. */
    private static IFile remoteModel(String name) throws Exception {
        IFile file = project().getFile(name);
        if (!file.exists()) {
            String text = "server=localhost:3306\ndatabase=ea_test\nlogin=ea_test\npassword=ea_test\n";
            file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return file;
    }

    private static Properties properties(IFile file) throws Exception {
        require(file.exists(), "no " + file);
        Properties p = new Properties();
        try (InputStream in = file.getContents()) {
            p.load(in);
        }
        return p;
    }

    /** The test expression of the property (namespace com.syvilia.bridges.ea.core.ui) evaluated on the element. */
    private static boolean test(String property, Object element) throws Exception {
        Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test");
        test.setAttribute("property", "com.syvilia.bridges.ea.core.ui." + property);
        test.setAttribute("forcePluginActivation", "true");
        EvaluationContext context = new EvaluationContext(null, element);
        context.setAllowPluginActivation(true);
        return ExpressionConverter.getDefault().perform(test).evaluate(context) == EvaluationResult.TRUE;
    }

    /** The command's visibleWhen expression evaluated on a selection of the element. */
    private static boolean visible(IConfigurationElement expression, Object element) throws Exception {
        EvaluationContext context = new EvaluationContext(null, element);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
        context.setAllowPluginActivation(true);
        return ExpressionConverter.getDefault().perform(expression).evaluate(context) == EvaluationResult.TRUE;
    }

    /** Runs the command with the element as the current selection; returns the dialogs it opened (closed here). */
    private List<String> execute(String commandId, Object element) throws Exception {
        return closingDialogs(() -> executeCommand(commandId, element));
    }

    private Object executeCommand(String commandId, Object element) throws Exception {
        IWorkbenchWindow window = workbench.getWorkbenchWindows()[0];
        IHandlerService handlers = window.getService(IHandlerService.class);
        ICommandService commands = window.getService(ICommandService.class);
        IEvaluationContext context = handlers.createContextSnapshot(false);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
        return handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(commandId), null), null, context);
    }

    /**
     * Runs the action; every shell it opens (a dialog) is closed, and "title: message" of each is returned. Shells
     * opened shortly after the action returns are waited for too.
     */
    private List<String> closingDialogs(Action action) throws Exception {
        Display display = workbench.getDisplay();
        List<Shell> before = Arrays.asList(display.getShells());
        List<String> dialogs = new ArrayList<>();
        Runnable closer = new Runnable() {
            @Override
            public void run() {
                for (Shell s : display.getShells()) {
                    if (!before.contains(s) && s.isVisible()) {
                        dialogs.add((s.getText() + ": " + String.join(" ", labels(s))).replace("\n", "|"));
                        s.close();
                    }
                }
                display.timerExec(200, this);
            }
        };
        display.timerExec(500, closer);
        try {
            action.run();
            spin(1000);
        } finally {
            display.timerExec(-1, closer);
        }
        return dialogs;
    }

    private WizardDialog openWizard(String id, IProject selected) throws Exception {
        IWizardDescriptor descriptor = workbench.getNewWizardRegistry().findWizard(id);
        require(descriptor != null, "no wizard " + id + " in File > New");
        require(descriptor.getCategory() != null && WIZARD_CATEGORY.equals(descriptor.getCategory().getId()),
                id + " not in the category " + WIZARD_CATEGORY);
        IWorkbenchWizard wizard = descriptor.createWizard();
        wizard.init(workbench, new StructuredSelection(selected));
        WizardDialog dialog = new WizardDialog(workbench.getWorkbenchWindows()[0].getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        spin(300);
        return dialog;
    }

    private static IWizardPage page(WizardDialog dialog) {
        return dialog.getCurrentPage();
    }

    private static void close(WizardDialog dialog) {
        if (dialog.getShell() != null && !dialog.getShell().isDisposed()) dialog.close();
    }

    private PreferenceDialog openPreferences(String pageId) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(workbench.getWorkbenchWindows()[0].getShell(), pageId,
                new String[] { pageId }, null);
        require(dialog != null, "no preference page " + pageId);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // large enough to show the whole page
        dialog.getShell().setSize(1000, 880);
        spin(300);
        require(dialog.getSelectedPage() != null, "page " + pageId + " not shown");
        return dialog;
    }

    /** The labels of the driver lists of the page. */
    private List<String> lists(String pageId) {
        PreferenceDialog dialog = openPreferences(pageId);
        try {
            List<String> labels = new ArrayList<>();
            collect(dialog.getShell(), labels);
            return labels;
        } finally {
            dialog.close();
        }
    }

    private static void collect(Composite composite, List<String> labels) {
        Control[] children = composite.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Label && i + 1 < children.length && children[i + 1] instanceof org.eclipse.swt.widgets.List) {
                labels.add(((Label) children[i]).getText() + " " + Arrays.asList(((org.eclipse.swt.widgets.List) children[i + 1]).getItems()));
            }
            if (children[i] instanceof Composite) collect((Composite) children[i], labels);
        }
    }

    /** Closes the editors (not saving) and returns their titles. */
    private List<String> closeEditors() {
        spin(500);
        List<String> titles = new ArrayList<>();
        IWorkbenchPage page = workbench.getWorkbenchWindows()[0].getActivePage();
        Arrays.stream(page.getEditorReferences()).forEach(e -> titles.add(e.getTitle() + " (" + e.getId() + ")"));
        page.closeAllEditors(false);
        return titles;
    }

    /** The control that follows the label with the text in its parent. */
    private static Control after(Composite root, String label) {
        Control l = find(root, c -> c instanceof Label && ((Label) c).getText().equals(label));
        List<Control> siblings = Arrays.asList(l.getParent().getChildren());
        return siblings.get(siblings.indexOf(l) + 1);
    }

    private static Text textAfter(Composite root, String label) {
        return (Text) after(root, label);
    }

    /** The button whose text, less mnemonics, is the text. */
    private static Button button(Composite root, String text) {
        return (Button) find(root, c -> c instanceof Button && text(c).equals(text));
    }

    private static String text(Control c) {
        return c instanceof Button ? ((Button) c).getText().replace("&", "") : "";
    }

    private static Control find(Composite root, Predicate<Control> wanted) {
        Control found = findOrNull(root, wanted);
        require(found != null, "no such control in " + root);
        return found;
    }

    private static Control findOrNull(Composite root, Predicate<Control> wanted) {
        for (Control c : root.getChildren()) {
            if (wanted.test(c)) return c;
            Control below = c instanceof Composite ? findOrNull((Composite) c, wanted) : null;
            if (below != null) return below;
        }
        return null;
    }

    private static List<String> labels(Composite composite) {
        List<String> texts = new ArrayList<>();
        for (Control child : composite.getChildren()) {
            if (child instanceof Label && !((Label) child).getText().isEmpty()) texts.add(((Label) child).getText());
            if (child instanceof Composite) texts.addAll(labels((Composite) child));
        }
        return texts;
    }

    private static void click(Control button) {
        require(button.isEnabled(), text(button) + " is not enabled");
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Toggles the check box as a click does. */
    private static void check(Button box) {
        box.setSelection(!box.getSelection());
        box.notifyListeners(SWT.Selection, new Event());
    }

    private void spin(long millis) {
        WorkbenchCheck.waitUntil(() -> false, millis);
    }

    /** A screenshot of the shell into the output folder. */
    private void shot(Shell shell, String name) {
        spin(300);
        shell.update();
        Display display = shell.getDisplay();
        Rectangle r = shell.getBounds();
        GC gc = new GC(display);
        Image image = new Image(display, r.width, r.height);
        try {
            gc.copyArea(image, r.x, r.y);
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            Path dir = Paths.get(System.getProperty(WorkbenchCheck.OUT));
            loader.save(dir.resolve(name).toString(), SWT.IMAGE_PNG);
        } finally {
            gc.dispose();
            image.dispose();
        }
    }
}
