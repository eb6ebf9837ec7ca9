package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

/**
 * Base class for EAPackageDAO adapter. Adds different properties used
 * to obtain data from EAPackageDAO instances.
 */
public class AbstractEAPackageAdapter extends EAUMLAdapterImpl {

	/**
	 * Returns null for a null object, or when no adapter of this class is attached to it.
	 */
	public static AbstractEAPackageAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		else {
			return (AbstractEAPackageAdapter) EcoreUtil.getAdapter(object.eAdapters(), AbstractEAPackageAdapter.class);
		}
	}

	
	/** EAPackage field value "iscontrolled" */
	private boolean isControlled;
	/** EA table field value: not set */
	private Integer tPos;

	public AbstractEAPackageAdapter(EAFactoryContext context,
			Element adaptedElement, Set<EStructuralFeature> features) {

		super(context, adaptedElement, features);
	}
	
	/**
	 * Gets 'iscontrolled' field from underlying EAPackage record.
	 */
	public boolean isControlled() {
		// False until setControlled is called.
		return isControlled;
	}
	
	/**
	 * Sets 'iscontrolled' field from underlying EAPackage record.
	 */
	public void setControlled(boolean isControlled) {
		this.isControlled = isControlled;
	}
	
	/**
	 * Gets 't_position' field from underlying EAPackage record.
	 */
	public Integer getTPos() {
		// Null until set. Unlike the object type in the element adapter, nothing derives this
		// value.
		return tPos;
	}
	
	/**
	 * Sets 't_position' field from underlying EAPackage record.
	 */
	public void setTPos(Integer tPos) {
		this.tPos = tPos;
	}
	
}
