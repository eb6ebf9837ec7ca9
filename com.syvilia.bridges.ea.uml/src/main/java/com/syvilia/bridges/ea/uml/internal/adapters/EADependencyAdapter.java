/*
 * Adapts a UML dependency on the connector base. It listens to annotations, comments, name, and
 * the client and supplier lists; adapt returns an attached instance or null.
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

public class EADependencyAdapter extends AbstractEAConnectorAdapter{

  /**
   * Matches the component realization set minus realizingClassifier, so that adapter covers a
   * superset of these features.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.DEPENDENCY__CLIENT, UMLPackage.Literals.DEPENDENCY__SUPPLIER })));

  public EADependencyAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * A null input returns null before eAdapters() is called.
   */
  public static EADependencyAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EADependencyAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EADependencyAdapter.class);
  }

}
