package com.syvilia.bridges.ea.core.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * Helper class to access the extended tagged values feature of the EA model database.
 * The VALUE column of the t_attributetag, t_operationtag and t_connectortag tables
 * can be changed in length. The length changes modify the underlying column data types
 * from VARCHAR(255) to LONGVARCHAR for up to a maximum of 65535 chars.
 */
class TaggedValueHelper {
  
  /**
   * Reads the database schema of a given EA file and returns the
   * VALUE column types of all table which support extended tagged
   * values.
   * The returned map has the following format where the key is
   * the name of the table and the value is column type at the time
   * the method is called.
   * 
   * <ul>
   * <li>'t_attributetag' : 'LONGVARCHAR(65535)'</li>
   * <li>'t_operationtag' : 'LONGVARCHAR(...)'</li>
   * <li>'t_connectortag' : 'VARCHAR(255)'</li>
   * </ul>
   */
  static Map<String, String> getTaggedValueColumnType(IFile file) throws FileNotFoundException {
    URI uri = checkUri(file);
    String eaFilePath = URIToOSPathConverter.getFileFromURI(uri); 
    EAModelDB db = null;
    try {
      db = new EAModelDB(eaFilePath, false, null, null, null, null);
      // Insertion order is kept, so callers see the tables in this fixed order.
      Map<String, String> map = new LinkedHashMap<String, String>();
      // VALUE is an SQL reserved word, so the column name is passed as a double-quoted identifier.
      map.put("t_attributetag", db.getColumnType("t_attributetag", "\"VALUE\""));
      map.put("t_operationtag", db.getColumnType("t_operationtag", "\"VALUE\""));
      map.put("t_connectortag", db.getColumnType("t_connectortag", "\"VALUE\""));
      return map;
    } catch(Exception e) {
      throw new RuntimeException("Could not read tagged value column types", e);
    } finally {
      // Close failures are ignored so they cannot replace the returned map or the original
      // exception.
      if(db!=null) {
        try {
          db.close();
        } catch(Exception e) {          
        }
      }
    }
  }

  /**
   * Changes the extended tagged value length in the EA database of an EA file
   * and saves the a changed copy of it into the given changed file.
   * The location given by the file argument is not changed.
   * The new lengths must be given in the provided map where the key
   * must be, as provided in {@link #getTaggedValueColumnType(IFile)},
   * the name of the table (t_attributetag, t_operationtag, t_connectortag).
   * Only the tables which must be changed must be provided within the map.
   * The value of the map is the new length.
   * The changed file must not exist prior to calling this method.
   * It MUST be different from the provided file.
   */
  static void setExtendedTaggedValueLength(IFile file, IFile changedFile, Map<String,Integer> newLength) throws FileNotFoundException {
    checkUri(file);
    // Checked before copying, so no copy is created for a null or empty map.
    if (newLength == null || newLength.isEmpty()) {
      throw new IllegalArgumentException("New length map must not be null/empty.");
    }    
    // The alteration runs on the copy only, so the source file stays unchanged.
    URI copiedUri = copyFile(file, changedFile);
    setExtendedTaggedValueLength(copiedUri, newLength);    
  }
  
  /**
   * Changes the extended tagged value length of an EA database file.
   * See {@link #setExtendedTaggedValueLength(IFile, IFile, Map)} for a detailed
   * description.
   */
  static void setExtendedTaggedValueLength(URI uri, Map<String,Integer> newLength) throws FileNotFoundException {
    checkUri(uri);
    String eaFilePath = URIToOSPathConverter.getFileFromURI(uri);
    EAModelDB db = null;
    try {
      db = new EAModelDB(eaFilePath, false, null, null, null, null);
      setExtendedTaggedValueLength(db, newLength);
      // Commit runs only after all requested tables were altered; any failure skips it and the
      // exception is rethrown.
      db.commit();
    } catch(Exception e) {
      throw new RuntimeException("Failed to change database schema: " + uri, e);
    } finally {
      if(db!=null) {
        try {
          db.close();
        } catch(Exception e) {          
        }
      }
    }
  }

  /**
   * Changes the extended tagged value length of an EA resource. 
   * See {@link #setExtendedTaggedValueLength(IFile, IFile, Map)} for a detailed
   * description.
   */
  static void setExtendedTaggedValueLength(EAResource resource, Map<String,Integer> newLength) {
    if (resource == null) {
      throw new IllegalArgumentException("EAResource must not be null");
    }
    if (newLength == null || newLength.isEmpty()) {
      throw new IllegalArgumentException("New length map must not be null/empty.");
    }
    // Only EAResourceImpl instances are accepted; other EAResource implementations fail with
    // ClassCastException.
    IDatabaseAccess db = ((EAResourceImpl)resource).adapt(IDatabaseAccess.class, null);
    if(db==null) {
      throw new IllegalStateException("EA resource does not seem to be connected to a database. Please check eap file: " + resource.getURI());
    }
    // Unlike the URI variant, no commit is issued here.
    setExtendedTaggedValueLength(db, newLength);
  }
  
  private static void setExtendedTaggedValueLength(IDatabaseAccess db, Map<String,Integer> newLength) {
    try {
      changeColumnType(db, newLength, "t_attributetag");
      changeColumnType(db, newLength, "t_operationtag");
      changeColumnType(db, newLength, "t_connectortag");      
    } catch (SQLException e) {
      throw new RuntimeException("Failed to change database schema", e);
    }
  }

  /**
   * Alters the VALUE column of the given table to a type matching the
   * length configured for that table, if any.
   */
  private static void changeColumnType(IDatabaseAccess db, Map<String, Integer> newLength, String table) throws SQLException {
    Integer length = newLength.get(table);
    // Tables missing from the map keep their current column type.
    if(length == null) {
      // no setting, can be ignored
      return;
    }
    String newType;
    // Lengths up to 255 map to VARCHAR(255), including zero and negatives; 256 to 65534 keep their
    // value, so 1000 gives LONGVARCHAR(1000); 65535 and above are capped, so 100000 gives
    // LONGVARCHAR(65535).
    if(length<=255) {
      newType ="VARCHAR(255)";
    } else if(length<65535) {
      newType = "LONGVARCHAR(" + length + ")";
    } else {
      newType = "LONGVARCHAR(65535)";
    }
    // The database access must also implement IDatabaseControl; the cast sits outside the try, so
    // a mismatch surfaces as ClassCastException rather than SQLException.
    String sql = ((IDatabaseControl)db).sqlAlterTable(table, "\"VALUE\"", newType);
    try {
      db.executeSql(new String[] { sql });
    } catch(Exception e) {
      // The failing statement becomes the message, so the reported error shows which ALTER failed.
      throw new SQLException(sql, e);
    }
  }
  
  private static URI copyFile(IFile file, IFile changedFile) {
    if(changedFile==null) throw new IllegalArgumentException("Changed file argument must not be null");
    // A copy is never written over an existing file.
    if(changedFile.exists()) throw new IllegalArgumentException("Changed file argument must not yet exist: " + changedFile);
    InputStream is = null;
    try {
      is = file.getContents();
      // With force set to true, the file is created even if the workspace is out of sync with the
      // file system.
      changedFile.create(is, true, null);
      return URI.createPlatformResourceURI(changedFile.getFullPath().toString(), true);
    } catch (CoreException e) {
      throw new RuntimeException("Could not copy File from '"+file+"' to '"+changedFile+"'.", e);
    } finally {
      if(is!=null) try { is.close(); } catch(IOException ioe) {}
    }
  }
  
  private static URI checkUri(IFile file) throws FileNotFoundException {
    if (file == null || !file.exists()) {
      throw new FileNotFoundException("Could not find file: " + file );
    }
    URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
    if(uri == null) {
      throw new IllegalArgumentException("Cannot create URI from file: " + file );
    }
    return checkUri(uri);    
  }
  
  private static URI checkUri(URI uri) throws FileNotFoundException {
    if (uri == null) {
      throw new IllegalArgumentException("URI must not be null");
    }
    // Existence is checked first, so a missing file reports FileNotFoundException before any
    // extension or location error.
    if (!URIConverter.INSTANCE.exists(uri, null)) {
      throw new FileNotFoundException("URI from file does not exist: " + uri);
    }
    if(!"eap".equalsIgnoreCase(uri.fileExtension())) {
      throw new IllegalArgumentException("Invalid file extension, expected 'eap': " + uri);
    }
    if (uri.isPlatformPlugin()) {
      throw new IllegalArgumentException("Platform plugin models are not supported: " + uri);
    }
    // Only local eap files are accepted, since the database file is opened through a path in the
    // file system.
    if(EAResourceUtils.isRemoteEaUri(uri)) {
      throw new IllegalArgumentException("This operation is only available on local eap files but this seems to be a remote eap database: " + uri);
    }
    return uri;
  }
  
}
