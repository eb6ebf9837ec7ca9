/*
 * Declares the services that element contributors receive in load, preSave and postSave. It offers
 * two-way lookups between UML elements and the integer ids of packages, elements, attributes,
 * operations and connectors, and between elements and GUID strings. It also gives access to the
 * owning EAResource and named load options, creates proxies and GUIDs, and reports errors. Because
 * it extends IDatabaseAccess, the same object also serves database access.
 */
package com.syvilia.bridges.ea.uml.contributors;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public interface IContext extends IDatabaseAccess {

    public Element getPackageForId(Integer id);
    
    public Element getElementForId(Integer id);
    
    public Element getAttributeForId(Integer id);
    
    public Element getOperationForId(Integer id);
    
    public Element getConnectorForId(Integer id);
    
    public Element getObjectForGuid(String guid);
    
    public Integer getIdForPackage(Element element);
    
    public Integer getIdForElement(Element element);
    
    public Integer getIdForAttribute(Element element);
    
    public Integer getIdForOperation(Element element);
    
    public Integer getIdForConnector(Element element);
    
    public String getGuidForObject(Element element);
    
    public EAResource getEAResource();
    
    public Object getLoadOption(String name);
    
    public <T extends EObject> T createProxy(EClass eClass, Integer id);
    
    public String createNewGuid(Element element);
    
    public void reportLoadError(EObject context, Throwable exception, boolean skipped, String message);
    
    /**
     * Unlike reportLoadError, this returns the recorded EAModelError, which is the type that
     * recallSaveError accepts.
     */
    public EAModelError reportSaveError(EObject context, Throwable exception, boolean skipped, String message);
    
    public void recallSaveError(EAModelError error);
    
}
