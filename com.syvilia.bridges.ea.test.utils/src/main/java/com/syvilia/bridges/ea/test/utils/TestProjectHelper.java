package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Assert;

/**
 * Test helpers that create workspace projects, copy bundle files into them and load them as EMF
 * resources. Failures end the test through Assert.
 */
public final class TestProjectHelper {
    /**
     * Create a file in the project from the passed resource URL and return its URI.
     * 
     * @param sourceFileUrl
     *            Source of the copy from the test bundle
     * @param project
     *            target location
     * @return URI of the newly created file
     */
    public static URI prepareEAFile(IProject project, URL sourceFileUrl) {
        // Without the cast, the call would bind to this more specific IProject overload and
        // recurse forever.
        return prepareEAFile((IContainer) project, sourceFileUrl);
    }

    /**
     * Create a file in the container (project or folder) from the passed resource URL and return its URI.
     * 
     * @param resourceURL
     *            Source of the copy from the test bundle
     * @param container
     *            Project or folder as target location
     * @return URI of the newly created file
     */
    public static URI prepareEAFile(IContainer container, URL resourceURL) {
        // An existing file with the same name is kept as it is, not overwritten.
        IFile iFile = copyFileToContainer(container, resourceURL, false);
        String eaFileLocation = iFile.getFullPath().toString();

        // Encoding turns the workspace path "/proj/My Model.eap" into
        // "platform:/resource/proj/My%20Model.eap".
        URI eapUri = URI.createPlatformResourceURI(eaFileLocation, true);
        Assert.assertNotNull("URI must not be null!", eapUri);
        Assert.assertTrue("Cannot find file: " + eapUri, URIConverter.INSTANCE.exists(eapUri, null));
        return eapUri;
    }

    /**
     * Initializes and returns a Resource for URI eapUri. loadOptions may be null.
     */
    public static Resource prepareResource(URI eapUri, Map<Object, Object> loadOptions) {
        return prepareResource(eapUri, loadOptions, null);
    }

    /**
     * Initializes and returns a Resource for URI eapUri. loadOptions may be null.
     * resourceAdapter may be null. If not, it will be added to the resources list of adapters. Useful to hook global
     * notifications.
     */
    public static Resource prepareResource(URI eapUri, Map<Object, Object> loadOptions, Adapter resourceAdapter) {
        // A fresh ResourceSet per call, so resources are never shared between calls.
        ResourceSet rSet = new ResourceSetImpl();
        if (loadOptions != null) {
            rSet.getLoadOptions().putAll(loadOptions);
        }

        // The adapter is attached to an empty resource before loading so it also receives the load
        // notifications. getResource then finds this same registered resource by URI and loads it.
        if (resourceAdapter != null)
            rSet.createResource(eapUri, "").eAdapters().add(resourceAdapter);

        Resource eaResource = rSet.getResource(eapUri, true);
        Assert.assertNotNull("Resource could not be initialized!", eaResource);
        return eaResource;
    }

    /**
     * Create and open an Eclipse project, optionally removing an existing one first
     * 
     * @param projectName
     *            Name of the project
     * @param deleteIfExists
     *            indicates whether to do a clean start and delete the project if it already exists
     * @return Handle to the open project.
     */
    public static IProject createProject(String projectName, boolean deleteIfExists) {
        // getProject() returns a handle whether or not the project exists.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (project.exists() && deleteIfExists) {
            if (project.isOpen()) {
                try {
                    project.close(null);
                } catch (CoreException e) {
                    e.printStackTrace();
                    Assert.fail("Could not close existing project " + projectName + ": " + e.getMessage());
                }
            }
            try {
                // Deletes the contents on disk too (first argument), and force skips out-of-sync
                // checks.
                project.delete(true, true, new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
                Assert.fail("Could not delete existing project " + projectName + ": " + e.getMessage());
            }
        }
        // An existing project is reused only when deleteIfExists is false. Otherwise it has just
        // been deleted and is created anew.
        if (!project.exists() || deleteIfExists) {
            try {
                project.create(new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
                Assert.fail("Could not create project " + projectName + ": " + e.getMessage());
            }
        }
        // A reused project may be closed, so it is opened in either case.
        if (!project.isOpen()) {
            try {
                project.open(new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
                Assert.fail("Could not open project " + projectName + ": " + e.getMessage());
            }
        }
        return project;
    }

    /**
     * Copy src file to project with same name
     * 
     * @param sourceFileUrl
     *            Source
     * @param project
     *            Project as target location
     * @param deleteIfExists
     *            indicates whether to delete file if it already exists in target
     */
    public static IFile copyFileToProject(IProject project, URL sourceFileUrl, boolean deleteIfExists) {
        return copyFileToContainer(project, sourceFileUrl, deleteIfExists);
    }

    /**
     * Copy src file to container with same name
     * 
     * @param sourceFileUrl
     *            Source
     * @param container
     *            Project or folder as target location
     * @param deleteIfExists
     *            indicates whether to delete file if it already exists in target
     */
    public static IFile copyFileToContainer(IContainer container, URL sourceFileUrl, boolean deleteIfExists) {
        String urlStr = sourceFileUrl.toString();
        // The name keeps its leading slash: a URL ending in "/data/My%20Model.eap" gives
        // "/My%20Model.eap". A URL without '/' makes substring throw.
        String fileName = urlStr.substring(urlStr.lastIndexOf('/'));

        return copyFileToContainer(container, sourceFileUrl, fileName, deleteIfExists);
    }

    /**
     * Copy src file to project container with explicit target name
     * 
     * @param sourceFileUrl
     *            Source
     * @param containerHandle
     *            Target container
     * @param targetFileName
     *            Name of the copied file in the container
     * @param deleteIfExists
     *            indicates whether to delete file if it already exists in target
     * @return handle to the created IFile
     */
    public static IFile copyFileToContainer(IContainer containerHandle, URL sourceFileUrl, String targetFileName, boolean deleteIfExists) {
        // Decoding turns "%20" back into a space, so the copy has the source file's real name.
        IFile destinationFileHandle = containerHandle.getFile(new Path(URI.decode(targetFileName)));
        // When the file exists and deleteIfExists is false, it is kept without comparing contents.
        if (destinationFileHandle.exists()) {
            if (deleteIfExists) {
                try {
                    destinationFileHandle.delete(true, new NullProgressMonitor());
                } catch (CoreException e) {
                    e.printStackTrace();
                    Assert.fail("Could not delete file: " + destinationFileHandle.getFullPath().toString());
                }
                // IFile.create fails if the file still exists, so absence is asserted before
                // copying.
                Assert.assertFalse("File deleted but it still exists: " + destinationFileHandle.getFullPath().toString(), destinationFileHandle.exists());
                copyUrlFileToIFile(sourceFileUrl, destinationFileHandle);
            }
        } else {
            copyUrlFileToIFile(sourceFileUrl, destinationFileHandle);
        }
        // Holds both for a newly copied file and for a kept one.
        Assert.assertTrue("Failed to copy file to: " + containerHandle.getName(), destinationFileHandle.exists());
        return destinationFileHandle;
    }

    private static void copyUrlFileToIFile(URL sourceFileUrl, IFile destinationFileHandle) {
        // try-with-resources closes the bundle stream. Any exception, including I/O errors, fails
        // the test.
        try (InputStream is = sourceFileUrl.openStream()) {
            destinationFileHandle.create(is, true, new NullProgressMonitor());
            Assert.assertTrue("File '" + destinationFileHandle.getFullPath() + "' created but it does not exist!", destinationFileHandle.exists());
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail("Could not copy file " + sourceFileUrl + " to " + destinationFileHandle.getFullPath().toString() + ": " + e.getMessage());
        }
    }

    /**
     * Close and delete an existing project
     * 
     * @param project
     *            Existing project handle
     */
    public static void deleteProject(IProject project) throws CoreException {
        // Unlike the other helpers, failures here propagate as CoreException instead of failing
        // through Assert. A null project is ignored.
        if (project != null) {
            if (project.isOpen()) {
                project.close(null);
            }
            // Order matters: locks are released after closing and before the delete, which also
            // removes the contents on disk.
            HXTTAccess.releaseLocks();

            project.delete(true, true, null);
        }
    }
}
