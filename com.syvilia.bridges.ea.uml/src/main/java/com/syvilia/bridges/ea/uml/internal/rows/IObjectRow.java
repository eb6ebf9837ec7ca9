/*
 * Names the t_object table and its columns, gathers all fifty of them in TABLE_COLUMNS, and builds
 * a ConstraintsColumns descriptor that reads element constraints directly from t_object rows. The
 * nested EAForkAndJoinKind gathers facts about one node while its connectors are scanned.
 * connectedToControlOrObjectFlow and connectedToStateFlow count incoming and outgoing flows and
 * record neighbour ids, and the setOwnedBy methods mark its owner. isFork, isJoin and the two
 * context queries read the counters at the moment they are called, so they give settled answers
 * only after every connector has been fed in.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a table providing all objects of the EA repository.
 *
 */
public interface IObjectRow {
	public final static String TABLE = "t_object";

	public final static String COL_ABSTRACT = "Abstract";
	public final static String COL_ALIAS = "Alias";
	public final static String COL_AUTHOR = "Author";
	public final static String COL_BACKCOLOR = "Backcolor";
	public final static String COL_BORDERCOLOR = "Bordercolor";
	public final static String COL_BORDERSTYLE = "BorderStyle";
	public final static String COL_BORDERWIDTH = "BorderWidth";
	public final static String COL_CARDINALITY = "Cardinality";
	public final static String COL_CLASSIFIER = "Classifier";
	public final static String COL_CLASSIFIER_GUID = "Classifier_guid";
	public final static String COL_COMPLEXITY = "Complexity";
	public final static String COL_CONCURRENCY = "Concurrency";
	public final static String COL_CREATEDDATE = "CreatedDate";
	public final static String COL_DIAGRAM_ID = "Diagram_ID";
	public final static String COL_EA_GUID = "ea_guid";
	public final static String COL_EFFORT = "Effort";
	public final static String COL_FONTCOLOR = "Fontcolor";
	public final static String COL_GENFILE = "GenFile";
	public final static String COL_GENLINKS = "GenLinks";
	public final static String COL_GENOPTION = "GenOption";
	public final static String COL_GENTYPE = "GenType";
	public final static String COL_ISACTIVE = "IsActive";
	public final static String COL_ISLEAF = "IsLeaf";
	public final static String COL_ISROOT = "IsRoot";
	public final static String COL_ISSPEC = "IsSpec";
	public final static String COL_MODIFIEDDATE = "ModifiedDate";
	public final static String COL_MULTIPLICITY = "Multiplicity";
	public final static String COL_NAME = "Name";
	public final static String COL_NOTE = "Note";
	public final static String COL_NTYPE = "NType";
	public final static String COL_OBJECT_ID = "Object_ID";
	public final static String COL_OBJECT_TYPE = "Object_Type";
	public final static String COL_PACKAGE_ID = "Package_ID";
	public final static String COL_PARENTID = "ParentID";
	public final static String COL_PDATA1 = "PDATA1";
	public final static String COL_PDATA2 = "PDATA2";
	public final static String COL_PDATA3 = "PDATA3";
	public final static String COL_PDATA4 = "PDATA4";
	public final static String COL_PDATA5 = "PDATA5";
	public final static String COL_PHASE = "Phase";
	public final static String COL_RUNSTATE = "RunState";
	public final static String COL_SCOPE = "Scope";
	public final static String COL_STATUS = "Status";
	public final static String COL_STEREOTYPE = "Stereotype";
	public final static String COL_STYLE = "Style";
	public final static String COL_STYLEEX = "StyleEx";
	public final static String COL_TAGGED = "Tagged";
	public final static String COL_TPOS = "TPos";
	public final static String COL_VERSION = "Version";
	public final static String COL_VISIBILITY = "Visibility";

	public final static String[] TABLE_COLUMNS = { COL_ABSTRACT, COL_ALIAS, COL_AUTHOR, COL_BACKCOLOR, COL_BORDERCOLOR,
			COL_BORDERSTYLE, COL_BORDERWIDTH, COL_CARDINALITY, COL_CLASSIFIER, COL_CLASSIFIER_GUID, COL_COMPLEXITY,
			COL_CONCURRENCY, COL_CREATEDDATE, COL_DIAGRAM_ID, COL_EA_GUID, COL_EFFORT, COL_FONTCOLOR, COL_GENFILE,
			COL_GENLINKS, COL_GENOPTION, COL_GENTYPE, COL_ISACTIVE, COL_ISLEAF, COL_ISROOT, COL_ISSPEC,
			COL_MODIFIEDDATE, COL_MULTIPLICITY, COL_NAME, COL_NOTE, COL_NTYPE, COL_OBJECT_ID, COL_OBJECT_TYPE,
			COL_PACKAGE_ID, COL_PARENTID, COL_PDATA1, COL_PDATA2, COL_PDATA3, COL_PDATA4, COL_PDATA5, COL_PHASE,
			COL_RUNSTATE, COL_SCOPE, COL_STATUS, COL_STEREOTYPE, COL_STYLE, COL_STYLEEX, COL_TAGGED, COL_TPOS,
			COL_VERSION, COL_VISIBILITY };

	/**
	 * Unlike the other descriptors, this one reads the constraint text from Note and the type from
	 * Stereotype, with null as the note column. IObjectconstraintRow also uses
	 * EAObjectType.ELEMENT, so the two descriptors are told apart only by their table.
	 */
	public final static ConstraintsColumns CONSTRAINT_COLUMNS = new ConstraintsColumns(EAObjectType.ELEMENT, TABLE,
			COL_OBJECT_ID, COL_NOTE, COL_STEREOTYPE, null);

	/**
	 * As a member of an interface it is implicitly public and static, so it is created without any
	 * IObjectRow instance. Each instance is mutable and holds the state of a single node.
	 */
	class EAForkAndJoinKind {
		/**
		 * Read only by isFork, and only when incoming and outgoing totals are equal. It stays null
		 * until setKind is called.
		 */
		private String kind;
		private boolean ownedByActivity = false;
		private boolean ownedByStateOrStatemachine = false;
		/**
		 * The four counters start at zero and only grow. Two connectors to the same neighbour
		 * raise a counter twice, while the id set keeps that neighbour once.
		 */
		private int incomingControlOrObjectFlow = 0;
		private int outgoingControlOrObjectFlow = 0;
		private int incomingStateFlow = 0;
		private int outgoingStateFlow = 0;
		/**
		 * Holds neighbour ids from both kinds of flow. Because it is a set, a repeated id is
		 * stored once, so its size can be smaller than the sum of the counters.
		 */
		private final Set<Integer> connectedElementsIds = new HashSet<>();

		public void setKind(String kind) {
			this.kind = kind;
		}

		/**
		 * @return true if it is a fork, otherwise it is a join
		 */
		public boolean isFork() {
			// Flow totals decide first. Fewer incoming than outgoing means a fork: for example, 1
			// incoming control flow and 2 outgoing state flows gives 1 < 2, so the result is true.
			if (incomingControlOrObjectFlow + incomingStateFlow < outgoingControlOrObjectFlow + outgoingStateFlow) {
				return true;
			} else if (incomingControlOrObjectFlow + incomingStateFlow > outgoingControlOrObjectFlow
					+ outgoingStateFlow) {
				return false;
			}

			// Totals are equal here, for example 1 in and 1 out, or no flows at all. Then kind
			// decides: "join" in any letter case gives false, and any other text, or a null kind,
			// falls through to fork.
			if ("join".equalsIgnoreCase(kind)) {
				return false;
			}
			return true;

		}

		/**
		 * @return true if it is a join, otherwise it is a fork
		 */
		public boolean isJoin() {
			// Always the negation of isFork, so a node is never both. In the tie case it also
			// depends on kind.
			return !this.isFork();
		}

		public void setOwnedByActivity() {
			this.ownedByActivity = true;
		}

		public void setOwnedByStateOrStatemachine() {
			this.ownedByStateOrStatemachine = true;
		}

		/**
		 * When incomingNotOutgoing is true the connector counts as incoming, otherwise as
		 * outgoing. The neighbour id is recorded either way.
		 */
		public void connectedToControlOrObjectFlow(boolean incomingNotOutgoing, Integer connectedElementId) {
			if (incomingNotOutgoing) {
				this.incomingControlOrObjectFlow++;
			} else {
				this.outgoingControlOrObjectFlow++;
			}
			connectedElementsIds.add(connectedElementId);
		}

		/**
		 * Works like connectedToControlOrObjectFlow but for state flows. The two counter pairs are
		 * kept apart so the context queries can weigh one kind against the other.
		 */
		public void connectedToStateFlow(boolean incomingNotOutgoing, Integer connectedElementId) {
			if (incomingNotOutgoing) {
				this.incomingStateFlow++;
			} else {
				this.outgoingStateFlow++;
			}
			connectedElementsIds.add(connectedElementId);
		}

		/**
		 * True when activity ownership was set, or when control and object flows outnumber state
		 * flows. For example, 2 control flows against 1 state flow gives 2 > 1, so true. With
		 * equal totals and no flag it is false.
		 */
		public boolean hasMajorActivityContext() {
			if (ownedByActivity
					|| (incomingControlOrObjectFlow + outgoingControlOrObjectFlow) > (incomingStateFlow + outgoingStateFlow)) {
				return true;
			}
			return false;
		}

		/**
		 * Mirrors hasMajorActivityContext with the comparison reversed. The two are not exclusive:
		 * with both flags set, or with one flag set while the other kind of flow dominates, both
		 * return true. With no flags and equal totals both return false.
		 */
		public boolean hasMajorStatemachineContext() {
			if (ownedByStateOrStatemachine
					|| (incomingControlOrObjectFlow + outgoingControlOrObjectFlow) < (incomingStateFlow + outgoingStateFlow)) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the internal set itself, not a copy, so adding to or removing from it changes
		 * this node's recorded neighbours.
		 */
		public Set<Integer> getConnectedElementsIds() {
			return connectedElementsIds;
		}

	}
}
