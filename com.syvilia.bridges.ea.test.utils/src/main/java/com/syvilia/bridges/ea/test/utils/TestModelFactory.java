/*
 * Builds UML test fixtures with the Eclipse UML2 API: it loads profiles from a resource set, looks
 * up and applies stereotypes, fills their non-association attributes with sample values, and
 * assembles packages, connectors, parts, ports, constraints and dependencies. Elements come from
 * TestFactory.newElement and are then added to owners that the caller passes in, so the caller's
 * elements must already sit in a package. For stereotype work they must also sit in a resource
 * within a resource set. Applying a stereotype by name goes getStereotype, then loadProfile, then
 * applies the profile, then the overload that sets attribute values through getAValue. Connector
 * creation dispatches on ConnectorEndKind to helpers that add new classes to the classifier's
 * nearest package.
 */
package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.EncapsulatedClassifier;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.OperationOwner;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Assert;

/** Factory class for test objects used by EA bridge. Only to be used by tests of the EA bridge and related projects. 
 */
public class TestModelFactory {

	/** Returns the stereotype of the profile at the given URI whose name equals the given name, or else the only one whose name contains it (case-insensitive) */
	public static Stereotype getStereotype(String aDisplayName, ResourceSet resourceSet, URI profileUri, Integer optionalExpectedNumberOfStereotypesInProfile) {
		// Loading fails the test through an assertion if the profile resource stays empty even
		// after URI normalization.
		Profile p = loadProfile(resourceSet, profileUri);
		if (optionalExpectedNumberOfStereotypesInProfile != null) {
			// Checked only when a count is given; the test fails if the profile owns a different
			// number of stereotypes than expected.
			Assert.assertEquals("Two stereotypes expected - please adjust test logic to fit " + p.getOwnedStereotypes().size() + " stereotypes", optionalExpectedNumberOfStereotypesInProfile.intValue(), p.getOwnedStereotypes().size());
		}
		// Names that matched neither way; they are used only to list the alternatives in the
		// not-found message.
		List<String> stereotypesWithAnyDisplayName = new LinkedList<String>();
		List<String> stereotypesWithDisplayName    = new LinkedList<String>();
		Stereotype stereotypeWithDisplayName       = null;
		for (Stereotype s : p.getOwnedStereotypes()) {
			// Both sides are lowercased, so an exact match ignores case and returns at once, even
			// if partial matches were seen earlier. Example: searching "port" among "FlowPort" and
			// "Port" returns "Port". Among "FlowPort" and "ProxyPort" alone, it collects two
			// partial matches and throws.
			if (s.getName().toLowerCase().equals(aDisplayName.toLowerCase())) {
				// exact match
				return s;
			}
			else if (s.getName().toLowerCase().contains(aDisplayName.toLowerCase())) {
				// partial match
				stereotypesWithDisplayName.add(s.getName());
				// Keeps the last partial match; it is returned only if no other stereotype also
				// contains the search text.
				stereotypeWithDisplayName = s;
			}
			else {
				// no match
				stereotypesWithAnyDisplayName.add(s.getName());					
			}
		}
		// Null here means there was no partial match, because an exact match would already have
		// returned.
		if (stereotypeWithDisplayName == null) {
			throw new IllegalArgumentException("Could not find stereotype whose name contains '" + aDisplayName + "'.\n" +
					"Available stereotypes: " + stereotypesWithAnyDisplayName);
		}
		else if (stereotypesWithDisplayName.size() > 1) {
			throw new IllegalArgumentException("Multiple stereotypes found with substring '" + aDisplayName + "': " + stereotypesWithDisplayName);
		}
		return stereotypeWithDisplayName;
	}

	/** Load profile from resource set with given URI. */
	public static Profile loadProfile(ResourceSet resourceSet, URI profileUri) {
		// The second argument makes the resource set load the resource on demand.
		Resource profileResource = resourceSet.getResource(profileUri, true);
		if (profileResource == null || profileResource.getContents().isEmpty()) {
			// The retry uses the URI as mapped by the global URIConverter. It runs only when the
			// first attempt gives no resource or an empty one.
			URI normalizedUri = URIConverter.INSTANCE.normalize(profileUri);
			profileResource = resourceSet.getResource(normalizedUri, true);
			// Fails the test and reports both the given and the normalized URI.
			Assert.assertFalse("Could not load test profile - check plugin setup!\n" 
					  + "Profile URI: "            + profileUri.toString() + "\n"
					  + "Normalized Profile URI: " + normalizedUri.toString(), 
						profileResource.getContents().isEmpty());
		}
		// Assumes the first root object of the resource is the Profile; any other root makes the
		// cast throw ClassCastException.
		return (Profile) profileResource.getContents().get(0);
	}

	/** Load stereotype for given stereotype display name from resource at URI from resource set of given base element and apply it to the same base element */
	public static Stereotype applyStereotype(Element base, String sterotypeName, URI profileUri, Integer optionalExpectedNumberOfStereotypesInProfile) {
		// base.eResource() is null for an element outside any resource, so base must already be
		// contained in a resource that belongs to a resource set.
		Stereotype stereotype = TestModelFactory.getStereotype(sterotypeName, base.eResource().getResourceSet(), profileUri, optionalExpectedNumberOfStereotypesInProfile);
		// The owning profile is applied to the base element's nearest package before the
		// stereotype itself is applied.
		base.getNearestPackage().applyProfile(stereotype.getProfile());
		applyStereotype(base, stereotype);
		return stereotype;
	}

	/** Apply stereotype to base element, if stereotype is applicable to base element; initialize non-association stereotype attributes to non-default values */
	public static <T extends Element> T applyStereotype(T base, Stereotype stereotype) {
		// When the helper reports the stereotype as not applicable, nothing is applied and the
		// method throws IllegalArgumentException.
		if (UMLProfileHelper.isStereotypeApplicable(base, stereotype)) {
			base.applyStereotype(stereotype);
			// initialize stereotype properties that are not association ends
			for (Property attr : stereotype.getAllAttributes()) {
				// Attributes that are ends of an association are left at their defaults; only
				// plain attributes receive a sample value.
				if (attr.getAssociation() == null) {
					// getAValue throws for unsupported attribute types, which aborts the loop
					// after the stereotype has already been applied.
					Object aValueForType = getAValue(attr.getType());
					// A single-valued attribute is set even when the sample value is null, as it
					// is for Element or ValueSpecification types.
					if (!attr.isMultivalued()) {
						// handle single-valued stereotype attribute values
						base.setValue(stereotype, attr.getName(), aValueForType);
					}
					else {
						// handle multi-valued stereotype attribute values
						if (aValueForType != null) {
							@SuppressWarnings("unchecked")
							List<Object> list = (List<Object>) base.getValue(stereotype, attr.getName());
							list.add(aValueForType);
						}
					}
				}
			}
		}
		else {
			throw new IllegalArgumentException("Stereotype " + stereotype.getName() + " is not applicable (profile application missing? does meta type match?) to:\n" + base);
		}
		return base;
	}

	/** Get a non-default value for given type - e.g. the last literal of an enum */ 
	public static Object getAValue(Type type) {
		if (type instanceof Enumeration) {
			Enumeration enum_ = (Enumeration) type;
			// Picks the last owned literal; with three literals that is index 2. An enumeration
			// without literals makes get(-1) throw IndexOutOfBoundsException.
			return enum_.getOwnedLiterals().get(enum_.getOwnedLiterals().size()-1);
		}
		// Primitive types are recognised by name ignoring case, so both "Boolean" and "boolean"
		// yield TRUE.
		if (type instanceof PrimitiveType && type.getName().equalsIgnoreCase("boolean")) {
			return Boolean.TRUE;
		}
		if (type instanceof PrimitiveType && type.getName().equalsIgnoreCase("integer")) {
			return Integer.valueOf(42);
		}
		if (type instanceof PrimitiveType && type.getName().equalsIgnoreCase("string")) {
			return "any string";
		}
		// Metaclass-typed attributes get no sample: null is stored for single values and skipped
		// for lists.
		if (type instanceof org.eclipse.uml2.uml.Class && type.getName().equalsIgnoreCase("Element")) {
			return null;
		}
		if (type instanceof org.eclipse.uml2.uml.Class && type.getName().equalsIgnoreCase("ValueSpecification")) {
			return null;
		}
		// Every other type aborts stereotype initialisation, naming the type that needs a sample
		// value.
		throw new UnsupportedOperationException("Please provide a default value for type: " + type.getName() + " -> " + type);
	}

	/** Create nested package with class and with one reception. */
	public static org.eclipse.uml2.uml.Package createPackageWithClassAndReception(org.eclipse.uml2.uml.Package testPackage) {
		// A null stereotype means the owner stays unstereotyped.
		return createPackageWithStereotypedOperationOwnerAndBehavioralFeature(testPackage, org.eclipse.uml2.uml.Class.class, Reception.class, null);
	}

	/** Create nested package with interface and with one operation. */
	public static org.eclipse.uml2.uml.Package createPackageWithInterfaceAndOperation(org.eclipse.uml2.uml.Package testPackage) {
		return createPackageWithStereotypedOperationOwnerAndBehavioralFeature(testPackage, Interface.class, Operation.class, null);
	}

	/** Create nested package with stereotyped interface and with one operation. */
	public static org.eclipse.uml2.uml.Package createPackageWithStereotypedInterfaceAndOperation(org.eclipse.uml2.uml.Package testPackage, Stereotype interfaceStereotype) {
		return createPackageWithStereotypedOperationOwnerAndBehavioralFeature(testPackage, Interface.class, Operation.class, interfaceStereotype);
	}

	/** Create nested package "copyPackage" containing an operation owner with one behavioral feature, optionally stereotyping the owner. */
	private static org.eclipse.uml2.uml.Package createPackageWithStereotypedOperationOwnerAndBehavioralFeature
		(org.eclipse.uml2.uml.Package testPackage, Class<? extends EObject> testOperationOwnerClass, Class<? extends BehavioralFeature> testBehavioralFeatureClass,
		 Stereotype interfaceStereotype) {
		// The nested package is always named "copyPackage". The owner and feature are named "copy"
		// plus the simple class name, for example "copyInterface" and "copyOperation".
		org.eclipse.uml2.uml.Package nestedTesttestPackage = TestFactory.newElement(org.eclipse.uml2.uml.Package.class, "copy" + "Package");
		// The cast requires the given class to create an OperationOwner such as a Class or
		// Interface.
		OperationOwner operationOwner       = (OperationOwner)     TestFactory.newElement(testOperationOwnerClass,   "copy" + testOperationOwnerClass  .getSimpleName());
		BehavioralFeature behavioralFeature = (BehavioralFeature) TestFactory.newElement(testBehavioralFeatureClass, "copy" + testBehavioralFeatureClass.getSimpleName());
		// An operation gets its own owner as return type, which works because Class and Interface
		// are both Types.
		if (behavioralFeature instanceof Operation) {
			((Operation) behavioralFeature).setType((Type) operationOwner);
		}
		behavioralFeature.setVisibility(VisibilityKind.PUBLIC_LITERAL);
		// The nested package is attached to the caller's package before the stereotype step, so
		// that getModel below can find an enclosing model.
		testPackage.getPackagedElements().add(nestedTesttestPackage);
		// A Reception can only be paired with a Class owner because of this cast; every other
		// feature is treated as an Operation.
		if (behavioralFeature instanceof Reception) {
			((org.eclipse.uml2.uml.Class) operationOwner).getOwnedReceptions().add((Reception) behavioralFeature);
		}
		else {
			operationOwner.getOwnedOperations().add((Operation) behavioralFeature);
		}
		nestedTesttestPackage.getPackagedElements().add((PackageableElement) operationOwner);
		if (interfaceStereotype != null) {
			// The profile is applied to the enclosing Model when there is one, otherwise to the
			// nested package itself.
			org.eclipse.uml2.uml.Package pkg = nestedTesttestPackage.getModel();
			if (pkg == null) {
				pkg = nestedTesttestPackage;
			}
			pkg.applyProfile(interfaceStereotype.getProfile());
			applyStereotype((Element) operationOwner, interfaceStereotype);
		}
		// Returns the caller's package, which now contains the nested one, not the nested package.
		return testPackage;
	}

	/** Factory method creating a connector of given kind in given test classifier. */
	public static Connector createConnector(EncapsulatedClassifier testClassifier, ConnectorEndKind kind1, ConnectorEndKind kind2) {
		// Example name: kinds PART and PORT give "connector_PART_PORT".
		String connectorName = "connector_" + kind1.name() + "_" + kind2.name();
		Connector connector = TestFactory.newElement(Connector.class, connectorName);
		// Each end builds its own new part or port, so two ends of the same kind connect distinct
		// elements.
		ConnectorEnd connectorEnd1 = createConnectorEnd(testClassifier, kind1);
		ConnectorEnd connectorEnd2 = createConnectorEnd(testClassifier, kind2);
		connector.getEnds().add(connectorEnd1);
		connector.getEnds().add(connectorEnd2);
		testClassifier.getOwnedConnectors().add(connector);
		return connector;
	}

	/** Factory method creating connector end of given kind in given test classifier. */
	private static ConnectorEnd createConnectorEnd(EncapsulatedClassifier testClassifier, ConnectorEndKind kind) {
		ConnectorEnd connectorEnd = TestFactory.newElement(ConnectorEnd.class);
		switch (kind) {
		case PART:
			return configurePartConnectorEnd(testClassifier, connectorEnd);
		case PORT:
			return configurePortConnectorEnd(testClassifier, connectorEnd);
		case PARTPORT:
			return configurePartPortConnectorEnd(testClassifier, connectorEnd);
		case PARTPARTPORT:
			return configurePartPartPortConnectorEnd(testClassifier, connectorEnd);
		default:
			// Unreachable for the four current constants; a newly added kind must get its own case
			// here.
			throw new UnsupportedOperationException("Unknown kind: " + kind);
		}
	}

	/** Configure connector end for kind port. */
	private static ConnectorEnd configurePortConnectorEnd(EncapsulatedClassifier testClassifier, ConnectorEnd connectorEnd) {
		// -> new port p1
		Port p1 = TestFactory.newElement(Port.class);
		// The port is owned directly by the classifier and has no type.
		testClassifier.getOwnedPorts().add(p1);
		connectorEnd.setRole(p1);
		return connectorEnd;
	}

	/** Configure connector end for kind part. */
	private static ConnectorEnd configurePartConnectorEnd(EncapsulatedClassifier testClassifier, ConnectorEnd connectorEnd) {
		// -> new part p2
		connectorEnd.setRole(createPart(testClassifier));
		return connectorEnd;
	}

	/** Configure connector end for kind partport. */
	private static ConnectorEnd configurePartPortConnectorEnd(EncapsulatedClassifier testClassifier, ConnectorEnd connectorEnd) {
		// -> new part p3 and new port p4 (from part type)
		Property p3 = createPart(testClassifier);
		// The cast holds because createPart always types the part with a new Class, which is an
		// EncapsulatedClassifier.
		EncapsulatedClassifier p3type = (EncapsulatedClassifier) p3.getType();
		Port p4 = TestFactory.newElement(Port.class);
		p3type.getOwnedPorts().add(p4);
		connectorEnd.setRole(p4);
		// partWithPort records which part the port is reached through, since the port belongs to
		// the part's type and not to the classifier.
		connectorEnd.setPartWithPort(p3);
		return connectorEnd;
	}

	/** Create a new part. */
	private static Property createPart(EncapsulatedClassifier testClassifier) {
		org.eclipse.uml2.uml.Class p2type = TestFactory.newElement(org.eclipse.uml2.uml.Class.class);
		// The part's type is a new unnamed Class placed in the classifier's nearest package.
		// Composite aggregation marks the property as a part.
		testClassifier.getNearestPackage().getPackagedElements().add(p2type);
		Property p2 = TestFactory.newElement(Property.class);
		p2.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		p2.setType(p2type);
		testClassifier.getOwnedAttributes().add(p2);
		return p2;
	}

	/** Configure connector end for kind partpartport. */
	private static ConnectorEnd configurePartPartPortConnectorEnd(EncapsulatedClassifier testClassifier, ConnectorEnd connectorEnd) {
		// -> new part p5 inside new part p3 and new port p6 (from part type)
		Property p5 = createPartPart(testClassifier);
		// createPartPart returns the inner part, so the end's partWithPort is the inner part, and
		// the outer part only contains it.
		EncapsulatedClassifier p5type = (EncapsulatedClassifier) p5.getType();
		Port p6 = TestFactory.newElement(Port.class);
		p5type.getOwnedPorts().add(p6);
		connectorEnd.setRole(p6);
		connectorEnd.setPartWithPort(p5);
		return connectorEnd;
	}

	/** Factory method to create part within part. */
	private static Property createPartPart(EncapsulatedClassifier testClassifier) {
		org.eclipse.uml2.uml.Class p3type = TestFactory.newElement(org.eclipse.uml2.uml.Class.class);
		testClassifier.getNearestPackage().getPackagedElements().add(p3type);
		org.eclipse.uml2.uml.Class p5type = TestFactory.newElement(org.eclipse.uml2.uml.Class.class);
		testClassifier.getNearestPackage().getPackagedElements().add(p5type);
		Property p5 = TestFactory.newElement(Property.class);
		p5.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		p5.setType(p5type);
		// Resulting nesting: classifier owns part p3 of type p3type, p3type owns part p5 of type
		// p5type, and the port is later added to p5type.
		p3type.getOwnedAttributes().add(p5);
		Property p3 = TestFactory.newElement(Property.class);
		p3.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		p3.setType(p3type);
		testClassifier.getOwnedAttributes().add(p3);
		return p5;
	}

	/**
	 * Defines meta types of connector ends for connectors inside structured classifiers.
	 */
	public enum ConnectorEndKind {

		/** Connect port to port */
		PORT, 
		/** Connect part to part */
		PART, 
		/** Connect port within part to port */
		PARTPORT, 
		/** Connect port within part within part to port */
		PARTPARTPORT
	}

	/** Help class defining test profile creation parameters */
	public static class TestProfileCreationInfo {

		/** Profile name */
		public final String profileName;

		/** true: Create profile containing defect */
		public final boolean createWithDefect;

		/** list of stereotype names to create in test profile */
		public final List<String> stereotypeNames;
		
		/** Private constructor - use static factory methods for immutable instances */
		private TestProfileCreationInfo(String aProfileName, boolean aCreateWithDefect, String... someStereotypeNames) {
			super();
			profileName      = aProfileName;
			createWithDefect = aCreateWithDefect;
			// Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove
			// on stereotypeNames throws UnsupportedOperationException. Passing no names gives an
			// empty list.
			stereotypeNames  = Arrays.asList(someStereotypeNames);
		}

		/** Factory method creating info for profile containing a defect */
		public static TestProfileCreationInfo createDefect(String aProfileName, String... someStereotypeNames) {
			return new TestProfileCreationInfo(aProfileName, true, someStereotypeNames);
		}

		/** Factory method creating info for profile not containing a defect */
		public static TestProfileCreationInfo createValid(String aProfileName, String... someStereotypeNames) {
			return new TestProfileCreationInfo(aProfileName, false, someStereotypeNames);
		}
	}

	/**
	 * Creates a precondition on the operation. The name argument becomes the opaque expression
	 * body and the language argument its language.
	 */
	public static Constraint createPreCondition(Operation operation, String name, String language) {
		Constraint preCondition = prepareConstraint(operation, name, language);
		operation.getPreconditions().add(preCondition);
		return preCondition;
	}

	/**
	 * Same as the precondition builder, but adds the constraint to the operation's postconditions.
	 */
	public static Constraint createPostCondition(Operation operation, String name, String language) {
		Constraint postCondition = prepareConstraint(operation, name, language);
		operation.getPostconditions().add(postCondition);
		return postCondition;
	}

	/**
	 * Uses "Invariant" as the expression language.
	 */
	public static Constraint createConstraint(Element owner, String name) {
		return createConstraint(owner, name, "Invariant");
	}

	/**
	 * The third argument ends up as the opaque expression's language, not as a name. A Namespace
	 * owner keeps the rule itself; any other element puts it in its nearest package.
	 */
	public static Constraint createConstraint(Element owner, String name, String invariantName) {
		Constraint constraint = prepareConstraint(owner, name, invariantName);
		if (owner instanceof Namespace)
			((Namespace) owner).getOwnedRules().add(constraint);
		else
			owner.getNearestPackage().getOwnedRules().add(constraint);
		return constraint;
	}

	/**
	 * Body and language are each added once, so they pair up at index 0. The owner is recorded as
	 * the constrained element but is not made the container here.
	 */
	private static Constraint prepareConstraint(Element owner, String name, String language) {
		Constraint constraint = (Constraint) TestFactory.newElement(UMLPackage.Literals.CONSTRAINT);
		OpaqueExpression opaqueExpression = (OpaqueExpression) TestFactory.newElement(UMLPackage.Literals.OPAQUE_EXPRESSION);
		opaqueExpression.getBodies().add(name);
		opaqueExpression.getLanguages().add(language);
		constraint.setSpecification(opaqueExpression);
		constraint.getConstrainedElements().add(owner);
		return constraint;
	}

	/**
	 * The dependency is stored in the supplier's nearest package, not the client's.
	 */
	public static Dependency createDependency(NamedElement supplier, NamedElement client) {
		Dependency dependency = (Dependency) TestFactory.newElement(UMLPackage.Literals.DEPENDENCY);
		dependency.getSuppliers().add(supplier);
		dependency.getClients().add(client);
		supplier.getNearestPackage().getPackagedElements().add(dependency);
		return dependency;
	}

	/**
	 * Composite aggregation makes the named property a part of the component.
	 */
	public static Property createPart(Component owner, org.eclipse.uml2.uml.Class type, String name) {
		Property part = (Property) TestFactory.newElement(UMLPackage.Literals.PROPERTY, name);
		part.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		part.setType(type);
		owner.getOwnedAttributes().add(part);
		return part;
	}

	/**
	 * The port is composite and typed by the given type, and the encapsulated classifier owns it.
	 */
	public static Port createPort(EncapsulatedClassifier owner, Type type, String name) {
		Port port = (Port) TestFactory.newElement(UMLPackage.Literals.PORT, name);
		port.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		port.setType(type);
		owner.getOwnedPorts().add(port);
		return port;
	}

	public static Connector createConnector(StructuredClassifier owner, String name,
			Property partWithPort1, Property partWithPort2, ConnectableElement role1, ConnectableElement role2) {
		// Delegates building the connector and then makes the structured classifier its owner.
		Connector connector = createConnector(name, partWithPort1, partWithPort2, role1, role2);
		owner.getOwnedConnectors().add(connector);
		return connector;
	}
	
	public static Connector createConnector(String name,
			Property partWithPort1, Property partWithPort2, ConnectableElement role1, ConnectableElement role2) {
		Connector connector = (Connector) TestFactory.newElement(UMLPackage.Literals.CONNECTOR, name);

		// createEnd adds each end to the connector in order, so end1 is the first end and end2 the
		// second.
		ConnectorEnd end1 = connector.createEnd();
		ConnectorEnd end2 = connector.createEnd();

		// A null partWithPort leaves that end bound to its role alone, for example a part or a
		// port owned by the connector's owner.
		if (partWithPort1 != null) {
			end1.setPartWithPort(partWithPort1);
		}
		if (partWithPort2 != null) {
			end2.setPartWithPort(partWithPort2);
		}

		end1.setRole(role1);
		end2.setRole(role2);

		// Both ends are set to non-unique with multiplicity exactly 1..1.
		end1.setIsUnique(false);
		end2.setIsUnique(false);

		end1.setLower(1);
		end2.setLower(1);
		end1.setUpper(1);
		end2.setUpper(1);
		return connector;
	}

	public static ValueSpecification createLiteralString(String name) {
		// The given name is used both as the element name and as the literal's string value.
		org.eclipse.uml2.uml.LiteralString literalSting = (LiteralString) TestFactory.newElement(UMLPackage.Literals.LITERAL_STRING, name);
		literalSting.setValue(name);
		return literalSting;
	}


}
