/*
 * Adapts a UML constraint and listens to its specification, name, visibility, comments and
 * constrained elements. In a writable context, one DerivedFeatureAdapter on the specification is
 * registered against the body and language of an opaque expression. It is also registered against
 * the value of string, integer, boolean and real literals. disconnectFromEA releases that adapter
 * before the base disconnects.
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

public class EAConstraintAdapter extends EAUMLAdapterImpl {

  static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
      .unmodifiableSet(new HashSet<>(Arrays
          .asList(new EStructuralFeature[] { UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
              UMLPackage.Literals.ELEMENT__OWNED_COMMENT, UMLPackage.Literals.NAMED_ELEMENT__NAME,
              UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY,
              UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT, })));

  /**
   * Holds at most one adapter, which is added only when the context is writable.
   */
  private final List<DerivedFeatureAdapter> derivedFeatureAdapters = new ArrayList<>();

  @Override
  public boolean disconnectFromEA(final boolean recursive) {
    // Runs before super.disconnectFromEA. The base's boolean is then passed back as is.
    for (DerivedFeatureAdapter adapter : derivedFeatureAdapters) {
      adapter.disconnect();
    }
    return super.disconnectFromEA(recursive);
  }

  public EAConstraintAdapter(final EAFactoryContext context, final Element adaptedElement) {
    super(context, adaptedElement, LISTENER_FEATURES);
    if (!context.isReadonly()) {
      DerivedFeatureAdapter derivedFeatureAdapter = new DerivedFeatureAdapter(adaptedElement,
          UMLPackage.Literals.CONSTRAINT__SPECIFICATION);
      // Unlike the connector end, the derived feature and the navigated reference are the same
      // specification reference. Each pair adds one feature of the expression or literal that the
      // reference may hold.
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.OPAQUE_EXPRESSION__BODY);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.OPAQUE_EXPRESSION__LANGUAGE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.LITERAL_STRING__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.LITERAL_INTEGER__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.LITERAL_BOOLEAN__VALUE);
      derivedFeatureAdapter.addNavigatedDependency(UMLPackage.Literals.CONSTRAINT__SPECIFICATION,
          UMLPackage.Literals.LITERAL_REAL__VALUE);
      this.derivedFeatureAdapters.add(derivedFeatureAdapter);
    }
  }

  public static EAConstraintAdapter adapt(final EObject object) {
    if (object == null) {
      return null;
    }
    return (EAConstraintAdapter) EcoreUtil.getAdapter(object.eAdapters(),
        EAConstraintAdapter.class);
  }

}
