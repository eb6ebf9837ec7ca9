/*
 * Stand-in for UML2's org.eclipse.uml2.uml.editor.presentation.UMLEditor: a multi-page model editor. It loads the
 * resource of its input into an editing domain and shows the resource set in a tree (texts, images and children
 * from the registered item providers, EMF.Edit's reflective ones for the rest), with a "Problems" page when the
 * resource could not be loaded cleanly. Objects that a diagnostic of their resource names (see
 * DiagnosticDecorator.DiagnosticAdapter) show an error or warning image. It goes to the object named by a marker's
 * "uri" attribute, offers a context menu for contributions, and saves through its command stack. When its input
 * file changes in the workspace (a refresh after another program wrote it) and nothing is unsaved, it loads again.
 */
package org.eclipse.uml2.uml.editor.presentation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.ui.MarkerHelper;
import org.eclipse.emf.common.ui.editor.ProblemEditorPart;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.DiagnosticDecorator;
import org.eclipse.emf.edit.ui.util.EditUIUtil;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.MultiPageEditorPart;

public class UMLEditor extends MultiPageEditorPart implements IEditingDomainProvider, IGotoMarker {

	private static final String SOURCE = "org.eclipse.uml2.uml.editor";

	protected ComposedAdapterFactory adapterFactory;
	protected AdapterFactoryEditingDomain editingDomain;
	/** The tree of the first page; its input is the resource set. */
	protected TreeViewer selectionViewer;
	protected MarkerHelper markerHelper = new MarkerHelper();
	/** The load or save problems per resource (a null key for a resource that could not be created). */
	protected Map<Resource, Diagnostic> resourceToDiagnosticMap = new LinkedHashMap<>();

	private final Map<Object, Image> images = new HashMap<>();
	private boolean refreshPending;

	public UMLEditor() {
		adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		BasicCommandStack commandStack = new BasicCommandStack();
		commandStack.addCommandStackListener(event -> {
			if (getContainer() != null && !getContainer().isDisposed()) {
				getContainer().getDisplay().asyncExec(() -> firePropertyChange(PROP_DIRTY));
			}
		});
		editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<Resource, Boolean>());
	}

	/** Loads the model again when the input file's content changed in the workspace. */
	private final IResourceChangeListener inputChangeListener = event -> {
		IFile file = getEditorInput() instanceof IFileEditorInput ? ((IFileEditorInput) getEditorInput()).getFile() : null;
		IResourceDelta delta = file == null || event.getDelta() == null ? null : event.getDelta().findMember(file.getFullPath());
		if (delta != null && delta.getKind() == IResourceDelta.CHANGED && (delta.getFlags() & IResourceDelta.CONTENT) != 0) {
			getSite().getShell().getDisplay().asyncExec(this::reload);
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		super.init(site, editorInput);
		setPartName(editorInput.getName());
		ResourcesPlugin.getWorkspace().addResourceChangeListener(inputChangeListener, IResourceChangeEvent.POST_CHANGE);
	}

	/** Unloads the resource set and loads the input again, unless there are unsaved changes. */
	private void reload() {
		if (isDirty() || selectionViewer == null || selectionViewer.getControl().isDisposed()) {
			return;
		}
		for (Resource resource : new ArrayList<>(editingDomain.getResourceSet().getResources())) {
			resource.unload();
		}
		editingDomain.getResourceSet().getResources().clear();
		resourceToDiagnosticMap.clear();
		createModel();
		selectionViewer.setInput(editingDomain.getResourceSet());
		selectionViewer.expandToLevel(2);
		updateProblemIndication();
	}

	@Override
	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	/** The tree of the first page. */
	public Viewer getViewer() {
		return selectionViewer;
	}

	/** Loads the resource of the editor input; its problems are kept for the problems page. */
	public void createModel() {
		URI resourceURI = EditUIUtil.getURI(getEditorInput(), editingDomain.getResourceSet().getURIConverter());
		Exception exception = null;
		Resource resource = null;
		if (resourceURI == null) {
			exception = new IllegalArgumentException("The editor input has no URI: " + getEditorInput());
		} else {
			try {
				resource = editingDomain.getResourceSet().getResource(resourceURI, true);
			} catch (Exception e) {
				exception = e;
				resource = editingDomain.getResourceSet().getResource(resourceURI, false);
			}
		}
		Diagnostic diagnostic = analyzeResourceProblems(resource, exception);
		if (diagnostic.getSeverity() != Diagnostic.OK) {
			resourceToDiagnosticMap.put(resource, diagnostic);
		}
		if (resource != null) {
			resource.eAdapters().add(new DiagnosticDecorator.DiagnosticAdapter() {
				@Override
				protected void diagnosticChanged() {
					refreshViewer();
				}
			});
		}
	}

	/** The errors and warnings of the resource, or the exception of its load, as one diagnostic. */
	public Diagnostic analyzeResourceProblems(Resource resource, Exception exception) {
		boolean hasErrors = resource != null && !resource.getErrors().isEmpty();
		if (hasErrors || resource != null && !resource.getWarnings().isEmpty()) {
			BasicDiagnostic diagnostic = new BasicDiagnostic(hasErrors ? Diagnostic.ERROR : Diagnostic.WARNING, SOURCE, 0,
					"Problems encountered in file " + resource.getURI(), new Object[] { exception == null ? resource : exception });
			diagnostic.merge(EcoreUtil.computeDiagnostic(resource, true));
			return diagnostic;
		} else if (exception != null) {
			return new BasicDiagnostic(Diagnostic.ERROR, SOURCE, 0, "Problems encountered in file "
					+ (resource == null ? "" : resource.getURI()) + ": " + exception.getMessage(), new Object[] { exception });
		}
		return Diagnostic.OK_INSTANCE;
	}

	@Override
	public void createPages() {
		createModel();
		Tree tree = new Tree(getContainer(), SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		selectionViewer = new TreeViewer(tree);
		selectionViewer.setUseHashlookup(true);
		ContentProvider contentProvider = new ContentProvider();
		adapterFactory.addListener(contentProvider);
		selectionViewer.setContentProvider(contentProvider);
		selectionViewer.setLabelProvider(new ItemLabelProvider());
		selectionViewer.setInput(editingDomain.getResourceSet());
		selectionViewer.expandToLevel(2);
		createContextMenuFor(selectionViewer);
		int pageIndex = addPage(tree);
		setPageText(pageIndex, "Selection");
		getSite().setSelectionProvider(selectionViewer);
		setActivePage(0);
		updateProblemIndication();
	}

	/** A context menu with the group "additions", registered for the contributions of the workbench. */
	protected void createContextMenuFor(TreeViewer viewer) {
		MenuManager contextMenu = new MenuManager("#PopUp");
		contextMenu.setRemoveAllWhenShown(true);
		contextMenu.addMenuListener(menu -> {
			menu.add(new Separator("additions"));
			if (getEditorSite().getActionBarContributor() instanceof IMenuListener) {
				((IMenuListener) getEditorSite().getActionBarContributor()).menuAboutToShow(menu);
			}
		});
		viewer.getControl().setMenu(contextMenu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(contextMenu, viewer);
	}

	/** Shows the problems of the resources on the last page ("Problems"), adding it when there are problems. */
	protected void updateProblemIndication() {
		BasicDiagnostic diagnostic = new BasicDiagnostic(Diagnostic.OK, SOURCE, 0, "Problems of the resources",
				new Object[] { editingDomain.getResourceSet() });
		for (Diagnostic child : resourceToDiagnosticMap.values()) {
			if (child.getSeverity() != Diagnostic.OK) {
				diagnostic.add(child);
			}
		}
		int lastPage = getPageCount() - 1;
		if (lastPage >= 0 && getEditor(lastPage) instanceof ProblemEditorPart) {
			((ProblemEditorPart) getEditor(lastPage)).setDiagnostic(diagnostic);
			if (diagnostic.getSeverity() == Diagnostic.OK) {
				removePage(lastPage);
			}
		} else if (diagnostic.getSeverity() != Diagnostic.OK) {
			ProblemEditorPart problemEditorPart = new ProblemEditorPart();
			problemEditorPart.setDiagnostic(diagnostic);
			try {
				int pageIndex = addPage(problemEditorPart, getEditorInput());
				setPageText(pageIndex, "Problems");
				setActivePage(pageIndex);
			} catch (PartInitException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Selects the object that the marker's "uri" attribute names. */
	@Override
	public void gotoMarker(IMarker marker) {
		String uri = marker.getAttribute("uri", null);
		if (uri == null || selectionViewer == null) {
			return;
		}
		try {
			EObject eObject = editingDomain.getResourceSet().getEObject(URI.createURI(uri), true);
			if (eObject != null) {
				setActivePage(0);
				selectionViewer.setSelection(new StructuredSelection(editingDomain.getWrapper(eObject)), true);
			}
		} catch (RuntimeException e) {
			// the object is gone: nothing to go to
		}
	}

	/** Saves the editor's resource and every other modified one; save problems go to the problems page. */
	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		boolean first = true;
		for (Resource resource : new ArrayList<>(editingDomain.getResourceSet().getResources())) {
			if (resource.isLoaded() && (first || resource.isModified()) && !editingDomain.isReadOnly(resource)) {
				try {
					resource.save(null);
					resourceToDiagnosticMap.remove(resource);
				} catch (Exception e) {
					resourceToDiagnosticMap.put(resource, analyzeResourceProblems(resource, e));
				}
			}
			first = false;
		}
		((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();
		firePropertyChange(PROP_DIRTY);
		updateProblemIndication();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return ((BasicCommandStack) editingDomain.getCommandStack()).isSaveNeeded();
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(inputChangeListener);
		adapterFactory.dispose();
		for (Image image : images.values()) {
			image.dispose();
		}
		for (Resource resource : new ArrayList<>(editingDomain.getResourceSet().getResources())) {
			try {
				resource.unload();
			} catch (RuntimeException e) {
				// closing anyway
			}
		}
		super.dispose();
	}

	private void refreshViewer() {
		if (selectionViewer == null || selectionViewer.getControl().isDisposed() || refreshPending) {
			return;
		}
		refreshPending = true;
		selectionViewer.getControl().getDisplay().asyncExec(() -> {
			refreshPending = false;
			if (!selectionViewer.getControl().isDisposed()) {
				selectionViewer.refresh(true);
			}
		});
	}

	/** The worst severity that the DiagnosticAdapter of the object's resource holds for it. */
	private static int getSeverity(Object object) {
		Notifier resource = object instanceof EObject ? ((EObject) object).eResource() : object instanceof Resource ? (Resource) object : null;
		if (resource != null) {
			for (Adapter adapter : resource.eAdapters()) {
				if (adapter instanceof DiagnosticDecorator.DiagnosticAdapter) {
					return ((DiagnosticDecorator.DiagnosticAdapter) adapter).getSeverity(object);
				}
			}
		}
		return Diagnostic.OK;
	}

	/** Children from the item providers; any change they report refreshes the tree. */
	private class ContentProvider implements ITreeContentProvider, INotifyChangedListener {
		@Override
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object parent) {
			ITreeItemContentProvider provider = (ITreeItemContentProvider) adapterFactory.adapt(parent, ITreeItemContentProvider.class);
			Collection<?> children = provider == null ? null : provider.getChildren(parent);
			return children == null ? new Object[0] : children.toArray();
		}

		@Override
		public Object getParent(Object element) {
			ITreeItemContentProvider provider = (ITreeItemContentProvider) adapterFactory.adapt(element, ITreeItemContentProvider.class);
			return provider == null ? null : provider.getParent(element);
		}

		@Override
		public boolean hasChildren(Object element) {
			ITreeItemContentProvider provider = (ITreeItemContentProvider) adapterFactory.adapt(element, ITreeItemContentProvider.class);
			return provider != null && provider.hasChildren(element);
		}

		@Override
		public void notifyChanged(Notification notification) {
			refreshViewer();
		}

		@Override
		public void dispose() {
			adapterFactory.removeListener(this);
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/** Texts and images from the item providers; objects with problems show the problem's image. */
	private class ItemLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			IItemLabelProvider provider = (IItemLabelProvider) adapterFactory.adapt(element, IItemLabelProvider.class);
			return provider == null ? String.valueOf(element) : provider.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			int severity = getSeverity(element);
			if (severity >= Diagnostic.ERROR) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
			} else if (severity == Diagnostic.WARNING) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
			}
			IItemLabelProvider provider = (IItemLabelProvider) adapterFactory.adapt(element, IItemLabelProvider.class);
			Object image = provider == null ? null : provider.getImage(element);
			if (image instanceof ComposedImage && !((ComposedImage) image).getImages().isEmpty()) {
				image = ((ComposedImage) image).getImages().get(0);
			}
			if (image instanceof Image) {
				return (Image) image;
			}
			if (!(image instanceof URL)) {
				return null;
			}
			URL url = (URL) image;
			return images.computeIfAbsent(url.toString(), key -> ImageDescriptor.createFromURL(url).createImage(false));
		}
	}
}
