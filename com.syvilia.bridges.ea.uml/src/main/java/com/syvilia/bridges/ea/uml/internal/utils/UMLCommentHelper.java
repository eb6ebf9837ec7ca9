/*
 * Finds where Enterprise Architect (EA) stores the note text of a UML element, as a table, a raw
 * SQL where-condition and a note column, and converts text between UML comment form and EA's
 * escaped windows-1252 note form. getCommentMetaInfo picks the location from the element's UML
 * kind first and its EA object type second. It hands constraints, connector ends and
 * association-end properties to private helpers, which find ids through the context or a proxy URI
 * and may query t_connector. umlCommentToEANoteText and eaNoteToUmlCommentText are inverse
 * conversions, and CommentMetaInfo.isEscapedNote uses the two public sets to decide which
 * locations get the escaped form.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConstraintCreator;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public final class UMLCommentHelper {


	/**
	 * Note columns whose text is stored without escaping; isEscapedNote checks noteColumn against
	 * this set.
	 */
	public static final Set<String> UNESCAPED_NOTE_COLUMNS = Stream.of("DestRoleNote", "SourceRoleNote").collect(Collectors.toSet());
	
	/**
	 * Tables whose note text is stored without escaping; isEscapedNote checks table against this
	 * set.
	 */
	public static final Set<String> UNESCAPED_NOTE_TABLES = Stream.of("t_operationparams", "t_attributeconstraints", "t_connectorconstraint", "t_operationpres", "t_operationposts").collect(Collectors.toSet());
	
	
	/**
	 * Shared by the encoder and decodeAsciiChar, so bytes 128 to 255 map to the same characters in
	 * both directions.
	 */
	private static final Charset CHARSET_WIN1252 = Charset.forName("windows-1252");

	/**
	 * Returns false only when the comment does not annotate its parent and the parent's EA type is
	 * ELEMENT or PACKAGE; any other type, including an unrecognised one, yields true.
	 */
	public static boolean isNoteColumnComment(Comment comment, Element parent) {
        if (comment.getAnnotatedElements().contains(parent)) {
            return true;
        }
        EAObjectType parentElementType = EAFactoryHelper.getEAElementType(parent);
        if (EAObjectType.ELEMENT != parentElementType && EAObjectType.PACKAGE != parentElementType) {
            return true;
        }
        return false;
    }

    /**
     * When the comment annotates anything besides its parent, reports a non-fatal save issue
     * naming those elements and returns them; otherwise returns an empty list. For example,
     * annotated elements [parent, A] give the list [A].
     */
    public static List<Element> checkAnnotatedElements(EAFactoryContext context, Comment comment, Element parent) {
        List<Element> annotatedElements = comment.getAnnotatedElements();
        if (annotatedElements.size() > 1 || (annotatedElements.size() == 1 && annotatedElements.get(0) != parent)) {
            List<String> otherNames = new ArrayList<>(annotatedElements.size() - 1);
            for (Element element: annotatedElements) {
                if (element != parent) {
                    otherNames.add(UMLUtil.getQualifiedText(element));
                }
            }
            String msg = "Comment annotates its parent, so it is an integrated Note in EA; further annotated elements are not saved: " + JoinStr.join(otherNames);
            SaveErrorHandler.reportSaveIssue(null, parent, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, false, msg, context);
            // Works on a copy so the comment's own annotated-elements list is left unchanged.
            List<Element> otherElements = new ArrayList<Element>(annotatedElements);
            otherElements.remove(parent);
            return otherElements;
        }
        return Collections.emptyList();
    }

    public static CommentMetaInfo getCommentMetaInfo(EAFactoryContext context, Element element) {
    	// Parameters, connector ends, constraints and comments are checked by UML class before the
    	// EA type lookup, because each has its own storage. A comment annotating a comment yields
    	// null, so no location is returned for it.
    	if (element instanceof Parameter) {
    		String guid = context.getGuidForElement(element);
    		return new CommentMetaInfo("t_operationparams", "ea_guid='" + guid + "'", "Notes");
    	} else if (element instanceof ConnectorEnd) {
    		// The element's container is cast to Connector, so a ConnectorEnd must be owned by a
    		// Connector here.
    		Connector connector = (Connector) element.eContainer();
            Integer id = context.getIdForConnector(connector);
            String noteColumn = getConnectorEndNoteColumn(connector, (ConnectorEnd) element);
            return new CommentMetaInfo("t_connector", "Connector_ID=" + id, noteColumn);
        } else if (element instanceof Constraint) {
    		return getCommentMetaInfoForConstraint(context, (Constraint) element);
    	} else if (element instanceof Comment) {
    		return null;
    	}
    	
    	EAObjectType type = EAFactoryHelper.getEAElementType(element);
    	
		if (EAObjectType.PACKAGE.equals(type)) {
			Integer id = EAFactoryHelper.getElementIdForPackage(context, (org.eclipse.uml2.uml.Package)element);
			return new CommentMetaInfo("t_object", "Object_ID=" + id, "Note");
		}
		if (EAObjectType.ATTRIBUTE.equals(type)) {
			// An association-end property keeps its note in a role-note column of the
			// association's t_connector row. The result is null when either the connector id or
			// the column cannot be determined.
			if (element instanceof Property && ((Property) element).getAssociation() != null) {
				Association association = ((Property) element).getAssociation();
				Integer id = getIdForConnector(context, association);
				String noteColumn = extractNoteColumnFromConnector(context, (Property) element, id);
				if (id != null && noteColumn != null) {
					return new CommentMetaInfo("t_connector", "Connector_ID=" + id, noteColumn);
				}
				return null;
			}
			Integer id = context.getIdForAttribute(element);
			return new CommentMetaInfo(type.table, type.idColumn + "=" + id, "Notes");
		}
		if (EAObjectType.OPERATION.equals(type)) {
			Integer id = context.getIdForOperation(element);
			return new CommentMetaInfo(type.table, type.idColumn + "=" + id, "Notes");
		}
		if (EAObjectType.CONNECTOR.equals(type)) {
			Integer id = context.getIdForConnector(element);
			return new CommentMetaInfo(type.table, type.idColumn + "=" + id, "Notes");
		}
		if (EAObjectType.ELEMENT.equals(type)) {
			Integer id = context.getIdForElement(element);
			return new CommentMetaInfo(type.table, type.idColumn + "=" + id, "Note");
		}
		// Any EA type not handled above ends the save of this comment with an exception.
		throw new UnsupportedOperationException("Do we need to implement yet another type for holding UML comments? -> Type: " + type + ", Instance: " + element);
    }

    /**
     * The adapter's source/destination flag takes precedence. Without one, index 0 maps to
     * SourceRoleNote, and any other index, including -1 for an end that is not found, maps to
     * DestRoleNote.
     */
    private static String getConnectorEndNoteColumn(Connector connector, ConnectorEnd element) {
        EAExtendedConnectorEndAdapter adapter = EAExtendedConnectorEndAdapter.adapt(element);
        if (adapter != null && adapter.isSourceEnd()) {
            return "SourceRoleNote";
        } else if (adapter != null && adapter.isDestEnd()) {
            return "DestRoleNote";
        } else {
            // fall back to the position of the end within the connector
            int position = connector.getEnds().indexOf(element);
            if (position == 0) {
                return "SourceRoleNote";
            } else {
                return "DestRoleNote";
            }
        }
    }

    /**
     * Only the first constrained element is used. The result is null when there is none or it has
     * no id. Constraint rows are located by owner id plus the constraint text.
     */
    private static CommentMetaInfo getCommentMetaInfoForConstraint(EAFactoryContext context, Constraint constraint) {
        Element constrElement =  (Element) constraint.getConstrainedElements().stream().findFirst().orElse(null);
        EAObjectType eaType = constrElement == null ? null : EAFactoryHelper.getEAElementType(constrElement);
        Integer id = context.getIdFor(constrElement, eaType);
        if (eaType == null || id == null) {
            return null;
        }
        // Quotes in the body are doubled because the value is placed inside a quoted SQL literal
        // in the where-conditions below.
        String constraintBody = escapeSqlLiteral(ConstraintCreator.getConstraintBody(constraint));
        switch (eaType) {
        case ELEMENT:
        case PACKAGE:
            // A package's constraints sit on its t_object row, so the element id replaces the
            // package id.
            if (EAObjectType.PACKAGE.equals(eaType)) {
                id = context.getIdForElement(constrElement);
            }
            String where = String.format("%s=%d AND %s='%s' AND %s='%s'", 
                    "Object_ID", id,
                    context.db.escapeColumn("[Constraint]"), constraintBody,
                    "ConstraintType", ConstraintCreator.getConstraintType(constraint));
            return new CommentMetaInfo("t_objectconstraint", where, "Notes");
        case ATTRIBUTE:
            where = String.format("%s=%d AND %s='%s'", 
                    "ID", id,
                    context.db.escapeColumn("[Constraint]"), constraintBody);
            return new CommentMetaInfo("t_attributeconstraints", where, "Notes");
        case OPERATION:
            // Postconditions are checked before preconditions. A Reception always goes to
            // t_operationpres, and an operation constraint that is in neither list gets null.
            if (constrElement instanceof Operation && ((Operation) constrElement).getPostconditions().contains(constraint)) {
                where = String.format("%s=%d AND %s='%s'", 
                        "OperationID", id,
                        "PostCondition", constraintBody);
                return new CommentMetaInfo("t_operationposts", where, "Notes");
            }
            
            if (constrElement instanceof Reception || (constrElement instanceof Operation && ((Operation) constrElement).getPreconditions().contains(constraint))) {
                where = String.format("%s=%d AND %s='%s'", 
                        "OperationID", id,
                        "PreCondition", constraintBody);
                return new CommentMetaInfo("t_operationpres", where, "Notes");
            }
            return null;
        case CONNECTOR:
            where = String.format("%s=%d AND %s='%s'", 
                    "ConnectorID", id,
                    context.db.escapeColumn("[Constraint]"), constraintBody);
            return new CommentMetaInfo("t_connectorconstraint", where, "Notes");
        default:
            return null;
        }
    }

    // doubles single quotes so the value can be used inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private static Integer getIdForConnector(EAFactoryContext context, Association element) {
        // A proxy's id is read from its URI instead of being looked up through the context.
        if (element.eIsProxy()) {
            return extractProxyId(element, EAObjectType.CONNECTOR.name);
        }
        return context.getIdForConnector(element);
    }

    private static Integer getIdForElement(EAFactoryContext context, Element element) {
        if (element == null) {
            return null;
        }
        if (element.eIsProxy()) {
            return extractProxyId(element, EAObjectType.ELEMENT.name);
        }
        return context.getIdForElement(element);
    }

    /**
     * The proxy URI must fully match the pattern and group 2 must equal the expected type name;
     * then group 3 is parsed as the id, otherwise null is returned.
     */
    private static Integer extractProxyId(Element object, String name) {
        String uri = ((InternalEObject)object).eProxyURI().toString();
        Matcher matcher = EAResource.URI_FRAGMENT_PATTERN_ID.matcher(uri);
        if (matcher.matches() && matcher.group(2).equals(name)) {
            String id = matcher.group(3);
            return Integer.valueOf(id);
        }
        return null;
    }

    /**
     * Picks the role-note column by comparing the id of the classifier at the property's opposite
     * end with the connector row's endpoints. That classifier is the other member end's type when
     * the association owns the property, and the owning classifier otherwise. For example, with
     * Start_Object_ID=10, End_Object_ID=20 and typeId 10, the result is DestRoleNote; with typeId
     * 20 it is SourceRoleNote.
     */
    private static String extractNoteColumnFromConnector(EAFactoryContext context, Property element, Integer id) {
        EObject parent = element.eContainer();
        if (id == null || parent == null) {
            return null;
        }
        Integer typeId;
        if (parent instanceof Association) {
            Property otherEnd = getOtherMemberEnd((Association) parent, element);
            typeId = otherEnd == null ? null : getIdForElement(context, (Element) otherEnd.getType());
        } else {
            typeId = context.getIdForElement(parent);
        }
        if (typeId == null) {
            return null;
        }
        String[] columns = { "Start_Object_ID", "End_Object_ID", "Direction" };
        try {
            List<Map<String, Object>> rows = context.db.select("t_connector", "Connector_ID=" + id, columns);
            // Zero or several rows make the column undeterminable, so null is returned.
            if (rows.size() != 1) {
                return null;
            }
            Integer startID = (Integer) rows.get(0).get("Start_Object_ID");
            Integer endID = (Integer) rows.get(0).get("End_Object_ID");
            String direction = (String) rows.get(0).get("Direction");
            if ("Destination -> Source".equals(direction)) {
                if (typeId.equals(startID)) {
                    return "DestRoleNote";
                } else if (typeId.equals(endID)) {
                    return "SourceRoleNote";
                }
            } else {
                if (typeId.equals(startID)) {
                    return "DestRoleNote";
                } else if (typeId.equals(endID)) {
                    return "SourceRoleNote";
                }
            }
        } catch (SQLException e) {
            // A database error is only printed, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first member end that is not equal to the given one, or null when there is none.
     */
    private static Property getOtherMemberEnd(Association assoc, Property end) {
        for (Property otherEnd: assoc.getMemberEnds()) {
            if (!otherEnd.equals(end)) {
                return otherEnd;
            }
        }
        return null;
    }

	/**
     * Escapes the comment text for an EA note that is stored with the windows-1252 charset.
     */
	public static String umlCommentToEANoteText(String comment, boolean escapeTextInDb) {
		// Returns the text unchanged when escaping is off or the text is null or empty.
		if (comment == null || comment.isEmpty() || !escapeTextInDb) {
            return comment;
        }

		StringBuilder sb = new StringBuilder(comment.length() + 10);
		// Windows-1252 is single-byte, so byte i stands for the code point starting at char ci.
		// The 128 to 160 branch relies on that when it copies comment.substring(ci, ci + 1).
		byte[] bytes = comment.getBytes(CHARSET_WIN1252);
		// A supplementary character gives one byte but two chars, so ci advances by
		// Character.charCount to stay aligned with i.
		for (int i = 0, ci = 0; i < bytes.length; i++, ci += Character.charCount(comment.codePointAt(ci))) {
            byte b = bytes[i];
			// escape <, > and &
			if (b == '<') {
                sb.append("&lt;");
            } else if (b == '>') {
                sb.append("&gt;");
            } else if (b == '&') {
                sb.append("&amp;");
            } else if (b == '\n' || b == '\r' || b == '\t') {
                sb.append((char) b);
            // printable ASCII chars
            } else if (b >= 32 && b < 128) {
                sb.append((char)b);
            // non-ASCII windows-1252 bytes
            } else if (b < 0) {
                // Java bytes are signed, so adding 256 maps them back to 128 to 255. For example,
                // byte -23 becomes 233 and is written as "&#233;".
                int n = b < 0 ? b + 256 : b;
                // 80-A0 keep the original character
                if (n >= 128 && n <= 160) {
                    sb.append(comment.substring(ci, ci + 1));
                }
                // A1-FF become numeric character references
                if (n > 160) {
                    sb.append("&#").append(n).append(";");
                }
            }
		}
		return sb.toString();
	}

	/**
     * Reverts the escaping done by {@link #umlCommentToEANoteText(String, boolean)}.
     */
	public static String eaNoteToUmlCommentText(String comment, boolean unescapeTextFromDb) {
		if (comment == null || comment.isEmpty() || !unescapeTextFromDb) {
            return comment;
		}

		StringBuilder unescaped = new StringBuilder();
		for (int i = 0; i < comment.length(); i++) {
            char c = comment.charAt(i);
			// process escaped characters
			if (c == '&' && i + 3 < comment.length()) {
                // Enough chars to contain at least &amp; or &lt; - process further
				char[] seq = getSequence(comment, i + 1, ';');
				if (seq != null && seq.length >= 3) {
                    // escaped "&"
					if (seq.length == 4 
							&& seq[0] == 'a' && seq[1] == 'm' && seq[2] == 'p') { 
						unescaped.append('&');
						i += seq.length;
						continue;
					}
					// escaped "<"
					if (seq.length == 3 
							&& seq[0] == 'l' && seq[1] == 't') {
						unescaped.append('<');
						i += seq.length;
						continue;
					}
					// escaped ">"
					if (seq.length == 3 
							&& seq[0] == 'g' && seq[1] == 't') {
						unescaped.append('>');
						i += seq.length;
						continue;
					}
					
					// Only "#" followed by digits and ';' counts. A result of 0 means the sequence
					// is not valid, so "&#0;" is kept as literal text.
					if (seq.length > 3 && seq[0] == '#') {
                        // getSequence caps seq at six characters, so numeric references carry at
                        // most four digits. For example, "&#233;" gives "#233;", which decodes to
                        // 233.
                        char code = decodeAsciiChar(seq);
						if (code > 0) {
							unescaped.append(code);
							i += seq.length;
							continue;
						}
					}
				}
			}

			// usually add the unescaped char
			unescaped.append(c);
		}

		return unescaped.toString();
	}

	/**
	 * Returns (char) 0 for anything that is not '#', digits and a terminating ';'. Otherwise it
	 * sums each digit times ten to the power of its place. For "#233;", numLength is 3, giving
	 * 2*100 + 3*10 + 3*1 = 233.
	 */
	private static char decodeAsciiChar(char[] seq) {
	    // Not a valid char sequence
        if (!(seq.length > 3 && seq[0] == '#' && seq[seq.length - 1] == ';')) {
            return (char) 0;
        }
        int code = 0;
        int numLength = seq.length - 2;
        for (int i = 1; i < seq.length - 1; i++) {
            char c = seq[i];
            //If not a number, then it is not a valid char sequence
            if (c < '0' || c > '9') {
                return (char) 0;
            }
            int n = c - '0';
            code += n * pow(10, numLength - i);
        }
        //All ascii chars
        if (code < 128) {
            return (char) code;
        }
        //128 - 255 are decoded as windows-1252 bytes
        if (code < 256) {
            // Subtracting 256 yields the signed byte for the code. For example, 233 becomes -23.
            byte b = (byte) (code - 256);
            return new String(new byte[] { b }, CHARSET_WIN1252).charAt(0);
        }
        //For all other cases return the char code
        return (char) code;
    }

    /**
     * Integer power by repeated multiplication; power 0 returns 1.
     */
    private static int pow(int value, int power) {
        int result = 1;
        for (int i = 1; i <= power; i++) {
            result *= value;
        }
        return result;
    }

    /**
     * Collects characters from index up to and including the terminator into a six-character
     * buffer. It returns null when the string ends or the buffer fills first. The caller must
     * ensure index and index + 1 are inside the string.
     */
    private static char[] getSequence(String comment, int index, char terminator) {
        char[] pattern = new char[6];
        pattern[0] = comment.charAt(index);
		int length = 1;
		while (true) {
            // The first read at index + 1 relies on the caller's bounds check; each later read is
            // guarded by the check at the end of the previous iteration.
            char c = comment.charAt(index + length);
			pattern[length] = c;
			length++;
			if (c == terminator) { //found terminator
                return Arrays.copyOfRange(pattern, 0, length);
			}
			if (comment.length() <= index + length || length >= pattern.length) { //reached length of pattern buffer or string
                return null;
			}
		}
	}
	
	/**
	 * Immutable result of getCommentMetaInfo. whereCondition is a ready-made SQL fragment
	 * selecting the single row whose noteColumn holds the text.
	 */
	public static class CommentMetaInfo {
		
		public final String table;
		public final String whereCondition;
		public final String noteColumn;
		
		public CommentMetaInfo(String table, String whereCondition, String noteColumn) {
			this.table = table;
			this.whereCondition = whereCondition;
			this.noteColumn = noteColumn;
		}
		
		/**
		 * Notes in the listed tables or role-note columns count as unescaped; every other location
		 * stores the escaped form.
		 */
		public boolean isEscapedNote() {
            if (UNESCAPED_NOTE_TABLES.contains(table) || UNESCAPED_NOTE_COLUMNS.contains(noteColumn)) {
                return false;
            }
            return true;
		}
		
	}
	
}
