/*
 * Supplies quick-fix resolutions for a marker, preferring methods named by the marker's
 * "eaexamplefix" attribute and otherwise deferring to a wrapped EAResolutionGenerator.
 * hasDynamicResolutions parses that attribute as "class#id1,id2", loads the class through a
 * ProjectClassLoader built from the marker's "uri" attribute, and caches every declared @Quickfix
 * method whose id is listed, with its label, for that one marker. getDynamicResolutions then wraps
 * each cached method in an EAMarkerResolution bound to the URI. It reads the cache without filling
 * it, so hasDynamicResolutions must run first on the same marker, as getResolutions ensures.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.quickfix;

import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;
import com.syvilia.bridges.ea.examples.runtime.internal.utils.ProjectClassLoader;
import com.syvilia.bridges.ea.examples.runtime.validation.Quickfix;
import com.syvilia.bridges.ea.uml.ui.internal.quickfixes.EAResolutionGenerator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

public class EADynamicResolutionGenerator implements IMarkerResolutionGenerator2 {

	/**
	 * Null means not computed yet; once set, later hasDynamicResolutions calls for the same marker
	 * reuse it without reading the marker again.
	 */
	private Map<Method, String> quickfixesToLabels = null;
	private IMarker quickfixesMarker = null;
	/**
	 * Splits "class#ids": for "pkg.Fixes#a,b" group 1 is "pkg.Fixes" and group 2 is "a,b". An
	 * empty id list such as "pkg.Fixes#" does not match.
	 */
	private static final Pattern QUICKFIX_PATTERN = Pattern.compile("(.+)#([^,]+(?:,[^,]+)*)");

	/**
	 * Builds the string QUICKFIX_PATTERN parses: Fixes.class with {"a","b"} gives "pkg.Fixes#a,b".
	 */
	public static String createQuickfixString(Class<?> quickfixClass, String[] qiukfixIds) {
		return quickfixClass.getCanonicalName() + "#" + JoinStr.join(",", qiukfixIds);
	}

	final EAResolutionGenerator eaResolutionGenerator = new EAResolutionGenerator();

	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		// This check also fills the cache that getDynamicResolutions reads, so it must stay ahead
		// of that call.
		if (hasDynamicResolutions(marker))
			return getDynamicResolutions(marker);
		if (eaResolutionGenerator.hasResolutions(marker))
			return eaResolutionGenerator.getResolutions(marker);
		return new IMarkerResolution[] {};
	}

	@Override
	public boolean hasResolutions(IMarker marker) {
		if (hasDynamicResolutions(marker))
			return true;
		if (eaResolutionGenerator.hasResolutions(marker))
			return true;
		return false;
	}
	
	private IMarkerResolution[] getDynamicResolutions(IMarker marker) {
		try {
			Object uriStrObj = marker.getAttribute("uri");
			if (!(uriStrObj instanceof String))
				return new IMarkerResolution[] {};
			URI uri = URI.createURI((String) uriStrObj);
			// Only getDynamicResolutions requires an EA URI, so a marker can report dynamic
			// resolutions here and still get an empty array.
			if (uri == null || !URIConverter.INSTANCE.exists(uri, null))
				return new IMarkerResolution[] {};
			if (!EAResourceUtils.isEaUri(uri)) 
				return new IMarkerResolution[] {};

			// The array is sized from the cache filled by hasDynamicResolutions for this marker,
			// with one resolution per cached method.
			IMarkerResolution[] resolutions = new IMarkerResolution[quickfixesToLabels.size()];

			int i = 0;
			for (Method method : quickfixesToLabels.keySet()) {
				resolutions[i++] = new EAMarkerResolution(method, quickfixesToLabels.get(method), uri);
			}
			return resolutions;
		} catch (Exception e) {
			// Any failure, including a cache that was never filled, ends in the empty array below.
			e.printStackTrace();
		}
		return new IMarkerResolution[] {};
	}

	protected boolean hasDynamicResolutions(IMarker marker) {
		// A cache hit needs an equal marker; any other marker discards the previous result.
		if (quickfixesToLabels != null && marker.equals(quickfixesMarker))
			return !quickfixesToLabels.isEmpty();
		// The cache is reset before parsing, so a failed attempt leaves an empty map and repeated
		// calls for this marker return false without reading it again.
		quickfixesToLabels = new HashMap<Method, String>();
		quickfixesMarker = marker;
		try {
			Object uriStrObj = marker.getAttribute("uri");
			if (uriStrObj instanceof String) {
				URI uri = URI.createURI((String) uriStrObj);
				// A fragment is required because EAMarkerResolution resolves the model element
				// from it.
				if (uri == null || !uri.hasFragment() || !URIConverter.INSTANCE.exists(uri, null))
					return false;
				Object objQuickfixStr = marker.getAttribute("eaexamplefix");
				if (!(objQuickfixStr instanceof String))
					return false;
				Matcher matcher = QUICKFIX_PATTERN.matcher((String) objQuickfixStr);
				if (matcher.matches()) {
					String className = matcher.group(1);
					// Ids go into a set, so duplicates such as "a,a" collapse.
					Set<String> ids = new HashSet<String>(Arrays.asList(matcher.group(2).split(",")));
					try {

						ProjectClassLoader classLoader = new ProjectClassLoader(uri);
						Class<?> clazz = classLoader.loadClass(className);
						if (clazz != null) {
							// Only methods declared by the class itself are scanned, not inherited
							// ones.
							for (Method method : clazz.getDeclaredMethods()) {
								Quickfix quickfix = method.getAnnotation(Quickfix.class);
								if (quickfix != null && ids.contains(quickfix.id())) {
									quickfixesToLabels.put(method, quickfix.label());
								}
							}
						}
					} catch (ClassNotFoundException e) {
						EABridgeExamplesRuntimeActivator.logError("Failed to load quick fixes from class: " + className,
								e);
						// The map stays empty here, so the marker is cached as having no dynamic
						// resolutions.
						return false;
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return !quickfixesToLabels.isEmpty();
	}

}
