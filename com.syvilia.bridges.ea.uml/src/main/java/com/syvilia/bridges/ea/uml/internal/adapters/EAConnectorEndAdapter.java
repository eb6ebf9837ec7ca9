/*
 * Adapts a UML connector end and listens to its comments, multiplicity flags and bounds, role and
 * partWithPort. When the context is writable, the constructor also builds two
 * DerivedFeatureAdapter instances, one for lower and one for upper. Each is registered against the
 * literal kinds that can hold that bound. Both are kept in a list, so disconnectFromEA can
 * disconnect them before the base adapter disconnects.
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
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class EAConnectorEndAdapter extends EAUMLAdapterImpl{

  /**
   * LOWER and UPPER here are the bound features themselves. The lowerValue and upperValue
   * references are not in this set; the literal values behind them are registered on the derived
   * feature adapters instead.
   */
  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays.asList(new EStructuralFeature[] {
          UMLPackage.Literals.ELEMENT__OWNED_COMMENT,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_ORDERED,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_UNIQUE,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER,
          UMLPackage.Literals.CONNECTOR_END__PART_WITH_PORT,
          UMLPackage.Literals.CONNECTOR_END__ROLE })));

  /**
   * Filled only by the constructor and only in a writable context. In read-only mode it stays
   * empty, and the loop in disconnectFromEA does nothing.
   */
  private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

  @Override
  public boolean disconnectFromEA(final boolean recursive) {
    // Derived adapters are disconnected before delegating, whatever the value of recursive. The
    // base result is returned unchanged.
    for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
      adapter.disconnect();
    }
    return super.disconnectFromEA(recursive);
  }

  public EAConnectorEndAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
    if (!context.isReadonly()) {
      DerivedFeatureAdapter derivedFeatureAdapter;
      derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER);

      // Each pair names the lowerValue reference and the value feature of one literal kind. The
      // pairs cover unlimited natural, string and integer literals, because any of them may sit in
      // that reference.
      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
          UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
          UMLPackage.Literals.LITERAL_STRING__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER_VALUE,
          UMLPackage.Literals.LITERAL_INTEGER__VALUE);

      this.derivedFeatureAdapters.add(derivedFeatureAdapter);

      // Reusing the variable loses nothing, because the lower adapter is already stored in the
      // list.
      derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement,
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER);

      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
          UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
          UMLPackage.Literals.LITERAL_STRING__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(
          UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER_VALUE,
          UMLPackage.Literals.LITERAL_INTEGER__VALUE);

      this.derivedFeatureAdapters.add(derivedFeatureAdapter);
    }
  }

  public static EAConnectorEndAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EAConnectorEndAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EAConnectorEndAdapter.class);
  }
}
