package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedMessageAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.OccurrenceSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * This class determines the order of messages within an {@link Interaction}.
 * The result holds the sequence in which messages are sent from the senders to
 * the receivers' lifelines. This sorter requires that the send / receive
 * location of all message ends on a lifeline is recorded within the fragment
 * list of an {@link Interaction}.
 *
 * It is not enough to just have the send and receive end events for the same
 * message at the same position in the event list.
 */
public class UMLMessageSorter {

	/**
	 * Flattens the ordered blocks into one list. A single block is returned as the same list, not
	 * a copy. The capacity counts only the top-level interaction's messages and is just a size
	 * hint.
	 */
	public static List<Message> getMessagesInOrder(Interaction interaction) {
		List<List<Message>> messageBlocks = getMessageBlocksInOrder(interaction);

		if (messageBlocks.size() == 0) {
			return Collections.emptyList();
		} else if (messageBlocks.size() == 1) {
			return messageBlocks.get(0);
		} else {
			List<Message> messagesInOrder = new ArrayList<Message>(
					interaction.getMessages().size());
			for (List<Message> block : messageBlocks) {
				messagesInOrder.addAll(block);
			}
			return messagesInOrder;
		}
	}

	/**
	 * @return the message blocks of the interaction in an order that
	 *         corresponds to their transmission
	 */
	public static List<List<Message>> getMessageBlocksInOrder(
			Interaction interaction) {
		// get the outermost initial message ends, these are the ones stored in
		// a message block
		List<MessageEnd> rootMessageEnds = getRootMessageEnds(interaction);

		// With no root ends, the result is empty and the coverage check below is never run.
		if (rootMessageEnds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<Message, Set<Message>> rootMessageToSubsequentMessages = new HashMap<Message, Set<Message>>();
	

		Map<Message, List<Message>> messageBlocks = new HashMap<Message, List<Message>>();
		for (MessageEnd rootMessageEnd : rootMessageEnds) {
			Set<Message> subsequentMessages = new HashSet<Message>();
			// fill the map of message to their subsequent messages and filter
			// out the subsequent messages that are actually on the own message
			// block
			List<Message> messageBlock = getMessagesInOrder(rootMessageEnd,
					new ArrayList<Message>(), subsequentMessages);

			// Only messages of other blocks are kept. The set then links this block to the blocks
			// it must precede.
			subsequentMessages.removeAll(messageBlock);
			rootMessageToSubsequentMessages.put(rootMessageEnd.getMessage(),
					subsequentMessages);
			messageBlocks.put(rootMessageEnd.getMessage(), messageBlock);
		}

		// Throws IllegalStateException if a message sits in two blocks or if no block reaches a
		// message, including those of nested interactions.
		checkAllMessagesCovered(interaction, messageBlocks.values());

		return sortMessageBlocks(messageBlocks,
				rootMessageToSubsequentMessages);

	}

	/**
	 * One block is returned directly. Two blocks are ordered by comparator1, with comparator2
	 * breaking ties. Three or more are ordered only by comparator1 edges, so sequence numbers play
	 * no part there.
	 */
	private static List<List<Message>> sortMessageBlocks(
			Map<Message, List<Message>> messageBlocks,
			Map<Message, Set<Message>> rootMessageToSubsequentMessages) {

		if (messageBlocks.isEmpty()) {
			return Collections.emptyList();
		} else if (messageBlocks.size() == 1) {
			return Collections.singletonList(messageBlocks.values().iterator()
					.next());
		}

		// Comparator1: returns -1 if the block of the second message intersects
		// the subsequent messages of the first one, 1 if the block of the
		// first message intersects the subsequent messages of the second one
		// and 0 otherwise.
		Comparator<Message> comparator1 = new SubsequentMessageComparator(
				messageBlocks, rootMessageToSubsequentMessages);

		// Comparator2: returns 1 if the lowest sequence number of entry one is
		// greater than the highest of entry two, -1 if the highest sequence
		// number of entry one is less than the lowest of entry two and 0
		// otherwise
		Comparator<Message> comparator2 = new MessageSeqNoComparator(
				messageBlocks);

		// optimize for two root messages
		if (messageBlocks.size() == 2) {
			return sortTwoMessageBlocks(messageBlocks,
					rootMessageToSubsequentMessages, comparator1, comparator2);
		}
		// Blocks with no subsequent relation get no edge, and TopologicalSort alone decides their
		// relative order.
		DirectedGraph<Message> messageGraph = createMessageGraph(
				messageBlocks.keySet(), comparator1);
		List<Message> sortedMessages = TopologicalSort.sort(messageGraph);
		List<List<Message>> sortedMessageBlocks = new ArrayList<List<Message>>();
		for (Message message : sortedMessages) {
			sortedMessageBlocks.add(messageBlocks.get(message));
		}
		return sortedMessageBlocks;
	}

	private static DirectedGraph<Message> createMessageGraph(
			Collection<Message> messageBlockRoots,
			Comparator<Message> comparator1) {
		DirectedGraph<Message> messageGraph = new DirectedGraph<Message>(
				messageBlockRoots);
		// Every ordered pair is visited, including each root with itself, which comparator1 maps
		// to 0.
		for (Message m1 : messageBlockRoots) {
			for (Message m2 : messageBlockRoots) {
				int compareMsgs = comparator1.compare(m1, m2);
				if (compareMsgs < 0) {
					messageGraph.addEdge(m1, m2);
				} else if (compareMsgs > 1) {
					messageGraph.addEdge(m2, m1);
				}
			}
		}
		return messageGraph;
	}

	private static List<List<Message>> sortTwoMessageBlocks(
			Map<Message, List<Message>> messageBlocks,
			Map<Message, Set<Message>> rootMessageToSubsequentMessages,
			Comparator<Message> comparator1, Comparator<Message> comparator2) {
		// The map holds exactly two keys here, taken in key-set order.
		Message[] messageBlockRoots = messageBlocks.keySet().toArray(
				new Message[2]);
		List<List<Message>> sortedMessageBlocks = new ArrayList<List<Message>>();
		int compareMsgs = comparator1.compare(messageBlockRoots[0],
				messageBlockRoots[1]);
		if (compareMsgs < 0) {
			sortedMessageBlocks.add(messageBlocks.get(messageBlockRoots[0]));
			sortedMessageBlocks.add(messageBlocks.get(messageBlockRoots[1]));
		} else if (compareMsgs > 0) {
			sortedMessageBlocks.add(messageBlocks.get(messageBlockRoots[1]));
			sortedMessageBlocks.add(messageBlocks.get(messageBlockRoots[0]));
		} else {
			compareMsgs = comparator2.compare(messageBlockRoots[0],
					messageBlockRoots[1]);
			// A result of 0 (overlapping ranges or no numbers in either block) keeps the key-set
			// order.
			if (compareMsgs <= 0) {
				sortedMessageBlocks
						.add(messageBlocks.get(messageBlockRoots[0]));
				sortedMessageBlocks
						.add(messageBlocks.get(messageBlockRoots[1]));
			} else if (compareMsgs > 0) {
				sortedMessageBlocks
						.add(messageBlocks.get(messageBlockRoots[1]));
				sortedMessageBlocks
						.add(messageBlocks.get(messageBlockRoots[0]));
			}
		}
		return sortedMessageBlocks;
	}

	private static void checkAllMessagesCovered(Interaction interaction,
			Collection<List<Message>> messageBlocks) {
		// check that the message blocks do not contain duplicated messages and
		// contain all of the messages in the interaction
		Set<Message> allMessagesInBlocks = new HashSet<Message>();
		// For blocks [a,b] and [b,c] the sum is 4 but the set holds 3, so b is duplicated.
		int sumBlockSize = 0;
		for (List<Message> messageBlock : messageBlocks) {
			sumBlockSize += messageBlock.size();
			allMessagesInBlocks.addAll(messageBlock);
		}
		if (sumBlockSize != allMessagesInBlocks.size()) {
			// no messages should be contained in two blocks
			throw new IllegalStateException(
					"Duplicate messages detected in root message blocks: "
							+ messageBlocks);
		}

		Set<Message> allMessagesInInteraction = getAllMessages(interaction);
		if (!allMessagesInBlocks.equals(allMessagesInInteraction)) {
			throw new IllegalStateException(
					"Collected root message blocks do not match all interaction messages:\nCollected messages: "
							+ allMessagesInBlocks + "\nAll messages: "
							+ allMessagesInInteraction);
		}
	}

	/**
	 * Recurses into owned interactions because getRootMessageEnds also collects roots from them.
	 */
	private static Set<Message> getAllMessages(Interaction interaction) {
		Set<Message> messages = new HashSet<Message>(interaction.getMessages());
		for (Behavior behavior : interaction.getOwnedBehaviors()) {
			if (behavior instanceof Interaction) {
				messages.addAll(getAllMessages((Interaction) behavior));
			}
		}
		return messages;
	}

	/**
	 * Collects all messages that can be reached from the sendEnd and that are
	 * associated with a message end that is directly next to the previous one,
	 * and that is directly on the same lifeline.
	 */
	private static List<Message> getMessagesInOrder(MessageEnd sendEnd,
			List<Message> result, Set<Message> subsequentMessages) {
		// Walks consecutive send ends on the sender lifeline and follows each receiver lifeline
		// recursively while its next end is a send. Receive ends met next belong to later blocks
		// and go into subsequentMessages. The recursion shares result, so one block collects the
		// whole chain.
		MessageEnd currentMessageEnd = sendEnd;
		while (currentMessageEnd != null && currentMessageEnd.isSend()) {
			Message msg = currentMessageEnd.getMessage();
			// A message reached twice means the chain of lifelines closes on itself. Without this
			// check the recursion would not end.
			if (result.contains(msg)) {
				throw new IllegalStateException(
						"Message participates in a loop, "
								+ "aborting accumulation of interaction messages: "
								+ UMLUtil.getQualifiedText(msg));
			}
			result.add(msg);

			// A gate receive end has no lifeline to continue on, so only the sender lifeline is
			// followed further.
			MessageEnd msgReceiveEnd = msg.getReceiveEvent();
			// get the next message end on the receiving lifeline of msg
			MessageEnd sendEventOnReceiver = msgReceiveEnd instanceof Gate ? null
					: getNextMessageEndOnLifeline(msgReceiveEnd);
			// The receiver of a create message is only being created, so its next end is recorded
			// as subsequent but never followed, whether it is a send or a receive.
			if (msg.getMessageSort() != MessageSort.CREATE_MESSAGE_LITERAL) {
				if (sendEventOnReceiver != null && sendEventOnReceiver.isSend()) {
					getMessagesInOrder(sendEventOnReceiver, result,
							subsequentMessages);
				} else if (sendEventOnReceiver != null
						&& sendEventOnReceiver.isReceive()) {
					subsequentMessages.add(sendEventOnReceiver.getMessage());
				}
			} else if (sendEventOnReceiver != null) {
				// we do not need to search the successor send events on a
				// lifeline, if it is created within this "if-else".
				subsequentMessages.add(sendEventOnReceiver.getMessage());
			}
			// get the next message end on the sender lifeline of msg

			MessageEnd nextEventOnSender = getNextMessageEndOnLifeline(currentMessageEnd);
			// Stops at the first receive end on the sender lifeline; that receive is noted as
			// belonging to a later block.
			currentMessageEnd = nextEventOnSender != null
					&& nextEventOnSender.isSend() ? nextEventOnSender : null;
			if (nextEventOnSender != null && nextEventOnSender.isReceive()) {
				subsequentMessages.add(nextEventOnSender.getMessage());
			}

		}

		return result;
	}

	/**
	 * Returns the next MessageEnd after end in the enclosing fragment list that covers the same
	 * lifeline. Returns null if end is not a MessageOccurrenceSpecification (a Gate, for instance)
	 * or nothing follows. Fragment order must reflect lifeline order.
	 */
	private static MessageEnd getNextMessageEndOnLifeline(MessageEnd end) {
		if (end instanceof MessageOccurrenceSpecification) {
			Interaction enclosingInteraction = ((MessageOccurrenceSpecification) end)
					.getEnclosingInteraction();

			int indexOfOcc = enclosingInteraction.getFragments().indexOf(end);
			if (indexOfOcc == -1) {
				throw new UnsupportedOperationException(
						"Unsupported message end that is not contained in an interaction: "
								+ UMLUtil.getQualifiedText(end));
			}

			Lifeline lifeline = ((OccurrenceSpecification) end).getCovered();

			// search for the first message end that is covered by the lifeline
			// of the "end"
			for (int i = indexOfOcc + 1; i < enclosingInteraction.getFragments()
					.size(); i++) {
				InteractionFragment nextMessageEnd = enclosingInteraction
						.getFragments().get(i);
				if (nextMessageEnd instanceof MessageEnd && nextMessageEnd
						.getCovereds().contains(lifeline)) {
					return (MessageEnd) nextMessageEnd;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the root message ends. Root message ends are the first send
	 * message ends on a lifeline
	 */
	private static List<MessageEnd> getRootMessageEnds(Interaction interaction) {
		// Send formal gates come first. Then each lifeline adds its first message end, but only if
		// that end is a send, so a lifeline that starts with a receive adds no root.
		List<MessageEnd> rootMessageEnds = new ArrayList<MessageEnd>(3);
		for (Gate gate : interaction.getFormalGates()) {
			if (gate.isSend()) {
				rootMessageEnds.add(gate);
			}
		}

		Set<Lifeline> coveredLifelines = new HashSet<Lifeline>(
				interaction.getLifelines().size());
		for (InteractionFragment fragment : interaction.getFragments()) {
			if (fragment instanceof MessageEnd) {
				MessageSort messageSort = ((MessageEnd) fragment).getMessage()
						.getMessageSort();
				// to create messages can be ignored, do not consider a new
				// lifeline going to be created at this moment
				if (((MessageEnd) fragment).isReceive()
						&& messageSort == MessageSort.CREATE_MESSAGE_LITERAL) {
					// The receive end of a create message does not mark its lifeline as seen, so
					// the created lifeline's first send can still become a root.
					continue;
				}
				// Only the first covered lifeline of a fragment counts.
				Lifeline lifeline = fragment.getCovereds().isEmpty() ? null
						: fragment.getCovereds().get(0);
				if (lifeline == null)
					continue;
				// add returns false for lifelines already seen, so only each lifeline's first end
				// is considered.
				if (coveredLifelines.add(lifeline) && ((MessageEnd) fragment)
						.isSend()) {
					rootMessageEnds.add((MessageEnd) fragment);
				}
			}
		}
		// Roots of nested interactions are appended after this interaction's own roots.
		for (Behavior behavior : interaction.getOwnedBehaviors()) {
			if (behavior instanceof Interaction) {
				rootMessageEnds
						.addAll(getRootMessageEnds((Interaction) behavior));
			}
		}
		return rootMessageEnds;
	}

	private static class MessageSeqNoComparator implements Comparator<Message> {
		private final Map<Message, List<Message>> messageBlocks;
		private final Map<Message, int[]> messageBlockSeqNo;

		public MessageSeqNoComparator(
				Map<Message, List<Message>> messageBlocks) {
			this.messageBlocks = messageBlocks;
			this.messageBlockSeqNo = new HashMap<Message, int[]>(
					messageBlocks.size());
		}

		/**
		 * Compares the seq-number ranges of two blocks: [3,5] vs [6,9] gives -1, while [3,7] vs
		 * [6,9] overlap and give 0.
		 */
		@Override
		public int compare(Message m1, Message m2) {
			int[] seq1 = getSeqNo(m1);
			int[] seq2 = getSeqNo(m2);
			// messages with seq no always precede messages without one
			if (seq1.length == 0 && seq2.length == 0)
				return 0;
			else if (seq1.length == 0 || seq2.length == 0)
				return seq1.length == 0 ? 1 : -1;

			if (seq1[0] > seq2[1]) {
				return 1;
			}
			if (seq1[1] < seq2[0]) {
				return -1;
			}
			return 0;
		}

		/**
		 * Returns the lowest and highest seqNo of a list of {@link Message}.
		 *
		 * @return an int array of size 2 if a sequence number is detected,
		 *         otherwise an array of size 0 that specifies no sequence
		 *         numbers have been found.
		 */
		private int[] getSeqNo(Message m) {
			// Cached per root and never invalidated, so blocks must not change while the
			// comparator is in use.
			int[] cachedSeqNo = messageBlockSeqNo.get(m);
			if (cachedSeqNo != null) {
				return cachedSeqNo;
			}
			Integer[] seqNo = new Integer[2];
			for (Message message : messageBlocks.get(m)) {
				EAExtendedMessageAdapter adapter = EAExtendedMessageAdapter
						.adapt(message);
				// Messages without an adapter or without a number are skipped.
				Integer number = adapter != null ? adapter.getSeqNo() : null;
				if (number != null) {
					seqNo[0] = seqNo[0] == null || seqNo[0] > number ? number
							: seqNo[0];
					seqNo[1] = seqNo[1] == null || seqNo[1] < number ? number
							: seqNo[1];
				}
			}
			int[] newSeqNo;
			if (seqNo[0] == null) {
				newSeqNo = new int[0];
			} else {
				newSeqNo = new int[] { seqNo[0], seqNo[1] };
			}
			messageBlockSeqNo.put(m, newSeqNo);
			return newSeqNo;
		}

	}

	/**
	 * Orders m1 first if a message of m2's block is subsequent to m1's block. Unrelated blocks
	 * compare as 0, so this is not a total order.
	 */
	private static class SubsequentMessageComparator
			implements Comparator<Message> {

		private final Map<Message, List<Message>> messageBlocks;
		private final Map<Message, Set<Message>> rootMessageToSubsequentMessages;

		public SubsequentMessageComparator(
				Map<Message, List<Message>> messageBlocks,
				Map<Message, Set<Message>> rootMessageToSubsequentMessages) {
			this.messageBlocks = messageBlocks;
			this.rootMessageToSubsequentMessages = rootMessageToSubsequentMessages;
		}

		@Override
		public int compare(Message m1, Message m2) {
			// Only block roots are accepted; any other message throws IllegalArgumentException.
			if (!(messageBlocks.containsKey(m1)
					&& messageBlocks.containsKey(m2))) {
				throw new IllegalArgumentException(
						"Arguments must be messages representing a message block: "
								+ messageBlocks.keySet());
			}
			if (m1 == m2)
				return 0;

			if (intersects(messageBlocks.get(m2),
					rootMessageToSubsequentMessages.get(m1))) {
				return -1;
			} else if (intersects(messageBlocks.get(m1),
					rootMessageToSubsequentMessages.get(m2))) {
				return 1;
			}
			return 0;
		}

		private boolean intersects(List<Message> list, Set<Message> set) {
			for (Message m : list) {
				if (set.contains(m)) {
					return true;
				}
			}
			return false;
		}

	}

}
