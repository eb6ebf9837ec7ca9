/*
 * Loads an EA model and forces every proxy reference inside it to resolve, turning any resolution
 * exception into a JUnit failure that names the model URI. The URL overload converts to a URI. The
 * URI overload asserts the target exists, loads it read-only in a fresh resource set and unloads
 * it afterwards. The Resource overload does the resolving and, in debug mode, prints per-root
 * timings.
 */
package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Assert;

public final class EAModelResolver {

	public static void checkResolveAll(URL url) {
		URI uri = URI.createURI(url.toString());
		Assert.assertNotNull("Could not create URI from URL: " + url, uri);
		checkResolveAll(uri);
	}

	public static void checkResolveAll(URI uri) {
		Assert.assertTrue("URI does not seem to exist: " + uri, URIConverter.INSTANCE.exists(uri, null));
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		resourceSet.getLoadOptions().put("OPTION_ABORT_ON_FIRST_ERROR", true);
		resourceSet.getLoadOptions().put("OPTION_READONLY", true);
		Resource resource = resourceSet.getResource(uri, true);
		EAModelResolver.checkResolveAll(resource);
		// Unloading after the check drops the loaded contents, so repeated calls start from a new
		// load.
		resource.unload();
	}

	public static void checkResolveAll(Resource resource) {
		Assert.assertNotNull("EA Resource must not be null!", resource);
		Assert.assertNotNull("Contents must not be null!", resource.getContents());
		long startTime = System.currentTimeMillis();
		long previousTime = startTime;
		int count = 0;
		try {
			for (int i = 0; i < resource.getContents().size(); i++) {
				EObject element = (EObject) resource.getContents().get(i);
				EcoreUtil.resolveAll(element);
				// Stereotype applications are neither counted nor printed, and previousTime is
				// only reset here, so a printed time also includes any stereotype applications
				// resolved since the previous printed root.
				if (EABridgeActivator.DEBUG_MODE && !UMLProfileHelper.isStereotypeApplication(element)) {
					count++;
					long time = System.currentTimeMillis() - previousTime;
					previousTime = System.currentTimeMillis();
					String name = "<" + element.eClass().getName() + ">";
					String umlName = TestModelHelper.getUMLName(element, true);
					if (umlName != null) {
						name += " " + umlName;
					}
					System.out.println("Resolving '" + name + "' took " + time + "ms from URI: " + resource.getURI());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("An exception occurred while resolving model:\n" + e.getMessage() + "\nModel URI: " + resource.getURI());
		}

		// The total is printed only when at least two roots were timed, since with one it would
		// just repeat that root's line.
		if (EABridgeActivator.DEBUG_MODE && count > 1) {
			long time = System.currentTimeMillis() - startTime;
			System.out.println("Resolving all in resource took " + time + "ms from URI: " + resource.getURI());
		}
	}
}
