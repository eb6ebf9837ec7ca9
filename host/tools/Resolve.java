/*
 * Boots an Equinox framework on clean storage, installs every jar of the plugins folder in place,
 * resolves them together and reports each bundle that stays unresolved. A Hook built by the
 * registered ResolverHookFactory fills the reasons map that main reads, so it must be registered
 * before resolveBundles runs. For each failure, missing() then checks that bundle's mandatory
 * requirements against the capabilities of every installed bundle.
 */
import java.io.File;
import java.util.*;
import org.eclipse.osgi.report.resolution.ResolutionReport;
import org.osgi.framework.*;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.launch.*;
import org.osgi.framework.wiring.*;
import org.osgi.resource.Resource;

/**
 * Resolution check: installs every jar of a plugins folder into a fresh Equinox, resolves them all and prints each
 * bundle (or fragment) that does not resolve, with the resolver's reason. Exit code 1 if any does not resolve.
 * usage: java -cp org.eclipse.osgi_*.jar Resolve.java PLUGINS_DIR STORAGE_DIR
 */
public class Resolve {
  public static void main(String[] a) throws Exception {
    Map<String, String> cfg = new HashMap<>();
    cfg.put(Constants.FRAMEWORK_STORAGE, a[1]);
    // Clearing storage on first init means no bundle from an earlier run is still installed.
    cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    String arch = System.getProperty("os.arch");
    // Platform properties for bundle platform filters; "amd64" is given as x86_64 and any other
    // arch name passes unchanged.
    cfg.put("osgi.ws", "gtk"); cfg.put("osgi.os", "linux"); cfg.put("osgi.arch", "amd64".equals(arch) ? "x86_64" : arch);
    // The first FrameworkFactory on the class path is used; with none, next() throws
    // NoSuchElementException.
    Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
    fw.start();
    BundleContext bc = fw.getBundleContext();
    // the resolver's report (Equinox): the reason for every resource that it could not resolve
    Map<Resource, String> reasons = new HashMap<>();
    bc.registerService(ResolverHookFactory.class, triggers -> new Hook(reasons), null);
    List<Bundle> bs = new ArrayList<>();
    int bad = 0;
    // Sorting by file name keeps the output order the same from run to run.
    File[] fs = new File(a[0]).listFiles(); Arrays.sort(fs);
    for (File f : fs) {
      String n = f.getName();
      if (n.startsWith("org.eclipse.osgi_") || n.startsWith("org.eclipse.equinox.launcher_")) continue;
      // A reference: location installs the jar where it lies, without copying it into storage.
      try { bs.add(bc.installBundle("reference:" + f.toURI())); }
      catch (BundleException e) { bad++; System.out.println("NOT INSTALLED " + n + ": " + e.getMessage()); }
    }
    fw.adapt(FrameworkWiring.class).resolveBundles(bs);
    for (Bundle b : bs) {
      // A bundle that resolved has left INSTALLED, so only failures go on.
      if (b.getState() != Bundle.INSTALLED) continue;
      bad++;
      boolean fragment = b.getHeaders().get(Constants.FRAGMENT_HOST) != null;
      // The report keys reasons by revision, so a bundle with no entry gets the placeholder.
      String why = reasons.getOrDefault(b.adapt(BundleRevision.class), "(no reason reported)").trim();
      System.out.println("UNRESOLVED " + (fragment ? "fragment " : "") + b.getSymbolicName() + "_" + b.getVersion()
          + ":\n  " + why.replace("\n", "\n  "));
      // getBundles includes the system bundle, so packages the framework exports count as offered.
      String missing = missing(b, Arrays.asList(bc.getBundles()));
      if (!missing.isEmpty()) System.out.println("  provided by no bundle here: " + missing);
    }
    System.out.println(bs.size() + " bundles, " + bad + " not resolved");
    fw.stop(); fw.waitForStop(10000);
    System.exit(bad == 0 ? 0 : 1);
  }

  /** The mandatory Require-Bundle / Import-Package / Fragment-Host requirements of b that no installed bundle offers. */
  static String missing(Bundle b, List<Bundle> all) throws Exception {
    List<String> out = new ArrayList<>();
    for (BundleRequirement r : b.adapt(BundleRevision.class).getDeclaredRequirements(null)) {
      String ns = r.getNamespace(), f = r.getDirectives().get("filter");
      // Requirements with no filter or marked optional are skipped, as are all other namespaces.
      if (f == null || "optional".equals(r.getDirectives().get("resolution")) || !(ns.equals(BundleRevision.BUNDLE_NAMESPACE)
          || ns.equals(BundleRevision.PACKAGE_NAMESPACE) || ns.equals(BundleRevision.HOST_NAMESPACE))) continue;
      Filter filter = FrameworkUtil.createFilter(f);
      boolean found = false;
      for (Bundle o : all)
        for (BundleCapability c : o.adapt(BundleRevision.class).getDeclaredCapabilities(ns)) found |= filter.matches(c.getAttributes());
      if (!found) out.add((ns.endsWith("bundle") ? "Require-Bundle " : ns.endsWith("package") ? "Import-Package " : "Fragment-Host ") + f);
    }
    return String.join(", ", out);
  }

  static class Hook implements ResolverHook, ResolutionReport.Listener {
    final Map<Resource, String> reasons;
    Hook(Map<Resource, String> reasons) { this.reasons = reasons; }
    public void handleResolutionReport(ResolutionReport report) {
      // A later report overwrites the message for a resource already listed.
      for (Resource r : report.getEntries().keySet()) reasons.put(r, report.getResolutionReportMessage(r));
    }
    /**
     * The filter hooks leave candidates as they are; only the report listener is used.
     */
    public void filterResolvable(Collection<BundleRevision> candidates) {}
    public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {}
    public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {}
    public void end() {}
  }
}
