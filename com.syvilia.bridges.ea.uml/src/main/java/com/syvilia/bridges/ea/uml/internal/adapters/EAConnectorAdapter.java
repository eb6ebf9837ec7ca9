/*
 * Adapts a UML connector on the connector base and listens only to its annotations, comments, name
 * and ends; adapt returns an attached instance.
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

public class EAConnectorAdapter extends AbstractEAConnectorAdapter{

  /**
   * The trailing comma after NAMED_ELEMENT__NAME is legal Java and adds no element, so the set
   * holds four features.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.CONNECTOR__END, UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
              UMLPackage.Literals.NAMED_ELEMENT__NAME, })));

  public EAConnectorAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * Both a null input and a missing adapter give null.
   */
  public static EAConnectorAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EAConnectorAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAConnectorAdapter.class);
  }

}
