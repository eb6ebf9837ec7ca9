/*
 * Defines a pluggable unit that handles one UML EClass. It gives a label, category, description
 * and default-enabled flag for display, and announces its EClass and priority through
 * registerForType. load maps a list of EA entries to EAElement records that bind a UML element to
 * its GUID and id, and preSave and postSave take part in saving an object. All of these receive
 * the IContext, as does the post-processor. computeDataHash works from id and GUID sets and
 * integer lists through plain database access. COMPARATOR orders the contributions.
 */
package com.syvilia.bridges.ea.uml.contributors;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public interface IElementContributor {
    
    /**
     * Immutable record binding a UML element to its GUID and id; all three are required, and a
     * null one throws IllegalArgumentException.
     */
    public static class EAElement {
        
        public final Integer id;
        public final String guid;
        public final Element element;

        public EAElement(Element element, String guid, Integer id) {
            
            if(element == null || guid == null || id == null)
                throw new IllegalArgumentException("Parameters must not be null!");
            this.id = id;
            this.guid = guid;
            this.element = element;
        }
        
    }
    
    public static class ElementContribution {
        
        public final EClass eClass;
        public final int priority;
        
        /**
         * Only the EClass is checked; any int priority is accepted, and larger values are sorted
         * first by COMPARATOR.
         */
        public ElementContribution(EClass eClass, int priority) {
            if(eClass == null) throw new IllegalArgumentException("Element type must not be null!");
            this.eClass = eClass;
            this.priority = priority;
        }

    }
    
    
    /* *****************************************************************************************************************
     *
     * Name, Description, etc.
     */
    
    String getLabel();
    
    String getCategoryLabel();
    
    String getDescription();
    
    boolean isDefaultEnabled();
    
    public ElementContribution registerForType();
    
    public List<EAElement> load(List<EObject> eaEntries, IContext context);

    public Set<EObject> preSave(EObject objectToSave, IContext context);
    
    public EAElement postSave(EObject objectToSave, IContext context);
    
    public IPostProcessor getPostProcessor();
    
    public int computeDataHash(
            Set<Integer> usedIds,
            Set<String> usedGuids,
            List<Integer> names,
            List<Integer> tagValues,
            List<Integer> relations,
            List<Integer> objects,
            List<Integer> notes,
            IDatabaseAccess databaseAccess);
    
    public interface IPostProcessor {
        
        void postProcess(EObject createdObject, IContext context);
        
    }
    
    /**
     * Sorts higher priority first: for priorities 10 and 5, compare returns 5 - 10 = -5, so the
     * contribution with 10 comes first. Equal priorities fall back to comparing the runtime class
     * names of the two contribution objects.
     */
    public static Comparator<? super IElementContributor.ElementContribution> COMPARATOR = (first, second) -> {
        
        if(first.priority != second.priority)
            return second.priority - first.priority;
        else
            return first.getClass().getName().compareTo(second.getClass().getName());
    };
    
}
