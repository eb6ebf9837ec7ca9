/*
 * Decides whether two EMF objects match by comparing only their non-derived attribute values,
 * ignoring every reference, containment included. The shared INSTANCE runs equals, which checks
 * nulls, identity and EClass before walking the class's features and passing each attribute to
 * haveEqualFeature.
 */
package com.syvilia.bridges.ea.test.utils;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * Equality helper that only compares the non-derived attributes of two objects.
 */
public class AttributeEqualityHelper extends EcoreUtil.EqualityHelper {

	private static final long serialVersionUID = 5640349266145303012L;
	public static final AttributeEqualityHelper INSTANCE = new AttributeEqualityHelper();
	
	private AttributeEqualityHelper() {
		// Purposely empty
	}

	/**
	 * Two nulls are equal and one null is not; two objects of the same EClass with equal names but
	 * different owned children still compare equal, because non-attribute features pass without
	 * comparison.
	 */
	@Override
	public boolean equals(EObject eObject1, EObject eObject2) {
	    if (eObject1 == null) {
	      if (eObject2 == null) {
	        return true;
	      }
	      return false;
	    }
	    else if (eObject2 == null) {
	      return false;
	    }

	    if (eObject1 == eObject2) {
	      return true;
	    }

	    EClass eClass = eObject1.eClass();
	    if (eClass != eObject2.eClass()) {
	      return false;
	    }

	    for (int i = 0, size = eClass.getFeatureCount(); i < size; i++) {
	      EStructuralFeature feature = eClass.getEStructuralFeature(i);
	      if (!feature.isDerived()) {
	        if ( !(feature instanceof EAttribute) ||
	        		 haveEqualFeature(eObject1, eObject2, feature)) {
	          continue;
	        }
	        return false;
	      }
	    }

	    return true;
	}

	@Override
	public boolean haveEqualFeature(EObject eObject1, EObject eObject2, EStructuralFeature feature) {
		return feature instanceof EReference ?
				haveEqualReference(eObject1, eObject2, (EReference) feature) :
					haveEqualAttribute(eObject1, eObject2, (EAttribute) feature);
	}

	/**
	 * Delegates unchanged to the inherited feature-map comparison; the public modifier makes it
	 * callable from any class.
	 */
	@Override
	public boolean equalFeatureMaps(FeatureMap featureMap1, FeatureMap featureMap2) {
		return super.equalFeatureMaps(featureMap1, featureMap2);
	}
}
