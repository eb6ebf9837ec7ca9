/*
 * Adapts a UML data type through the element adapter base. It listens to generalizations, owned
 * attributes and operations, rules, package imports, comments, annotations, name, visibility,
 * isAbstract and isLeaf. adapt finds an instance that is already attached.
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

public class EADataTypeAdapter extends AbstractEAElementAdapter{

  /**
   * Uses the DATA_TYPE owned attribute and operation features rather than the CLASS features
   * listed for components, because a UML data type is not a class.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.CLASSIFIER__GENERALIZATION,
              UMLPackage.Literals.DATA_TYPE__OWNED_ATTRIBUTE,
              UMLPackage.Literals.DATA_TYPE__OWNED_OPERATION,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMESPACE__OWNED_RULE,
              UMLPackage.Literals.NAMESPACE__PACKAGE_IMPORT,
              UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
              UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF })));

  public EADataTypeAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * A null object, or an object with no matching adapter, yields null.
   */
  public static EADataTypeAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EADataTypeAdapter) EcoreUtil.getAdapter(object.eAdapters(), EADataTypeAdapter.class);
  }

}
