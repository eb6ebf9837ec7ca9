/*
 * Orders the messages of a UML interaction by walking its lifelines. getRootMessageEnds finds the
 * starting sends: sending formal gates, plus the first message end of each lifeline when it is a
 * send, including nested interactions. The walk from each root builds a block of chained messages
 * and records messages the block reaches only through receive ends. The blocks are then ordered by
 * those links, or by EAExtendedMessageAdapter sequence numbers when there are exactly two unlinked
 * blocks, and getMessagesInOrder(Interaction) joins them into one list.
 */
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

@SuppressWarnings("all")
public class UMLMessageSorter {
  /**
   * Orders two block roots by the messages their blocks reach: m1 comes first when m1's subsequent
   * messages contain any message of m2's block. Unrelated blocks compare as 0, and a message that
   * is not a block root raises IllegalArgumentException.
   */
  private static class SubsequentMessageComparator implements Comparator<Message> {
    private final Map<Message,List<Message>> messageBlocks;
    
    private final Map<Message,Set<Message>> rootMessageToSubsequentMessages;
    
    public SubsequentMessageComparator(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages) {
      this.messageBlocks = messageBlocks;
      this.rootMessageToSubsequentMessages = rootMessageToSubsequentMessages;
    }
    
    public int compare(final Message m1, final Message m2) {
      if (this.messageBlocks.containsKey(m1) && this.messageBlocks.containsKey(m2)) {
        if (m1 == m2) {
          return 0;
        }
        // This is tested before the reverse case, so when each block reaches the other, m1 is
        // placed first.
        if (this.intersects(this.messageBlocks.get(m2), this.rootMessageToSubsequentMessages.get(m1))) {
          return -1;
        }
        if (this.intersects(this.messageBlocks.get(m1), this.rootMessageToSubsequentMessages.get(m2))) {
          return 1;
        }
        return 0;
      } else {
        throw new IllegalArgumentException("Arguments must be messages representing a message block: " + this.messageBlocks.keySet());
      }
    }
    
    /**
     * Stops at the first element of the list found in the set; an empty list gives false.
     */
    private boolean intersects(final List<Message> list, final Set<Message> set) {
      for (final Message m : list) {
        if (set.contains(m)) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Compares blocks by the smallest and largest sequence number found in each. Blocks with no
   * numbers go after numbered ones, and overlapping ranges compare equal.
   */
  private static class MessageSeqNoComparator implements Comparator<Message> {
    private final Map<Message,List<Message>> messageBlocks;
    
    /**
     * Filled lazily by getSeqNo and keyed by block root; an empty array means the block has no
     * numbered message.
     */
    private final Map<Message,int[]> messageBlockSeqNo;
    
    public MessageSeqNoComparator(final Map<Message,List<Message>> messageBlocks) {
      this.messageBlocks = messageBlocks;
      this.messageBlockSeqNo = new HashMap<Message,int[]>(messageBlocks.size());
    }
    
    public int compare(final Message m1, final Message m2) {
      final int[] seqNo1 = this.getSeqNo(m1);
      final int[] seqNo2 = this.getSeqNo(m2);
      if (seqNo1.length == 0 && seqNo2.length == 0) {
        return 0;
      }
      if (seqNo1.length == 0 || seqNo2.length == 0) {
        if (seqNo1.length == 0) {
          return 1;
        } else {
          return -1;
        }
      }
      // Example: block ranges [1,3] and [4,6] give -1 through the next test, since 3 < 4; ranges
      // [1,5] and [4,6] overlap and give 0.
      if (seqNo1[0] > seqNo2[1]) {
        return 1;
      }
      if (seqNo1[1] < seqNo2[0]) {
        return -1;
      }
      return 0;
    }
    
    /**
     * Scans the block for the minimum and maximum sequence numbers and skips messages with no
     * adapter or no number. For numbers 7, 2 and 5 it returns [2, 5], and the result is cached for
     * later calls.
     */
    private int[] getSeqNo(final Message m) {
      final int[] cachedSeqNo = this.messageBlockSeqNo.get(m);
      if (cachedSeqNo != null) {
        return cachedSeqNo;
      }
      final Integer[] seqNo = new Integer[2];
      for (final Message message : this.messageBlocks.get(m)) {
        final EAExtendedMessageAdapter adapter = EAExtendedMessageAdapter.adapt(message);
        Integer number = null;
        if (adapter != null) {
          number = adapter.getSeqNo();
        }
        if (number != null) {
          if (seqNo[0] == null || seqNo[0].intValue() > number.intValue()) {
            seqNo[0] = number;
          }
          if (seqNo[1] == null || seqNo[1].intValue() < number.intValue()) {
            seqNo[1] = number;
          }
        }
      }
      final int[] newSeqNo;
      // seqNo[1] is set whenever seqNo[0] is, so checking index 0 alone covers both.
      if (seqNo[0] == null) {
        newSeqNo = new int[0];
      } else {
        newSeqNo = new int[] { seqNo[0].intValue(), seqNo[1].intValue() };
      }
      this.messageBlockSeqNo.put(m, newSeqNo);
      return newSeqNo;
    }
  }
  
  /**
   * With exactly one block, the block list itself is returned rather than a copy. The capacity
   * below only counts top-level messages; messages from nested interactions still fit because the
   * list grows.
   */
  public static List<Message> getMessagesInOrder(final Interaction interaction) {
    final List<List<Message>> blocks = UMLMessageSorter.getMessageBlocksInOrder(interaction);
    if (blocks.size() == 0) {
      return Collections.<Message>emptyList();
    }
    if (blocks.size() == 1) {
      return blocks.get(0);
    }
    final List<Message> result = new ArrayList<Message>(interaction.getMessages().size());
    for (final List<Message> block : blocks) {
      result.addAll(block);
    }
    return result;
  }
  
  /**
   * Returns the list of all interaction messages, sorted in the order in which they appear, grouped
   * by message blocks. A message block is a sequence of subsequent messages interconnected via their lifelines.
   * This method assumes that the interactions do not contain any loops and have no join message ends
   * (e.g., with two or more send message ends) except for the root messages.
   */
  public static List<List<Message>> getMessageBlocksInOrder(final Interaction interaction) {
    final List<MessageEnd> rootMessageEnds = UMLMessageSorter.getRootMessageEnds(interaction);
    if (rootMessageEnds.isEmpty()) {
      return Collections.<List<Message>>emptyList();
    }
    final Map<Message,Set<Message>> rootMessageToSubsequentMessages = new HashMap<Message,Set<Message>>();
    final Map<Message,List<Message>> messageBlocks = new HashMap<Message,List<Message>>();
    for (final MessageEnd rootMessageEnd : rootMessageEnds) {
      final Set<Message> subsequentMessages = new HashSet<Message>();
      // Each root gets its own result list, so a message reached again within one walk is caught
      // as a loop.
      final List<Message> messageBlock = UMLMessageSorter.getMessagesInOrder(rootMessageEnd, new ArrayList<Message>(), subsequentMessages);
      // Links that point back into the block's own messages are dropped, so the comparator only
      // sees links that lead to other blocks.
      subsequentMessages.removeAll(messageBlock);
      rootMessageToSubsequentMessages.put(rootMessageEnd.getMessage(), subsequentMessages);
      messageBlocks.put(rootMessageEnd.getMessage(), messageBlock);
    }
    // Raises IllegalStateException unless the blocks are disjoint and together hold exactly the
    // messages of the interaction and its nested interactions.
    UMLMessageSorter.checkAllMessagesCovered(interaction, messageBlocks.values());
    return UMLMessageSorter.sortMessageBlocks(messageBlocks, rootMessageToSubsequentMessages);
  }
  
  private static List<List<Message>> sortMessageBlocks(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages) {
    if (messageBlocks.isEmpty()) {
      return Collections.<List<Message>>emptyList();
    }
    if (messageBlocks.size() == 1) {
      return Collections.<List<Message>>singletonList(messageBlocks.values().iterator().next());
    }
    final Comparator<Message> comparator1 = new UMLMessageSorter.SubsequentMessageComparator(messageBlocks, rootMessageToSubsequentMessages);
    final Comparator<Message> comparator2 = new UMLMessageSorter.MessageSeqNoComparator(messageBlocks);
    if (messageBlocks.size() == 2) {
      return UMLMessageSorter.sortTwoMessageBlocks(messageBlocks, rootMessageToSubsequentMessages, comparator1, comparator2);
    }
    // With three or more blocks, only the link order from comparator1 is used to build the graph,
    // which TopologicalSort.sort then orders.
    final DirectedGraph<Message> graph = UMLMessageSorter.createMessageGraph(messageBlocks.keySet(), comparator1);
    final List<Message> sortedMessages = TopologicalSort.<Message>sort(graph);
    final List<List<Message>> result = new ArrayList<List<Message>>();
    for (final Message message : sortedMessages) {
      result.add(messageBlocks.get(message));
    }
    return result;
  }
  
  /**
   * Visits every ordered pair, including each message with itself, which compares as 0. An edge
   * from m1 to m2 is added whenever the comparator puts m1 first.
   */
  private static DirectedGraph<Message> createMessageGraph(final Collection<Message> messages, final Comparator<Message> comparator) {
    final DirectedGraph<Message> graph = new DirectedGraph<Message>(messages);
    for (final Message m1 : messages) {
      for (final Message m2 : messages) {
        int comparison = comparator.compare(m1, m2);
        if (comparison < 0) {
          graph.addEdge(m1, m2);
        } else if (comparison > 1) {
          graph.addEdge(m2, m1);
        }
      }
    }
    return graph;
  }
  
  private static List<List<Message>> sortTwoMessageBlocks(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages, final Comparator<Message> comparator1, final Comparator<Message> comparator2) {
    // HashMap key order decides which root is messages[0], so when both comparators return 0 the
    // block placed first follows that iteration order.
    final Message[] messages = messageBlocks.keySet().<Message>toArray(new Message[2]);
    final List<List<Message>> sortedMessages = new ArrayList<List<Message>>();
    final int comparison1 = comparator1.compare(messages[0], messages[1]);
    if (comparison1 < 0) {
      sortedMessages.add(messageBlocks.get(messages[0]));
      sortedMessages.add(messageBlocks.get(messages[1]));
    } else if (comparison1 > 0) {
      sortedMessages.add(messageBlocks.get(messages[1]));
      sortedMessages.add(messageBlocks.get(messages[0]));
    } else {
      final int comparison2 = comparator2.compare(messages[0], messages[1]);
      if (comparison2 <= 0) {
        sortedMessages.add(messageBlocks.get(messages[0]));
        sortedMessages.add(messageBlocks.get(messages[1]));
      } else if (comparison2 > 0) {
        sortedMessages.add(messageBlocks.get(messages[1]));
        sortedMessages.add(messageBlocks.get(messages[0]));
      }
    }
    return sortedMessages;
  }
  
  /**
   * Comparing the summed block sizes with the size of their union detects a message that appears
   * in two blocks. Example: blocks [a,b] and [b,c] give a count of 4 but a set of 3, so an
   * exception is thrown.
   */
  private static void checkAllMessagesCovered(final Interaction interaction, final Collection<List<Message>> messageBlocks) {
    final Set<Message> allMessagesInBlocks = new HashSet<Message>();
    int count = 0;
    for (final List<Message> messageBlock : messageBlocks) {
      count += messageBlock.size();
      allMessagesInBlocks.addAll(messageBlock);
    }
    if (count != allMessagesInBlocks.size()) {
      throw new IllegalStateException("Duplicate messages detected in root message blocks: " + messageBlocks);
    }
    final Set<Message> allMessagesInInteraction = UMLMessageSorter.getAllMessages(interaction);
    if (!allMessagesInBlocks.equals(allMessagesInInteraction)) {
      throw new IllegalStateException("Collected root message blocks do not match all interaction messages:" + "\nCollected messages: " + allMessagesInBlocks + "\nAll messages: " + allMessagesInInteraction);
    }
  }
  
  /**
   * Collects messages recursively through owned behaviors that are interactions.
   */
  private static Set<Message> getAllMessages(final Interaction interaction) {
    final Set<Message> messages = new HashSet<Message>(interaction.getMessages());
    for (final Behavior behavior : interaction.getOwnedBehaviors()) {
      if (behavior instanceof Interaction) {
        messages.addAll(UMLMessageSorter.getAllMessages((Interaction) behavior));
      }
    }
    return messages;
  }
  
  /**
   * Walks one chain, depth first. Each send adds its message, then the next end on the receiving
   * lifeline is followed if it is a send, or recorded as subsequent if it is a receive. The walk
   * then continues along the sender's lifeline while the next ends are sends. The shared result
   * list keeps the order of discovery.
   */
  private static List<Message> getMessagesInOrder(final MessageEnd sendEnd, final List<Message> result, final Set<Message> subsequentMessages) {
    MessageEnd currentMessageEnd = sendEnd;
    // For a gate, getNextMessageEndOnLifeline returns null, so only the receiving side of its
    // message is explored.
    while (currentMessageEnd != null && currentMessageEnd.isSend()) {
      final Message msg = currentMessageEnd.getMessage();
      // This also throws when two paths within one block reach the same message, not only for true
      // cycles.
      if (result.contains(msg)) {
        throw new IllegalStateException("Message participates in a loop, aborting accumulation of interaction messages: " + UMLUtil.getQualifiedText(msg));
      }
      result.add(msg);
      final MessageEnd receiveEnd = msg.getReceiveEvent();
      // A message ending at a gate leaves this interaction, so nothing follows on the receiving side.
      MessageEnd followingMessageEnd = null;
      if (!(receiveEnd instanceof Gate)) {
        followingMessageEnd = UMLMessageSorter.getNextMessageEndOnLifeline(receiveEnd);
      }
      // After a create message, the next end on the created lifeline is only recorded, whatever
      // its kind. That end's message starts its own block, so the two blocks are linked rather
      // than merged.
      if (msg.getMessageSort() != MessageSort.CREATE_MESSAGE_LITERAL) {
        if (followingMessageEnd != null && followingMessageEnd.isSend()) {
          UMLMessageSorter.getMessagesInOrder(followingMessageEnd, result, subsequentMessages);
        } else if (followingMessageEnd != null && followingMessageEnd.isReceive()) {
          subsequentMessages.add(followingMessageEnd.getMessage());
        }
      } else if (followingMessageEnd != null) {
        subsequentMessages.add(followingMessageEnd.getMessage());
      }
      // The sender's lifeline is resumed only after the receiving side has been fully explored, so
      // messages triggered by a receive come before the sender's later messages.
      final MessageEnd nextMessageEnd = UMLMessageSorter.getNextMessageEndOnLifeline(currentMessageEnd);
      if (nextMessageEnd != null && nextMessageEnd.isSend()) {
        currentMessageEnd = nextMessageEnd;
      } else {
        currentMessageEnd = null;
      }
      // A receive on the sender's lifeline ends this loop and links the block to the message that
      // receive belongs to.
      if (nextMessageEnd != null && nextMessageEnd.isReceive()) {
        subsequentMessages.add(nextMessageEnd.getMessage());
      }
    }
    return result;
  }
  
  /**
   * Takes the order of fragments in the enclosing interaction as time order. It returns the first
   * later message end covering the same lifeline, or null at the end of the list or for ends that
   * are not occurrence specifications, such as gates.
   */
  private static MessageEnd getNextMessageEndOnLifeline(final MessageEnd end) {
    if (end instanceof MessageOccurrenceSpecification) {
      final Interaction enclosingInteraction = ((MessageOccurrenceSpecification) end).getEnclosingInteraction();
      final int index = enclosingInteraction.getFragments().indexOf(end);
      if (index == -1) {
        throw new UnsupportedOperationException("Unsupported message end that is not contained in an interaction: "
            + UMLUtil.getQualifiedText(end));
      }
      final Lifeline lifeline = ((OccurrenceSpecification) end).getCovered();
      int i = index + 1;
      while (i < enclosingInteraction.getFragments().size()) {
        final InteractionFragment nextMessageEnd = enclosingInteraction.getFragments().get(i);
        if (nextMessageEnd instanceof MessageEnd && nextMessageEnd.getCovereds().contains(lifeline)) {
          return (MessageEnd) nextMessageEnd;
        }
        i++;
      }
      return null;
    } else {
      return null;
    }
  }
  
  /**
   * Receive ends of create messages are skipped, so the created lifeline's first ordinary end
   * decides whether that lifeline starts a root. Fragments that cover no lifeline never become
   * roots. Roots from nested interactions are appended after this interaction's own roots.
   */
  private static List<MessageEnd> getRootMessageEnds(final Interaction interaction) {
    final List<MessageEnd> rootMessageEnds = new ArrayList<MessageEnd>(3);
    for (final Gate gate : interaction.getFormalGates()) {
      if (gate.isSend()) {
        rootMessageEnds.add(gate);
      }
    }
    final Set<Lifeline> coveredLifelines = new HashSet<Lifeline>(interaction.getLifelines().size());
    for (final InteractionFragment fragment : interaction.getFragments()) {
      if (fragment instanceof MessageEnd) {
        final MessageSort messageSort = ((MessageEnd) fragment).getMessage().getMessageSort();
        if (((MessageEnd) fragment).isReceive() && messageSort == MessageSort.CREATE_MESSAGE_LITERAL) {
          continue;
        }
        final Lifeline lifeline;
        if (fragment.getCovereds().isEmpty()) {
          lifeline = null;
        } else {
          lifeline = fragment.getCovereds().get(0);
        }
        // Set.add returns true only the first time a lifeline is seen, so only the first end on
        // each lifeline can become a root, and only if it is a send.
        if (lifeline != null && coveredLifelines.add(lifeline)) {
          if (((MessageEnd) fragment).isSend()) {
            rootMessageEnds.add((MessageEnd) fragment);
          }
        }
      }
    }
    for (final Behavior behavior : interaction.getOwnedBehaviors()) {
      if (behavior instanceof Interaction) {
        rootMessageEnds.addAll(UMLMessageSorter.getRootMessageEnds((Interaction) behavior));
      }
    }
    return rootMessageEnds;
  }
}
