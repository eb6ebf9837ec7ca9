/*
 * Attaches bridge behaviour to a UML component by giving the element adapter base the set of
 * component features to react to. The static adapt method finds an instance already attached to a
 * model object. The feature set is built once, when the class loads, and every instance shares it.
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

public class EAComponentAdapter extends AbstractEAElementAdapter{

  /**
   * Features handed to the base: annotations, owned operations, attributes, connectors and nested
   * packaged elements, plus flags such as isAbstract, isActive and isIndirectlyInstantiated. The
   * set is wrapped as unmodifiable, so no instance can change the shared copy.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.BEHAVIORED_CLASSIFIER__INTERFACE_REALIZATION,
              UMLPackage.Literals.BEHAVIORED_CLASSIFIER__OWNED_BEHAVIOR,
              UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
              UMLPackage.Literals.CLASS__OWNED_OPERATION,
              UMLPackage.Literals.CLASS__OWNED_RECEPTION,
              UMLPackage.Literals.COMPONENT__PACKAGED_ELEMENT,
              UMLPackage.Literals.COMPONENT__REALIZATION,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
              UMLPackage.Literals.NAMESPACE__OWNED_RULE,
              UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
              UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_ATTRIBUTE,
              UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_CONNECTOR,
              UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT, UMLPackage.Literals.CLASS__IS_ACTIVE,
              UMLPackage.Literals.COMPONENT__IS_INDIRECTLY_INSTANTIATED,
              UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
              UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF })));

  public EAComponentAdapter(final EAFactoryContext context, final Element adaptedElement) {
    // Every component adapter passes the same set instance to the base.
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * Looks up an adapter and never creates one. EcoreUtil.getAdapter returns the first adapter in
   * eAdapters that answers true for this class as its type, or null when none does.
   */
  public static EAComponentAdapter adapt(final EObject object) {
    // A null object returns null instead of failing on eAdapters().
    if (object == null) {
      return null;
    }
    return (EAComponentAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAComponentAdapter.class);
  }
}
