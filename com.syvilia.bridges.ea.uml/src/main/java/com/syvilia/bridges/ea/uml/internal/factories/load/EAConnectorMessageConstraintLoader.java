/*
 * Turns time and duration annotations parsed from a message's style string into UML observations
 * and interval constraints. createTimeConstraints is the single entry point: it extracts keyed
 * value arrays and calls one builder per key. Each builder makes one or two observations with
 * their expressions, stores them in the nearest Package or Component above the message's
 * interaction, and then adds one interval constraint to that interaction's owned rules. A
 * one-entry array, or a range whose two ends are equal, yields one expression used as both minimum
 * and maximum. Missing or unresolved data for the message-to-message duration is reported through
 * LoadErrorHandler, and that constraint is skipped.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Duration;
import org.eclipse.uml2.uml.DurationInterval;
import org.eclipse.uml2.uml.DurationObservation;
import org.eclipse.uml2.uml.IntervalConstraint;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.TimeConstraint;
import org.eclipse.uml2.uml.TimeExpression;
import org.eclipse.uml2.uml.TimeInterval;
import org.eclipse.uml2.uml.TimeObservation;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Creates time and duration constraints of messages from the SEQTO, SEQTC,
 * SEQDC and DCBM entries of the connector style.
 *
 */
class EAConnectorMessageConstraintLoader {
	/**
	 * Supplies connector IDs for error messages, plus the GUID lookup and proxy creation needed
	 * for the other message of a duration constraint.
	 */
	private final EAFactoryContext context;

	EAConnectorMessageConstraintLoader(EAFactoryContext context) {
		this.context = context;
	}

	/**
	 * Does nothing for a null or empty style string or when no entries are extracted; a key
	 * missing from the map gives a null array, which every builder treats as no constraint.
	 */
	void createTimeConstraints(Message message, String styleEx) {
		if (EAFactoryHelper.nullOrEmpty(styleEx)) {
			return;
		}

		Map<String, String[]> eaConstraints = StringExtractor.extractMessageConstraintsFromStyle(styleEx);
		if (!eaConstraints.isEmpty()) {
			// SEQTO and SEQTC both produce a TimeConstraint; the boolean selects the name prefix
			// and the firstEvent value set on the observations and the constraint.
			createTimeObservationWithConstraint(message, eaConstraints.get("SEQTO"), true);
			createTimeObservationWithConstraint(message, eaConstraints.get("SEQTC"), false);
			createDurationObservation(message, eaConstraints.get("SEQDC"));
			// must be after all observations and timeConstraint are created.
			createDurationConstraint(message, eaConstraints.get("DCBM"), eaConstraints.get("DCBMGUID"));
		}
	}

	private void createTimeObservationWithConstraint(Message message, String[] constraints, boolean first) {
		if (isNoConstraintSet(constraints)) {
			return;
		}

		String constraintType = (first ? "TimeObservation" : "TimeConstraint");
		// A TimeObservation entry is expected to hold one value; a range is reported as a load
		// issue, but the method goes on and builds the interval from both values.
		if (first && constraints.length != 1) {
			StringBuilder msg = new StringBuilder().append(constraintType).append(" for message with ID = ")
					.append(context.getIdForConnector(message))
					.append(" must not contain range ('..') because it's not a duration.");
			LoadErrorHandler.reportLoadIssue(null, message, null, false, msg.toString(), context);
		}

		// create left side constraint
		TimeExpression timeExpression1 = createTimeObservationAndTimeExpression(constraints[0], constraintType, message,
				first);

		// create right side constraint
		TimeExpression timeExpression2;
		// Example: {"3","5"} gives two observations with expressions used as min 3 and max 5,
		// while {"3"} or {"3","3"} creates one expression that serves as both bounds.
		if (constraints.length == 1 || constraints[1].equals(constraints[0])) {
			// no range or both side of range the same value.
			timeExpression2 = timeExpression1;
		} else {
			timeExpression2 = createTimeObservationAndTimeExpression(constraints[1], constraintType, message, first);
		}

		TimeConstraint timeConstraint = UMLFactory.eINSTANCE.createTimeConstraint();
		timeConstraint.setName(getConstraintName(message, constraintType));
		timeConstraint.setFirstEvent(first);
		// The message is the only constrained element; the constraint goes into the interaction's
		// owned rules, so message.getInteraction() must be non-null here.
		timeConstraint.getConstrainedElements().add(message);
		// TODO add ownership to model??
		message.getInteraction().getOwnedRules().add(timeConstraint);

		// Min and max point to the same expression object when no real range was given.
		TimeInterval timeInterval = UMLFactory.eINSTANCE.createTimeInterval();
		timeInterval.setMin(timeExpression1);
		timeInterval.setMax(timeExpression2);
		timeConstraint.setSpecification(timeInterval);
	}

	/**
	 * Example: a message named "req" with type "TimeObservation" gives "TimeObservation_req"; an
	 * unnamed reply gives "TimeObservation__return_" and any other unnamed message gives
	 * "TimeObservation__unknown_". Only null counts as unnamed here, so an empty name gives
	 * "TimeObservation_".
	 */
	private String getConstraintName(Message message, String constraintType) {
		if (message.getName() != null) {
			return new StringBuilder().append(constraintType).append("_").append(message.getName()).toString();
		} else {
			if (message.getMessageSort() == MessageSort.REPLY_LITERAL) {
				return new StringBuilder().append(constraintType).append("__return_").toString(); //$NON-NLS-1$
			} else {
				return new StringBuilder().append(constraintType).append("__unknown_").toString(); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Builds the SEQDC duration, whose observations have only this message as event, so it
	 * constrains the message's own duration.
	 */
	private void createDurationObservation(Message message, String[] constraints) {
		if (isNoConstraintSet(constraints)) {
			return;
		}

		String constraintType = "DurationObservation";
		// create left side constraint
		Duration duration1 = createDurationObservationAndDuration(constraints[0], constraintType, message);

		// create right side constraint
		Duration duration2;
		if (constraints.length == 1 || constraints[1].equals(constraints[0])) {
			// no range or both side of range the same value.
			duration2 = duration1;
		} else {
			duration2 = createDurationObservationAndDuration(constraints[1], constraintType, message);
		}

		// Created by createDurationConstraint but held as IntervalConstraint; it gets the
		// DurationObservation name prefix and is owned by the interaction, like the time
		// constraints.
		IntervalConstraint durationConstraint = UMLFactory.eINSTANCE.createDurationConstraint();
		durationConstraint.setName(getConstraintName(message, "DurationObservation"));
		durationConstraint.getConstrainedElements().add(message);
		// TODO add ownership to model??
		message.getInteraction().getOwnedRules().add(durationConstraint);

		DurationInterval durationInterval = UMLFactory.eINSTANCE.createDurationInterval();
		durationInterval.setMin(duration1);
		durationInterval.setMax(duration2);
		durationConstraint.setSpecification(durationInterval);
	}

	/**
	 * Builds a duration between this message and another one, identified by the first entry of the
	 * DCBMGUID array; both messages become observed events and constrained elements.
	 */
	private void createDurationConstraint(Message message, String[] constraints, String[] otherMessageGuid) {
		if (isNoConstraintSet(constraints)) {
			return;
		}
		// Without a GUID there is nothing to resolve, so the issue is reported and no constraint
		// is created.
		if (EAFactoryHelper.nullOrEmpty(otherMessageGuid)) {
			String msg = new StringBuilder()
					.append("Duration Constraint between Messages cannot be loaded because GUID to other message is missing; message ID = ")
					.append(context.getIdForConnector(message))
					.toString();
			LoadErrorHandler.reportLoadIssue(null, message, null, false, msg, context);
			return;
		}

		// The GUID is looked up among the elements already registered in the context.
		EObject otherMessageObj = otherMessageGuid != null && otherMessageGuid.length > 0
				? context.getElementForGuid(otherMessageGuid[0])
				: null;
		// An unknown, non-empty GUID is replaced by a Message proxy from EAFactoryHelper;
		// otherwise, any element found that is not a Message is reported and the constraint is
		// skipped.
		if (otherMessageObj == null && otherMessageGuid != null && otherMessageGuid.length > 0
				&& !EAFactoryHelper.nullOrEmpty(otherMessageGuid[0])) {
			otherMessageObj = EAFactoryHelper.createProxy(UMLPackage.Literals.MESSAGE, context, otherMessageGuid[0]);
		} else if (!(otherMessageObj instanceof Message)) {
			String msg = new StringBuilder()
					.append("Duration Constraint between Messages failed to resolve other message with GUID ")
					.append(otherMessageGuid[0]).append(" for message ID = ")
					.append(context.getIdForConnector(message))
					.toString();
			LoadErrorHandler.reportLoadIssue(null, message, null, false, msg, context);
			return;
		}
		Message otherMessage = (Message) otherMessageObj;
		String constraintType = "DurationConstraint";
		// create left side constraint
		Duration duration1 = createDurationObservationAndDuration(constraints[0], constraintType, message, otherMessage);

		// create right side constraint
		Duration duration2;
		// The same single-value-or-range rule applies as for time constraints, but each Duration
		// here observes both messages.
		if (constraints.length == 1 || constraints[1].equals(constraints[0])) {
			// no range or both side of range the same value.
			duration2 = duration1;
		} else {
			duration2 = createDurationObservationAndDuration(constraints[1], constraintType, message, otherMessage);
		}

		IntervalConstraint durationConstraint = UMLFactory.eINSTANCE.createDurationConstraint();
		durationConstraint.setName(getConstraintName(message, "DurationConstraint"));
		durationConstraint.getConstrainedElements().add(message);
		// Both messages are constrained, with the current one added first.
		durationConstraint.getConstrainedElements().add(otherMessage);
		// TODO add ownership to model??
		message.getInteraction().getOwnedRules().add(durationConstraint);

		DurationInterval durationInterval = UMLFactory.eINSTANCE.createDurationInterval();
		durationInterval.setMin(duration1);
		durationInterval.setMax(duration2);
		durationConstraint.setSpecification(durationInterval);
	}

	/**
	 * Each call makes a fresh TimeObservation of the message plus a TimeExpression whose expr is
	 * the raw constraint text as a LiteralString; the value is not parsed here.
	 */
	private TimeExpression createTimeObservationAndTimeExpression(String constraint, String constraintType,
			Message message, boolean first) {
		TimeObservation timeObservation = UMLFactory.eINSTANCE.createTimeObservation();
		// TODO add more than one event
		timeObservation.setEvent(message);
		timeObservation.setFirstEvent(first);
		timeObservation.setName(getObservationName(message, constraintType, constraint));

		TimeExpression timeExpression = UMLFactory.eINSTANCE.createTimeExpression();
		LiteralString literal = UMLFactory.eINSTANCE.createLiteralString();
		literal.setValue(constraint);
		timeExpression.setExpr(literal);
		timeExpression.getObservations().add(timeObservation);

		// Observation and expression are packageable elements, so they are stored in the nearest
		// Package or Component above the interaction rather than in the interaction itself.
		addToDeepestParent(message.getInteraction(), timeObservation, timeExpression);
		return timeExpression;
	}

	/**
	 * Example: interaction "Seq", message "req", type "TimeConstraint" and constraint "5" give
	 * "Seq_req_TimeConstraint_5"; an unnamed reply gives "Seq__return__TimeConstraint_5". Here
	 * both null and empty names count as unnamed.
	 */
	private String getObservationName(Message message, String constraintType, String constraint) {
		String interaction = message.getInteraction().getName();
		if (EAFactoryHelper.nullOrEmpty(message.getName())) {
			if (MessageSort.REPLY_LITERAL == message.getMessageSort()) {
				return new StringBuilder().append(interaction).append("__return__").append(constraintType).append("_")
						.append(constraint).toString();
			} else {
				return new StringBuilder().append(interaction).append("__unknown__").append(constraintType).append("_")
						.append(constraint).toString();
			}
		}
		return new StringBuilder().append(interaction).append("_").append(message.getName()).append("_")
				.append(constraintType).append("_").append(constraint).toString();
	}

	/**
	 * The varargs carry one message for SEQDC or two for DCBM; all of them become events of the
	 * observation, while the name and placement come from the first message only.
	 */
	private Duration createDurationObservationAndDuration(String constraint, String constraintType,
			Message... messages) {
		DurationObservation durationObservation = UMLFactory.eINSTANCE.createDurationObservation();
		// TODO check if duration observation will be allowed to attach to EA11
		// eaConnector->phantomRef on first message
		durationObservation.getEvents().addAll(Arrays.asList(messages));
		durationObservation.setName(getObservationName(messages[0], constraintType, constraint));

		Duration duration = UMLFactory.eINSTANCE.createDuration();
		LiteralString literal = UMLFactory.eINSTANCE.createLiteralString();
		literal.setValue(constraint);
		duration.setExpr(literal);
		duration.getObservations().add(durationObservation);

		addToDeepestParent(messages[0].getInteraction(), durationObservation, duration);
		return duration;
	}

	/**
	 * True for null, an empty array, a single blank entry or two blank entries; a two-entry array
	 * with only one blank side counts as set.
	 */
	private boolean isNoConstraintSet(String[] constraint) {
		return constraint == null || constraint.length == 0
		// empty String array
				|| (constraint.length == 1 && EAFactoryHelper.nullOrEmpty(constraint[0]))
				|| (constraint.length == 2 && EAFactoryHelper.nullOrEmpty(constraint[0])
						&& EAFactoryHelper.nullOrEmpty(constraint[1]));
	}

	/**
	 * Walks up the owner chain until it reaches a Package or Component and adds the elements
	 * there. Example: for an interaction owned by a class inside a package, the elements go into
	 * the package.
	 */
	private void addToDeepestParent(PackageableElement parent, PackageableElement... packageableElements) {
		// With nothing to place there is no walk and no error, even for a null parent.
		if (packageableElements == null || packageableElements.length == 0) {
			return;
		}
		// Running out of owners before reaching such a container throws IllegalArgumentException
		// listing the elements.
		if (parent == null) {
			throw new IllegalArgumentException(
					"Cannot find parent for packageable elements: " + Arrays.asList(packageableElements)); //$NON-NLS-1$
		}
		if (parent instanceof org.eclipse.uml2.uml.Package) {
			((org.eclipse.uml2.uml.Package) parent).getPackagedElements().addAll(Arrays.asList(packageableElements));
		} else if (parent instanceof Component) {
			((Component) parent).getPackagedElements().addAll(Arrays.asList(packageableElements));
		} else {
			PackageableElement parent2 = (PackageableElement) parent.getOwner();
			addToDeepestParent(parent2, packageableElements);
		}
	}
}
