package com.syvilia.bridges.ea.core.internal.utils;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implemented by database instances whose contents can be dumped with {@link #dumpDatabase()}.<br>
 * <br>
 * To write the database contents directly to an {@link OutputStream}, use {@link #dumpDatabase(OutputStream, String, boolean, IProgressMonitor)}.
 * 
 */
public interface IDumpDatabase {

	/**
	 * Returns the dump of the database.
	 * @return The result of {@link #dumpDatabase(OutputStream, String, boolean, IProgressMonitor)} as String (null on errors).
	 */
	public String dumpDatabase();
	
	/**
	 * Writes the dump of the database to the given OutputStream.<br>
	 * OutputStream is not closed and flushed, the user of this method is responsible for that.
	 * 
	 * @param out The OutputStream to write to.
	 * @param charset The OutputStream's charset.
	 * @param dropTables Whether tables are dropped in the dump.
	 * @param monitor can be null.
	 * @throws UnsupportedEncodingException If the charset is not supported.
	 */
	public void dumpDatabase(OutputStream out, String charset, boolean dropTables, IProgressMonitor monitor) throws UnsupportedEncodingException;

}
