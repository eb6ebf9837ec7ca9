/*
 * Reads, edits and writes text files of Eclipse workspace projects, always decoding and encoding
 * as UTF-8. Files are found by a project name plus a relative path, and every editing method looks
 * the file up again by that pair before it writes, so a missing file makes it return or do nothing
 * instead of throwing. Edits read the whole file as one string, change it in memory and write it
 * back in place. Line wiping instead walks a project tree and rewrites each file with the given
 * name.
 */
package com.syvilia.bridges.ea.examples.internal.utils;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.NullProgressMonitor;

public class FileUtil {

	public static IFile getFile(String workspaceName, String pathInWorkspace) {
		// The first argument names a project in the workspace root, and the path is resolved
		// relative to it.
		IProject workspace = ResourcesPlugin.getWorkspace().getRoot().getProject(workspaceName);
		IResource res = workspace.findMember(pathInWorkspace);
		// A missing member (null) and a folder both fail this check, so callers get null for
		// either.
		if (res instanceof IFile) {
			return (IFile) res;
		} else {
			return null;
		}
	}

	public static String getContents(IFile file) throws CoreException, IOException {
		if (file == null)
			return null;

		InputStream in = file.getContents();
		final String out;
		try {
			out = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
		} finally {
			// Close failures are swallowed so that they cannot hide the decoded text or an earlier
			// read error.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return out;
	}

	public static int getIndexOfTerm(String workspaceName, String fileInWorkspaceString, String term)
			throws CoreException, IOException {
		IFile file = getFile(workspaceName, fileInWorkspaceString);
		if (file == null)
			return -1;
		String contents = getContents(file);
		if (contents != null) {
			// This can also return -1 when the term is absent, so callers cannot tell that from a
			// missing file.
			return contents.indexOf(term);
		}
		return -1;
	}

	/**
	 * Adds a String to a specific position and saves the contents in the file.
	 * 
	 * @param workspaceName
	 * @param fileInWorkspaceString
	 * @param startIndex
	 * @param toBeInserted
	 * @return Starting position of the inserted string, -1 if file not found,
	 *         0 if index < 1.
	 * @throws CoreException
	 * @throws IOException
	 */
	public static int addTextToFileAndSave(String workspaceName, String fileInWorkspaceString, int startIndex,
			String toBeInserted) throws CoreException, IOException {
		IFile file = getFile(workspaceName, fileInWorkspaceString);
		if (file == null)
			return -1;
		// An index of 0 or below writes nothing and returns 0, so text cannot be inserted before
		// the first character. An index beyond the text length makes insert throw. Example: "abc"
		// with index 1 and "X" becomes "aXbc" and returns 1.
		if (startIndex > 0) {
			StringBuilder s = new StringBuilder(getContents(file));
			s.insert(startIndex, toBeInserted);
			saveContents(workspaceName, fileInWorkspaceString, s.toString());
			return startIndex;
		} else {
			return 0;
		}
	}

	/**
	 * Replaces a String in a File and saves the contents in the file.
	 * 
	 * @param workspaceName
	 * @param fileInWorkspaceString
	 * @param toBeReplaced
	 * @param replaceBy
	 * @return Starting position of the replaced string, -1 if file not found,
	 *         0 if the term is not found or its index < 1.
	 * @throws CoreException
	 * @throws IOException
	 */
	public static int replaceTextInFile(String workspaceName, String fileInWorkspaceString, String toBeReplaced,
			String replaceBy) throws CoreException, IOException {
		IFile file = getFile(workspaceName, fileInWorkspaceString);
		if (file == null)
			return -1;
		int startIndex = getIndexOfTerm(workspaceName, fileInWorkspaceString, toBeReplaced);
		// A term at index 0 is treated like an absent one and the file is left unchanged.
		if (startIndex > 0) {
			StringBuilder s = new StringBuilder(getContents(file));
			// Every occurrence is replaced, though only the first one's index is returned: "a-b-c"
			// with "-" to "+" becomes "a+b+c" and returns 1.
			String x = s.toString().replace(toBeReplaced, replaceBy);
			saveContents(workspaceName, fileInWorkspaceString, x);
			return startIndex;
		} else {
			return 0;
		}
	}

	private static void saveContents(String workspaceName, String fileInWorkspaceString, String s)
			throws CoreException, UnsupportedEncodingException {
		IFile file = getFile(workspaceName, fileInWorkspaceString);
		if (file == null)
			return;
		ByteArrayInputStream contentStream = new ByteArrayInputStream(s.getBytes(Charsets.UTF_8));
		// force is true, so the write goes ahead even when the file is out of sync with the file
		// system, and local history is kept.
		file.setContents(contentStream, true, true, new NullProgressMonitor());
	}

	public static void saveContents(String workspaceName, String fileInWorkspaceString, InputStream stream)
			throws CoreException, UnsupportedEncodingException {
		IFile file = getFile(workspaceName, fileInWorkspaceString);
		if (file == null)
			return;
		// synchronous change
		file.setContents(stream, true, true, new NullProgressMonitor());
	}

	public static void wipeLinesFromFile(final IProject project, final String fileName, final Pattern linePattern) {
		try {
			// Returning true only for containers makes the walk descend through folders, so
			// same-named files at any depth are processed. A CoreException from any file stops the
			// walk and is only printed.
			project.accept(resource -> {
				if (resource instanceof IFile && resource.getName().equals(fileName)) {
					wipeLinesFromFile((IFile) resource, fileName, linePattern);
				}
				return resource instanceof IContainer;
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private static void wipeLinesFromFile(IFile resource, String fileName, Pattern linePattern) throws CoreException {
		InputStream stream = resource.getContents();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8));
		StringBuilder buff = new StringBuilder();
		String line;
		String sep = System.getProperty("line.separator");
		try {
			// Set when a line is dropped, so a file with no matching line is left untouched.
			boolean changed = false;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = linePattern.matcher(line);
				// matches() needs the whole line to match the pattern, not just part of it.
				if (!matcher.matches()) {
					buff.append(line);
					// Each kept line, including the last, ends with the platform separator, so a
					// rewrite may change line endings and add a final newline.
					buff.append(sep);
				} else {
					changed = true;
				}
			}
			reader.close();
			stream.close();
			if (changed) {
				InputStream newStream = new ByteArrayInputStream(buff.toString().getBytes(Charsets.UTF_8));
				// Unlike saveContents, this write keeps no local history.
				resource.setContents(newStream, true, false, new NullProgressMonitor());
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, FileUtil.class.getName(), e.getMessage(), e));
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

}
