package com.syvilia.bridges.ea.core.ui.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.IEALanguages;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;

/**
 * Class to access some information of Enterprise Architect itself.
 */
@SuppressWarnings("restriction")
public final class EALanguages {

	/**
	 * Every row's ProductName is read, so the same language appears once per datatype row.
	 */
	private static final String TABLE = "t_datatypes";
	private static final String COL_LANGUAGE = "ProductName";

	/** Collection of all languages supported by an EA extension */
	private static Collection<String> extensionLanguages;

	/**
	 * Get all languages that have ever been set in a specific EA-Model (.eap file)
	 * @param file
	 * @return Collection of all languages that are present in the .eap file
	 */
	public static Collection<String> getAllEALanguages(final IFile file) {
		return getAllEALanguages(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
	}

	/**
	 * Get all languages that have ever been set in a specific EA-Model (.eap file)
	 * @param file
	 * @return Collection of all languages that are present in the .eap file
	 */
	public static Collection<String> getAllEALanguages(final File file) {
		return getAllEALanguages(file.getAbsolutePath());
	}

	/**
	 * Get all languages that have ever been set in a specific EA-Model (.eap file)
	 * @param uri
	 * @return Collection of all languages that are present in the .eap file
	 */
	public static Collection<String> getAllEALanguages(final URI uri) {
		return getAllEALanguages(URIToOSPathConverter.getFileFromURI(uri));
	}
	
	/**
	 * Get all languages that have ever been set in a specific EA-Model (.eap file)
	 * @param osPath
	 * @return Collection of all languages that are present in the .eap file
	 */
	public static Collection<String> getAllEALanguages(final String osPath) {
		// Declared outside the try so that finally can close it even when the query throws.
		IDatabaseControl db = null;
		try {
			db = new EAModelDB(osPath, true, null, null, null, null);
			return getAllEALanguages((IDatabaseAccess) db);
		} catch (IllegalStateException e) {
			// A missing license is recognised by this message prefix only, and yields an empty
			// list. Any other IllegalStateException propagates.
			if (e.getMessage() != null && e.getMessage().startsWith("Invalid or missing license for SYVILIA EA-Bridge")) {
				//no license
				return Collections.emptyList();
			}
			throw e;
			
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Failed to open database to get EA languages from: "+osPath, e);
		} finally {
			if (db != null) {
				try {
					// Close failures are swallowed so they cannot replace the result or the
					// original exception.
					db.close();
				} catch (Exception e) {
					//quiet
				}
			}
		}
	}

	public static Collection<String> getAllEALanguages(final EAResource eaResource) {
		// Only EAResourceImpl is accepted. adapt may return null for an unconnected model, which
		// the private overload rejects.
		IDatabaseAccess db = (IDatabaseAccess) ((EAResourceImpl) eaResource).adapt(IDatabaseAccess.class, null);
		return getAllEALanguages(db);
	}

	private static Collection<String> getAllEALanguages(IDatabaseAccess db) {
		if (db == null) {
			throw new IllegalArgumentException("EA model is not (yet?) connected to a database");
		}
		try {
			List<String> list = db.selectList(TABLE, (String) null, COL_LANGUAGE);
			//Remove duplicates, add from extensions
			return addEAExtensionLanguages(new HashSet<String>(list));
		} catch (SQLException e) {
			throw new RuntimeException("Failed to query database to get EA languages from: "+db);
		}
	}
	
	/**
	 * Adds all languages supported by EA extensions to given set of languages.
	 * @param languages
	 * @return sorted list of the given and the extension languages
	 */
	private static Collection<String> addEAExtensionLanguages(Collection<String> languages) {
		// The extension registry is read once and cached for the rest of the session.
		// Contributions added later are not seen.
		if (extensionLanguages == null) {
			IConfigurationElement[] config = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.syvilia.bridges.ea.core.eaLanguages");

			extensionLanguages = new TreeSet<>();
			for (IConfigurationElement e : config) {
				try {
					// A failing or non-IEALanguages contribution is skipped so the others still
					// load.
					Object eaLanguageProvider = e.createExecutableExtension("ea_language");
					if (eaLanguageProvider instanceof IEALanguages) {
						Set<String> newLanguages = ((IEALanguages) eaLanguageProvider).getSupportedEALanguages();
						if (newLanguages != null) {
							extensionLanguages.addAll(newLanguages);	
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The caller's set is changed in place. The result is a new sorted list, e.g.
		// {"Java","C++"} plus "C#" gives [C#, C++, Java].
		languages.addAll(extensionLanguages);
		List<String> list = new ArrayList<String>(languages);
		Collections.sort(list);
		return list;
	}
}
