/*
 * Stores actors and use cases as EA elements. Each method sets only the Object_Type column and
 * passes the row to the shared named element insertion, returning the IDs it produces.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Actor;
import org.eclipse.uml2.uml.UseCase;

public class UseCaseCreator extends AbstractCreator {

  public static IDs insertActor(EAFactoryContext context, Actor actor, EObject parent) {
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, actor, context);
    insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Actor.name());
    return ElementCreator.insertNamedElement(context, actor, parent, insertion);
  }

  public static IDs insertUseCase(EAFactoryContext context, UseCase useCase, EObject parent) {
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, useCase, context);
    insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.UseCase.name());
    IDs ids = ElementCreator.insertNamedElement(context, useCase, parent, insertion);
    return ids;
  }
  
}
