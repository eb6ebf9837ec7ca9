/*
 * Collects UML profile XML stored in a repository database and indexes it by lower-cased profile
 * name. On the first lookup, queryDBifNotDoneAndAddAllProfilesToMap reads zipped MDG technology
 * documents and then plain profile notes. It passes each XML text to XMLProfileAnalyzer to get its
 * profile names and technology name. Each name maps to a list of XMLContainingProfile entries,
 * since several sources may define the same profile. Later lookups are served from that cache, and
 * callers can prune entries with removeInvalidProfileFromMap.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XMLProfileLoader {
	private final IDatabaseAccess db;
	/**
	 * Null until a query has succeeded, and set back to null when a query fails; keys are
	 * lower-cased profile names.
	 */
	private Map<String, List<XMLContainingProfile>> profileNamesToXml;

	/**
	 * One entry per profile name found; one XML text defining several profiles yields several
	 * entries sharing the same xmlContent. Equality is identity, since equals is not overridden.
	 */
	public class XMLContainingProfile {
		public final String profileName;
		public final String optionalMdgTechnologyName;
		public final String xmlContent;
		public final String sourceDescription;

		XMLContainingProfile(String aProfilname, String aXMLContent, String aSourceDescription,
				String optionalMdgTechnologyName) {
			this.profileName = aProfilname;
			this.sourceDescription = aSourceDescription;
			this.xmlContent = aXMLContent;
			this.optionalMdgTechnologyName = optionalMdgTechnologyName;
		}
	}

	public XMLProfileLoader(IDatabaseAccess aDB) {
		this.db = aDB;
	}

	/**
	 * 
	 * @param profileName if not NULL retrieve the profiles with this name (case
	 *                    insensitive), otherwise all unique profiles
	 * @return the matching profiles
	 */
	public Collection<XMLContainingProfile> getMatchingEAXmlProfilesFromResource(String profileName) {
		try {
			// The map is assigned before querying and reset to null after an SQLException, so the
			// next lookup queries again.
			queryDBifNotDoneAndAddAllProfilesToMap();
			if (profileName == null) {
				return getAllUniqueEAXmlProfilesFromResource();
			} else {
				return getMatchingProfileXmls(profileName);
			}
		} catch (SQLException e) {
			ErrorHandler.handleSqlException(e, "DB query failed for embedded XML profiles / MDG technologies", false);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Requires a prior lookup to have filled the map. Removal uses identity, and the list is the
	 * same instance getMatchingProfileXmls handed out, so holders of that list see the removal.
	 */
	public void removeInvalidProfileFromMap(final String profileName, final XMLContainingProfile xmlProfile) {
		if(profileName == null) {
			for(List<XMLContainingProfile> xmlProfiles : profileNamesToXml.values()) {
				xmlProfiles.remove(xmlProfile);
			}			
		} else {
			final List<XMLContainingProfile> xmlProfiles = profileNamesToXml.get(profileName.toLowerCase());
			if(xmlProfiles != null) {
				xmlProfiles.remove(xmlProfile);			
			}	
		}
	}


	private Set<XMLContainingProfile> getAllUniqueEAXmlProfilesFromResource() {
		// The set removes only repeated instances, so entries for different names from the same
		// XML all stay.
		return profileNamesToXml.values().stream().flatMap(l -> l.stream()).collect(Collectors.toSet());
	}

	private List<XMLContainingProfile> getMatchingProfileXmls(String profileName) throws SQLException {
		// primary case of Profile is NOT relevant
		List<XMLContainingProfile> profileXmls = profileNamesToXml.get(profileName.toLowerCase());
		return (profileXmls == null) ? Collections.emptyList() : profileXmls;
	}

	private void queryDBifNotDoneAndAddAllProfilesToMap() throws SQLException {
		if (profileNamesToXml == null) {
			// Assigned before querying because addToProfileMap writes straight into this field
			// during the two queries.
			profileNamesToXml = new HashMap<>();
			try {
				queryMdgTechnologiesFromDB();
				queryPlainProfilesFromDB();
			} catch (SQLException e) {
				profileNamesToXml = null;
				throw e;
			}
		}
	}

	private void queryPlainProfilesFromDB() throws SQLException {
		String where = "Description='UMLProfile'";
		List<String> xmlProfiles = db.selectList("t_trxtypes", where, "Notes");
		for (String xmlProfile : xmlProfiles) {
			try {
				// A failing row, including XML rejected for duplicate profile names, is skipped;
				// only an SQLException from the query itself propagates.
				addToProfileMap(xmlProfile, "profile from database");
			} catch (Exception e) {
				if (EABridgeActivator.DEBUG_MODE) {
					System.err.println("XMLProfileLoader failed to load XML profile from t_trytypes"
							+ " with " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		}
	}

	private void queryMdgTechnologiesFromDB() throws SQLException {
		String where = "ElementType='TECHNOLOGY'";
		List<Map<String, Object>> rows = db.select("t_document", where,
				new String[] { "BinContent", "DocName" });
		for (Map<String, Object> row : rows) {
			Object mdgTechnologyEncoded = row.get("BinContent");
			// Rows without binary content are skipped silently, while decode failures are reported
			// only in debug mode.
			if (mdgTechnologyEncoded != null) {
				String docName = (String) row.get("DocName");
				try {
					String mdgTechnologyDecoded = decodeBinContent(mdgTechnologyEncoded);
					addToProfileMap(mdgTechnologyDecoded, "profile imported MDG Technology '" + docName + "'");
				} catch (Exception e) {
					if (EABridgeActivator.DEBUG_MODE) {
						System.err.println("XMLProfileLoader failed to decode MDG technology XML '" + docName
								+ "' from t_document with " + e.getClass().getSimpleName() + ": "
								+ e.getMessage());
					}
				}
			}
		}
	}

	private void addToProfileMap(String xmlContent, String sourceDescription) {
		// Throws a RuntimeException on duplicate names before anything is added, so such XML
		// contributes no entries at all.
		List<String> profileNames = XMLProfileAnalyzer.extractProfileNames(xmlContent);
		String mdgTechnologyName = XMLProfileAnalyzer.extractMdgTechnologyName(xmlContent);
		for (String profileName : profileNames) {
			MapUtils.addToListMap(profileNamesToXml, profileName.toLowerCase(),
					new XMLContainingProfile(profileName, xmlContent, sourceDescription, mdgTechnologyName));
		}
	}

	private String decodeBinContent(Object mdgTechnologyEncoded) throws IOException, SQLException {
		byte[] bytes;
		if (mdgTechnologyEncoded instanceof Blob) {
			// Blob positions are 1-based, and the length is cast to int, which bounds the content
			// this path can read.
			bytes = ((Blob) mdgTechnologyEncoded).getBytes(1, (int) ((Blob) mdgTechnologyEncoded).length());

		} else if (mdgTechnologyEncoded instanceof byte[]) {
			bytes = (byte[]) mdgTechnologyEncoded;
		} else {
			throw new UnsupportedOperationException("Unknown format for MDG Technology: ");
		}
		Map<String, char[]> fileNameToContents = unzipAndDecodeByteArray(bytes);
		// An empty archive or one with several entries is rejected; callers catch this and skip
		// the document.
		if (fileNameToContents.size() != 1)
			throw new IllegalArgumentException(
					"Only one file in zip expected, but found: " + fileNameToContents.keySet());
		return new String(fileNameToContents.values().iterator().next());
	}

	private Map<String, char[]> unzipAndDecodeByteArray(byte[] aZipEncodedByteArray) throws IOException {

		Map<String, char[]> result = new HashMap<>();
		ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(aZipEncodedByteArray));
		// One reader wraps the zip stream for all entries; each getNextEntry repositions the
		// underlying stream, and the entry text is decoded as UTF-16LE.
		Reader inputStream = new InputStreamReader(zipInputStream, "UTF-16LE");
		ZipEntry zipEntry;
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			try (CharArrayWriter outputStream = new CharArrayWriter()) {
				transfer(inputStream, outputStream);
				result.put(zipEntry.getName(), outputStream.toCharArray());
			}
		}
		return result;
	}

	private void transfer(Reader inputStream, Writer outputStream) throws IOException {
		char[] buffer = new char[1024];
		int len;
		// read returns -1 at the end of the current zip entry, not at the end of the whole
		// archive.
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
	}
}
