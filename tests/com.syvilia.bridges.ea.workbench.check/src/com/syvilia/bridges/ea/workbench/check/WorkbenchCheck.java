package com.syvilia.bridges.ea.workbench.check;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleRevision;

/**
 * The workbench check. Started with the workbench (extension org.eclipse.ui.startup) and dormant unless the system
 * property {@value #OUT} names an output folder (host/check.sh sets it). Then it runs every check of {@link #checks()}
 * on the UI thread, writes OUT/result.txt (a PASS or FAIL line per check, then the line "N passed, N failed") and
 * closes the workbench.
 * <p>
 * To add a check: write a method {@code String name() throws Exception} that runs on the UI thread, returns a short
 * detail when the check passes and throws (for example through {@link #require}) when it fails; then add it to the
 * list in {@link #checks()}.
 */
public class WorkbenchCheck implements IStartup {
    public static final String OUT = "com.syvilia.bridges.ea.workbench.check.out";

    /** One check: runs on the UI thread, returns a detail when it passes, throws when it fails. */
    interface Check {
        String run() throws Exception;
    }

    private IWorkbench workbench;

    /** The checks, by name, in the order they run. */
    private Map<String, Check> checks() {
        Map<String, Check> c = new LinkedHashMap<>();
        c.put("workbench window opened", this::workbenchWindowOpened);
        c.put("project bundles resolved", this::projectBundlesResolved);
        new IntegrationChecks(workbench).addTo(c);
        new ExamplesRuntimeChecks().addTo(c);
        new CoreUIChecks(workbench).addTo(c);
        new ExamplesChecks(workbench).addTo(c);
        new UMLUIChecks(workbench).addTo(c);
        return c;
    }

    // ---- the checks ----

    /** The workbench window is open and shows a page. */
    private String workbenchWindowOpened() {
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
        require(windows.length > 0, "no workbench window");
        Shell shell = windows[0].getShell();
        require(shell != null && !shell.isDisposed() && shell.isVisible(), "the window's shell is not visible");
        IWorkbenchPage page = windows[0].getActivePage();
        require(page != null, "the window has no active page");
        return "'" + shell.getText() + "', perspective " + page.getPerspective().getId();
    }

    /** Every bundle whose symbolic name starts with com.syvilia. is RESOLVED, STARTING or ACTIVE (fragments: RESOLVED). */
    private String projectBundlesResolved() {
        List<String> good = new ArrayList<>(), bad = new ArrayList<>();
        for (Bundle b : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
            String name = b.getSymbolicName();
            if (name == null || !name.startsWith("com.syvilia.")) continue;
            boolean fragment = (b.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
            int s = b.getState();
            boolean ok = fragment ? s == Bundle.RESOLVED : s == Bundle.RESOLVED || s == Bundle.STARTING || s == Bundle.ACTIVE;
            (ok ? good : bad).add(name + (fragment ? " (fragment) " : " ") + stateName(s));
        }
        require(bad.isEmpty(), bad.size() + " not resolved (host/resolve.sh tells why): " + String.join(", ", bad));
        require(!good.isEmpty(), "no com.syvilia. bundle is installed");
        return good.size() + " bundles: " + String.join(", ", good);
    }

    // ---- running them ----

    @Override
    public void earlyStartup() {
        String out = System.getProperty(OUT);
        if (out == null) return;
        workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() -> runAll(Paths.get(out)));
    }

    private void runAll(Path dir) {
        List<String> lines = new ArrayList<>();
        int passed = 0, failed = 0;
        for (Map.Entry<String, Check> check : checks().entrySet()) {
            try {
                lines.add("PASS " + check.getKey() + ": " + check.getValue().run());
                passed++;
            } catch (Throwable t) {
                t.printStackTrace();
                lines.add("FAIL " + check.getKey() + ": " + (t instanceof AssertionError ? t.getMessage() : t.toString()));
                failed++;
            }
        }
        lines.add(passed + " passed, " + failed + " failed");
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve("result.txt"), lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        workbench.close();
    }

    /** Fails the running check with the message unless ok. */
    static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    private static String stateName(int state) {
        switch (state) {
        case Bundle.INSTALLED: return "INSTALLED";
        case Bundle.RESOLVED: return "RESOLVED";
        case Bundle.STARTING: return "STARTING";
        case Bundle.ACTIVE: return "ACTIVE";
        case Bundle.STOPPING: return "STOPPING";
        default: return "UNINSTALLED";
        }
    }

    /** Runs the UI thread's events until done holds or the time is up. */
    static void waitUntil(BooleanSupplier done, long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
