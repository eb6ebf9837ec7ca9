package com.syvilia.bridges.ea.test.utils.compare;

import com.syvilia.bridges.ea.core.internal.extensions.ExtensionLoader;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;

/**
 * A facade to perform comparisons on EA and UML model level.
 * 
 */
public interface ICompareFacade {

    /**
     * The <i>com.syvilia.bridges.ea.test.utils.compareFacade</i> extension point id.
     */
    String EXT_POINT_ID = "com.syvilia.bridges.ea.test.utils.compareFacade";
    /**
     * The <i>compare_facade</i> extension point attribute id.
     */
    String EXT_ID = "compare_facade";

    /**
     * Loaded once, when the interface is first initialised. The comparator returns right minus
     * left. So for priorities 10 and 5 it gives 5 - 10 = -5, putting the higher priority first.
     */
    List<ICompareFacade> INSTANCES = ExtensionLoader.loadJavaExtensions(EXT_POINT_ID, EXT_ID, ICompareFacade.class,
            (left, right) -> right.getPriority() - left.getPriority());
    /**
     * This is null when no extension contributes a facade, so callers must check before use.
     * Otherwise it is the first loaded instance, fixed for the lifetime of the class.
     */
    ICompareFacade DEFAULT = INSTANCES.isEmpty() ? null : INSTANCES.get(0);

    /**
     * @return this implementations priority compared to other implementations of the {@link ICompareFacade} interface.
     */
    int getPriority();

    /**
     * Compares the given elements and returns the result of performed comparison.
     * 
     * @param expected the expected {@link Element}.
     * @param actual the actual {@link Element} to compare with the expected.
     * 
     * @return the result of the comparison.
     */
    Object compare(Element expected, Element actual);

    /**
     * Compares the given UML resources and returns the result of performed comparison.
     * 
     * @param expected the expected UML resource.
     * @param actual the actual UML resource to compare with the expected.
     * 
     * @return the result of the comparison.
     */
    Object compare(Resource expected, Resource actual);

    /**
     * Checks the compare result for differences.
     * 
     * @param compareResult the result of a previous comparison.
     * @param expectedModelName the name of the expected model.
     * @param actualModelName the name of the actual model.
     * @param ignoreOrdering whether ordering of model elements should be ignored or not.
     * @param ignoreIDs whether differences in the IDs of model elements should be ignored or not.
     * @param ignoreStereotypes whether differences in the stereotypes of model elements should be ignored or not.
     * @param ignoredDifferences a {@link String} array containing match expressions for ignored differences.
     */
    void checkForDifferences(Object compareResult, String expectedModelName, String actualModelName, boolean ignoreOrdering,
            boolean ignoreIDs, boolean ignoreStereotypes, String... ignoredDifferences);

    /**
     * Compares the given elements and checks the differences for emptiness.
     * 
     * @param expected the expected {@link Element}.
     * @param actual the actual {@link Element} to compare with the expected.
     * @param ignoreOrdering whether ordering of model elements should be ignored or not.
     * @param ignoredDifferences a {@link String} array containing match expressions for ignored differences.
     */
    void compareAndCheckEmptyDiff(Element expected, Element actual, boolean ignoreOrdering, String... ignoredDifferences);

    /**
     * Compares the given UML resources and checks the differences for emptiness.
     * 
     * @param expected the expected UML resource.
     * @param actual the actual UML resource to compare with the expected.
     * @param ignoreOrdering whether ordering of model elements should be ignored or not.
     * @param ignoredDifferences a {@link String} array containing match expressions for ignored differences.
     */
    void compareAndCheckEmptyDiff(Resource expected, Resource actual, boolean ignoreOrdering, String... ignoredDifferences);
    
    /**
     * Merges the result of given UML resources comparison.
     * 
     * @param compareResult the result of a previous comparison.
     */
    void merge(Object compareResult);
    
    /**
     * @return the {@link IComparisonDiffPatterns} of this facade.
     */
    IComparisonDiffPatterns getComparisonDiffPatternsFactory();

    /**
     * A helper class containing the basic comparison diff messages used in diff comparison.
     * 
     */
    interface IComparisonDiffPatterns {

        /**
         * Returns a diff message when a model element was added.
         * 
         * @param objName the name of the added model element.
         * @param type the type of the added model element.
         * 
         * @return a diff message when a model element was added.
         */
        String added(String objName, String type);
        /**
         * Returns a diff message when a model element was removed.
         * 
         * @param objName the name of the removed model element.
         * @param type the type of the removed model element.
         * 
         * @return a diff message when a model element was removed.
         */
        String removed(String objName, String type);
        /**
         * Returns a diff message when a model element's stereotype was added.
         * 
         * @param objName the name of the model element the stereotype was added to.
         * @param type the type of the model element the stereotype was added to.
         * 
         * @return a diff message when a model element's stereotype was added.
         */
        String addStApp(String objName, String type);
        /**
         * Returns a diff message when a model element's stereotype was removed.
         * 
         * @param objName the name of the model element the stereotype was removed from.
         * @param type the type of the model element the stereotype was removed from.
         * 
         * @return a diff message when a model element's stereotype was removed.
         */
        String removeStApp(String objName, String type);
        /**
         * Returns a diff message when a model element was moved.
         * 
         * @param objName the name of the moved model element.
         * @param oldPlace the original location the moved model element.
         * @param newPlace the new location the moved model element.
         * 
         * @return a diff message when a model element was moved.
         */
        String moved(String objName, String oldPlace, String newPlace);
        /**
         * Returns a diff message when an attribute of a model element was changed.
         * 
         * @param objName the name of the model element that was changed.
         * @param attr the attribute name.
         * @param oldValue the old attribute value.
         * @param newValue the new attribute value.
         * 
         * @return a diff message when an attribute of a model element was changed.
         */
        String attrChange(String objName, String attr, String oldValue, String newValue);
        /**
         * Returns a diff message when a reference of a model element was changed.
         * 
         * @param objName the name of the model element that was changed.
         * @param ref the reference name.
         * @param oldValue the old reference value.
         * @param newValue the new reference value.
         * 
         * @return a diff message when a reference of a model element was changed.
         */
        String refChange(String objName, String ref, String oldValue, String newValue);
        /**
         * Returns a diff message when a reference was added to a model element.
         * 
         * @param objName the name of the model element a reference value was added to.
         * @param ref the reference name.
         * @param newValue the new reference value.
         * 
         * @return a diff message when a reference was added to a model element.
         */
        String refAdd(String objName, String ref, String newValue);
        /**
         * Returns a diff message when a reference was removed from a model element.
         * 
         * @param objName the name of the model element a reference value was removed from.
         * @param ref the reference name.
         * @param newValue the new reference value.
         * 
         * @return a diff message when a reference was removed from a model element.
         */
        String refRemove(String objName, String ref, String newValue);

        /**
         * Returns a diff message when a profile application was added or removed.
         * 
         * @return a diff message when a profile application was added or removed.
         */
        String addOrRemoveProfileApplication();
        /**
         * Returns a diff message when an add string literal was changed.
         * 
         * @return a diff message when an add string literal was changed.
         */
        String addStringLiteralChange();
        /**
         * Returns a diff message when the order of a list was changed.
         * 
         * @param objName the owner of the changed list.
         * 
         * @return a diff message when the order of a list was changed.
         */
        String orderChange(String objName);
        /**
         * Returns a diff message when the bounds of a model element were changed.
         * 
         * @return a diff message when the bounds of a model element were changed.
         */
        String boundsChange();
        
        /**
         * Returns a diff message when the empty default of a model element was changed.
         * 
         * @return a diff message when the empty default of a model element was changed.
         */
        String emptyDefaultChange();
        
        /**
         * Returns a diff message when the type of a operation parameter was changed.
         * 
         * @return a diff message when the type of a operation parameter was changed.
         */
        String operationTypeChange();
        
        /**
         * Returns a String array of diff messages that should be tolerated during a comparison.
         * 
         * @return a String array of diff messages that should be tolerated during a comparison.
         */
        String[] getToleratedDifferences();
    }
}
