/*
 * Declares a strategy that picks a Stereotype from the given profiles for a stereotype name, EA
 * resource and element, and is notified with the metaclass names when a stereotype is applied. It
 * also supplies a string-to-string property map per stereotype name. Each resolver carries a
 * label, description, priority and default-enabled flag.
 */
package com.syvilia.bridges.ea.uml.contributors;

import com.syvilia.bridges.ea.core.EAResource;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

public interface IStereotypeResolver {
    
    /* *****************************************************************************************************************
     * 
     * Name, Description, etc.
     */
    
    String getLabel();
    
    String getDescription();
    
    int getPriority();
    
    boolean isDefaultEnabled();
    
    Stereotype getMatchingStereotype(List<Profile> profiles, String stereotypeName, EAResource eaResource, Element object);
    
    void stereotypeApplied(Element relatedElement, Stereotype appliedStereotype, List<String> metaClasses);
    
    Map<String, String> getStereotypePropertyMap(String stereotypeName);
    
    /**
     * Higher getPriority values sort first; equal priorities compare as 0, so their relative order
     * is left to the sorting algorithm.
     */
    public static Comparator<? super IStereotypeResolver> COMPARATOR = (first, second) -> {
        
        return second.getPriority() - first.getPriority();
    };

}
