/*
 * Records one pending link from an owner object's reference feature to a target identified by
 * GUID, by typed numeric ID, or by type name with an optional language, and later writes the found
 * target into that feature. The constructors require at least one identifier.
 * resolveCrossReference tries the GUID, then the ID, then the name (first a language's primitive
 * types, then a name map), and falls back to a proxy. setTarget checks the target's type, can
 * redirect through an element import or a stereotype application, and then either adds to a list
 * feature or sets a single-valued one. Most resolution problems go to LoadErrorHandler instead of
 * being thrown.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.AbstractEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

class CrossReference {

	/**
	 * An optional leading minus and at least one digit. matches() needs the whole string to fit,
	 * so "12a" or " 5" give null; a digit string beyond int range still matches and makes parseInt
	 * throw NumberFormatException.
	 */
	static private final Pattern INTEGER_PATTERN = Pattern.compile("\\-?\\d+");

	/**
	 * Used for constructing objects.
	 * May be <code>null</code> if no integer was found in the given string.
	 */
	static private Integer parseInteger(String id) {
		// only accept valid integers
		if (EAFactoryHelper.nullOrEmpty(id)) {
			return null;
		}
		if (INTEGER_PATTERN.matcher(id).matches()) {
			return Integer.parseInt(id);
		}
		return null;
	}

	// ---- Constructors ----

	CrossReference(EObject owner, EReference feature, String guid) {
		// Passes 0 as the id and no object type, so only the GUID can identify the target; the
		// GUID check comes after delegation.
		this(owner, feature, guid, null, Integer.valueOf(0), null, null);
		if (EAFactoryHelper.nullOrEmpty(guid)) {
			throw new IllegalArgumentException("GUID must not be null or empty");
		}
	}

	CrossReference(EObject owner, EReference feature, String guid, String targetName, String eaLanguage) {
		this(owner, feature, guid, null, Integer.valueOf(0), targetName, eaLanguage);

		if (EAFactoryHelper.nullOrEmpty(targetName)) {
			throw new IllegalArgumentException("Target name must not be null or empty");
		}
	}

	CrossReference(EObject owner, EReference feature, EAObjectType eaObjectType, String id) {
		// A non-numeric id string becomes null here before the ID validity check below.
		this(owner, feature, eaObjectType, parseInteger(id));
	}

	CrossReference(EObject owner, EReference feature, EAObjectType eaObjectType, Integer id) {
		this(owner, feature, null, eaObjectType, id, null, null);
		if (eaObjectType == null) {
			throw new IllegalArgumentException("EA object type must not be null");
		}
		if (!IDs.isValidId(id)) {
			throw new IllegalArgumentException("Invalid ID: " + id);
		}
	}

	CrossReference(EObject owner, EReference feature, EAObjectType eaObjectType, String id, String targetName, String eaLanguage) {
		this(owner, feature, eaObjectType, parseInteger(id), targetName, eaLanguage);
	}
	
	/**
	 * GUID-typed IDs go to the GUID constructor; other IDs use their element type and numeric id.
	 */
	static CrossReference fromIds(EObject owner, EReference feature, IDs ids) {
		if (ids instanceof IDs.GUID) {
			return new CrossReference(owner, feature, ids.guid);
		} else {
			return new CrossReference(owner, feature, ids);
		}
	}

	CrossReference(EObject owner, EReference feature, IDs ids) {
		this(owner, feature, ids.eaElementType, Integer.valueOf(ids.id));
	}

	CrossReference(EObject owner, EReference feature, IDs.GUID guid) {
		this(owner, feature, guid.guid);
	}

	/**
	 * An invalid id is accepted here only when a target name is given, so name lookup can take its
	 * place.
	 */
	CrossReference(EObject owner, EReference feature, EAObjectType eaObjectType, Integer id, String targetName, String eaLanguage) {
		this(owner, feature, null, eaObjectType, id, targetName, eaLanguage);

		if (eaObjectType == null) {
			throw new IllegalArgumentException("EA object type must not be null");
		}

		if (!IDs.isValidId(id)) {
			if (EAFactoryHelper.nullOrEmpty(targetName)) {
				throw new IllegalArgumentException("Target name must not be null or empty");
			}
		}
	}

	/**
	 * Every other constructor ends here; owner and feature must be set, plus at least one of guid,
	 * id or target name.
	 */
	CrossReference(EObject owner, EReference feature, String guid, EAObjectType eaObjectType, Integer id, String targetName, String eaLanguage) {
		if (owner == null) {
			throw new IllegalArgumentException("Owner must not be null");
		}

		if (feature == null) {
			throw new IllegalArgumentException("Feature must not be null");
		}

		if (EAFactoryHelper.nullOrEmpty(guid) && !IDs.isValidId(id) && EAFactoryHelper.nullOrEmpty(targetName)) {
			throw new IllegalArgumentException("At least guid, id, or target name must not be null or empty (or 0)");
		}

		this.owner = owner;
		this.feature = feature;

		this.eaObjectType = eaObjectType;
		this.id = id;
		this.guid = guid;

		this.targetName = targetName;

		this.eaLanguage = eaLanguage;
	}

	// ---- Cross-reference resolution utilities ----

	boolean resolveCrossReference(EAFactoryContext context, Map<String,NamedElement> nameToTypeMap, Set<String> allTypeNames, boolean ignorePrimitiveTypeCase, Map<Element,List<EAXrefStereotypeApplication>> stApps) {
		// GUID lookup comes first, so a GUID wins over the id and name when both are present.
		if (!EAFactoryHelper.nullOrEmpty(guid)) {
			EObject target = context.getElementForGuid(guid);

			if (target != null) {
				return setTarget(target, context, stApps);
			}
			
			String umlType = StringExtractor.extractSpecialTypeFromGuid(guid);
			if (umlType != null) {
				// special type appended to guid => search for primitive type
				PrimitiveType umlTypeTarget = EAPrimitiveTypes.getPrimitiveTypeProxy(context, "<none>", umlType, ignorePrimitiveTypeCase);
				if (umlTypeTarget != null) {
					return setTarget(umlTypeTarget, context, stApps);
				}
			}
		}

		// ID lookup comes second and needs the object type together with the id.
		if (IDs.isValidId(id)) {
			EObject target = context.getObjectForId(eaObjectType, id);

			if (target != null) {
				return setTarget(target, context, stApps);
			} else {
				// known exceptions that are silently dropped
				if (UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT.equals(feature)) {
					if (eaObjectType == EAObjectType.CONNECTOR) {
						// EA uses links also to connect comments
						return true;
					}
				}
			}
		}

		if (!EAFactoryHelper.nullOrEmpty(targetName)) {
			// A trailing asterisk is stripped before lookup, so "int*" is looked up as "int" and a
			// pointer warning is reported; hasConst stays false, so only the asterisk message can
			// come out.
			boolean hasAsterisk = targetName.endsWith("*");
			boolean hasConst = false;
			String plainTargetName = hasAsterisk ? targetName.substring(0, targetName.length() - 1) : targetName;
			String typeNameMsg = getTypeModifierMessage(hasAsterisk, hasConst);

			if (!EAFactoryHelper.nullOrEmpty(eaLanguage)) {
				// Passing null as the plain name below skips setTarget's name-mismatch check for
				// primitive types.
				PrimitiveType target = EAPrimitiveTypes.getPrimitiveTypeProxy(context, eaLanguage, plainTargetName, ignorePrimitiveTypeCase);

				if (target != null) {
					if (hasAsterisk) {
						LoadErrorHandler.reportLoadXrefIssue(owner, feature, getTargetName(), false, typeNameMsg, context);
					}

					return setTarget(target, context, null, ignorePrimitiveTypeCase, stApps);
				}
			}

			// The name map is the fallback when there is no language or no primitive type matched.
			NamedElement target = nameToTypeMap.get(plainTargetName);

			if (target != null) {
				if (hasAsterisk) {
					LoadErrorHandler.reportLoadXrefIssue(owner, feature, getTargetName(), false, typeNameMsg, context);
				}

				return setTarget(target, context, plainTargetName, false, stApps);
			} else {
				// A name present in allTypeNames but absent from the map counts as ambiguous; it
				// is reported and returns true, so no proxy is created.
				if (allTypeNames.contains(plainTargetName)) {
					String msg = String.format("Could not resolve cross-reference to '%s' because it is not referenced by ID and there exist multiple elements of the same name.", plainTargetName);
					LoadErrorHandler.reportLoadXrefIssue(owner, feature, getTargetName(), true, msg, context);
					return true;
				}

				if ("void".equals(plainTargetName)) {
					return true;
				}
			}
		}

		// Unresolved: set a proxy object for GUIDs, with fallback to IDs
		if (!EAFactoryHelper.nullOrEmpty(guid)) {
			// A proxy is set, yet false is returned so the caller still sees the reference as
			// unresolved.
			setTarget(EAFactoryHelper.createProxy(feature.getEReferenceType(), context, guid), context, stApps);
			return false;
		} else if (IDs.isValidId(id)) {
			setTarget(EAFactoryHelper.createProxy(feature.getEReferenceType(), context, eaObjectType, id), context, stApps);
			return false;
		} else {
			// A name-only reference gives nothing to build a proxy from.
			return false;
		}
	}

	/**
	 * The only caller passes hasConst as false; the result is null when neither flag is set.
	 */
	private String getTypeModifierMessage(boolean hasAsterisk, boolean hasConst) {
		if (hasAsterisk && hasConst) {
			return String.format("Type has preceding 'const' and an asterisk (%s) - modeling pointers this way is not allowed in UML", targetName);
		} else if (hasAsterisk) {
			return String.format("Type has asterisk (%s) - but modeling pointers this way is not allowed in UML", targetName);
		} else if (hasConst) {
			return String.format("Type has preceding 'const' (%s) - modeling pointers this way is not allowed in UML", targetName);
		} else {
			return null;
		}
	}

	private boolean setTarget(EObject target, EAFactoryContext context, Map<Element,List<EAXrefStereotypeApplication>> stApps) {
		// Uses the full targetName, asterisk included, for the name check in the overload.
		return setTarget(target, context, targetName, false, stApps);
	}

	/**
	 * Returns true when the target is set, is already present, or a type mismatch has been
	 * reported; returns false when a list add is refused or an exception is caught.
	 */
	@SuppressWarnings("unchecked")
	private boolean setTarget(EObject target, EAFactoryContext context, String plainTargetName, boolean ignoreTypeCase, Map<Element,List<EAXrefStereotypeApplication>> stApps) {
		if (target == null) {
			throw new IllegalArgumentException("target must not be null!");
		}

		// target does not match the feature's type
		if (!feature.getEType().isInstance(target)) {

			// Element import & delegate resolution to imported element
			if (target instanceof ElementImport) {
				// eGet with resolve false reads the imported element without resolving it if it is
				// a proxy.
				Object importedElement = target.eGet(UMLPackage.Literals.ELEMENT_IMPORT__IMPORTED_ELEMENT, false);
				if (importedElement != null && feature.getEType().isInstance(importedElement)) {
					return setTarget((EObject) importedElement, context, stApps);
				}
			}

			// stereotype's referenced Type
			if (setStereotypeReferencedType(target, context, stApps)) {
				return true;
			}

			// else, issue warning:
			String msg = String.format("Failed to set cross reference because target is not of type '%s' but '%s': %s", feature.getEType().getName(), target.eClass().getName(), this);
			// The mismatch is only reported, and true is returned so the caller makes no proxy for
			// it.
			LoadErrorHandler.reportLoadXrefIssue(owner, feature, getTargetName(), true, msg, context);
			return true;
		}

		try {
			Object value = owner.eGet(feature);

			if (feature.isMany()) {
				if (!(value instanceof List)) {
					throw new IllegalStateException("Many-feature that is not a list: " + feature);
				}

				List<Object> list = (List<Object>) value;

				// Duplicates are skipped only for unique features; a non-unique list gets a second
				// copy.
				if (!target.eIsProxy()) {
					// simple case
					if (feature.isUnique() && list.contains(target)) {
						// already in there? fine.
						return true;
					} else {
						if (list.add(target)) {
							return true;
						} else {
							return false;
						}
					}
				} else {
					// proxies are added without uniqueness check
					if (list instanceof AbstractEList) {
						((AbstractEList<Object>) list).addUnique(target);
						return true;
					} else {
						// error case
						list.add(target);
					}
				}
			}

			// A list that is not an AbstractEList ends up here with value being the list itself,
			// which differs from target, so the exception below is caught and false is returned.
			if (value != null) {
				// Setting the same target twice is accepted; a different existing value throws,
				// which the catch turns into false.
				if (value == target) {
					return true;
				} else {
					throw new IllegalStateException("Feature '" + feature.getName() + "' already set: " + value);
				}
			} else {
				owner.eSet(feature, target);

				// name check
				if (target instanceof NamedElement && !EAFactoryHelper.nullOrEmpty(plainTargetName) && !target.eIsProxy()) {
					String elementName = ((NamedElement) target).getName();
					// Names of length 38 that begin with '{' and end with '}' are exempt; with
					// ignoreTypeCase, names that differ only by case are also accepted.
					if (!plainTargetName.equals(elementName)
							// exclude special names from checks (e.g. name-connectors use guids)
							&& !(plainTargetName.length() == 38 && (plainTargetName.charAt(0) == '{') && (plainTargetName.charAt(37) == '}'))
							&& !(ignoreTypeCase && plainTargetName.equalsIgnoreCase(elementName))) {
						String msg = String.format("Resolved element by guid or id does not match entered name: %s", this);
						LoadErrorHandler.reportLoadXrefIssue(owner, feature, getTargetName(), true, msg, context);
					}
				}

				return true;
			}
		} catch (Exception e) {
			// The exception is printed rather than passed on, and the method falls through to
			// false.
			e.printStackTrace();
		}

		return false;
	}

	private boolean setStereotypeReferencedType(EObject target, EAFactoryContext context, Map<Element,List<EAXrefStereotypeApplication>> allStApps) {
		// stereotype's referenced Type

		EClassifier type = feature.getEType();
		// Stereotype definitions are EClass instances, so other feature types cannot be stereotype
		// references.
		if (!(type instanceof EClass)) {
			return false;
		}
		// => may be a stereotype's Type reference (they're EClass instances)

		if (EAFactoryHelper.nullOrEmpty(allStApps)) {
			return false;
		}

		// Stereotype applications are keyed by the element they are applied to.
		List<EAXrefStereotypeApplication> targetStApps = allStApps.get(target);
		if (targetStApps == null) {
			return false;
		}

		// Picks the first application whose definition is the same object as the feature's type.
		EAXrefStereotypeApplication targetStApp = targetStApps.stream()
				.filter(stApp -> (type == stApp.stereotypeDefinition))
				.findFirst()
				.orElse(null);

		if (targetStApp == null) {
			return false;
		}

		// check that stereotype is allowed to be applied to type of target
		Collection<EClass> baseClasses = UMLProfileHelper.getStereotypeDefinitionBaseClasses((EClass) type);
		// Keeps only the base classes that the target is an instance of; if none remain, the
		// stereotype does not apply to this target.
		baseClasses.removeIf(baseClass -> !baseClass.isInstance(target));
		if (baseClasses.isEmpty()) {
			return false;
		}

		// Recurses with the stereotype application object in place of the original target.
		return setTarget(targetStApp.getStereotypeApplicationObject(), context, allStApps);
	}

	// ---- Debugging stuff ----

	public String getTargetName() {
		// The order here is name, id, GUID, which is the reverse of the resolution order.
		if (!EAFactoryHelper.nullOrEmpty(targetName)) {
			return EAFactoryHelper.nullOrEmpty(eaLanguage) ? targetName : targetName + " [" + eaLanguage + "]";
		} else if (IDs.isValidId(id)) {
			return eaObjectType.name + "(" + id + ")";
		} else if (!EAFactoryHelper.nullOrEmpty(guid)) {
			return guid;
		} else {
			throw new IllegalStateException("Missing fields - constructor should have checked that already!");
		}
	}

	@Override
	public String toString() {
		// Lists every identifier that is present, in GUID, id, name order, after the owner's
		// qualified text and feature name.
		List<String> segments = new ArrayList<>(3);
		if (!EAFactoryHelper.nullOrEmpty(guid)) segments.add(guid);
		if (IDs.isValidId(id))  segments.add(eaObjectType.name + "(" + id + ")");
		if (!EAFactoryHelper.nullOrEmpty(targetName)) segments.add(targetName + (EAFactoryHelper.nullOrEmpty(eaLanguage) ? "" : " [" + eaLanguage + "]"));

		return new StringBuilder()
				.append(UMLUtil.getQualifiedText(owner))
				.append('.').append(feature.getName())
				.append(" -> ")
				.append(JoinStr.join(segments))
				.toString();
	}
	
	// ---- Fields ----

	final EObject owner;
	/**
	 * The reference on owner that receives the target; its isMany decides whether the target is
	 * added to a list or set with eSet.
	 */
	final EReference feature;

	final EAObjectType eaObjectType;
	final Integer id;
	final String guid;

	/**
	 * May end with "*"; the resolution strips it for lookup but keeps it for messages.
	 */
	final String targetName;
	
	final String eaLanguage; // nullable, non-mandatory
}
