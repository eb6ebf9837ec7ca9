/*
 * Follows the same pattern for a component realization, but on the connector adapter base. It
 * listens to the realization's name, annotations, comments and realizing classifiers, and to its
 * dependency client and supplier ends.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAComponentRealizationAdapter extends AbstractEAConnectorAdapter{

  /**
   * Client and supplier are listed because a realization is a UML dependency, so changes to either
   * end are among the features given to the base.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
              UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.COMPONENT_REALIZATION__REALIZING_CLASSIFIER,
              UMLPackage.Literals.DEPENDENCY__CLIENT,
              UMLPackage.Literals.DEPENDENCY__SUPPLIER })));

  public EAComponentRealizationAdapter(final EAFactoryContext context,
      final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * Returns null for a null object, or when no attached adapter answers for this class.
   */
  public static EAComponentRealizationAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EAComponentRealizationAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EAComponentRealizationAdapter.class);
  }

}
