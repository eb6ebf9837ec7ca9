/*
 * Adapts a UML decision node through the element adapter base and sets up no derived features. It
 * listens to the node's name, comments, annotations, isLeaf, partitions, and incoming and outgoing
 * edges.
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

public class EADecisionNodeAdapter extends AbstractEAElementAdapter{

  /**
   * Incoming and outgoing edges are included, so attaching or removing a flow changes a feature
   * handed to the base.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
              UMLPackage.Literals.ACTIVITY_NODE__INCOMING,
              UMLPackage.Literals.ACTIVITY_NODE__IN_PARTITION,
              UMLPackage.Literals.ACTIVITY_NODE__OUTGOING })));

  public EADecisionNodeAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
  }

  /**
   * Finds but never creates: returns null for a null input, or when nothing attached answers for
   * this class.
   */
  public static EADecisionNodeAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EADecisionNodeAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EADecisionNodeAdapter.class);
  }

}
