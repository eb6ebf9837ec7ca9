/*
 * Maps UML model elements that have no database key of their own (operation return parameters,
 * comments, connector ends, interactions, constraints, message ends and profile definitions) to
 * URI fragments built from the IDs or GUIDs of related elements, and maps such fragments back to
 * objects. getURIFragment tries its create helpers in a fixed order and returns the first non-null
 * fragment. resolve first checks the shared prefix and then tries its resolve helpers in turn,
 * each matching one pattern from the implemented interface. Each resolve helper first resolves the
 * related element through the main resolver and then walks from it to the wanted child, so
 * setMainResolver must be called before resolve sees a matching fragment. The factory context is
 * shared by both directions and supplies the ID and GUID lookups and the database access.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyResolver;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLProxyUriPatterns;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Resolves UML-specific lazy proxies whose URI fragments start with "com.syvilia.bridges.ea.uml".
 */
public class EAUMLProxyResolver implements IEAProxyResolver, IEAUMLProxyUriPatterns {
    
    
    /**
     * Source of the ID and GUID lookups used to build fragments, and of the database handle used
     * by the sequence port connector lookup; it never changes after construction.
     */
    private final EAFactoryContext context;
    /**
     * Resolves the related element named inside a fragment, such as an operation, connector,
     * package or owner. The resolve helpers call it without a null check.
     */
    private IEAMainProxyResolver mainProxyResolver;


    public EAUMLProxyResolver(EAFactoryContext context) {
        // Fails fast, because every create helper and isPortInteraction read from the context.
        if(context == null) throw new IllegalArgumentException("Context must not be null!");
        
        this.context = context;
    }


    @Override
    public void setMainResolver(IEAMainProxyResolver mainProxyResolver) {
        this.mainProxyResolver = mainProxyResolver;
    }


    /**
     * A null result means this resolver has no fragment for the object. The helpers test disjoint
     * UML types, except that a Property can only be handled by the connector end helper and a
     * Parameter only by the return parameter helper, so the order decides nothing beyond which
     * check runs first.
     */
    public String getURIFragment(EObject object) {
        String fragment;
        
        fragment = createReturnParamUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createCommentUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createConnectorEndUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createInteractionUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createConstraintUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createMessageEndUriFragment(object);
        if(fragment != null) return fragment;
        
        fragment = createProfileDefinitionUriFragment(object);
        if(fragment != null) return fragment;
        
        return null;
    }


    /**
     * A profile definition is an EPackage held in an EAnnotation of a Profile, keyed by the
     * profile's package ID. For example, ID 42 gives
     * "com.syvilia.bridges.ea.uml_profiledefinition_42".
     */
    private String createProfileDefinitionUriFragment(EObject object) {
        if(object instanceof EPackage) {
            EObject parent = object.eContainer();
            // The profile definition must sit directly in an annotation that is itself directly
            // owned by a Profile; packages nested deeper give no fragment.
            if(parent instanceof EAnnotation && parent.eContainer() instanceof Profile) {
                Integer profileId = context.getIdForPackage(parent.eContainer());
                // An ID that is missing or not valid gives null instead of a fragment, so the
                // object falls through to the next helper.
                if(IDs.isValidId(profileId)) {
                    return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("profiledefinition_").append(
                            profileId).toString();
                }
            }
        }
        return null;
    }


    /**
     * Only an operation's return result gets a fragment; other parameters give null. For example,
     * operation 17 gives "com.syvilia.bridges.ea.uml_returnparam_17".
     */
    private String createReturnParamUriFragment(EObject object) {
        if(!(object instanceof Parameter)) return null;
        
        EObject owner = object.eContainer();
        if(owner instanceof Operation) {
            Parameter param = (Parameter) object;
            // Compared by identity, so only the exact return result object qualifies, even when
            // the operation has other parameters.
            if(((Operation) owner).getReturnResult() == param) {
                Integer id = context.getIdForOperation(owner);
                if(IDs.isValidId(id)) {
                    return createReturnParamUriFragment(id);
                }
            }
        }
        return null;
    }


    public static String createReturnParamUriFragment(Integer operationId) {
        // A null ID is appended as the text null, since StringBuilder appends null objects that
        // way.
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("returnparam_").append(operationId).toString();
    }


    /**
     * A comment is keyed by its owner. Owners with a GUID use it directly; otherwise an
     * association member end or a connector end is keyed by its connector ID and its index among
     * the ends.
     */
    private String createCommentUriFragment(EObject object) {
        if(!(object instanceof Comment)) return null;
        
        EObject owner = object.eContainer();
        
        if(owner instanceof Element) {
            // Example: an owner with GUID G gives "com.syvilia.bridges.ea.uml_comment_G". The GUID
            // path is tried first, so an end that has a GUID never reaches the index-based
            // branches.
            String ownerGuid = context.getGuidForElement(owner);
            if(ownerGuid != null) return createCommentUriFragment(ownerGuid);
            
            if(owner instanceof Property && ((Property) owner).getAssociation() != null) {
                Association assoc = ((Property) owner).getAssociation();
                Integer id = context.getIdForConnector(assoc);
                // The index is the owner's position in the association's member ends, which
                // resolveComment maps back with "0" giving end 0 and anything else giving end 1.
                if(IDs.isValidId(id)) return createCommentUriFragment(id, assoc.getMemberEnds().indexOf(owner));
            } else if(owner instanceof ConnectorEnd) {
                // The end's owner is cast straight to Connector, and its position in the
                // connector's ends gives the index.
                Connector connector = (Connector) ((ConnectorEnd) owner).getOwner();
                Integer id = context.getIdForConnector(connector);
                if(IDs.isValidId(id)) return createCommentUriFragment(id, connector.getEnds().indexOf(owner));
            }
        }
        
        return null;
    }


    public static String createCommentUriFragment(String ownerGuid) {
        // Example: GUID G gives "com.syvilia.bridges.ea.uml_comment_G"; resolveComment finds G's
        // element and returns its first owned comment.
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("comment_").append(ownerGuid).toString();
    }


    /**
     * Example: connector 5, end 1 gives "com.syvilia.bridges.ea.uml_connectorend1comment_5". There
     * is no separator between "connectorend" and the index.
     */
    public static String createCommentUriFragment(Integer connectorId, int endIndex) {
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("connectorend").append(endIndex).append("comment_").append(
                connectorId).toString();
    }


    private String createConstraintUriFragment(EObject object) {
        if(!(object instanceof Constraint)) return null;
        
        // Only the first constrained element is used, so a constraint on several elements is keyed
        // by that first one.
        List<Element> constrainedElements = ((Constraint) object).getConstrainedElements();
        if(!constrainedElements.isEmpty()) {
            Element constrainedElement = constrainedElements.get(0);
            
            if(constrainedElement instanceof Operation) {
                Operation operation = (Operation) constrainedElement;
                Integer operationId = context.getIdForOperation(operation);
                if(IDs.isValidId(operationId)) {
                    // Membership in the operation's preconditions or postconditions picks the
                    // fragment kind. A constraint on an operation that is in neither list falls
                    // through to the GUID path below.
                    if(operation.getPreconditions().contains(object)) {
                        return createOperationPreconditionUriFragment(operationId);
                    }
                    if(operation.getPostconditions().contains(object)) {
                        return createOperationPostconditionUriFragment(operationId);
                    }
                }
            }
            
            // Reached for non-operation targets, for operations without a valid ID, and for
            // operation constraints that are neither pre- nor postconditions.
            String guid = context.getGuidForElement(constrainedElement);
            if(!EAFactoryHelper.nullOrEmpty(guid)) return createConstraintUriFragment(guid);
        }
        
        return null;
    }


    public static String createConstraintUriFragment(String ownerGuid) {
        // Example: GUID G gives "com.syvilia.bridges.ea.uml_constraint_G".
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("constraint_").append(ownerGuid).toString();
    }


    public static String createOperationPreconditionUriFragment(Integer operationId) {
        // Example: operation 17 gives "com.syvilia.bridges.ea.uml_precondition_17".
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("precondition_").append(operationId).toString();
    }


    public static String createOperationPostconditionUriFragment(Integer operationId) {
        // Example: operation 17 gives "com.syvilia.bridges.ea.uml_postcondition_17".
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("postcondition_").append(operationId).toString();
    }


    private String createConnectorEndUriFragment(EObject object) {
        // Association member ends are Properties, and connector ends belong to composite structure
        // connectors. Both are keyed by the owning connector's ID and the end's index, and a
        // Property with no association gives null.
        if(object instanceof Property) {
            Association assoc = ((Property) object).getAssociation();
            if(assoc != null) {
                Integer id = context.getIdForConnector(assoc);
                if(IDs.isValidId(id)) return createConnectorEndUriFragment(id, assoc.getMemberEnds().indexOf(object));
            }
        } else if(object instanceof ConnectorEnd) {
            // Here the container is checked with instanceof, unlike the cast used for comment
            // owners.
            EObject connector = object.eContainer();
            if(connector instanceof Connector) {
                Integer id = context.getIdForConnector(connector);
                if(IDs.isValidId(id)) return createConnectorEndUriFragment(id, ((Connector) connector).getEnds().indexOf(object));
            }
        }
        
        return null;
    }


    /**
     * Example: connector 5, end 0 gives "com.syvilia.bridges.ea.uml_connectorend0_5".
     */
    public static String createConnectorEndUriFragment(Integer connectorId, int endIndex) {
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("connectorend").append(endIndex).append("_").append(
                connectorId).toString();
    }


    /**
     * Message ends are keyed by the message's connector ID plus the ID of the part or port the
     * first covered lifeline represents. For example, connector 8 and part 3 give
     * "com.syvilia.bridges.ea.uml_messageend_8_3". Both IDs must be valid, or null is returned.
     */
    private String createMessageEndUriFragment(EObject object) {
        // Only message ends that are linked to the database get a fragment.
        if(object instanceof MessageOccurrenceSpecification && EAResourceUtils.isEAConnectedElement(object)) {
            MessageOccurrenceSpecification end = (MessageOccurrenceSpecification) object;
            // eGet with resolve set to false reads covered lifelines, the represented element and
            // the message without resolving proxies. Building a fragment therefore never triggers
            // further loading.
            List<?> covereds = (List<?>) end.eGet(UMLPackage.Literals.INTERACTION_FRAGMENT__COVERED, false);
            // Only the first covered lifeline is used, so a message end covering several lifelines
            // is keyed by the first one.
            Lifeline lifeline = covereds.isEmpty() ? null : (Lifeline) covereds.get(0);
            ConnectableElement partOrPort = (ConnectableElement) (lifeline == null ? null : lifeline.eGet(
                    UMLPackage.Literals.LIFELINE__REPRESENTS, false));
            Message message = (Message) end.eGet(UMLPackage.Literals.MESSAGE_END__MESSAGE, false);
            
            // Each ID stays null when its source element is missing; IDs.isValidId then decides.
            Integer connectorId = message == null ? null : context.getIdForConnector(message);
            Integer partOrPortId = partOrPort == null ? null : context.getIdForElement(partOrPort);
            
            if(IDs.isValidId(connectorId) && IDs.isValidId(partOrPortId)) {
                return createMessageEndUriFragment(connectorId, partOrPortId);
            }
        }
        return null;
    }


    public static String createMessageEndUriFragment(Integer connectorId, Integer partOrPortId) {
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("messageend_").append(connectorId).append("_").append(
                partOrPortId).toString();
    }


    /**
     * Only interactions that are not port interactions get a fragment, and only when owned by an
     * EA-connected behaviored classifier. For example, parent 12 gives
     * "com.syvilia.bridges.ea.uml_interaction_12".
     */
    private String createInteractionUriFragment(EObject object) {
        // Port interactions are skipped here and in resolveInteraction, so an interaction fragment
        // always names the first non-port interaction of its classifier.
        if(object instanceof Interaction && !isPortInteraction(context, (Interaction) object)) {
            EObject parent = object.eContainer();
            if(parent instanceof BehavioredClassifier && EAResourceUtils.isEAConnectedElement(parent)) {
                Integer parentId = context.getIdForElement(parent);
                if(IDs.isValidId(parentId)) {
                    return createInteractionUriFragment(parentId);
                } else if(EABridgeActivator.DEBUG_MODE) {
                    System.err.println("EAUMLProxyResolver.createInteractionUriFragment() found invalid ID for connected behaviored classifier: " + parent);
                }
            }
        }
        return null;
    }


    private String createInteractionUriFragment(Integer parentId) {
        // Example: classifier 12 gives "com.syvilia.bridges.ea.uml_interaction_12".
        return new StringBuilder().append("com.syvilia.bridges.ea.uml_").append("interaction_").append(parentId).toString();
    }


    public EObject resolve(final String uriFragment) {
        EObject object;
        
        // Fragments without the shared prefix are left to other resolvers at once, before any
        // pattern is matched.
        if(uriFragment == null || !uriFragment.startsWith("com.syvilia.bridges.ea.uml")) return null;
        
        // Each helper matches its own pattern and returns null when it does not match, so the
        // first non-null result wins.
        object = resolveReturnParameter(uriFragment);
        if(object != null) return object;
        
        object = resolveComment(uriFragment);
        if(object != null) return object;
        
        object = resolveConstraint(uriFragment);
        if(object != null) return object;
        
        object = resolveConnectorEnd(uriFragment);
        if(object != null) return object;
        
        object = resolveInteraction(uriFragment);
        if(object != null) return object;
        
        object = resolveMessageEnd(uriFragment);
        if(object != null) return object;
        
        // Only tried after the message end and interaction helpers fail; it queries the database
        // and is the most costly helper.
        object = resolveSequencePortConnector(uriFragment);
        if(object != null) return object;
        
        object = resolveProfileDefinition(uriFragment);
        if(object != null) return object;
        
        return null;
    }


    private EPackage resolveProfileDefinition(String uriFragment) {
        Matcher profileDefinitionMatcher = URI_FRAGMENT_PATTERN__PROFILE_DEFINITION.matcher(uriFragment);
        if(profileDefinitionMatcher.matches()) {
            // Group 1 is the profile's package ID, and the profile itself is resolved as an
            // ordinary package fragment.
            String profileId = profileDefinitionMatcher.group(1);
            org.eclipse.uml2.uml.Package profile = (org.eclipse.uml2.uml.Package) mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_package_").append(profileId).toString());
            if(profile instanceof Profile) {
                // The definition is looked up under the UML2 annotation source and the first
                // EPackage found in that annotation is returned.
                // createProfileDefinitionUriFragment accepts an EPackage in any annotation of the
                // profile.
                EAnnotation annotation = profile.getEAnnotation("http://www.eclipse.org/uml2/2.0.0/UML");
                if(annotation != null) {
                    for(EObject obj : annotation.getContents()) {
                        if(obj instanceof EPackage) return (EPackage) obj;
                    }
                }
            }
        }
        
        return null;
    }


    private Parameter resolveReturnParameter(final String uriFragment) {
        Matcher returnParamMatcher = URI_FRAGMENT_PATTERN__RETURN_PARAM.matcher(uriFragment);
        if(returnParamMatcher.matches()) {
            String opId = returnParamMatcher.group(1);
            // Example: "com.syvilia.bridges.ea.uml_returnparam_17" resolves operation fragment
            // "com.syvilia.bridges.ea.uml_operation_17". The result may still be null when the
            // operation has no return result.
            Operation op = (Operation) mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_operation_").append(opId).toString());
            if(op != null) return op.getReturnResult();
        }
        
        return null;
    }


    private Comment resolveComment(final String uriFragment) {
        Matcher commentMatcher = URI_FRAGMENT_PATTERN__COMMENT.matcher(uriFragment);
        if(commentMatcher.matches()) {
            String guid = commentMatcher.group(1);
            // The owner is looked up by a fragment made of the prefix, an underscore and the GUID.
            Element owner = (Element) mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_").append(guid).toString());
            // The fragment names only the owner, so the first owned comment is returned.
            if(owner != null && !owner.getOwnedComments().isEmpty()) return owner.getOwnedComments().get(0);
        } else {
            Matcher connectorEndCommentMatcher = URI_FRAGMENT_PATTERN__CONNECTOR_END_COMMENT.matcher(uriFragment);
            if(connectorEndCommentMatcher.matches()) {
                // Group 1 is the end index and group 2 the connector ID, matching the order in
                // createCommentUriFragment(Integer, int).
                String index = connectorEndCommentMatcher.group(1);
                String id = connectorEndCommentMatcher.group(2);
                
                Element connector = (Element) mainProxyResolver.resolve_internal(new StringBuilder().append(
                        "com.syvilia.bridges.ea.uml_connector_").append(id).toString());
                Element end = null;
                if(connector instanceof Connector && ((Connector) connector).getEnds().size() > 1) {
                    // Both kinds of connector need at least two ends; index "0" picks end 0 and
                    // any other index picks end 1.
                    end = (Element) ((Connector) connector).getEnds().get("0".equals(index) ? 0 : 1);
                }else if(connector instanceof Association && ((Association) connector).getMemberEnds().size() > 1) {
                    end = (Element) ((Association) connector).getMemberEnds().get("0".equals(index) ? 0 : 1);
                }
                if(end != null && !end.getOwnedComments().isEmpty()) {
                    return end.getOwnedComments().get(0);
                }
            }
        }
        return null;
    }


    /**
     * The constraint is looked for in three places in order: the constrained element itself when
     * it is a Namespace, then its nearest owning Namespace, then its nearest package. Only
     * constraints that list the element among their constrained elements count.
     */
    private Constraint resolveConstraint(final String uriFragment) {
        Matcher constraintMatcher = URI_FRAGMENT_PATTERN__CONSTRAINT.matcher(uriFragment);
        if(constraintMatcher.matches()) {
            String guid = constraintMatcher.group(1);
            EObject constrainedElement = mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_").append(guid).toString());
            
            if(constrainedElement instanceof Namespace) {
                for(Constraint constraint : ((Namespace) constrainedElement).getOwnedRules()) {
                    if(constraint.getConstrainedElements().contains(constrainedElement)) return constraint;
                }
            }
            if(constrainedElement instanceof Element) {
                Element parent = ((Element) constrainedElement).getOwner();
                // Walks up the owners until a Namespace is found or the owner chain ends with
                // null.
                while(!(parent instanceof Namespace) && parent != null) {
                    parent = parent.getOwner();
                }
                if(parent instanceof Namespace) {
                    for(Constraint constraint : ((Namespace) parent).getOwnedRules()) {
                        if(constraint.getConstrainedElements().contains(constrainedElement)) return constraint;
                    }
                }
                
                org.eclipse.uml2.uml.Package nearestPackage = ((Element) constrainedElement).getNearestPackage();
                // The nearest package is skipped when it is the Namespace just searched, so its
                // rules are not scanned twice.
                if(nearestPackage != null && nearestPackage != parent) {
                    for(Constraint constraint : nearestPackage.getOwnedRules()) {
                        if(constraint.getConstrainedElements().contains(constrainedElement)) return constraint;
                    }
                }
            }
        } else {
            Matcher preconditionMatcher = URI_FRAGMENT_PATTERN__OPERATION_PRECONDITION.matcher(uriFragment);
            if(preconditionMatcher.matches()) {
                String opId = preconditionMatcher.group(1);
                EObject op = mainProxyResolver.resolve_internal(new StringBuilder().append(
                        "com.syvilia.bridges.ea.uml_operation_").append(opId).toString());
                if(op instanceof Operation && !((Operation) op).getPreconditions().isEmpty()) {
                    // Only the first precondition is returned, since the fragment names only the
                    // operation.
                    return ((Operation) op).getPreconditions().get(0);
                }
            } else {
                Matcher postconditionMatcher = URI_FRAGMENT_PATTERN__OPERATION_POSTCONDITION.matcher(uriFragment);
                if(postconditionMatcher.matches()) {
                    String opId = postconditionMatcher.group(1);
                    EObject op = mainProxyResolver.resolve_internal(new StringBuilder().append(
                            "com.syvilia.bridges.ea.uml_operation_").append(opId).toString());
                    if(op instanceof Operation && !((Operation) op).getPostconditions().isEmpty()) {
                        // Only the first postcondition is returned, in the same way as for
                        // preconditions.
                        return ((Operation) op).getPostconditions().get(0);
                    }
                }
            }
        }
        
        return null;
    }


    private Element resolveConnectorEnd(final String uriFragment) {
        Matcher connectorEndMatcher = URI_FRAGMENT_PATTERN__CONNECTOR_END.matcher(uriFragment);
        if(connectorEndMatcher.matches()) {
            // Group 1 is the end index and group 2 the connector ID.
            String index = connectorEndMatcher.group(1);
            String id = connectorEndMatcher.group(2);
            
            Element connector = (Element) mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_connector_").append(id).toString());
            if(connector instanceof Connector && ((Connector) connector).getEnds().size() > 1) {
                // A Connector or Association with fewer than two ends gives null, and index "0"
                // maps to end 0 while any other index maps to end 1.
                return (Element) ((Connector) connector).getEnds().get("0".equals(index) ? 0 : 1);
            }else if(connector instanceof Association && ((Association) connector).getMemberEnds().size() > 1) {
                return (Element) ((Association) connector).getMemberEnds().get("0".equals(index) ? 0 : 1);
            }
        }
        return null;
    }


    /**
     * Finds a Message for a connector fragment when the connector is a Sequence connector between
     * two Ports. The first query reads the parent part of each port. The second query finds the
     * element owning both parts, and resolving that element's interactions registers the message
     * in the context.
     */
    private Message resolveSequencePortConnector(final String uriFragment) {
        Matcher connectorMatcher = URI_FRAGMENT_PATTERN__CONNECTOR.matcher(uriFragment);
        if(connectorMatcher.matches()) {
            String connectorId = connectorMatcher.group(1);
            try {
                String where = new StringBuilder().append("Connector_Type = 'Sequence' AND Start_Object_ID = s.Object_ID AND End_Object_ID = e.Object_ID AND s.Object_Type = 'Port' AND e.Object_Type = 'Port' AND Connector_ID = ").append(
                        connectorId).toString();
                String table = "t_connector c, t_object s, t_object e";
                String[] columns = { "s.ParentID as sPartID", "e.ParentID as ePartID" };
                // Exactly one row is required; no match, or several rows, give null.
                List<Map<String, Object>> rows = context.db.select(table, where, columns);
                if(rows.size() == 1) {
                    Map<String, Object> row = rows.get(0);
                    Integer sPartId = (Integer) row.get("sPartID");
                    Integer ePartId = (Integer) row.get("ePartID");
                    
                    Integer connectorID = Integer.parseInt(connectorId);
                    
                    table = "t_object s, t_object e";
                    where = new StringBuilder().append("s.Object_ID = ").append(ePartId).append(" AND e.Object_ID = ").append(sPartId).append(
                            " AND s.ParentID = e.ParentID").toString(); 
                    String column = "s.ParentID";
                    List<Integer> parentIDs = context.db.selectList(table, where, column);
                    
                    for(Integer parentID : parentIDs) {
                        EObject parent = mainProxyResolver.resolve_internal(new StringBuilder().append(
                                "com.syvilia.bridges.ea.uml_element_").append(parentID).toString());
                        
                        if(parent instanceof BehavioredClassifier) {
                            for(Behavior behavior : ((BehavioredClassifier) parent).getOwnedBehaviors()) {
                                if(behavior instanceof Interaction) {
                                    // loads the messages of the interaction
                                    ((Interaction) behavior).getMessages();
                                }
                                // Checked after each owned behavior, not only after interactions,
                                // so the search stops as soon as loading has registered the
                                // connector.
                                EObject message = context.getConnectorForId(connectorID);
                                if(message instanceof Message) return (Message) message;
                                // Any non-Message object registered for the ID ends the whole
                                // search with null instead of trying further parents.
                                if(message != null) {
                                    if(EABridgeActivator.DEBUG_MODE) {
                                        System.err.println("Message expected but EAResource loaded: " + message);
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // A database failure is printed and the method falls through to return null.
                e.printStackTrace();
            }
        }
        return null;
    }


    private MessageEnd resolveMessageEnd(final String uriFragment) {
        Matcher messageEndMatcher = URI_FRAGMENT_PATTERN__MESSAGE_END.matcher(uriFragment);
        
        if(messageEndMatcher.matches()) {
            String connectorId = messageEndMatcher.group(1);
            String partOrPortId = messageEndMatcher.group(2);
            EObject partOrPort = mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_element_").append(partOrPortId).toString());
            
            // Port is tested first because in UML2 a Port is also a Property; a part is any other
            // Property.
            if(partOrPort instanceof Port) {
                Port port = (Port) partOrPort;
                return getMessageEndForConnectorAndPortOrPart(connectorId, port, true);
            } else if(partOrPort instanceof Property) {
                Property part = (Property) partOrPort;
                return getMessageEndForConnectorAndPortOrPart(connectorId, part, false);
            }
        }
        return null;
    }


    /**
     * Searches the interactions owned by the part's or port's owning classifier. portInteraction
     * selects port interactions for a Port and other interactions for a part. A message end
     * matches when it covers the lifeline representing the element and its message has the wanted
     * connector ID.
     */
    private MessageEnd getMessageEndForConnectorAndPortOrPart(String connectorId, Property partOrPort, boolean portInteraction) {
        Element owner = partOrPort.getOwner();
        if(owner instanceof BehavioredClassifier) {
            BehavioredClassifier classifier = (BehavioredClassifier) owner;
            
            for(Behavior behavior : classifier.getOwnedBehaviors()) {
                if(behavior instanceof Interaction && portInteraction == isPortInteraction(context, behavior)) {
                    Interaction interaction = (Interaction) behavior;
                    List<InteractionFragment> fragments = interaction.getFragments();
                    // Interactions without fragments hold no message ends and are skipped before
                    // their lifelines are scanned.
                    if(fragments.isEmpty()) continue;
                    
                    for(Lifeline lifeline : interaction.getLifelines()) {
                        // Identity check: only lifelines whose represented element is this exact
                        // part or port are searched.
                        if(partOrPort == lifeline.getRepresents()) {
                            for(InteractionFragment fragment : fragments) {
                                if(fragment instanceof MessageOccurrenceSpecification) {
                                    MessageOccurrenceSpecification end = (MessageOccurrenceSpecification) fragment;
                                    if(end.getCovereds().contains(lifeline)) {
                                        // The message is read without resolving it, so an unloaded
                                        // message is not loaded just to be compared.
                                        Message message = (Message) end.eGet(UMLPackage.Literals.MESSAGE_END__MESSAGE, false);
                                        if(message.eIsProxy()) {
                                            String proxyUri = ((InternalEObject)message).eProxyURI().toString();
                                            // For a proxy, the connector ID is taken as the text
                                            // after the last underscore of its proxy URI. Example:
                                            // a URI ending in "_27" gives "27".
                                            String id = proxyUri.substring(proxyUri.lastIndexOf('_') + 1);
                                            if(connectorId.equals(id)) return end;
                                        } else {
                                            Integer id = context.getIdForConnector(message);
                                            // A loaded message's ID comes from the context and is
                                            // compared with the fragment's ID as text.
                                            if(connectorId.equals("" + id)) return end;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the first owned interaction of the resolved parent that is not a port interaction.
     */
    private Behavior resolveInteraction(final String uriFragment) {
        // Group 1 is the parent classifier's element ID.
        Matcher interactionMatcher = URI_FRAGMENT_PATTERN__INTERACTION_PART_DECOMPOSITION.matcher(uriFragment);
        if(interactionMatcher.matches()) {
            String parentId = interactionMatcher.group(1);
            EObject parent = mainProxyResolver.resolve_internal(new StringBuilder().append(
                    "com.syvilia.bridges.ea.uml_element_").append(parentId).toString());
            
            if(parent instanceof BehavioredClassifier) {
                // Owned behaviors are scanned in order and the first non-port interaction wins,
                // which matches what createInteractionUriFragment keys on the parent.
                for(Behavior behavior : ((BehavioredClassifier) parent).getOwnedBehaviors()) {
                    if(behavior instanceof Interaction && !isPortInteraction(context, behavior)) {
                        return behavior;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Every caller passes this resolver's own context field. Non-interactions are never port
     * interactions.
     */
    private boolean isPortInteraction(EAFactoryContext context, Element object) {
        if(object instanceof Interaction) {
            /*
             * Port interactions are connected to EA but have no element ID of their own.
             */
            if(EAResourceUtils.isEAConnectedElement(object) && context.getIdForElement(object) == null) {
                return true;
            }
        }
        return false;
    }

}
