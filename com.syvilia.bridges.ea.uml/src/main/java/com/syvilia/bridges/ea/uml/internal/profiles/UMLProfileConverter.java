package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.extensions.TransactionRunner;
import com.syvilia.bridges.ea.core.internal.resource.DelegatingUriConverter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.ExtensionEnd;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Converts the XML profiles of EA into defined UML2 profiles.
 * <p>
 * The XML is either a single profile (root element <code>UMLProfile</code>) or an MDG technology
 * (root element <code>MDG.Technology</code>) holding several profiles below <code>UMLProfiles</code>.
 * Each <code>UMLProfile</code> node becomes one {@link Profile}, named after its
 * <code>Documentation/@name</code>:
 * <ul>
 * <li>each <code>Content/Stereotypes/Stereotype</code> becomes a {@link Stereotype} (abstract if
 * <code>isAbstract</code> says so), generalizing the stereotypes named in <code>baseStereotypes</code>
 * (or <code>generalizes</code>),</li>
 * <li>each <code>AppliesTo/Apply/@type</code> becomes an {@link Extension} of the matching UML metaclass
 * (EA names are mapped by {@link #MISSING_APPLIED_TO_KNOWN_ONES}, unknown ones extend Element),</li>
 * <li>each <code>TaggedValues/Tag</code> becomes a stereotype property, typed by a UML primitive type
 * ({@link #UML_TYPE_MAP}), an enumeration of its <code>values</code> or a UML metaclass (references
 * to elements, see {@link #TAGGED_VALUE_TYPE_PATTERN} and {@link #METATYPE_MAP}).</li>
 * </ul>
 * The profiles are then defined ({@link UMLProfileDefiner#defineProfile(Profile)}) inside a read only
 * resource of the given resource set, so that stereotype applications can refer to them.
 * </p>
 * <p>
 * XML that cannot be parsed is reported as {@link UMLProfileConverterException}.
 * </p>
 */
public class UMLProfileConverter implements IUMLProfileConverterConstants {

	/**
	 * The error of the converter: the XML is not a well-formed document or none of its profiles
	 * could be converted. It is an IOException, as the XML usually comes from a file or a stream.
	 */
	public static class UMLProfileConverterException extends IOException {
		private static final long serialVersionUID = 1L;

		public UMLProfileConverterException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The file extension of the resources holding converted profiles, e.g. "Tech.xml.profile.uml".
	 */
	private static final String PROFILE_RESOURCE_EXTENSION = "profile.uml";

	private static final String DEFAULT_URI_PREFIX = "profiles";

	/**
	 * The metaclass extended by stereotypes whose AppliesTo names no metaclass of UML.
	 */
	private static final String DEFAULT_METACLASS = "Element";

	/**
	 * Same detail key as used by {@link UMLProfileDefiner} and read by the tagged value loaders.
	 */
	private static final String ANNOTATION_DETAIL__ORIGINAL_NAME = "originalName";

	/**
	 * Source of the annotation on an extension, which keeps the metaclass properties named by the
	 * Apply element (name to value).
	 */
	static final String ANNOTATION_SOURCE__APPLIES_TO = "http://com.syvilia.bridges.ea.uml/AppliesTo";

	private static final Set<String> UML_PRIMITIVE_TYPES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("Boolean", "Integer", "Real", "String", "UnlimitedNatural")));

	private static final String STRING_TYPE = "String";

	private static final Pattern LIST_SEPARATOR = Pattern.compile("[\\s,]+");

	private final EAFactoryContext context;

	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Only used without a context.
	 */
	private ResourceSet ownResourceSet;

	/**
	 * @param context
	 *            the context of the EA resource whose resource set gets the converted profiles; may
	 *            be null (XML and XPath access only, or a resource set of its own)
	 */
	public UMLProfileConverter(EAFactoryContext context) {
		this.context = context;
	}

	// --------------------------------------------------------------------
	// Conversion entry points
	// --------------------------------------------------------------------

	/**
	 * Converts the XML of a profile or an MDG technology (as stored in the EA repository) and returns
	 * the profile with the given name. All profiles of the XML go into one resource of the resource
	 * set, named after resourceName. If that resource already holds the profile, it is returned
	 * without converting again.
	 *
	 * @param profileName
	 *            the name of the profile to return (case insensitive)
	 * @param xmlContent
	 *            the XML of the profile or MDG technology
	 * @param resourceSet
	 *            the resource set, which gets the resource of the profiles
	 * @param uriPrefix
	 *            the kind of XML, e.g. "profiles" or "mdg.technologies"; part of the resource URI
	 * @param resourceName
	 *            the name of the resource, i.e. of the profile or of the MDG technology
	 * @return the defined profile or null if the XML contains no profile of this name
	 * @throws UMLProfileConverterException
	 *             if the XML cannot be parsed or the profile cannot be converted
	 */
	public Profile convertXmlProfile(String profileName, String xmlContent, ResourceSet resourceSet,
			String uriPrefix, String resourceName) throws UMLProfileConverterException {
		if (isEmpty(profileName) || xmlContent == null || resourceSet == null) {
			throw new IllegalArgumentException("Profile name, XML and resource set must be given: "
					+ profileName + ", " + resourceSet);
		}
		URI resourceUri = createProfileResourceUri(uriPrefix, isEmpty(resourceName) ? profileName : resourceName);

		Profile existingProfile = findProfile(getProfiles(resourceSet.getResource(resourceUri, false)), profileName);
		if (existingProfile != null) {
			return existingProfile;
		}

		Document document = parse(new InputSource(new StringReader(trimBeforeProlog(xmlContent))),
				"XML profile '" + profileName + "'");
		List<Element> profileNodes = getCheckedProfileNodes(document, "XML profile '" + profileName + "'");
		List<Profile> profiles = convertProfiles(profileNodes, resourceSet, resourceUri, profileName);
		return findProfile(profiles, profileName);
	}

	/**
	 * Converts all profiles of an XML profile file or MDG technology file. The profiles are put into
	 * one resource with the given URI in the resource set of the context, where they stay until that
	 * resource is unloaded; if that resource exists already, its profiles are returned.
	 *
	 * @param inputStream
	 *            the XML; not closed here
	 * @param resourceUri
	 *            the URI of the resource of the profiles, e.g. "Tech.xml.profile.uml"
	 * @return the defined profiles, maybe empty
	 * @throws IOException
	 *             if reading fails; {@link UMLProfileConverterException} if the XML cannot be parsed
	 *             or none of its profiles can be converted
	 */
	public List<Profile> deriveEclipseProfilesFromEaXml(InputStream inputStream, URI resourceUri) throws IOException {
		if (inputStream == null || resourceUri == null) {
			throw new IllegalArgumentException("Input stream and resource URI must be given: " + resourceUri);
		}
		ResourceSet resourceSet = getResourceSet();
		List<Profile> existingProfiles = getProfiles(resourceSet.getResource(resourceUri, false));
		if (!existingProfiles.isEmpty()) {
			return existingProfiles;
		}
		String source = resourceUri.trimFileExtension().toString();
		InputSource inputSource = new InputSource(inputStream);
		inputSource.setSystemId(source);
		Document document = parse(inputSource, source);
		List<Element> profileNodes = getCheckedProfileNodes(document, source);
		return convertProfiles(profileNodes, resourceSet, resourceUri, null);
	}

	/**
	 * Parses the XML and finds its profile nodes (see {@link #XPathsToUMLProfiles}); the names of the
	 * profiles must be unique.
	 *
	 * @param inputStream
	 *            the XML; not closed here
	 * @return the document (key) and its UMLProfile nodes (value; empty if it has none)
	 * @throws IOException
	 *             if reading fails; {@link UMLProfileConverterException} if the XML cannot be parsed
	 *             or names a profile twice
	 */
	public Map.Entry<Document, NodeList> loadAndCheckEaXmlProfile(InputStream inputStream) throws IOException {
		Document document = parse(new InputSource(inputStream), "XML profile");
		NodeList profileNodes = getProfileNodeList(document);
		checkProfileNames(asElementList(profileNodes), "XML profile");
		return new AbstractMap.SimpleImmutableEntry<>(document, profileNodes);
	}

	// --------------------------------------------------------------------
	// XML and XPath access
	// --------------------------------------------------------------------

	/**
	 * @return the string value of the XPath expression in the context of the node, e.g. an
	 *         attribute value; empty if nothing matches
	 */
	public String getStringByXPath(Node node, String xpathExpression) {
		List<Node> nodes = selectSimplePath(node, xpathExpression);
		if (nodes != null) {
			return nodes.isEmpty() ? "" : nodes.get(0).getTextContent();
		}
		try {
			return (String) xpath.evaluate(xpathExpression, node, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath expression: " + xpathExpression, e);
		}
	}

	/**
	 * @return the nodes selected by the XPath expression in the context of the node (in document
	 *         order)
	 */
	public NodeList getNodeListByXPath(Node node, String xpathExpression) {
		List<Node> nodes = selectSimplePath(node, xpathExpression);
		if (nodes != null) {
			return new ListNodeList(nodes);
		}
		try {
			return (NodeList) xpath.evaluate(xpathExpression, node, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath expression: " + xpathExpression, e);
		}
	}

	/**
	 * Evaluates the simple paths of the constants ("/A/B", "./A/B", "./A/@b") by walking the child
	 * elements: a general XPath evaluation visits the whole document each time, which is slow for
	 * the large MDG technologies.
	 *
	 * @return the selected nodes or null if the path is not such a simple path
	 */
	private static List<Node> selectSimplePath(Node node, String path) {
		if (node == null || path == null) {
			return null;
		}
		Node start;
		String relativePath;
		if (path.startsWith(DOT_SLASH)) {
			start = node;
			relativePath = path.substring(DOT_SLASH.length());
		} else if (path.startsWith(SLASH) && !path.startsWith(SLASH + SLASH)) {
			start = node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument();
			relativePath = path.substring(SLASH.length());
		} else {
			return null;
		}
		if (start == null || relativePath.isEmpty()) {
			return null;
		}
		String[] steps = relativePath.split(SLASH, -1);
		List<Node> current = Collections.singletonList(start);
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i];
			boolean isAttribute = step.startsWith("@");
			String name = isAttribute ? step.substring(1) : step;
			// anything but a plain name (predicates, axes, wildcards, functions) is left to XPath
			if (!name.matches("[A-Za-z_][\\w.\\-]*") || (isAttribute && i != steps.length - 1)) {
				return null;
			}
			List<Node> next = new ArrayList<>();
			for (Node parent : current) {
				if (isAttribute) {
					if (parent instanceof Element && ((Element) parent).hasAttribute(name)) {
						next.add(((Element) parent).getAttributeNode(name));
					}
				} else {
					for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
							next.add(child);
						}
					}
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * A node list over a java list.
	 */
	private static class ListNodeList implements NodeList {
		private final List<Node> nodes;

		ListNodeList(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public Node item(int index) {
			return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
		}

		@Override
		public int getLength() {
			return nodes.size();
		}
	}

	private Document parse(InputSource inputSource, String sourceDescription) throws UMLProfileConverterException {
		try {
			DocumentBuilder builder = createDocumentBuilder();
			return builder.parse(inputSource);
		} catch (SAXParseException e) {
			throw new UMLProfileConverterException("Invalid XML in " + sourceDescription
					+ " (line " + e.getLineNumber() + ", column " + e.getColumnNumber() + "): " + e.getMessage(), e);
		} catch (SAXException | ParserConfigurationException e) {
			throw new UMLProfileConverterException("Invalid XML in " + sourceDescription + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new UMLProfileConverterException("Could not read " + sourceDescription + ": " + e.getMessage(), e);
		}
	}

	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		// profiles never need external DTDs or entities; don't load them
		setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Without a handler of its own the parser prints every error to the console before
		// throwing it.
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) {
				// ignored
			}

			@Override
			public void error(SAXParseException exception) throws SAXException {
				throw exception;
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		return builder;
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// not supported by this parser
		}
	}

	/**
	 * XML stored in the repository may start with a byte order mark or blanks, which the parser does
	 * not accept before the XML declaration.
	 */
	private static String trimBeforeProlog(String xml) {
		int start = 0;
		while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) {
			start++;
		}
		return xml.substring(start);
	}

	/**
	 * The UMLProfile nodes of the first XPath of {@link #XPathsToUMLProfiles} that finds any.
	 */
	private NodeList getProfileNodeList(Document document) {
		NodeList profileNodes = null;
		for (String xpathToProfiles : XPathsToUMLProfiles) {
			profileNodes = getNodeListByXPath(document, xpathToProfiles);
			if (profileNodes.getLength() > 0) {
				return profileNodes;
			}
		}
		return profileNodes != null ? profileNodes : new ListNodeList(Collections.emptyList());
	}

	private List<Element> getCheckedProfileNodes(Document document, String sourceDescription) throws UMLProfileConverterException {
		List<Element> profileNodes = asElementList(getProfileNodeList(document));
		checkProfileNames(profileNodes, sourceDescription);
		return profileNodes;
	}

	private void checkProfileNames(List<Element> profileNodes, String sourceDescription) throws UMLProfileConverterException {
		List<String> profileNames = new ArrayList<>(profileNodes.size());
		for (Element profileNode : profileNodes) {
			String name = getStringByXPath(profileNode, XPathToGetProfileName);
			if (!isEmpty(name)) {
				profileNames.add(name);
			}
		}
		try {
			XMLProfileAnalyzer.checkForDuplicatedProfileNames(profileNames);
		} catch (RuntimeException e) {
			throw new UMLProfileConverterException(sourceDescription + ": " + e.getMessage(), e);
		}
	}

	private static List<Element> asElementList(NodeList nodeList) {
		List<Element> elements = new ArrayList<>(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i) instanceof Element) {
				elements.add((Element) nodeList.item(i));
			}
		}
		return elements;
	}

	private List<Element> getElementsByXPath(Node node, String xpathExpression) {
		return asElementList(getNodeListByXPath(node, xpathExpression));
	}

	/**
	 * @return the trimmed value of the attribute; empty if it is missing
	 */
	private static String getAttribute(Element element, XML_ATTR attribute) {
		return element.getAttribute(attribute.literal).trim();
	}

	// --------------------------------------------------------------------
	// Resources
	// --------------------------------------------------------------------

	private ResourceSet getResourceSet() {
		if (context != null && context.getResourceSet() != null) {
			return context.getResourceSet();
		}
		if (ownResourceSet == null) {
			ownResourceSet = new ResourceSetImpl();
		}
		return ownResourceSet;
	}

	/**
	 * Profiles from the repository get a URI next to the EA resource, e.g. for "model.eap" and the
	 * profile "MyProfile": "model.profiles/MyProfile.profile.uml". Without a context the URI is
	 * relative, e.g. "profiles/MyProfile.profile.uml".
	 */
	private URI createProfileResourceUri(String uriPrefix, String resourceName) {
		String prefix = isEmpty(uriPrefix) ? DEFAULT_URI_PREFIX : uriPrefix;
		String fileName = URI.encodeSegment(resourceName, false) + "." + PROFILE_RESOURCE_EXTENSION;
		URI eaUri = context == null ? null : context.getUri();
		if (eaUri == null) {
			return URI.createURI(prefix + SLASH + fileName);
		}
		return URI.createURI(eaUri.trimFragment().trimQuery().trimFileExtension().toString() + "." + prefix + SLASH + fileName);
	}

	/**
	 * @return the defined profiles among the contents of the resource
	 */
	private static List<Profile> getProfiles(Resource resource) {
		if (resource == null) {
			return Collections.emptyList();
		}
		List<Profile> profiles = new ArrayList<>();
		for (EObject content : resource.getContents()) {
			if (content instanceof Profile && ((Profile) content).isDefined()) {
				profiles.add((Profile) content);
			}
		}
		return profiles;
	}

	private static Profile findProfile(Collection<Profile> profiles, String profileName) {
		for (Profile profile : profiles) {
			if (profileName.equalsIgnoreCase(profile.getName())) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Runs the change like the loaders do: in an unprotected transaction if the resource set needs
	 * one.
	 */
	private void runInTransactionIfAvailable(ResourceSet resourceSet, Resource resource, Runnable runnable) {
		Object extensionManager = context == null ? null : context.getData(EAExtensionManager.DATA_KEY);
		TransactionRunner transactionRunner = extensionManager instanceof EAExtensionManager
				? ((EAExtensionManager) extensionManager).getTransactionRunner()
				: null;
		if (transactionRunner != null) {
			transactionRunner.runInUnprotectedTransaction(resourceSet, runnable);
			transactionRunner.setResourceNotDirty(resource);
		} else {
			runnable.run();
		}
	}

	// --------------------------------------------------------------------
	// Conversion
	// --------------------------------------------------------------------

	/**
	 * Converts and defines the profiles of the nodes into the resource with the given URI. Profiles
	 * that the resource holds already are kept as they are.
	 *
	 * @param requiredProfileName
	 *            if given, a failure to convert this profile is thrown and failures of the others
	 *            are only reported; if null, failures are thrown only when no profile succeeds
	 * @return the defined profiles
	 */
	private List<Profile> convertProfiles(List<Element> profileNodes, ResourceSet resourceSet, URI resourceUri,
			String requiredProfileName) throws UMLProfileConverterException {
		if (profileNodes.isEmpty()) {
			return Collections.emptyList();
		}
		UMLLibraries libraries = new UMLLibraries(resourceSet);

		Resource existingResource = resourceSet.getResource(resourceUri, false);
		Resource resource = existingResource != null
				? existingResource
				: UMLResource.Factory.INSTANCE.createResource(resourceUri);
		List<Profile> profiles = new ArrayList<>(getProfiles(existingResource));
		Exception firstFailure = null;
		String firstFailedProfile = null;

		for (Element profileNode : profileNodes) {
			String profileName = getStringByXPath(profileNode, XPathToGetProfileName).trim();
			if (isEmpty(profileName) || findProfile(profiles, profileName) != null) {
				continue;
			}
			try {
				ProfileBuilder builder = new ProfileBuilder(profileNode, profileName, libraries);
				Profile profile = builder.build();
				define(profile, resourceSet, resource, builder.originalLiteralNames);
				profiles.add(profile);
			} catch (Exception e) {
				if (requiredProfileName != null && requiredProfileName.equalsIgnoreCase(profileName)) {
					throw new UMLProfileConverterException("Could not convert profile '" + profileName + "' of "
							+ resourceUri + ": " + e.getMessage(), e);
				}
				if (firstFailure == null) {
					firstFailure = e;
					firstFailedProfile = profileName;
				}
				if (EABridgeActivator.DEBUG_MODE) {
					System.err.println("UMLProfileConverter.convertProfiles() could not convert profile '" + profileName
							+ "' of " + resourceUri + " with " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		}
		if (profiles.isEmpty() && firstFailure != null) {
			throw new UMLProfileConverterException("Could not convert profile '" + firstFailedProfile + "' of "
					+ resourceUri + ": " + firstFailure.getMessage(), firstFailure);
		}
		return profiles;
	}

	/**
	 * Adds the profile to the resource (and the resource, marked read only, to the resource set) and
	 * defines it there, so that its metaclasses and types resolve in the resource set. A profile
	 * that fails to be defined is removed again.
	 */
	private void define(Profile profile, ResourceSet resourceSet, Resource resource,
			Map<EnumerationLiteral, String> originalLiteralNames) {
		RuntimeException[] failure = new RuntimeException[1];
		runInTransactionIfAvailable(resourceSet, resource, () -> {
			boolean addedResource = resource.getResourceSet() == null;
			if (addedResource) {
				resourceSet.getResources().add(resource);
				DelegatingUriConverter.setDelegatingUriConverter(resourceSet, resource.getURI());
			}
			resource.getContents().add(profile);
			try {
				UMLProfileDefiner.defineProfile(profile);
				keepOriginalLiteralNames(profile, originalLiteralNames);
			} catch (RuntimeException e) {
				resource.getContents().remove(profile);
				if (addedResource && resource.getContents().isEmpty()) {
					resourceSet.getResources().remove(resource);
				}
				failure[0] = e;
			}
			resource.setModified(false);
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Tagged values hold the literals as written in EA, which the loaders match against the
	 * "originalName" of the enum literals of the definition.
	 */
	private static void keepOriginalLiteralNames(Profile profile, Map<EnumerationLiteral, String> originalLiteralNames) {
		for (Map.Entry<EnumerationLiteral, String> entry : originalLiteralNames.entrySet()) {
			ENamedElement eLiteral = profile.getDefinition(entry.getKey());
			if (eLiteral != null && !entry.getValue().equals(eLiteral.getName())) {
				EcoreUtil.setAnnotation(eLiteral, UMLProfileHelper.UML2_NS_URI_PROFILE_SOURCE,
						ANNOTATION_DETAIL__ORIGINAL_NAME, entry.getValue());
			}
		}
	}

	/**
	 * The UML metamodel and primitive types, as loaded into the resource set.
	 */
	private static class UMLLibraries {
		final Model metamodel;
		final Model primitiveTypes;

		UMLLibraries(ResourceSet resourceSet) throws UMLProfileConverterException {
			metamodel = loadModel(resourceSet, UMLResource.UML_METAMODEL_URI);
			primitiveTypes = loadModel(resourceSet, UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI);
		}

		private static Model loadModel(ResourceSet resourceSet, String uri) throws UMLProfileConverterException {
			try {
				Resource resource = resourceSet.getResource(URI.createURI(uri), true);
				Model model = (Model) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.MODEL);
				if (model != null) {
					return model;
				}
			} catch (RuntimeException e) {
				throw new UMLProfileConverterException("Could not load " + uri + ": " + e.getMessage(), e);
			}
			throw new UMLProfileConverterException("Could not load " + uri, null);
		}
	}

	/**
	 * Builds one profile from its UMLProfile node (not yet defined and not yet in a resource).
	 */
	private class ProfileBuilder {
		private final Element profileNode;
		private final String profileName;
		private final UMLLibraries libraries;
		private final Profile profile;
		/** stereotypes in document order, with all their nodes (a name may be given twice) */
		private final Map<Stereotype, List<Element>> stereotypeNodes = new LinkedHashMap<>();
		/** metaclasses each stereotype extends itself */
		private final Map<Stereotype, Set<org.eclipse.uml2.uml.Class>> extendedMetaclasses = new HashMap<>();
		/** tagged value type definitions by the name of the tag (or type) they are meant for */
		private final Map<String, List<String>> taggedValueTypeDefinitions = new HashMap<>();
		/** the values as written in EA of the literals whose names had to be converted */
		final Map<EnumerationLiteral, String> originalLiteralNames = new HashMap<>();

		ProfileBuilder(Element profileNode, String profileName, UMLLibraries libraries) {
			this.profileNode = profileNode;
			this.profileName = profileName;
			this.libraries = libraries;
			this.profile = org.eclipse.uml2.uml.UMLFactory.eINSTANCE.createProfile();
		}

		Profile build() {
			profile.setName(profileName);
			addComment(profile, getStringByXPath(profileNode, DOT_SLASH + XML_TAGS.documentation.literal + SLASH_AT + XML_ATTR.notes.literal));
			profile.createMetamodelReference(libraries.metamodel);
			readTaggedValueTypes();

			for (Element stereotypeNode : getElementsByXPath(profileNode, XPathToStereotypes)) {
				createStereotype(stereotypeNode);
			}
			for (Map.Entry<Stereotype, List<Element>> entry : stereotypeNodes.entrySet()) {
				for (Element stereotypeNode : entry.getValue()) {
					createGeneralizations(entry.getKey(), stereotypeNode);
				}
			}
			for (Map.Entry<Stereotype, List<Element>> entry : stereotypeNodes.entrySet()) {
				for (Element stereotypeNode : entry.getValue()) {
					for (Element applyNode : getElementsByXPath(stereotypeNode, XPathToApplyRelativeFromStereotype)) {
						createExtension(entry.getKey(), applyNode);
					}
				}
			}
			for (Stereotype stereotype : stereotypeNodes.keySet()) {
				// EA applies a stereotype without AppliesTo to any element
				if (!stereotype.isAbstract() && getExtendedMetaclasses(stereotype).isEmpty()) {
					createExtension(stereotype, getMetaclass(DEFAULT_METACLASS), null);
				}
			}
			// Parents get their properties first, so that a tag that a child repeats is recognized
			// as inherited.
			List<Stereotype> parentsFirst = new ArrayList<>(stereotypeNodes.keySet());
			parentsFirst.sort((s1, s2) -> Integer.compare(s1.allParents().size(), s2.allParents().size()));
			for (Stereotype stereotype : parentsFirst) {
				for (Element stereotypeNode : stereotypeNodes.get(stereotype)) {
					for (Element tagNode : getElementsByXPath(stereotypeNode, XPathToTagRelativeFromStereotype)) {
						createProperty(stereotype, tagNode);
					}
				}
			}
			return profile;
		}

		private void readTaggedValueTypes() {
			for (Element typeNode : getElementsByXPath(profileNode, XPathToTaggedValueTypes)) {
				String property = getAttribute(typeNode, XML_ATTR.property);
				if (isEmpty(property)) {
					continue;
				}
				for (XML_ATTR attribute : new XML_ATTR[] { XML_ATTR.metatype, XML_ATTR.notes, XML_ATTR.description }) {
					String definition = getAttribute(typeNode, attribute);
					if (!isEmpty(definition)) {
						taggedValueTypeDefinitions.computeIfAbsent(property, k -> new ArrayList<>()).add(definition);
					}
				}
			}
		}

		// ---------------------------- stereotypes ----------------------------

		private void createStereotype(Element stereotypeNode) {
			String name = getAttribute(stereotypeNode, XML_ATTR.name);
			if (isEmpty(name)) {
				return;
			}
			boolean isAbstract = isTrue(getAttribute(stereotypeNode, XML_ATTR.isabstract));
			Stereotype stereotype = profile.getOwnedStereotype(name);
			if (stereotype == null) {
				stereotype = profile.createOwnedStereotype(name, isAbstract);
				stereotypeNodes.put(stereotype, new ArrayList<>());
			}
			stereotypeNodes.get(stereotype).add(stereotypeNode);
			addComment(stereotype, getAttribute(stereotypeNode, XML_ATTR.notes));
		}

		private void createGeneralizations(Stereotype stereotype, Element stereotypeNode) {
			String generals = getAttribute(stereotypeNode, XML_ATTR.baseStereotype);
			if (isEmpty(generals)) {
				generals = getAttribute(stereotypeNode, XML_ATTR.generalizes);
			}
			for (String generalName : splitNameList(generals)) {
				Stereotype general = findStereotype(generalName);
				if (general == null) {
					if (EABridgeActivator.DEBUG_MODE) {
						System.err.println("UMLProfileConverter: base stereotype '" + generalName + "' of '"
								+ profileName + "::" + stereotype.getName() + "' is not part of the profile");
					}
				} else if (general != stereotype && !stereotype.getGenerals().contains(general)
						&& !general.allParents().contains(stereotype)) {
					stereotype.createGeneralization(general);
				}
			}
		}

		/**
		 * Names are separated by blanks or commas; each may be URL encoded and qualified by its
		 * profile, e.g. "MyProfile%3A%3ABase" stands for "Base".
		 */
		private List<String> splitNameList(String names) {
			List<String> result = new ArrayList<>();
			if (isEmpty(names)) {
				return result;
			}
			for (String entry : LIST_SEPARATOR.split(names.trim())) {
				if (entry.isEmpty()) {
					continue;
				}
				String name = decodeUrlEncodedString(entry);
				int separator = name.lastIndexOf("::");
				if (separator >= 0) {
					name = name.substring(separator + 2);
				}
				if (!name.isEmpty()) {
					result.add(name);
				}
			}
			return result;
		}

		private Stereotype findStereotype(String name) {
			Stereotype stereotype = profile.getOwnedStereotype(name);
			return stereotype != null ? stereotype : profile.getOwnedStereotype(name, true);
		}

		// ---------------------------- extensions ----------------------------

		private void createExtension(Stereotype stereotype, Element applyNode) {
			String eaMetaclass = getAttribute(applyNode, XML_ATTR.type);
			if (isEmpty(eaMetaclass)) {
				return;
			}
			org.eclipse.uml2.uml.Class metaclass = getMetaclass(eaMetaclass);
			if (metaclass == null) {
				if (EABridgeActivator.DEBUG_MODE) {
					System.err.println("UMLProfileConverter: stereotype '" + profileName + "::" + stereotype.getName()
							+ "' applies to '" + eaMetaclass + "', which is no UML metaclass; it extends "
							+ DEFAULT_METACLASS + " instead");
				}
				metaclass = getMetaclass(DEFAULT_METACLASS);
			}
			createExtension(stereotype, metaclass, applyNode);
		}

		/**
		 * Like the loader of EA's own stereotypes: the extension owns the stereotype's end, the
		 * stereotype owns the "base_&lt;metaclass&gt;" property. One extension per metaclass; with
		 * several, none is required.
		 */
		private void createExtension(Stereotype stereotype, org.eclipse.uml2.uml.Class metaclass, Element applyNode) {
			Set<org.eclipse.uml2.uml.Class> metaclasses = extendedMetaclasses.computeIfAbsent(stereotype, s -> new LinkedHashSet<>());
			String basePropertyName = "base_" + metaclass.getName();
			Property baseProperty = stereotype.getOwnedAttribute(basePropertyName, null);
			Extension extension;
			if (baseProperty == null) {
				extension = (Extension) profile.createOwnedType(metaclass.getName() + "_" + stereotype.getName(),
						UMLPackage.Literals.EXTENSION);
				ExtensionEnd extensionEnd = (ExtensionEnd) extension.createOwnedEnd("extension_" + stereotype.getName(),
						stereotype, UMLPackage.Literals.EXTENSION_END);
				extensionEnd.setAggregation(AggregationKind.COMPOSITE_LITERAL);
				stereotype.createOwnedAttribute(basePropertyName, metaclass).setAssociation(extension);
				metaclasses.add(metaclass);
				int lowerBound = metaclasses.size() > 1 ? 0 : 1;
				for (Property property : stereotype.getOwnedAttributes()) {
					if (property.getAssociation() instanceof Extension) {
						property.setLower(lowerBound);
					}
				}
			} else {
				extension = (Extension) baseProperty.getAssociation();
			}
			if (applyNode != null && extension != null) {
				for (Element propertyNode : getElementsByXPath(applyNode, XPathToPropertyRelativeFromApply)) {
					String name = getAttribute(propertyNode, XML_ATTR.name);
					if (!isEmpty(name)) {
						EAnnotation annotation = extension.getEAnnotation(ANNOTATION_SOURCE__APPLIES_TO);
						if (annotation == null) {
							annotation = extension.createEAnnotation(ANNOTATION_SOURCE__APPLIES_TO);
						}
						annotation.getDetails().put(name, propertyNode.getAttribute(XML_ATTR.value.literal));
					}
				}
			}
		}

		/**
		 * @return the metaclasses that the stereotype extends itself or through its generals
		 */
		private Set<org.eclipse.uml2.uml.Class> getExtendedMetaclasses(Stereotype stereotype) {
			Set<org.eclipse.uml2.uml.Class> metaclasses = new LinkedHashSet<>();
			metaclasses.addAll(extendedMetaclasses.getOrDefault(stereotype, Collections.emptySet()));
			for (org.eclipse.uml2.uml.Classifier parent : stereotype.allParents()) {
				metaclasses.addAll(extendedMetaclasses.getOrDefault(parent, Collections.emptySet()));
			}
			return metaclasses;
		}

		/**
		 * Maps an EA metaclass name to the metaclass of UML: first by the EA aliases, then by name,
		 * then by name ignoring case.
		 *
		 * @return the metaclass or null
		 */
		private org.eclipse.uml2.uml.Class getMetaclass(String eaName) {
			if (isEmpty(eaName)) {
				return null;
			}
			String trimmedName = eaName.trim();
			String mappedName = MISSING_APPLIED_TO_KNOWN_ONES.get(trimmedName.toLowerCase());
			String name = mappedName != null ? mappedName : trimmedName;
			Type type = libraries.metamodel.getOwnedType(name);
			if (!(type instanceof org.eclipse.uml2.uml.Class)) {
				type = libraries.metamodel.getOwnedType(name, true, UMLPackage.Literals.CLASS, false);
			}
			return type instanceof org.eclipse.uml2.uml.Class ? (org.eclipse.uml2.uml.Class) type : null;
		}

		// ---------------------------- properties ----------------------------

		private void createProperty(Stereotype stereotype, Element tagNode) {
			String name = getAttribute(tagNode, XML_ATTR.name);
			if (isEmpty(name) || name.startsWith("base_")) {
				return;
			}
			// a tag given twice, or repeated from a parent stereotype, is one property
			for (Property attribute : stereotype.getAllAttributes()) {
				if (name.equals(attribute.getName())) {
					return;
				}
			}
			PropertyType propertyType = resolvePropertyType(stereotype, name, tagNode);
			Property property = stereotype.createOwnedAttribute(name, propertyType.type);
			property.setLower(0);
			property.setUpper(propertyType.many ? LiteralUnlimitedNatural.UNLIMITED : 1);
			setDefault(property, getAttribute(tagNode, XML_ATTR.default_));
			addComment(property, getAttribute(tagNode, XML_ATTR.description));
		}

		/**
		 * The type of a tag: a reference type defined as "Type=RefGUID;..." by the tag, a UML
		 * primitive type, a reference type defined by a tagged value type of the tag's name (or
		 * type), an enumeration of its values, a metatype keyword, a UML metaclass; String
		 * otherwise.
		 */
		private PropertyType resolvePropertyType(Stereotype stereotype, String tagName, Element tagNode) {
			String type = getAttribute(tagNode, XML_ATTR.type);
			String metatype = getAttribute(tagNode, XML_ATTR.metatype);
			PropertyType referenceType = resolveRefGuidDefinition(Arrays.asList(metatype, type));
			if (referenceType != null) {
				return referenceType;
			}
			String typeKeyword = !isEmpty(type) ? type : metatype;
			String primitiveTypeName = UML_TYPE_MAP.get(typeKeyword.toLowerCase());
			if (primitiveTypeName != null) {
				return new PropertyType(getPrimitiveType(primitiveTypeName), false);
			}
			List<String> definitions = new ArrayList<>(taggedValueTypeDefinitions.getOrDefault(tagName, Collections.emptyList()));
			definitions.addAll(taggedValueTypeDefinitions.getOrDefault(type, Collections.emptyList()));
			referenceType = resolveRefGuidDefinition(definitions);
			if (referenceType != null) {
				return referenceType;
			}
			List<String> values = splitValues(getAttribute(tagNode, XML_ATTR.values));
			if (!values.isEmpty()) {
				return new PropertyType(getOrCreateEnumeration(stereotype, tagName, values), false);
			}
			if (!isEmpty(typeKeyword)) {
				String mappedName = METATYPE_MAP.get(typeKeyword);
				boolean many = typeKeyword.endsWith("List");
				if (mappedName != null) {
					return UML_PRIMITIVE_TYPES.contains(mappedName)
							? new PropertyType(getPrimitiveType(mappedName), false)
							: new PropertyType(getMetaclassOrDefault(mappedName), many);
				}
				if ("RefGUID".equalsIgnoreCase(typeKeyword)) {
					return new PropertyType(getMetaclass(DEFAULT_METACLASS), false);
				}
				org.eclipse.uml2.uml.Class metaclass = getMetaclass(typeKeyword);
				if (metaclass != null) {
					return new PropertyType(metaclass, false);
				}
			}
			return new PropertyType(getPrimitiveType(STRING_TYPE), false);
		}

		private PropertyType resolveRefGuidDefinition(List<String> definitions) {
			for (String definition : definitions) {
				PropertyType referenceType = resolveRefGuidDefinition(definition);
				if (referenceType != null) {
					return referenceType;
				}
			}
			return null;
		}

		/**
		 * A definition like "Type=RefGUIDList;Metatype=Class;Stereotypes=block;" types the tag by the
		 * UML metaclass of the referenced elements: the one named by Metatype or Values, or the one
		 * the named stereotypes extend; for several the most specific common one, e.g. Class for
		 * Class and Component. RefGUIDList makes it multi-valued. Line breaks and blanks of the
		 * definition are ignored.
		 *
		 * @return the type or null if this is no such definition
		 */
		private PropertyType resolveRefGuidDefinition(String definition) {
			if (isEmpty(definition)) {
				return null;
			}
			Matcher definitionMatcher = TAGGED_VALUE_TYPE_PATTERN.matcher(definition.replaceAll("\\s+", ""));
			if (!definitionMatcher.find()) {
				return null;
			}
			String typeDefinition = definitionMatcher.group();
			boolean many = typeDefinition.startsWith("Type=RefGUIDList");
			Set<String> metaclassNames = new LinkedHashSet<>();
			Matcher assignmentMatcher = NESTED_ASSIGNMENT_PATTERN.matcher(typeDefinition);
			while (assignmentMatcher.find()) {
				String key = assignmentMatcher.group(1);
				for (String value : assignmentMatcher.group(2).split(",")) {
					if (value.isEmpty()) {
						continue;
					}
					if ("Metatype".equals(key) || "Values".equals(key)) {
						String mappedName = METATYPE_MAP.get(value);
						if (mappedName != null && UML_PRIMITIVE_TYPES.contains(mappedName)) {
							return new PropertyType(getPrimitiveType(mappedName), many);
						}
						org.eclipse.uml2.uml.Class metaclass = getMetaclass(mappedName != null ? mappedName : value);
						metaclassNames.add(metaclass != null ? metaclass.getName() : DEFAULT_METACLASS);
					} else {
						Stereotype stereotype = findStereotype(value);
						Set<org.eclipse.uml2.uml.Class> metaclasses = stereotype == null
								? Collections.emptySet()
								: getExtendedMetaclasses(stereotype);
						if (metaclasses.isEmpty()) {
							metaclassNames.add(DEFAULT_METACLASS);
						}
						for (org.eclipse.uml2.uml.Class metaclass : metaclasses) {
							metaclassNames.add(metaclass.getName());
						}
					}
				}
			}
			return new PropertyType(getMetaclassOrDefault(getCommonMetaclassName(metaclassNames)), many);
		}

		/**
		 * @return the name of the most specific metaclass that all the named metaclasses conform to
		 */
		private String getCommonMetaclassName(Collection<String> metaclassNames) {
			List<EClass> eClasses = new ArrayList<>();
			for (String metaclassName : metaclassNames) {
				EClassifier eClassifier = UMLPackage.eINSTANCE.getEClassifier(metaclassName);
				if (!(eClassifier instanceof EClass)) {
					return DEFAULT_METACLASS;
				}
				eClasses.add((EClass) eClassifier);
			}
			if (eClasses.isEmpty()) {
				return DEFAULT_METACLASS;
			}
			List<EClass> candidates = new ArrayList<>(eClasses.get(0).getEAllSuperTypes());
			candidates.add(eClasses.get(0));
			EClass mostSpecific = null;
			for (EClass candidate : candidates) {
				boolean common = eClasses.stream().allMatch(e -> candidate == e || candidate.isSuperTypeOf(e));
				if (common && (mostSpecific == null
						|| candidate.getEAllSuperTypes().size() > mostSpecific.getEAllSuperTypes().size())) {
					mostSpecific = candidate;
				}
			}
			return mostSpecific == null ? DEFAULT_METACLASS : mostSpecific.getName();
		}

		private org.eclipse.uml2.uml.Class getMetaclassOrDefault(String name) {
			org.eclipse.uml2.uml.Class metaclass = getMetaclass(name);
			return metaclass != null ? metaclass : getMetaclass(DEFAULT_METACLASS);
		}

		private PrimitiveType getPrimitiveType(String name) {
			PrimitiveType primitiveType = (PrimitiveType) libraries.primitiveTypes.getOwnedType(name, false,
					UMLPackage.Literals.PRIMITIVE_TYPE, false);
			if (primitiveType == null) {
				throw new IllegalStateException("UML primitive type '" + name + "' not found in "
						+ UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI);
			}
			if (!profile.getImportedPackages().contains(libraries.primitiveTypes)) {
				profile.createPackageImport(libraries.primitiveTypes);
			}
			return primitiveType;
		}

		// ---------------------------- enumerations ----------------------------

		private List<String> splitValues(String values) {
			Set<String> result = new LinkedHashSet<>();
			if (!isEmpty(values)) {
				for (String value : values.split(",")) {
					if (!value.trim().isEmpty()) {
						result.add(value.trim());
					}
				}
			}
			return new ArrayList<>(result);
		}

		/**
		 * The enumeration is named after the tag (or by {@link #ENUMTYPE_MAP}) and shared by the
		 * tags of that name with the same values.
		 */
		private Enumeration getOrCreateEnumeration(Stereotype stereotype, String tagName, List<String> values) {
			List<String> literalNames = new ArrayList<>();
			for (String value : values) {
				String literalName = toLiteralName(value);
				if (!literalNames.contains(literalName)) {
					literalNames.add(literalName);
				}
			}
			String baseName = getEnumerationName(tagName);
			List<String> candidateNames = new ArrayList<>(Arrays.asList(baseName, baseName + "_" + stereotype.getName()));
			for (int i = 2; candidateNames.size() < 100; i++) {
				candidateNames.add(baseName + "_" + stereotype.getName() + i);
			}
			for (String candidateName : candidateNames) {
				Type existingType = profile.getOwnedType(candidateName);
				if (existingType == null) {
					Enumeration enumeration = profile.createOwnedEnumeration(candidateName);
					for (String value : values) {
						String literalName = toLiteralName(value);
						if (enumeration.getOwnedLiteral(literalName) == null) {
							EnumerationLiteral literal = enumeration.createOwnedLiteral(literalName);
							if (!literalName.equals(value)) {
								originalLiteralNames.put(literal, value);
							}
						}
					}
					return enumeration;
				}
				if (existingType instanceof Enumeration && literalNames.equals(getLiteralNames((Enumeration) existingType))) {
					return (Enumeration) existingType;
				}
			}
			throw new IllegalStateException("No name left for the enumeration of tag '" + tagName + "'");
		}

		private List<String> getLiteralNames(Enumeration enumeration) {
			List<String> names = new ArrayList<>();
			for (EnumerationLiteral literal : enumeration.getOwnedLiterals()) {
				names.add(literal.getName());
			}
			return names;
		}

		private String getEnumerationName(String tagName) {
			String mappedName = ENUMTYPE_MAP.get(tagName);
			if (mappedName == null) {
				for (Map.Entry<String, String> entry : ENUMTYPE_MAP.entrySet()) {
					if (entry.getKey().equalsIgnoreCase(tagName)) {
						mappedName = entry.getValue();
						break;
					}
				}
			}
			return mappedName != null ? mappedName : tagName;
		}

		// ---------------------------- values ----------------------------

		/**
		 * Sets the default of the tag, if it is a valid value of the property's type. For an
		 * enumeration it names the literal (as written in EA or converted).
		 */
		private void setDefault(Property property, String defaultValue) {
			if (isEmpty(defaultValue)) {
				return;
			}
			Type type = property.getType();
			String value = defaultValue;
			if (type instanceof Enumeration) {
				value = toLiteralName(defaultValue);
				if (((Enumeration) type).getOwnedLiteral(value) == null) {
					return;
				}
			} else if (type instanceof PrimitiveType) {
				value = toPrimitiveValue(type.getName(), defaultValue);
				if (value == null) {
					return;
				}
			} else {
				// references have no default
				return;
			}
			property.setDefault(value);
		}

		/**
		 * @return the value in the form of UML's literals or null if it is invalid
		 */
		private String toPrimitiveValue(String primitiveTypeName, String value) {
			try {
				switch (primitiveTypeName) {
				case "Boolean":
					if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
						return "true";
					}
					return "false".equalsIgnoreCase(value) || "0".equals(value) ? "false" : null;
				case "Integer":
					return String.valueOf(Integer.parseInt(value));
				case "Real":
					return String.valueOf(Double.parseDouble(value));
				case "UnlimitedNatural":
					return "*".equals(value) ? value : String.valueOf(Integer.parseInt(value));
				default:
					return value;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private void addComment(org.eclipse.uml2.uml.Element element, String body) {
			if (!isEmpty(body)) {
				element.createOwnedComment().setBody(body);
			}
		}
	}

	/**
	 * The type of a stereotype property and whether it is multi-valued.
	 */
	private static class PropertyType {
		final Type type;
		final boolean many;

		PropertyType(Type type, boolean many) {
			this.type = type;
			this.many = many;
		}
	}

	/**
	 * Literals that are no names in UML (see {@link #LITERAL_REGEX_RELPACEMENT}) are converted, e.g.
	 * "&lt;none&gt;" to "lt_none_gt" and "N/A" to "NotAssigned"; the first pattern that matches the
	 * whole literal applies.
	 */
	static String toLiteralName(String value) {
		String literal = value.trim();
		for (Map.Entry<Pattern, String> replacement : LITERAL_REGEX_RELPACEMENT.entrySet()) {
			Matcher matcher = replacement.getKey().matcher(literal);
			if (matcher.matches()) {
				return matcher.replaceAll(replacement.getValue());
			}
		}
		return literal;
	}

	private static String decodeUrlEncodedString(String entry) {
		try {
			return URLDecoder.decode(entry, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			// not URL encoded
			return entry;
		}
	}

	private static boolean isTrue(String flag) {
		return "true".equalsIgnoreCase(flag) || "1".equals(flag);
	}

	private static boolean isEmpty(String string) {
		return string == null || string.trim().isEmpty();
	}
}
