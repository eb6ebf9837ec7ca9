/*
 * Supports model tests in three ways: it collects elements of a given type, and optionally name,
 * from an EMF containment tree; it asserts that no reference or stereotype value points to an
 * object outside every resource; and it renders models or resources as indented text dumps.
 * Element names come first from a reflective UML NamedElement lookup, then from an EAnnotation
 * source or an ENamedElement name, and last from a search over name-like attributes. The dump
 * walks printObject recursively, which draws on the attribute, reference and stereotype printers
 * and on formatValue. Unordered values are sorted and stereotyped resource roots are grouped by
 * stereotype name. A failed dangling check prints a dump of the whole root container to the
 * console before the JUnit assertion fails.
 */
package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.junit.Assert;

public final class TestModelHelper {

    /**
     * Value features of the UML literal classes. getObjectAttributes prints these even when eIsSet
     * reports false, so a literal that holds its default value (for example integer 0 or boolean
     * false) still shows that value in the dump.
     */
    private static final List<EAttribute> UML_LITERAL_VALUE_ATTRIBUTES = Arrays.asList(
        UMLPackage.Literals.LITERAL_BOOLEAN__VALUE,
        UMLPackage.Literals.LITERAL_INTEGER__VALUE,
        UMLPackage.Literals.LITERAL_REAL__VALUE,
        UMLPackage.Literals.LITERAL_STRING__VALUE,
        UMLPackage.Literals.LITERAL_UNLIMITED_NATURAL__VALUE);

    /**
     * Collects all elements from the full containment hierarchy of parameter root that are of the specified type
     * parameter
     * 
     * @param <T>
     * @param root
     *            the root to search from
     * @param type
     *            search type
     * @return a list of elements, empty list if nothing was found.
     */
    public static <T extends EObject> List<T> collectElements(EObject root, Class<T> type) {
        // A null name turns the name filter off, so every instance of the type matches.
        return collectElements(root, type, null);
    }

    /**
     * Collects all elements from the full containment hierarchy of parameter root that are of the specified type
     * parameter having the specified name
     * 
     * @param <T>
     * @param root
     *            the root to search from
     * @param type
     *            search type
     * @param name
     *            element name
     * @return a list of elements, empty list if nothing was found.
     */
    public static <T extends EObject> List<T> collectElements(EObject root, Class<T> type, String name) {
        // The root is tested on its own because eAllContents yields only its descendants. Results
        // therefore come back with the root first and then in depth-first pre-order.
        List<T> result = new ArrayList<T>();
        if (isMatchingElement(root, type, name))
            result.add(type.cast(root));

        TreeIterator<EObject> iter = root.eAllContents();
        while (iter.hasNext()) {
            EObject c = iter.next();
            if (isMatchingElement(c, type, name))
                result.add(type.cast(c));
        }
        return result;
    }

    /**
     * Internal helper for {@code collectElements(EObject, Class<T>, String)}
     * 
     * @param <T>
     * @param obj
     * @param type
     * @param name
     */
    private static <T extends EObject> boolean isMatchingElement(EObject obj, Class<T> type, String name) {
        // Type.isInstance accepts subclasses too, unlike getFirstElementOfType, which requires
        // exact EClass equality.
        if (!type.isInstance(obj))
            return false;
        // getName may return null, and equals then gives false, so an element without a name never
        // matches a non-null filter.
        if (name != null)
            return name.equals(getName(obj));
        return true;
    }

    /**
     * Get the name of an element, if applicable.
     * 
     * @param eObject
     */
    private static Object getName(EObject eObject) {
        // For a UML element with a blank name, getUMLName yields the placeholder "<EClassName>
        // (unnamed)" instead of null. Such an element can only be matched by that exact
        // placeholder text.
        String umlName = getUMLName(eObject, false);
        if (umlName != null)
            return umlName;

        if (eObject instanceof ENamedElement)
            return ((ENamedElement) eObject).getName();

        // Used for non-UML objects that are not ENamedElements; it returns null when no attribute
        // looks like a name.
        return getNameReflectively(eObject);
    }

    public static void checkForDanglingReferences(EObject input) {
        // The single object is wrapped so that both overloads share one traversal.
        checkForDanglingReferences(Collections.singleton(input));
    }

    @SuppressWarnings("unchecked")
    public static void checkForDanglingReferences(Collection<? extends EObject> input) {
        // Only the contents of each input object are examined through eAllContents; the references
        // of the input objects themselves are not checked.
        for (EObject obj : input) {
            TreeIterator it = obj.eAllContents();
            while (it.hasNext()) {
                EObject c = (EObject) it.next();

                for (EReference ref : c.eClass().getEAllReferences()) {
                    // Containment and container links stay inside the tree being walked. Derived
                    // and volatile features are computed rather than stored, so all four kinds are
                    // skipped.
                    if (ref.isContainment() || ref.isContainer() || ref.isDerived() || ref.isVolatile())
                        continue;

                    // Resolve is true, so a proxy is resolved before its resource is inspected. A
                    // target counts as dangling when eResource() returns null, meaning it is not
                    // attached to any resource.
                    Object val = c.eGet(ref, true);
                    if (ref.isMany()) {
                        for (Object entry : (Collection) val) {
                            if (entry == null)
                                continue;
                            if (entry instanceof EObject) {
                                EObject eObject = (EObject) entry;
                                if (eObject.eResource() == null)
                                    failWithDanglingMessage(c, ref.getName(), eObject);
                            }
                        }

                    } else {
                        if (val == null)
                            continue;
                        if (val instanceof EObject) {
                            EObject eObject = (EObject) val;
                            if (eObject.eResource() == null)
                                failWithDanglingMessage(c, ref.getName(), eObject);
                        }
                    }
                }
                // check stereotype values
                if (c instanceof Element) {
                    // Stereotype applications hold their values outside the element's own
                    // EReferences, so each applied stereotype's attributes are read separately
                    // through Element.getValue.
                    for (Stereotype st : ((Element) c).getAppliedStereotypes()) {
                        for (Property stProp : st.getAllAttributes()) {
                            // Attributes named base_... are the extension ends that link the
                            // application back to the extended element, so they are not checked as
                            // ordinary values.
                            if (stProp.getName().startsWith("base_"))
                                continue;
                            Object val = ((Element) c).getValue(st, stProp.getName());
                            // A multivalued property yields a collection, which is cast and
                            // scanned entry by entry; null entries and non-EObject values such as
                            // strings are ignored.
                            if (stProp.isMultivalued()) {
                                for (Object entry : (Collection) val) {
                                    if (entry == null)
                                        continue;
                                    if (entry instanceof EObject) {
                                        EObject eObject = (EObject) entry;
                                        if (eObject.eResource() == null)
                                            failWithDanglingMessage(c, "<<" + stProp.getName() + ">>", eObject);
                                    }
                                }
                            } else if (val == null)
                                continue;
                            else if (val instanceof EObject) {
                                EObject eObject = (EObject) val;
                                if (eObject.eResource() == null)
                                    failWithDanglingMessage(c, "<<" + stProp.getName() + ">>", eObject);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void failWithDanglingMessage(EObject container, String ref, Object danglingTarget) {
        // The owner is labelled by its UML name with stereotypes when it is a UML NamedElement,
        // and otherwise by toString. A stereotype value appears in the message as <<propertyName>>
        // after the owner's label.
        String name = getUMLName(container, true);
        String elName = name != null ? name : container.toString();
        final StringBuilder builder = new StringBuilder("Dangling reference found (model dumps in console):\n").append(elName).append(".").append(ref)
            .append(" -> ").append(danglingTarget);
        System.out
            .println("===============================================================================");
        System.out.println(builder.toString());
        // The dump starts from the root container, so the whole model surrounding the dangling
        // reference is printed, not just the owner.
        System.out.println(TestModelHelper.printModel(EcoreUtil.getRootContainer(container), "Model with Dangling Reference"));

        // Assert.fail throws, so the check stops at the first dangling reference it finds and
        // later ones go unreported.
        Assert.fail(builder.toString());
    }

    /**
     * Writes a title header, then the full recursive tree below the model; the returned buffer is
     * the one created here.
     */
    public static StringBuffer printModel(EObject model, String title) {
        StringBuffer buf = new StringBuffer();
        buf.append("### " + title + " #################################################################\n");
        return printObject(buf, model, "", true);
    }

    /**
     * Prints only the element's own line and its stereotype values, without children.
     */
    public static String printModelElement(EObject elem) {
        return printObject(new StringBuffer(), elem, "", false).toString();
    }

    public static String printModelElementRecursive(EObject elem) {
        return printObject(new StringBuffer(), elem, "", true).toString();
    }

    public static StringBuffer printResource(Resource resource, String title) {
        StringBuffer buf = new StringBuffer();
        buf.append("### " + title + " #################################################################\n");
        // A null resource produces the header and a placeholder line instead of throwing.
        if (resource != null) {
            for (EObject root : getResourceContents(resource))
                printObject(buf, root, "", true);
        } else
            buf.append("(resource is null)");
        return buf;
    }

    private static Iterable<EObject> getResourceContents(Resource resource) {
        // Sort by stereotype, otherwise non-deterministic ordering.
        List<EObject> roots = new ArrayList<>();
        // UMLUtil.getStereotype returns the stereotype for a stereotype-application root and null
        // for ordinary roots. Ordinary roots keep their resource order, and application roots are
        // collected per stereotype.
        Map<Stereotype, List<EObject>> stApps = new HashMap<Stereotype, List<EObject>>();
        for (EObject root : resource.getContents()) {
            Stereotype appliedStereotype = UMLUtil.getStereotype(root);
            if (appliedStereotype == null)
                roots.add(root);
            else
                MapUtils.addToListMap(stApps, appliedStereotype, root);
        }
        if (!stApps.isEmpty()) {
            // Groups are appended in stereotype name order, each keeping the resource order of its
            // applications. For example, contents [Model, appA of S2, appB of S1] come out as
            // [Model, appB, appA].
            stApps.keySet().stream().sorted((s1, s2) -> s1.getName().compareTo(s2.getName()))
                .forEach(s -> roots.addAll(stApps.get(s)));
        }

        return roots;
    }

    /**
     * Each element becomes one line of the form indent + "(containmentFeature) " + "name : EClass"
     * + " (Attr: ...)" + " (Refs: ...)", where empty parts are left out. Stereotype values and
     * children follow two spaces deeper.
     */
    private static StringBuffer printObject(StringBuffer ret, EObject model, String indent, boolean recursive) {
        final String objName = getEObjectName(model);
        final String attr = getObjectAttributes(model);
        final String ref = getObjectReferences(model);
        final String attrTag = attr.isEmpty() ? "" : " (Attr: " + attr + ")";
        final String refTag = ref.isEmpty() ? "" : " (Refs: " + ref + ")";
        // Top-level objects have no containment feature and so get no "(feature) " prefix.
        final String cont = model.eContainmentFeature() == null ? "" : "(" + model.eContainmentFeature().getName() + ") ";

        ret.append(indent + cont + objName + attrTag + refTag + "\n");

        // Stereotype values are written before the children, so they sit directly under their
        // element in the dump.
        printStereotypeValues(ret, model, indent + "  ");

        if (recursive) {
            for (EObject obj : model.eContents()) {
                printObject(ret, obj, indent + "  ", true);
            }
        }
        return ret;
    }

    /**
     * For model output only. Dynamically collect all stereotype-attributes from metamodel.
     * 
     * @param ret
     * @param model
     * @param indent
     */
    private static void printStereotypeValues(StringBuffer ret, EObject model, String indent) {
        // Only objects whose EPackage is named "uml" can carry stereotypes. The UML calls below
        // are made through EOperations looked up by name, not through the typed UML API.
        EClass uClass = model.eClass();
        if (!"uml".equals(uClass.getEPackage().getName()))
            return;

        for (EObject stereotype : getPropertyList(model, "getAppliedStereotypes")) {
            List<EObject> stAttrs = getPropertyList(stereotype, "getAllAttributes");
            String stName = getUMLName(stereotype, false);
            for (EObject stAttr : stAttrs) {
                String attrName = getUMLName(stAttr, false);
                // Extension ends named base_... are skipped, as in the dangling-reference check.
                if (attrName.startsWith("base_"))
                    continue;
                // getEOperation throws IllegalStateException when the class has no getValue
                // operation, and that exception is not caught here.
                EOperation e = getEOperation(model.eClass(), "getValue");

                EList<Object> params = new BasicEList<Object>();
                params.add(stereotype);
                params.add(attrName);
                try {
                    // This is equivalent to Element.getValue(stereotype, attrName), invoked
                    // reflectively with the two arguments in that order.
                    Object o = model.eInvoke(e, params);
                    String val = getObjectName(o);
                    // getObjectName returns null for a null value or an empty list, so unset
                    // stereotype attributes produce no line.
                    if (val != null)
                        ret.append(indent + "<<" + stName + "." + attrName + ">> = " + val + "\n");
                } catch (InvocationTargetException e1) {
                    // A failed invocation is printed and only that attribute is left out; the dump
                    // goes on.
                    e1.printStackTrace();
                }
            }
        }

    }

    private static String getObjectReferences(EObject model) {
        EClass mClass = model.eClass();

        List<String> refs = new ArrayList<String>();

        for (EReference ref : mClass.getEAllReferences()) {
            // The same four kinds of reference are excluded as in the dangling check. Here eGet
            // uses the default resolve behaviour.
            if (ref.isDerived() || ref.isVolatile() || ref.isContainer() || ref.isContainment())
                continue;
            Object referenced = model.eGet(ref);
            if (referenced == null)
                continue;
            // Empty many-valued references are left out, so elements without links print no Refs
            // tag.
            if (referenced instanceof List && ((List) referenced).isEmpty())
                continue;
            refs.add(ref.getName() + " = " + formatValue(referenced, ref.isOrdered()));
        }
        return JoinStr.join(refs);
    }

    @SuppressWarnings("unchecked")
    private static String getObjectAttributes(EObject model) {
        EClass mClass = model.eClass();

        List<String> attrs = new ArrayList<String>();

        for (EAttribute attr : mClass.getEAllAttributes()) {
            if (attr.isDerived())
                continue;
            // The value is read before the eIsSet test, which keeps unset features out of the dump
            // except for the literal value features in UML_LITERAL_VALUE_ATTRIBUTES.
            Object value = model.eGet(attr);
            if (!model.eIsSet(attr) && !UML_LITERAL_VALUE_ATTRIBUTES.contains(attr))
                continue;

            // Empty multi-valued attributes are dropped just like unset ones.
            if (value instanceof List && ((List) value).isEmpty())
                continue;

            attrs.add(attr.getName() + " = " + formatValue(value, attr.isOrdered()));
        }
        return JoinStr.join(attrs);
    }

    /**
     * Turns a feature value into stable text: null becomes <null>, strings are quoted, boxed
     * primitives print bare, and EObjects print as "name : EClass". List entries are formatted
     * recursively and always passed as unordered, so nested lists are sorted too.
     */
    private static String formatValue(Object anyVal, boolean ordered) {
        if (anyVal == null)
            return "<null>";
        if (anyVal instanceof String)
            return "'" + anyVal + "'";
        if (anyVal instanceof Integer ||
            anyVal instanceof Boolean ||
            anyVal instanceof Double ||
            anyVal instanceof Character)
            return anyVal.toString();
        // An empty list returns its own toString unchanged; getObjectAttributes and
        // getObjectReferences never pass one here.
        if (anyVal instanceof List) {
            if (((List<?>) anyVal).isEmpty())
                return anyVal.toString();
            List<String> subValues = new ArrayList<String>();
            for (int i = 0; i < ((List<?>) anyVal).size(); i++) {
                Object val = ((List<?>) anyVal).get(i);
                subValues.add(formatValue(val, false));
            }
            // For an unordered feature the formatted strings are sorted, so the text does not
            // depend on storage order. For example, entries 'b' and 'a' print with 'a' first.
            if (!ordered)
                Collections.sort(subValues);
            return "[" + JoinStr.join(subValues) + "]";
        }
        if (anyVal instanceof EObject)
            return getEObjectName((EObject) anyVal);

        return anyVal.toString();
    }

    /**
     * Unlike formatValue, this returns null for null values and empty lists so that the caller can
     * leave them out. Entries whose names are null are dropped from lists.
     */
    private static String getObjectName(Object anyVal) {
        if (anyVal == null)
            return null;
        if (anyVal instanceof List) {
            if (((List<?>) anyVal).isEmpty())
                return null;
            List<String> names = new ArrayList<String>();
            for (Object val : (List<?>) anyVal) {
                String objectName = getObjectName(val);
                if (objectName != null)
                    names.add(objectName);
            }
            return "[" + JoinStr.join(names) + "]";
        }
        if (anyVal instanceof EObject) {
            return getEObjectName((EObject) anyVal);
        }
        // Plain values are tagged with their runtime class. For example, Integer 5 prints as "5 :
        // Integer".
        return anyVal + " : " + anyVal.getClass().getSimpleName();
    }

    /**
     * The name is taken from the first source that applies: the UML name with stereotypes, the
     * EAnnotation source, the ENamedElement name, and finally the reflective search. " : " and the
     * EClass name are always appended.
     */
    private static String getEObjectName(EObject model) {
        EClass mClass = model.eClass();
        String name = "";
        String umlName = getUMLName(model, true);
        if (umlName != null)
            name = umlName;
        else if (model instanceof EAnnotation) {
            name = ((EAnnotation) model).getSource();
        } else if (model instanceof ENamedElement) {
            name = ((ENamedElement) model).getName();
        } else {
            // The reflective search can return null, which string concatenation then prints as
            // "null : EClassName".
            name = getNameReflectively(model);
        }
        return name + " : " + mClass.getName();
    }

    /**
     * An attribute named exactly name or shortName, ignoring case, with a non-blank string value
     * wins at once. Otherwise the last non-blank attribute whose name contains "name" is kept. For
     * example, displayName='D' followed by shortName='S' gives 'S'.
     */
    private static String getNameReflectively(EObject eObject) {
        String name = null;
        for (EAttribute attr : eObject.eClass().getEAllAttributes()) {
            // Both matchers confirm that the value is a non-blank String, so the casts to String
            // hold.
            if (hotNameMatch(attr, eObject))
                return (String) eObject.eGet(attr);
            else if (nameMatch(attr, eObject))
                name = (String) eObject.eGet(attr);
        }
        return name;
    }

    /**
     * If the provided {@code model} is a UML element, returns its name. If {@code withStereotypes} is true, returns a
     * list of applied stereotypes as well.
     * For this to work for any UML version, it must be reflective.
     * 
     * @param model
     *            a possibly empty UML element
     */
    public static String getUMLName(EObject model, boolean withStereotypes) {
        // Works on any UML version because it looks up NamedElement by name in the object's own
        // EPackage instead of using the imported UML interfaces. It returns null for objects
        // outside a "uml" package and for non-NamedElements.
        EClass mClass = model.eClass();
        EClassifier iface = mClass.getEPackage().getEClassifier("NamedElement");
        if (!"uml".equals(mClass.getEPackage().getName()) || (iface == null || !iface.isInstance(model)))
            return null;

        String suffix = "";
        EStructuralFeature eStructuralFeature = mClass.getEStructuralFeature("name");
        // Reading with resolve set to false means an unresolved proxy is not loaded just to print
        // its name.
        String val = (String) model.eGet(eStructuralFeature, false); // false means do not resolve unresolved proxies
        // Blank names are replaced, so a UML NamedElement always gets a non-null label. For
        // example, an unnamed Class yields "<Class> (unnamed)".
        if (val == null || val.trim().isEmpty())
            val = "<" + mClass.getName() + "> (unnamed)";
        // The assignment inside the condition runs only when withStereotypes is true. A non-empty
        // "<<...>> " prefix is then placed before the name, for example "<<Block>> Foo".
        if (withStereotypes && (suffix = getStereotypeNames(model)).length() > 0)
            suffix = suffix + val;
        else
            suffix = val;
        return suffix;
    }

    private static String getStereotypeNames(EObject model) {
        List<String> stNames = new ArrayList<>();
        for (EObject stereotype : getPropertyList(model, "getAppliedStereotypes")) {
            stNames.add(getUMLName(stereotype, false));
        }
        if (stNames.isEmpty())
            return "";

        // Returns an empty string when nothing is applied, which getUMLName uses to skip the
        // prefix.
        return "<<" + JoinStr.join(",", stNames) + ">> ";
    }

    /**
     * Invokes a no-argument EOperation by name and keeps only the EObject items of a list result.
     * A non-list result or a failed invocation gives an empty list, while a missing operation
     * throws from getEOperation.
     */
    private static List<EObject> getPropertyList(EObject model, String getPropertyListOperation) {
        List<EObject> result = new ArrayList<>();
        EOperation e = getEOperation(model.eClass(), getPropertyListOperation);
        try {
            Object r = model.eInvoke(e, null);
            if (r instanceof List) {
                for (Object item : (List<?>) r) {
                    if (item instanceof EObject)
                        result.add((EObject) item);
                }
                return result;
            }
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * The first operation in getEAllOperations whose name matches is returned, so overloads are
     * not told apart.
     */
    private static EOperation getEOperation(EClass clazz, String operationName) {
        for (EOperation e : clazz.getEAllOperations()) {
            if (operationName.equals(e.getName()))
                return e;
        }
        throw new IllegalStateException(clazz.getName() + " is UML class, but operation '" + operationName + "' is missing.");
    }

    private static boolean hotNameMatch(EAttribute attr, EObject object) {
        // exact matches like "name" or "shortName" if present with non-empty string value
        if ("name".equalsIgnoreCase(attr.getName()) || "shortName".equalsIgnoreCase(attr.getName()))
            return nameMatch(attr, object);
        return false;
    }

    /**
     * The match is a case-insensitive substring test, so names such as typeName or NAMESPACE also
     * qualify if their value is a non-blank String.
     */
    private static boolean nameMatch(EAttribute attr, EObject object) {
        // attributes which contain the word "name" and have a non-empty string value
        if (attr.getName().toLowerCase().contains("name")) {
            Object nameVal = object.eGet(attr);
            if (nameVal instanceof String && !((String) nameVal).trim().isEmpty())
                return true;
            return false;
        }

        return false;
    }

    /**
     * Get the first {@link EObject} e so that e.eClass() == type, searching a parameter resource for elements with
     * a specific {@link EClass} type.
     * 
     * @param resource
     *            - a valid resource tree
     * @param type
     *            - a valid {@link EClass} which represents a searched type from the parameter resources metamodel
     * @return the first element of an EObject whose .eClass() == type or null
     */
    @SuppressWarnings("unchecked")
    public static <T extends EObject> T getFirstElementOfType(Resource resource, EClass type) {
        // Every root of the resource is searched in depth-first pre-order. The EClass must be
        // equal, so instances of subclasses are not returned.
        TreeIterator<EObject> iter = resource.getAllContents();
        while (iter.hasNext()) {
            EObject obj = iter.next();
            if (type.equals(obj.eClass())) {
                return (T) obj;
            }
        }
        // On a miss the whole resource is dumped to the console under its URI as the title, and
        // null is returned instead of failing the test.
        System.out.println("TestModelHelper.getFirstElementOfType() failed to find an element of type '" + type.getName() + "' in:\n" + printResource(resource, resource.getURI().toString()));
        return null;
    }
}
