/*
 * Tests the conversion of XML profile text into UML2 profiles inside a standalone resource set.
 * Each test gets a fresh set from setUp, converts PROFILE_XML or MDG_XML through
 * UMLProfileConverter, and then checks the resulting stereotypes, extensions, attributes and the
 * Ecore definition annotated on the profile. MDG_XML holds PROFILE_BODY unchanged as its first
 * profile, so the Devices expectations hold for both texts. Further tests cover resource URIs
 * derived from an EAFactoryContext, error messages for broken XML, the XPath helpers the
 * comparator relies on, and how literal text is turned into names.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileConverter.UMLProfileConverterException;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Converting XML profiles of EA into UML2 profiles, on the plain class path: the UML metamodel and
 * primitive types come from the UML2 resources jar through the resource set's pathmaps.
 */
public class UMLProfileConverterTest {

	/**
	 * A profile with two stereotypes: one extends Class and has two tagged values, one extends
	 * Property.
	 */
	private static final String PROFILE_BODY = ""
			+ "<UMLProfile profiletype=\"uml2\">\n"
			+ "  <Documentation id=\"6C4A1F2E\" name=\"Devices\" version=\"1.0\" notes=\"Profile for devices\"/>\n"
			+ "  <Content>\n"
			+ "    <Stereotypes>\n"
			+ "      <Stereotype name=\"device\" notes=\"A physical device\" isAbstract=\"false\">\n"
			+ "        <AppliesTo>\n"
			+ "          <Apply type=\"Class\">\n"
			+ "            <Property name=\"isActive\" value=\"true\"/>\n"
			+ "          </Apply>\n"
			+ "        </AppliesTo>\n"
			+ "        <TaggedValues>\n"
			+ "          <Tag name=\"vendor\" type=\"String\" description=\"Who builds it\" unit=\"\" values=\"\" default=\"ACME\"/>\n"
			+ "          <Tag name=\"slots\" type=\"Integer\" description=\"\" unit=\"\" values=\"\" default=\"4\"/>\n"
			+ "        </TaggedValues>\n"
			+ "      </Stereotype>\n"
			+ "      <Stereotype name=\"measured\" notes=\"\">\n"
			+ "        <AppliesTo>\n"
			+ "          <Apply type=\"Property\"/>\n"
			+ "        </AppliesTo>\n"
			+ "      </Stereotype>\n"
			+ "    </Stereotypes>\n"
			+ "  </Content>\n"
			+ "</UMLProfile>\n";

	/**
	 * Package-private because XMLProfileLoadTest writes this text into a repository table and into
	 * profile files. The text is ASCII only, so the ISO-8859-1 bytes from stream() read the same
	 * under the declared windows-1252 encoding.
	 */
	static final String PROFILE_XML = "<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n" + PROFILE_BODY;

	/**
	 * The second profile, Kinds, has an abstract stereotype base, a stereotype part that names
	 * base in baseStereotypes and repeats its risk tag, an untyped owners tag typed through
	 * TaggedValueTypes, and a stereotype with no AppliesTo.
	 */
	static final String MDG_XML = "<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n"
			+ "<MDG.Technology version=\"1.0\">\n"
			+ "  <Documentation id=\"TECH\" name=\"DeviceTech\" version=\"1.0\" notes=\"\"/>\n"
			+ "  <UMLProfiles>\n"
			+ PROFILE_BODY
			+ "<UMLProfile profiletype=\"uml2\">\n"
			+ "  <Documentation id=\"77\" name=\"Kinds\" version=\"1.0\"/>\n"
			+ "  <Content>\n"
			+ "    <Stereotypes>\n"
			+ "      <Stereotype name=\"base\" isAbstract=\"true\">\n"
			+ "        <TaggedValues>\n"
			+ "          <Tag name=\"risk\" type=\"enumeration\" values=\"High,Medium,Low,N/A\" default=\"Medium\"/>\n"
			+ "        </TaggedValues>\n"
			+ "      </Stereotype>\n"
			+ "      <Stereotype name=\"part\" baseStereotypes=\"Kinds%3A%3Abase\">\n"
			+ "        <AppliesTo><Apply type=\"attribute\"/><Apply type=\"Port\"/></AppliesTo>\n"
			+ "        <TaggedValues>\n"
			+ "          <Tag name=\"risk\" type=\"enumeration\" values=\"High,Low\"/>\n"
			+ "          <Tag name=\"owners\" type=\"\" values=\"\" default=\"\"/>\n"
			+ "          <Tag name=\"active\" type=\"boolean\" values=\"true,false\" default=\"false\"/>\n"
			+ "        </TaggedValues>\n"
			+ "      </Stereotype>\n"
			+ "      <Stereotype name=\"anything\"/>\n"
			+ "    </Stereotypes>\n"
			+ "    <TaggedValueTypes>\n"
			+ "      <TaggedValueType property=\"owners\" description=\"\" notes=\"Type=RefGUIDList;&#xA;Values=Class,Component;&#xA;\"/>\n"
			+ "    </TaggedValueTypes>\n"
			+ "  </Content>\n"
			+ "</UMLProfile>\n"
			+ "  </UMLProfiles>\n"
			+ "</MDG.Technology>\n";

	/**
	 * createContext puts the repository file here, so the expected profile URIs in the context
	 * tests are built from this folder as well.
	 */
	private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

	/**
	 * Recreated before every test, so profiles converted in one test never turn up in another
	 * test's set.
	 */
	private ResourceSet resourceSet;

	@Before
	public void setUp() {
		resourceSet = createResourceSet();
	}

	/**
	 * A resource set that finds the UML metamodel, libraries and profiles in the UML2 resources jar,
	 * set up as EAResourceUMLUtils.initStandaloneResourceSet does it outside Eclipse.
	 */
	static ResourceSet createResourceSet() {
		ResourceSet resourceSet = new ResourceSetImpl();
		// The global registries plus the local ones on this set let the pathmap URIs of the UML
		// metamodel and primitive types resolve from the jar.
		UMLResourcesUtil.initGlobalRegistries();
		UMLResourcesUtil.initLocalRegistries(resourceSet);
		return resourceSet;
	}

	@Test
	public void convertsStereotypesExtensionsAndAttributes() throws Exception {
		// With a null context, the resource URI is built from the folder and file name arguments
		// alone. The lookup name "devices" still finds the profile named Devices, so the name
		// match ignores case.
		Profile profile = new UMLProfileConverter(null).convertXmlProfile("devices", PROFILE_XML, resourceSet,
				"profiles", "Devices");

		assertNotNull(profile);
		assertEquals("Devices", profile.getName());
		assertTrue(profile.isDefined());
		assertSame(resourceSet, profile.eResource().getResourceSet());
		// The URI is folder + "/" + file name + ".profile.uml", and it stays relative because
		// there is no context.
		assertEquals(URI.createURI("profiles/Devices.profile.uml"), profile.eResource().getURI());
		// Stereotypes keep the order of the XML.
		assertEquals(Arrays.asList("device", "measured"), names(profile.getOwnedStereotypes()));

		Stereotype device = profile.getOwnedStereotype("device");
		assertTrue(!device.isAbstract());
		assertEquals(Arrays.asList("Class"), names(device.getExtendedMetaclasses()));
		// The extension is named metaclass_stereotype, here Class_device. The Property children of
		// Apply end up as details of the applies-to annotation, with the value kept as the string
		// "true".
		Extension extension = (Extension) profile.getOwnedType("Class_device");
		assertSame(device, extension.getStereotype());
		assertEquals("Class", extension.getMetaclass().getName());
		assertEquals("true", extension.getEAnnotation(UMLProfileConverter.ANNOTATION_SOURCE__APPLIES_TO)
				.getDetails().get("isActive"));
		assertEquals("A physical device", device.getOwnedComments().get(0).getBody());
		Property vendor = device.getOwnedAttribute("vendor", null);
		assertEquals("String", vendor.getType().getName());
		assertEquals("ACME", vendor.getDefault());
		// Each tag becomes an optional, single-valued attribute, [0..1].
		assertEquals(0, vendor.getLower());
		assertEquals(1, vendor.getUpper());
		assertEquals("Who builds it", vendor.getOwnedComments().get(0).getBody());
		Property slots = device.getOwnedAttribute("slots", null);
		assertEquals("Integer", slots.getType().getName());
		assertEquals("4", slots.getDefault());
		// The base_Class end of the extension comes first, followed by the tag attributes in XML
		// order.
		assertEquals(Arrays.asList("base_Class", "vendor", "slots"), names(device.getOwnedAttributes()));

		Stereotype measured = profile.getOwnedStereotype("measured");
		assertEquals(Arrays.asList("Property"), names(measured.getExtendedMetaclasses()));
		assertEquals(Arrays.asList("base_Property"), names(measured.getOwnedAttributes()));

		// the definition, as the loaders read it
		EPackage definition = UMLProfileHelper.getProfileDefinitionFromAnnotation(profile);
		assertNotNull(definition);
		EClass deviceDefinition = UMLProfilesRegistered.getStereotypeDefinition("device", definition);
		// assertSame requires the very UMLPackage literal, so the definition links to the
		// registered metamodel and not to a copy loaded through a pathmap.
		assertSame(UMLPackage.Literals.CLASS, ((EReference) deviceDefinition.getEStructuralFeature("base_Class")).getEReferenceType());
		assertEquals("String", ((EAttribute) deviceDefinition.getEStructuralFeature("vendor")).getEAttributeType().getName());
		assertEquals("Integer", ((EAttribute) deviceDefinition.getEStructuralFeature("slots")).getEAttributeType().getName());
		EClass measuredDefinition = UMLProfilesRegistered.getStereotypeDefinition("measured", definition);
		assertSame(UMLPackage.Literals.PROPERTY, ((EReference) measuredDefinition.getEStructuralFeature("base_Property")).getEReferenceType());
	}

	@Test
	public void appliedStereotypeHasTheTaggedValues() throws Exception {
		Profile profile = new UMLProfileConverter(null).convertXmlProfile("Devices", PROFILE_XML, resourceSet,
				"profiles", "Devices");
		// The model sits in the same resource set as the profile, so applyProfile refers to the
		// converted profile's resource.
		Resource modelResource = resourceSet.createResource(URI.createURI("model.uml"));
		Model model = UMLFactory.eINSTANCE.createModel();
		modelResource.getContents().add(model);
		org.eclipse.uml2.uml.Class printer = model.createOwnedClass("Printer", false);
		Property tray = printer.createOwnedAttribute("tray", null);
		model.applyProfile(profile);

		Stereotype device = profile.getOwnedStereotype("device");
		assertTrue(UMLProfileHelper.isStereotypeApplicable(printer, device));
		// tray is a Property, and device extends only Class, so the stereotype is not applicable
		// to it.
		assertTrue(!UMLProfileHelper.isStereotypeApplicable(tray, device));
		EObject application = printer.applyStereotype(device);
		assertNotNull(application);
		// Defaults come back typed from the Ecore definition: "ACME" as a String, and "4" for
		// slots as the Integer 4.
		assertEquals("ACME", printer.getValue(device, "vendor"));
		assertEquals(4, printer.getValue(device, "slots"));
		printer.setValue(device, "vendor", "Initech");
		assertEquals("Initech", printer.getValue(device, "vendor"));

		assertNotNull(tray.applyStereotype(profile.getOwnedStereotype("measured")));
	}

	@Test
	public void convertsAllProfilesOfAnMdgTechnologyIntoOneResource() throws Exception {
		UMLProfileConverter converter = new UMLProfileConverter(null);
		// Asking for one profile converts the whole technology. The resource is named after the
		// last argument, DeviceTech, not after the requested profile.
		Profile kinds = converter.convertXmlProfile("kinds", MDG_XML, resourceSet, "mdg.technologies", "DeviceTech");
		assertEquals("Kinds", kinds.getName());
		Resource resource = kinds.eResource();
		assertEquals(URI.createURI("mdg.technologies/DeviceTech.profile.uml"), resource.getURI());
		// The resource holds both profiles of the text, in XML order.
		assertEquals(Arrays.asList("Devices", "Kinds"), names(resource.getContents()));

		// the second profile of the technology comes from the same resource, without converting
		Profile devices = converter.convertXmlProfile("Devices", MDG_XML, resourceSet, "mdg.technologies", "DeviceTech");
		assertSame(resource, devices.eResource());
		// The text "not even XML" would fail to parse, so this passes only if the profile is taken
		// from the resource already at that URI.
		assertSame(kinds, converter.convertXmlProfile("Kinds", "not even XML", resourceSet, "mdg.technologies", "DeviceTech"));
		// No profile in the text is named Unknown, so the result is null instead of an exception.
		assertNull(converter.convertXmlProfile("Unknown", MDG_XML, resourceSet, "mdg.technologies", "OtherTech"));
	}

	@Test
	public void convertsGeneralizationsEnumerationsAndReferences() throws Exception {
		Profile kinds = new UMLProfileConverter(null).convertXmlProfile("Kinds", MDG_XML, resourceSet,
				"mdg.technologies", "DeviceTech");

		Stereotype base = kinds.getOwnedStereotype("base");
		Stereotype part = kinds.getOwnedStereotype("part");
		assertTrue(base.isAbstract());
		// The general comes from the baseStereotypes attribute of part.
		assertEquals(Arrays.asList(base), part.getGenerals());
		// "attribute" is EA's name of Property
		assertEquals(Arrays.asList("Property", "Port"), names(part.getExtendedMetaclasses()));
		// With two metaclasses, neither base end can be required, so the lower bound is 0.
		assertEquals(0, part.getOwnedAttribute("base_Property", null).getLower());

		// the tag repeated from the base stereotype is inherited, not owned twice
		assertNull(part.getOwnedAttribute("risk", null));
		Property risk = base.getOwnedAttribute("risk", null);
		// The enumeration is named after the tag with a Kind suffix, so risk gives RiskKind. Its
		// literals come from the values of base ("High,Medium,Low,N/A"), not from part's
		// "High,Low", and pass through toLiteralName.
		Enumeration riskKind = (Enumeration) risk.getType();
		assertEquals("RiskKind", riskKind.getName());
		assertEquals(Arrays.asList("High", "Medium", "Low", "NotAssigned"), names(riskKind.getOwnedLiterals()));
		assertEquals("Medium", risk.getDefault());

		Property owners = part.getOwnedAttribute("owners", null);
		// The owners tag declares no type. Its TaggedValueType notes give RefGUIDList with Values
		// Class,Component, and the test expects the first value, Class, as the type, with many
		// values.
		assertEquals("Class", owners.getType().getName());
		assertTrue(owners.isMultivalued());
		Property active = part.getOwnedAttribute("active", null);
		// The tag type "boolean" maps to the UML primitive Boolean, and its default stays the
		// string "false".
		assertEquals("Boolean", active.getType().getName());
		assertEquals("false", active.getDefault());

		// a stereotype without AppliesTo applies to any element
		assertEquals(Arrays.asList("Element"), names(kinds.getOwnedStereotype("anything").getExtendedMetaclasses()));

		EPackage definition = UMLProfileHelper.getProfileDefinitionFromAnnotation(kinds);
		EEnum riskKindDefinition = (EEnum) definition.getEClassifier("RiskKind");
		// The renamed literal NotAssigned keeps the source text N/A as its original name, which is
		// what loaders compare stored tagged values against.
		assertEquals("N/A", UMLUtilOriginalName.of(riskKindDefinition.getEEnumLiteral("NotAssigned")));
		EReference ownersDefinition = (EReference) UMLProfilesRegistered.getStereotypeDefinition("part", definition)
				.getEStructuralFeature("owners");
		// The reference tag also points to the registered UML metaclass itself, and isMany matches
		// the multivalued property.
		assertSame(UMLPackage.Literals.CLASS, ownersDefinition.getEReferenceType());
		assertTrue(ownersDefinition.isMany());
	}

	@Test
	public void derivesProfilesFromAnXmlFileIntoTheResourceSetOfTheContext() throws Exception {
		EAFactoryContext context = createContext("model.qea");
		// The XML file's URI gets profile.uml appended as a further extension, giving
		// /tmp/profiles/DeviceTech.xml.profile.uml.
		URI resourceUri = URI.createFileURI("/tmp/profiles/DeviceTech.xml").appendFileExtension("profile.uml");
		// The context's resource set is the test's resourceSet, because createContext added the
		// repository resource to it.
		List<Profile> profiles = new UMLProfileConverter(context).deriveEclipseProfilesFromEaXml(stream(MDG_XML), resourceUri);

		assertEquals(Arrays.asList("Devices", "Kinds"), names(profiles));
		for (Profile profile : profiles) {
			assertTrue(profile.isDefined());
		}
		// With loadOnDemand false, getResource finds only a resource that is already in the set,
		// so this shows the derived profiles were added there.
		Resource resource = resourceSet.getResource(resourceUri, false);
		assertSame(resource, profiles.get(0).eResource());
		assertSame(resource, profiles.get(1).eResource());
		// The test expects the set's URIConverter to report the derived resource's URI as
		// read-only.
		assertEquals(Boolean.TRUE, resourceSet.getURIConverter().getAttributes(resourceUri, null)
				.get(URIConverter.ATTRIBUTE_READ_ONLY));
		// converted once: a second call finds the resource
		assertEquals(profiles, new UMLProfileConverter(context).deriveEclipseProfilesFromEaXml(stream(MDG_XML), resourceUri));
	}

	@Test
	public void profilesOfTheRepositoryGetAResourceNextToIt() throws Exception {
		EAFactoryContext context = createContext("model.qea");
		// With a context, the resource goes next to the repository file. For TMP/model.qea and the
		// folder "profiles", the result is TMP/model.profiles/Devices.profile.uml.
		Profile profile = new UMLProfileConverter(context).convertXmlProfile("Devices", PROFILE_XML,
				context.getResourceSet(), "profiles", "Devices");
		assertEquals(URI.createFileURI(new File(TMP, "model.profiles/Devices.profile.uml").getAbsolutePath()),
				profile.eResource().getURI());
		Profile kinds = new UMLProfileConverter(context).convertXmlProfile("Kinds", MDG_XML,
				context.getResourceSet(), "mdg.technologies", "Device Tech");
		// The file name becomes a URI segment, so "Device Tech" is encoded as Device%20Tech.
		assertEquals(URI.createFileURI(new File(TMP, "model.mdg.technologies").getAbsolutePath()).appendSegment("Device%20Tech.profile.uml"),
				kinds.eResource().getURI());
	}

	@Test
	public void invalidXmlGivesTheConvertersError() {
		UMLProfileConverter converter = new UMLProfileConverter(null);
		// Turning the closing Stereotypes tag into a Stereotype tag leaves the elements
		// mismatched, so parsing fails partway through.
		String broken = PROFILE_XML.replace("</Stereotypes>", "</Stereotype>");

		UMLProfileConverterException fromString = assertThrows(UMLProfileConverterException.class,
				() -> converter.convertXmlProfile("Devices", broken, resourceSet, "profiles", "Devices"));
		// The message names the profile and the parse line.
		assertTrue(fromString.getMessage(), fromString.getMessage().startsWith("Invalid XML in XML profile 'Devices' (line "));
		// A failed conversion leaves no resource behind at the target URI.
		assertNull(resourceSet.getResource(URI.createURI("profiles/Devices.profile.uml"), false));

		UMLProfileConverterException fromFile = assertThrows(UMLProfileConverterException.class,
				() -> converter.deriveEclipseProfilesFromEaXml(stream("this is no XML"), URI.createURI("x.xml.profile.uml")));
		assertTrue(fromFile.getMessage(), fromFile.getMessage().startsWith("Invalid XML in x.xml"));

		// An empty stream is invalid XML too.
		assertThrows(UMLProfileConverterException.class, () -> converter.loadAndCheckEaXmlProfile(stream("")));
	}

	@Test
	public void loadsProfileNodesForTheComparator() throws Exception {
		UMLProfileConverter converter = new UMLProfileConverter(null);
		// The entry pairs the parsed document with its UMLProfile nodes, and a plain profile text
		// has exactly one.
		Map.Entry<Document, NodeList> single = converter.loadAndCheckEaXmlProfile(stream(PROFILE_XML));
		assertEquals(1, single.getValue().getLength());
		assertEquals("Devices", converter.getStringByXPath(single.getValue().item(0), UMLProfileConverter.XPathToGetProfileName));
		NodeList stereotypes = converter.getNodeListByXPath(single.getValue().item(0), UMLProfileConverter.XPathToStereotypes);
		assertEquals(2, stereotypes.getLength());
		// The tag XPath is relative to a stereotype node. The first stereotype, device, has two
		// Tag elements.
		assertEquals(2, converter.getNodeListByXPath(stereotypes.item(0), UMLProfileConverter.XPathToTagRelativeFromStereotype).getLength());

		Map.Entry<Document, NodeList> mdg = converter.loadAndCheckEaXmlProfile(stream(MDG_XML));
		assertEquals(2, mdg.getValue().getLength());
		// The model-name XPath is evaluated on the document and yields the technology's
		// Documentation name.
		assertEquals("DeviceTech", converter.getStringByXPath(mdg.getKey(), UMLProfileConverter.XPathToGetModelName));
		// general XPath expressions work as well
		assertEquals("Kinds", converter.getStringByXPath(mdg.getKey(), "//UMLProfile[2]/Documentation/@name"));

		// A document without UMLProfile elements gives an empty node list, not an error.
		assertEquals(0, converter.loadAndCheckEaXmlProfile(stream("<Other/>")).getValue().getLength());
		// Two profiles whose names differ only in case, Devices and devices, are rejected, which
		// fits the case-insensitive lookup by name.
		assertThrows(UMLProfileConverterException.class, () -> converter.loadAndCheckEaXmlProfile(
				stream(MDG_XML.replace("name=\"Kinds\"", "name=\"devices\""))));
	}

	@Test
	public void comparatorFindsNoDifferenceToTheConvertedProfile() throws Exception {
		Profile profile = new UMLProfileConverter(null).convertXmlProfile("Devices", PROFILE_XML, resourceSet,
				"profiles", "Devices");
		// The nodes come from a separate parse of the same text, so only content is compared, not
		// object identity.
		NodeList profileNodes = new UMLProfileConverter(null).loadAndCheckEaXmlProfile(stream(PROFILE_XML)).getValue();

		UMLProfileComparator comparator = new UMLProfileComparator(null);
		// An empty set means the comparator found no difference.
		assertEquals(Collections.emptySet(), comparator.compareProfiles(profileNodes.item(0), profile, null));
		// Destroying one tag attribute must produce exactly one message, naming stereotype and tag
		// as device.slots.
		profile.getOwnedStereotype("device").getOwnedAttribute("slots", null).destroy();
		assertEquals(Collections.singleton("EA stereotype property 'device.slots' not found in Eclipse profile."),
				comparator.compareProfiles(profileNodes.item(0), profile, null));
	}

	@Test
	public void convertsLiteralsThatAreNoNames() {
		// From these cases: surrounding blanks are trimmed, while inner blanks and '-' become '_'.
		// '<' and '>' become lt_ and _gt, '(' and ')' become _lbr_ and _rbr, and the whole text
		// N/A becomes NotAssigned.
		assertEquals("lt_none_gt", UMLProfileConverter.toLiteralName("<none>"));
		assertEquals("a_b_c", UMLProfileConverter.toLiteralName("a-b-c"));
		assertEquals("in_out", UMLProfileConverter.toLiteralName("in-out"));
		assertEquals("not_tested", UMLProfileConverter.toLiteralName("not tested"));
		assertEquals("NotAssigned", UMLProfileConverter.toLiteralName("N/A"));
		assertEquals("by_means_lbr_test_rbr", UMLProfileConverter.toLiteralName("by means(test)"));
		assertEquals("High", UMLProfileConverter.toLiteralName(" High "));
	}

	/**
	 * The context of an EA resource (not loaded) in the test's resource set.
	 */
	private EAFactoryContext createContext(String fileName) {
		// The repository resource is only added to the set, never loaded. Its file URI in TMP is
		// what the context tests derive profile locations from.
		EAResourceImpl eaResource = new EAResourceImpl(URI.createFileURI(new File(TMP, fileName).getAbsolutePath()));
		resourceSet.getResources().add(eaResource);
		return new EAFactoryContext(null, eaResource, eaResource.getURI(), true, null);
	}

	private static InputStream stream(String xml) {
		// For the ASCII test texts these bytes match the windows-1252 declaration, and stream("")
		// gives an empty stream.
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static List<String> names(List<? extends EObject> elements) {
		// Each element is cast to NamedElement, so only lists of named UML elements may be passed
		// in.
		return elements.stream().map(e -> ((NamedElement) e).getName()).collect(Collectors.toList());
	}

	/**
	 * The name of an Ecore literal as the tagged value loaders compare it.
	 */
	private static final class UMLUtilOriginalName {
		static String of(org.eclipse.emf.ecore.ENamedElement element) {
			// For a renamed Ecore element, this gives the name recorded from the UML source, here
			// "N/A" for the literal NotAssigned.
			return org.eclipse.uml2.uml.util.UMLUtil.UML2EcoreConverter.getOriginalName(element);
		}
	}
}
