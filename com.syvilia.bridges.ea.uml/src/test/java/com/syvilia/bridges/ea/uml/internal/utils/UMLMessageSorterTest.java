/*
 * Builds a small interaction in memory and checks the order UMLMessageSorter gives its messages
 * when one message ends at a formal gate instead of an occurrence on a lifeline. The end helper
 * adds occurrence fragments that cover a lifeline, and the message helper links both ends to the
 * message in both directions.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.Test;

/**
 * The order of the messages of an interaction, as the sequence of a diagram is saved.
 */
public class UMLMessageSorterTest {

	@Test
	public void messagesAfterAMessageToAGateFollowIt() {
		Interaction interaction = UMLFactory.eINSTANCE.createInteraction();
		Lifeline a = interaction.createLifeline("A");
		Lifeline b = interaction.createLifeline("B");
		Gate out = interaction.createFormalGate("out");
		Message toGate = message(interaction, "toGate", end(interaction, a), out);
		Message toB = message(interaction, "toB", end(interaction, a), end(interaction, b));
		// toGate was created first and has no lifeline at its receiving end, and the expected
		// order keeps it ahead of toB.
		assertEquals(Arrays.asList(toGate, toB), UMLMessageSorter.getMessagesInOrder(interaction));
	}

	private static MessageOccurrenceSpecification end(Interaction interaction, Lifeline covered) {
		// Passing the EClass makes createFragment build a MessageOccurrenceSpecification, so the
		// cast holds.
		MessageOccurrenceSpecification end = (MessageOccurrenceSpecification) interaction.createFragment(null,
				UMLPackage.Literals.MESSAGE_OCCURRENCE_SPECIFICATION);
		end.setCovered(covered);
		return end;
	}

	private static Message message(Interaction interaction, String name, MessageEnd sendEnd, MessageEnd receiveEnd) {
		Message message = interaction.createMessage(name);
		message.setSendEvent(sendEnd);
		message.setReceiveEvent(receiveEnd);
		// The ends are linked back to the message as well, so the message can be reached from each
		// end too.
		sendEnd.setMessage(message);
		receiveEnd.setMessage(message);
		return message;
	}
}
