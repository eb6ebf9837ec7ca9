/*
 * Adapts a UML control flow on the connector base. It listens to guard, weight, name, isLeaf,
 * partitions, comments, annotations, and the source and target nodes. In a writable context it
 * builds two DerivedFeatureAdapter instances, one for guard and one for weight, and registers the
 * same three dependency pairs on both. The list keeps them so that disconnectFromEA can disconnect
 * them before the base.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAControlFlowAdapter extends AbstractEAConnectorAdapter{

  /**
   * Guard and weight appear here as references; the literal values inside them are registered on
   * the derived adapters instead.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              UMLPackage.Literals.ACTIVITY_EDGE__GUARD, UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF,
              UMLPackage.Literals.ACTIVITY_EDGE__IN_PARTITION,
              UMLPackage.Literals.ACTIVITY_EDGE__SOURCE, UMLPackage.Literals.ACTIVITY_EDGE__TARGET,
               })));

  /**
   * Holds two adapters in a writable context and none otherwise.
   */
  private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

  @Override
  public boolean disconnectFromEA(final boolean recursive) {
    for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
      adapter.disconnect();
    }
    return super.disconnectFromEA(recursive);
  }

  public EAControlFlowAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
    if (!context.isReadonly()) {
      DerivedFeatureAdapter derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement,
          UMLPackage.Literals.ACTIVITY_EDGE__GUARD);
      // Both adapters list three pairs: guard to string value, weight to string value, and weight
      // to unlimited natural value. A change in either literal is therefore a dependency of each
      // derived feature. For example, editing the weight's unlimited natural value is registered
      // on the guard adapter as well as the weight adapter.
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__GUARD,
          UMLPackage.Literals.LITERAL_STRING__VALUE);

      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
          UMLPackage.Literals.LITERAL_STRING__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
          UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
      this.derivedFeatureAdapters.add(derivedFeatureAdapter);

      // Reusing the variable is fine, because the guard adapter is already stored in the list.
      derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement,
          UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__GUARD,
          UMLPackage.Literals.LITERAL_STRING__VALUE);

      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
          UMLPackage.Literals.LITERAL_STRING__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT,
          UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
      this.derivedFeatureAdapters.add(derivedFeatureAdapter);
    }
  }

  /**
   * Returns null for a null input, or when no adapter answers for this class.
   */
  public static EAControlFlowAdapter adapt(EObject object) {
    if (object == null) {
      return null;
    }
    return (EAControlFlowAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EAControlFlowAdapter.class);
  }

}
