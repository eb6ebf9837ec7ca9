package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.UMLPlugin;
import org.osgi.framework.Bundle;

/**
 * Referenced .eap models and model elements which will be used in tests.
 */
public interface IEATestModels {
	/**
	 * Must match this plugin's bundle symbolic name, because both the bundle lookup and every
	 * platform:/plugin URI below are built from it.
	 */
	public static final String PLUGIN_ID = "com.syvilia.bridges.ea.test.utils";
	
	/**
	 * Must resolve to an installed bundle when this interface is first used, since the getEntry
	 * calls below dereference it during initialization.
	 */
	public static final Bundle TEST_MODEL_BUNDLE = Platform.getBundle(PLUGIN_ID);
	
	
	/**
	 * The URL and URI constants are independent lookups; getEntry yields null for a missing file,
	 * while the URI is built even if no file exists.
	 */
	public static final URL EAP_CONNECTORS_URL = TEST_MODEL_BUNDLE.getEntry("models/connectors.eap");
	public static final URI EAP_CONNECTORS_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/connectors.eap", true);
	public static final URL EAP_CONNECTOR_OWNERSHIP_URL = TEST_MODEL_BUNDLE.getEntry("models/connector-ownership.eap");
	public static final URI EAP_CONNECTOR_OWNERSHIP_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/connector-ownership.eap", true);
	public static final URL EAP_ASSOCIATIONS_URL = TEST_MODEL_BUNDLE.getEntry("models/associations.eap");
	public static final URI EAP_ASSOCIATIONS_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/associations.eap", true);
	public static final URL EAP_INTERACTIONS_URL = TEST_MODEL_BUNDLE.getEntry("models/interactions.eap");
	public static final URI EAP_INTERACTIONS_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/interactions.eap", true);
	public static final URL EAP_STATEMACHINES_URL = TEST_MODEL_BUNDLE.getEntry("models/statemachines.eap");
	public static final URI EAP_STATEMACHINES_URI 
			= URI.createPlatformPluginURI(PLUGIN_ID+"/models/statemachines.eap", true);
	public static final URL EAP_PRIMITIVE_TYPES_URL = TEST_MODEL_BUNDLE.getEntry("models/primitive-types.eap");
	public static final URI EAP_PRIMITIVE_TYPES_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/primitive-types.eap", true);
	public static final URL EAP_PART_PART_CONNECTORS_URL = TEST_MODEL_BUNDLE.getEntry("models/partpartconnectors.eap");
	public static final URI EAP_PART_PART_CONNECTORS_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/partpartconnectors.eap", true);
	public static final URL EAP_BROKEN_URL = TEST_MODEL_BUNDLE.getEntry("models/broken.eap");
	public static final URI EAP_BROKEN_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/broken.eap", true);
	public static final URL EAP_10000_URL = TEST_MODEL_BUNDLE.getEntry("models/gen_10000.eap");
	public static final URI EAP_10000_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/gen_10000.eap", true);
	public static final URL EAP_BPMN_URL = TEST_MODEL_BUNDLE.getEntry("models/bpmntest.eap");
	public static final URI EAP_BPMN_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/bpmntest.eap", true);
	public static final URL XML_BPMN_URL = TEST_MODEL_BUNDLE.getEntry("models/BPMN 2.0 Technology.xml");
	public static final URL EAPX_SIMPLE_URL = TEST_MODEL_BUNDLE.getEntry("models/SimpleModel.eapx");
	public static final URI EAPX_SIMPLE_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/SimpleModel.eapx", true);
	public static final URI TEST_XML_PROFILES_IN_EA_RESOURCE_URI 
		= URI.createPlatformPluginURI(PLUGIN_ID+"/models/os.eap", true);
	/**
	 * Declared after TEST_MODEL_BUNDLE because the provider reads it while this interface is still
	 * initializing; any failure there aborts loading the whole interface.
	 */
	public static final URL EAP_EXAMPLE_MODEL_URL = ExampleModelProvider.getExampleModelURL(true);
	/**
	 * Runs after the URL lookup, so a model copied into this plugin by that lookup already exists
	 * here.
	 */
	public static final URI EAP_EXAMPLE_MODEL_URI = ExampleModelProvider.getExampleModelURI();
	
	// EPackage elements
	public static final String EXAMPLE_PROFILE_NS_URI = "http://com.syvilia.bridges.ea.examples/exampleprofile/1.0.0";

	
	public static final class ExampleModelProvider {
		
		private static final String EXAMPLES_PLUGIN_ID = "com.syvilia.bridges.ea.examples";
		private static final String EXAMPLES_MODEL_OLD_PATH = "projects/example/YourSystem.eap";
		private static final String EXAMPLES_MODEL_NEW_PATH = "models/YourSystem.eap";
		private static final String EXAMPLES_PROFILE_OLD_PATH = "resources/example.profile.uml";
		private static final String EXAMPLES_PROFILE_NEW_PATH = "profile/example.profile.uml";
		
		/**
		 * Points at the copied profile inside this plugin, never at the examples plugin, so it
		 * only holds once the profile copy exists.
		 */
		private final static URI EXAMPLE_PROFILE_LOCATION = URI.createPlatformPluginURI(
				PLUGIN_ID+"/"+EXAMPLES_PROFILE_NEW_PATH, true)
				.appendFragment("_OfDcwTwqEiGQsoes7YN-_x");
		
		
		/**
		 * Lookup order: examples plugin, then an earlier copy in this plugin, then a fresh copy.
		 * The retry passes false, so it recurses at most once.
		 */
		private static URL getExampleModelURL(boolean tryCopyFiles) {
			try {
				// If the examples plugin is present, use it as a model source:
				final Bundle exampleBundle = Platform.getBundle(EXAMPLES_PLUGIN_ID);
				if (exampleBundle != null) {
					final URL originalUrl = exampleBundle.getEntry(EXAMPLES_MODEL_OLD_PATH);
					if (originalUrl != null) {
						return originalUrl;
					}
				}
				
				// If the example model file has already been copied to this
				// tests' model folder, use it:
				final URL copiedFileURL = TEST_MODEL_BUNDLE.getEntry(EXAMPLES_MODEL_NEW_PATH);
				if (copiedFileURL != null) {
					// The profile is registered only when the copied model is used, not when the
					// model comes from the examples plugin.
					checkAndRegisterProfile();
					return copiedFileURL;
				}
				
				// Else copy the file from the examples plugin if it is 
				// available locally in a plugin development environment:
				if (!tryCopyFiles || 
					!copyLocalFile(EXAMPLES_PLUGIN_ID, EXAMPLES_MODEL_OLD_PATH, PLUGIN_ID, EXAMPLES_MODEL_NEW_PATH)) {
					// Caught below and rethrown unchecked, so a missing model fails the static
					// initialization.
					throw new FileNotFoundException(String.format(
							"Could not find example YourSystem.eap file! Please copy it from '%s/%s' to '%s/%s'.", 
							EXAMPLES_PLUGIN_ID, EXAMPLES_MODEL_OLD_PATH, 
							PLUGIN_ID, EXAMPLES_MODEL_NEW_PATH));
				}
				
				// Try again:
				return getExampleModelURL(false);
			} catch (Throwable e) {
				// Every failure, including a missing model, is printed and then wrapped.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		
		private static void checkAndRegisterProfile() throws FileNotFoundException {
			URL profileUrl = TEST_MODEL_BUNDLE.getEntry(EXAMPLES_PROFILE_NEW_PATH);
			// A copy is only attempted when the profile is missing; if it fails, profileUrl stays
			// null and the check below throws.
			if (profileUrl == null && 
				copyLocalFile(EXAMPLES_PLUGIN_ID, EXAMPLES_PROFILE_OLD_PATH, PLUGIN_ID, EXAMPLES_PROFILE_NEW_PATH)) {
				profileUrl = TEST_MODEL_BUNDLE.getEntry(EXAMPLES_PROFILE_NEW_PATH);
			}
			
			if (profileUrl == null) {
				throw new FileNotFoundException(String.format(
					"Could not find example.profile.uml! Please copy it from '%s/%s' to '%s/%s'.", 
					EXAMPLES_PLUGIN_ID, EXAMPLES_PROFILE_OLD_PATH, 
					PLUGIN_ID, EXAMPLES_PROFILE_NEW_PATH));
			}
			
			// Register the example profile's location for its namespace URI:
			final Map<String, URI> registeredPackages = UMLPlugin.getEPackageNsURIToProfileLocationMap();
			// Replaces any location already mapped to this namespace URI, so calling this more
			// than once has the same effect.
			registeredPackages.put(EXAMPLE_PROFILE_NS_URI, EXAMPLE_PROFILE_LOCATION);
		}
		
		
		/**
		 * Copy a file from a plugin's package to another plugin's package.
		 * Works only in an Eclipse plugin development environment where all used
		 * plugins are present in the 'plugins' folder. 
		 * 
		 * @param sourcePluginID
		 * 		The Java-style plugin id of the plugin to load; e.g. 'com.syvilia.bridges.ea.examples'
		 * @param sourcePath
		 * 		The relative path from the plugin's installation folder where to find the source file.
		 * 		Make sure the package is spelled in the Java-style; e.g. 'resources/example.profile.uml'
		 * @param targetPluginID
		 * 		The Java-style plugin id of the plugin where the source file should be copied to.
		 * @param targetPath
		 * 		The relative path from the plugin's installation folder where to store the source file.
		 * 		Make sure the package is spelled in the Java-style; e.g. 'resources/example.profile.uml'
		 * @return True if copying was successful; else false.
		 */
		private static boolean copyLocalFile(
				String sourcePluginID, String sourcePath, String targetPluginID, String targetPath) {
			
			// Any exception, including a null bundle from getBundle, ends in false.
			try {
				// Get the location of the EA bridge core bundle:
				final Bundle eaBridgeBundle = Platform.getBundle("com.syvilia.bridges.ea.core");
				final String eaBridgeBundleLocation = eaBridgeBundle.getLocation();
				final URL eaBridgeBundleUrl = new URL(eaBridgeBundleLocation);
				final String eaBridgeBundlePath = eaBridgeBundleUrl.getPath();
				// Modify the core bundle's path to the source plugin:
				final String sourceBundlePath = eaBridgeBundlePath.replace(
						"com.syvilia.bridges.ea.core", sourcePluginID);
				// Only plain file locations can be copied. Stripping the "file:" prefix
				// turns "file:/home/x/" into "/home/x/" and "file:/C:/ws/x/" into "C:/ws/x/".
				if (!sourceBundlePath.startsWith("file:/")) {
					return false;
				}
				
				// Append the source path:
				final String sourceAbsolutePath = 
						toFilePath(sourceBundlePath) + sourcePath;
				// Assert file exists:
				final File sourceFile = new File(sourceAbsolutePath);
				if (!sourceFile.exists()) {
					return false;
				}
				
				// Get the location of the target bundle:
				final Bundle targetBundle = Platform.getBundle(targetPluginID);
				final String targetBundleLocation = targetBundle.getLocation();
				final URL targetBundleUrl = new URL(targetBundleLocation);
				final String targetBundlePath = targetBundleUrl.getPath();
				if (!targetBundlePath.startsWith("file:/")) {
					return false;
				}
				
				// Append the target path:
				final String targetBundleAbsolutePath = 
						toFilePath(targetBundlePath);
				// No separator is inserted, so this relies on the bundle path ending with a slash.
				final String targetAbsolutePath = targetBundleAbsolutePath + targetPath;
				final File targetBundleAbsolutePathFile = new File(targetAbsolutePath);
				// Create the parent folder if it does not exist:
				final File targetBnudleAbsolutePathParentFile = targetBundleAbsolutePathFile.getParentFile();
				if (!targetBnudleAbsolutePathParentFile.exists()) {
					// mkdir creates a single level, so a missing grandparent folder makes the copy
					// fail.
					if (!targetBnudleAbsolutePathParentFile.mkdir()) {
						return false;
					}
				}
				
				// File is copied from source to target in this method:
				final File targetFile = new File(targetAbsolutePath);
				System.out.println("Copying '"+sourceFile+"' to: '"+targetFile+"'");
				// Without copy options this throws if the target already exists, which the catch
				// turns into false.
				Files.copy(sourceFile.toPath(), targetFile.toPath());
				
				return targetFile.exists();
			}
			catch (Exception e) {
				if (EABridgeActivator.DEBUG_MODE) {
					e.printStackTrace();
				}
				return false;
			}
		}
		
		/**
		 * Strips the "file:" prefix, keeping the root slash except before a drive letter.
		 */
		private static String toFilePath(String fileUrlPath) {
			final String path = fileUrlPath.substring("file:".length());
			return path.matches("/[A-Za-z]:.*") ? path.substring(1) : path;
		}
		
		/**
		 * Unlike the URL lookup this never copies and returns null when neither file exists.
		 */
		private static URI getExampleModelURI() {
			try {
				// If the examples plugin is present, use it as a model source:
				final URI originalFileURI = 
						URI.createPlatformPluginURI(EXAMPLES_PLUGIN_ID+"/"+EXAMPLES_MODEL_OLD_PATH, true);
				if (URIConverter.INSTANCE.exists(originalFileURI, null)) {
					return originalFileURI;
				}
				
				// Else, look in this plugin's resources.
				final URI copiedFileURI = 
						URI.createPlatformPluginURI(PLUGIN_ID+"/"+EXAMPLES_MODEL_NEW_PATH, true);
				if (URIConverter.INSTANCE.exists(copiedFileURI, null)) {
					return copiedFileURI;
				}
			
				return null;
			} catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
		}
		
	}
	
}
