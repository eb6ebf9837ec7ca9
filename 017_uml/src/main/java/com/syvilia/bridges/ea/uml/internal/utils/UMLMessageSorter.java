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

import org.eclipse.emf.common.util.EList;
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
  private static class SubsequentMessageComparator implements Comparator<Message> {
    private final Map<Message,List<Message>> messageBlocks;
    
    private final Map<Message,Set<Message>> rootMessageToSubsequentMessages;
    
    public SubsequentMessageComparator(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages) {
      this.messageBlocks = messageBlocks;
      this.rootMessageToSubsequentMessages = rootMessageToSubsequentMessages;
    }
    
    public int compare(final Message m1, final Message m2) {
      boolean _and = false;
      boolean _containsKey = this.messageBlocks.containsKey(m1);
      if (!_containsKey) {
        _and = false;
      } else {
        boolean _containsKey_1 = this.messageBlocks.containsKey(m2);
        _and = _containsKey_1;
      }
      if (_and) {
        if ((m1 == m2)) {
          return 0;
        }
        // m1's block comes first when any message of m2's block was reached as a later receive
        // while walking m1's block.
        boolean _intersects = this.intersects(this.messageBlocks.get(m2), this.rootMessageToSubsequentMessages.get(m1));
        if (_intersects) {
          return (-1);
        }
        boolean _intersects_1 = this.intersects(this.messageBlocks.get(m1), this.rootMessageToSubsequentMessages.get(m2));
        if (_intersects_1) {
          return 1;
        }
        return 0;
      } else {
        // Only root messages that key a block may be compared.
        throw new IllegalArgumentException(("Arguments must be messages representing a message block: " + this.messageBlocks.keySet()));
      }
    }
    
    private boolean intersects(final List<Message> list, final Set<Message> set) {
      for (final Message m : list) {
        boolean _contains = set.contains(m);
        if (_contains) {
          return true;
        }
      }
      return false;
    }
  }
  
  private static class MessageSeqNoComparator implements Comparator<Message> {
    private final Map<Message,List<Message>> messageBlocks;
    
    private final Map<Message,int[]> messageBlockSeqNo;
    
    public MessageSeqNoComparator(final Map<Message,List<Message>> messageBlocks) {
      this.messageBlocks = messageBlocks;
      int _size = messageBlocks.size();
      HashMap<Message,int[]> _hashMap = new HashMap<Message,int[]>(_size);
      this.messageBlockSeqNo = _hashMap;
    }
    
    public int compare(final Message m1, final Message m2) {
      final int[] seqNo1 = this.getSeqNo(m1);
      final int[] seqNo2 = this.getSeqNo(m2);
      boolean _and = false;
      int _length = seqNo1.length;
      boolean _equals = (_length == 0);
      if (!_equals) {
        _and = false;
      } else {
        int _length_1 = seqNo2.length;
        boolean _equals_1 = (_length_1 == 0);
        _and = _equals_1;
      }
      if (_and) {
        return 0;
      }
      boolean _or = false;
      int _length_2 = seqNo1.length;
      boolean _equals_2 = (_length_2 == 0);
      if (_equals_2) {
        _or = true;
      } else {
        int _length_3 = seqNo2.length;
        boolean _equals_3 = (_length_3 == 0);
        _or = _equals_3;
      }
      // A block without any sequence number sorts after every numbered block. Two unnumbered
      // blocks compare as equal.
      if (_or) {
        int _length_4 = seqNo1.length;
        boolean _equals_4 = (_length_4 == 0);
        if (_equals_4) {
          return 1;
        } else {
          return (-1);
        }
      }
      int _get = seqNo1[0];
      // Blocks are compared as [min, max] ranges of sequence numbers: one block follows another
      // only when its smallest number is above the other's largest. For example, [6, 9] vs [2, 4]
      // gives 1, while overlapping ranges such as [2, 7] vs [5, 9] give 0.
      int _get_1 = seqNo2[1];
      boolean _greaterThan = (_get > _get_1);
      if (_greaterThan) {
        return 1;
      }
      int _get_2 = seqNo1[1];
      int _get_3 = seqNo2[0];
      boolean _lessThan = (_get_2 < _get_3);
      if (_lessThan) {
        return (-1);
      }
      return 0;
    }
    
    private int[] getSeqNo(final Message m) {
      // Results are cached per root message, so sequence numbers read after the first comparison
      // of a block are not picked up.
      final int[] cachedSeqNo = this.messageBlockSeqNo.get(m);
      if ((cachedSeqNo != null)) {
        return cachedSeqNo;
      }
      // Holds the running minimum in slot 0 and maximum in slot 1 over all numbered messages of
      // the block. For numbers 5, 2 and 9 the result is [2, 9]. Messages without an adapter or
      // number are ignored, and if none has one, an empty array is cached.
      final Integer[] seqNo = new Integer[2];
      List<Message> _get = this.messageBlocks.get(m);
      for (final Message message : _get) {
        {
          final EAExtendedMessageAdapter adapter = EAExtendedMessageAdapter.adapt(message);
          Integer number = null;
          if (adapter!=null) {
            number=adapter.getSeqNo();
          }
          if ((number != null)) {
            {
              Integer _get_1 = seqNo[0];
              boolean _tripleNotEquals = (_get_1 != null);
              if (_tripleNotEquals) {
                Integer _get_2 = seqNo[0];
                int _intValue = _get_2.intValue();
                int _intValue_1 = number.intValue();
                _tripleNotEquals = (_intValue <= _intValue_1);
              }
              if (_tripleNotEquals) {
                seqNo[0] = seqNo[0];
              } else {
                seqNo[0] = number;
              }
              Integer _get_3 = seqNo[1];
              boolean _tripleNotEquals_1 = (_get_3 != null);
              if (_tripleNotEquals_1) {
                Integer _get_4 = seqNo[1];
                int _intValue_2 = _get_4.intValue();
                int _intValue_3 = number.intValue();
                _tripleNotEquals_1 = (_intValue_2 >= _intValue_3);
              }
              if (_tripleNotEquals_1) {
                seqNo[1] = seqNo[1];
              } else {
                seqNo[1] = number;
              }
            }
          }
        }
      }
      int[] _xifexpression = null;
      Integer _get_5 = seqNo[0];
      boolean _tripleEquals = (_get_5 == null);
      if (_tripleEquals) {
        _xifexpression = new int[0];
      } else {
        Integer _get_6 = seqNo[0];
        Integer _get_7 = seqNo[1];
        _xifexpression = new int[] { ((_get_6).intValue()), ((_get_7).intValue()) };
      }
      final int[] newSeqNo = _xifexpression;
      this.messageBlockSeqNo.put(m, newSeqNo);
      return newSeqNo;
    }
  }
  
  /**
   * Flattens the ordered blocks into one list. With one block, that block's list is returned as is
   * rather than a new list. With no roots, the result is an immutable empty list.
   */
  public static List<Message> getMessagesInOrder(final Interaction interaction) {
    final List<List<Message>> blocks = UMLMessageSorter.getMessageBlocksInOrder(interaction);
    int _size = blocks.size();
    boolean _equals = (_size == 0);
    if (_equals) {
      return Collections.<Message>emptyList();
    }
    int _size_1 = blocks.size();
    boolean _equals_1 = (_size_1 == 1);
    if (_equals_1) {
      return blocks.get(0);
    }
    int _size_2 = interaction.getMessages().size();
    // The top-level message count is only a capacity hint. Nested interaction messages are added
    // as well.
    final List<Message> result = new ArrayList<Message>(_size_2);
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
    List<List<Message>> _xblockexpression = null;
    {
      final List<MessageEnd> rootMessageEnds = UMLMessageSorter.getRootMessageEnds(interaction);
      boolean _isEmpty = rootMessageEnds.isEmpty();
      if (_isEmpty) {
        return Collections.<List<Message>>emptyList();
      }
      final Map<Message,Set<Message>> rootMessageToSubsequentMessages = new HashMap<Message,Set<Message>>();
      final Map<Message,List<Message>> messageBlocks = new HashMap<Message,List<Message>>();
      for (final MessageEnd rootMessageEnd : rootMessageEnds) {
        {
          final Set<Message> subsequentMessages = new HashSet<Message>();
          final List<Message> messageBlock = UMLMessageSorter.getMessagesInOrder(rootMessageEnd, new ArrayList<Message>(), subsequentMessages);
          // Messages reached as later receives but already part of this block are dropped, so the
          // set only refers to messages of other blocks.
          subsequentMessages.removeAll(messageBlock);
          rootMessageToSubsequentMessages.put(rootMessageEnd.getMessage(), subsequentMessages);
          messageBlocks.put(rootMessageEnd.getMessage(), messageBlock);
        }
      }
      Collection<List<Message>> _values = messageBlocks.values();
      UMLMessageSorter.checkAllMessagesCovered(interaction, _values);
      _xblockexpression = UMLMessageSorter.sortMessageBlocks(messageBlocks, rootMessageToSubsequentMessages);
    }
    return _xblockexpression;
  }
  
  private static List<List<Message>> sortMessageBlocks(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages) {
    boolean _isEmpty = messageBlocks.isEmpty();
    if (_isEmpty) {
      return Collections.<List<Message>>emptyList();
    }
    int _size = messageBlocks.size();
    boolean _equals = (_size == 1);
    if (_equals) {
      // With a single block there is nothing to compare, so both comparators are skipped.
      return Collections.<List<Message>>singletonList(messageBlocks.values().iterator().next());
    }
    final Comparator<Message> comparator1 = new UMLMessageSorter.SubsequentMessageComparator(messageBlocks, rootMessageToSubsequentMessages);
    final Comparator<Message> comparator2 = new UMLMessageSorter.MessageSeqNoComparator(messageBlocks);
    int _size_1 = messageBlocks.size();
    boolean _equals_1 = (_size_1 == 2);
    if (_equals_1) {
      return UMLMessageSorter.sortTwoMessageBlocks(messageBlocks, rootMessageToSubsequentMessages, comparator1, comparator2);
    }
    // With three or more blocks, only the subsequent-message relation orders them. Sequence
    // numbers are not consulted here.
    final DirectedGraph<Message> graph = UMLMessageSorter.createMessageGraph(messageBlocks.keySet(), comparator1);
    final List<Message> sortedMessages = TopologicalSort.<Message>sort(graph);
    final List<List<Message>> result = new ArrayList<List<Message>>();
    for (final Message message : sortedMessages) {
      List<Message> _get = messageBlocks.get(message);
      result.add(_get);
    }
    return result;
  }
  
  private static DirectedGraph<Message> createMessageGraph(final Collection<Message> messages, final Comparator<Message> comparator) {
    final DirectedGraph<Message> graph = new DirectedGraph<Message>(messages);
    for (final Message m1 : messages) {
      // Each pair is visited in both orders, so an edge is added whenever either order reports
      // precedence.
      for (final Message m2 : messages) {
        {
          int comparison = comparator.compare(m1, m2);
          if ((comparison < 0)) {
            graph.addEdge(m1, m2);
          } else {
            if ((comparison > 1)) {
              graph.addEdge(m2, m1);
            }
          }
        }
      }
    }
    return graph;
  }
  
  /**
   * Subsequent-message order decides first and sequence numbers break ties. If both tie, the
   * HashMap key order of the two roots is kept.
   */
  private static List<List<Message>> sortTwoMessageBlocks(final Map<Message,List<Message>> messageBlocks, final Map<Message,Set<Message>> rootMessageToSubsequentMessages, final Comparator<Message> comparator1, final Comparator<Message> comparator2) {
    final Message[] messages = messageBlocks.keySet().<Message>toArray(new Message[2]);
    final List<List<Message>> sortedMessages = new ArrayList<List<Message>>();
    final int comparison1 = comparator1.compare(messages[0], messages[1]);
    if ((comparison1 < 0)) {
      sortedMessages.add(messageBlocks.get(messages[0]));
      sortedMessages.add(messageBlocks.get(messages[1]));
    } else {
      if ((comparison1 > 0)) {
        sortedMessages.add(messageBlocks.get(messages[1]));
        sortedMessages.add(messageBlocks.get(messages[0]));
      } else {
        final int comparison2 = comparator2.compare(messages[0], messages[1]);
        if ((comparison2 <= 0)) {
          sortedMessages.add(messageBlocks.get(messages[0]));
          sortedMessages.add(messageBlocks.get(messages[1]));
        } else {
          if ((comparison2 > 0)) {
            sortedMessages.add(messageBlocks.get(messages[1]));
            sortedMessages.add(messageBlocks.get(messages[0]));
          }
        }
      }
    }
    return sortedMessages;
  }
  
  private static void checkAllMessagesCovered(final Interaction interaction, final Collection<List<Message>> messageBlocks) {
    final Set<Message> allMessagesInBlocks = new HashSet<Message>();
    int count = 0;
    for (final List<Message> messageBlock : messageBlocks) {
      {
        int _count = count;
        int _size = messageBlock.size();
        count = (_count + _size);
        allMessagesInBlocks.addAll(messageBlock);
      }
    }
    int _size = allMessagesInBlocks.size();
    // A count larger than the distinct size means some message lies in two blocks. For example,
    // blocks of 3 and 2 sharing one message give count 5 but set size 4.
    boolean _notEquals = (count != _size);
    if (_notEquals) {
      throw new IllegalStateException(("Duplicate messages detected in root message blocks: " + messageBlocks));
    }
    final Set<Message> allMessagesInInteraction = UMLMessageSorter.getAllMessages(interaction);
    // Every message, including those of nested interactions, must fall into exactly one block.
    // Otherwise the assumptions of getMessageBlocksInOrder do not hold.
    boolean _equals = allMessagesInBlocks.equals(allMessagesInInteraction);
    boolean _not = (!_equals);
    if (_not) {
      throw new IllegalStateException(((("Collected root message blocks do not match all interaction messages:" + "\nCollected messages: ") + allMessagesInBlocks) + "\nAll messages: ") + allMessagesInInteraction);
    }
  }
  
  private static Set<Message> getAllMessages(final Interaction interaction) {
    EList<Message> _messages = interaction.getMessages();
    final Set<Message> messages = new HashSet<Message>(_messages);
    EList<Behavior> _ownedBehaviors = interaction.getOwnedBehaviors();
    for (final Behavior behavior : _ownedBehaviors) {
      if ((behavior instanceof Interaction)) {
        messages.addAll(UMLMessageSorter.getAllMessages(((Interaction) behavior)));
      }
    }
    return messages;
  }
  
  /**
   * Walks the send ends down one lifeline in fragment order. For each message it first follows the
   * receiving lifeline's next send end, depth first, before continuing on the sender's lifeline,
   * so the result is in causal order. A receive end met on either lifeline ends that branch and is
   * recorded as a subsequent message belonging to another block.
   */
  private static List<Message> getMessagesInOrder(final MessageEnd sendEnd, final List<Message> result, final Set<Message> subsequentMessages) {
    MessageEnd currentMessageEnd = sendEnd;
    while (((currentMessageEnd != null) && currentMessageEnd.isSend())) {
      {
        final Message msg = currentMessageEnd.getMessage();
        boolean _contains = result.contains(msg);
        if (_contains) {
          // Sending the same message twice in one walk means the chain cycles back, and continuing
          // would recurse without end.
          throw new IllegalStateException(("Message participates in a loop, aborting accumulation of interaction messages: " + UMLUtil.getQualifiedText(msg)));
        }
        result.add(msg);
        final MessageEnd receiveEnd = msg.getReceiveEvent();
        // A message ending at a gate leaves this interaction, so nothing follows on the receiving side.
        MessageEnd followingMessageEnd = null;
        if (!(receiveEnd instanceof Gate)) {
          followingMessageEnd = UMLMessageSorter.getNextMessageEndOnLifeline(receiveEnd);
        }
        MessageSort _messageSort = msg.getMessageSort();
        boolean _notEquals = (_messageSort != MessageSort.CREATE_MESSAGE_LITERAL);
        if (_notEquals) {
          if (((followingMessageEnd != null) && followingMessageEnd.isSend())) {
            UMLMessageSorter.getMessagesInOrder(followingMessageEnd, result, subsequentMessages);
          } else {
            if (((followingMessageEnd != null) && followingMessageEnd.isReceive())) {
              subsequentMessages.add(followingMessageEnd.getMessage());
            }
          }
        } else {
          if ((followingMessageEnd != null)) {
            subsequentMessages.add(followingMessageEnd.getMessage());
          }
        }
        final MessageEnd nextMessageEnd = UMLMessageSorter.getNextMessageEndOnLifeline(currentMessageEnd);
        MessageEnd _xifexpression = null;
        if (((nextMessageEnd != null) && nextMessageEnd.isSend())) {
          _xifexpression = nextMessageEnd;
        } else {
          _xifexpression = null;
        }
        currentMessageEnd = _xifexpression;
        if (((nextMessageEnd != null) && nextMessageEnd.isReceive())) {
          subsequentMessages.add(nextMessageEnd.getMessage());
        }
      }
    }
    return result;
  }
  
  /**
   * Linear scan over the fragments that follow the end. Ends other than message occurrence
   * specifications, such as gates, have no successor.
   */
  private static MessageEnd getNextMessageEndOnLifeline(final MessageEnd end) {
    if ((end instanceof MessageOccurrenceSpecification)) {
      final Interaction enclosingInteraction = ((MessageOccurrenceSpecification)end).getEnclosingInteraction();
      final int index = enclosingInteraction.getFragments().indexOf(end);
      boolean _equals = (index == (-1));
      if (_equals) {
        throw 
          new UnsupportedOperationException(("Unsupported message end that is not contained in an interaction: " + 
            UMLUtil.getQualifiedText(end)));
      }
      final Lifeline lifeline = ((OccurrenceSpecification)end).getCovered();
      int _plus = (index + 1);
      int i = _plus;
      while ((i < enclosingInteraction.getFragments().size())) {
        {
          InteractionFragment _get = enclosingInteraction.getFragments().get(i);
          final InteractionFragment nextMessageEnd = _get;
          if (((nextMessageEnd instanceof MessageEnd) && nextMessageEnd.getCovereds().contains(lifeline))) {
            return ((MessageEnd) nextMessageEnd);
          }
          i++;
        }
      }
      return null;
    } else {
      return null;
    }
  }
  
  /**
   * Roots are send gates of the interaction plus, per lifeline, the first message end in fragment
   * order if that end is a send. Lifelines are recursed into nested interactions too.
   */
  private static List<MessageEnd> getRootMessageEnds(final Interaction interaction) {
    final List<MessageEnd> rootMessageEnds = new ArrayList<MessageEnd>(3);
    EList<Gate> _formalGates = interaction.getFormalGates();
    for (final Gate gate : _formalGates) {
      boolean _isSend = gate.isSend();
      if (_isSend) {
        rootMessageEnds.add(gate);
      }
    }
    int _size = interaction.getLifelines().size();
    final Set<Lifeline> coveredLifelines = new HashSet<Lifeline>(_size);
    EList<InteractionFragment> _fragments = interaction.getFragments();
    for (final InteractionFragment fragment : _fragments) {
      if ((fragment instanceof MessageEnd)) {
        final MessageSort messageSort = ((MessageEnd)fragment).getMessage().getMessageSort();
        // A create message's receive end is skipped, so it does not claim the created lifeline.
        // The first send on that lifeline then becomes a root.
        if ((((MessageEnd)fragment).isReceive() && 
          (messageSort == MessageSort.CREATE_MESSAGE_LITERAL))) {
          continue;
        }
        Lifeline _xifexpression = null;
        EList<Lifeline> _covereds = fragment.getCovereds();
        boolean _isEmpty = _covereds.isEmpty();
        if (_isEmpty) {
          _xifexpression = null;
        } else {
          EList<Lifeline> _covereds_1 = fragment.getCovereds();
          Lifeline _get = _covereds_1.get(0);
          _xifexpression = _get;
        }
        final Lifeline lifeline = _xifexpression;
        // A lifeline is claimed by its first message end. If that end is a receive, the lifeline
        // contributes no root.
        if (((lifeline != null) && 
          coveredLifelines.add(lifeline))) {
          boolean _isSend_1 = ((MessageEnd)fragment).isSend();
          if (_isSend_1) {
            rootMessageEnds.add(((MessageEnd) fragment));
          }
        }
      }
    }
    EList<Behavior> _ownedBehaviors = interaction.getOwnedBehaviors();
    for (final Behavior behavior : _ownedBehaviors) {
      if ((behavior instanceof Interaction)) {
        rootMessageEnds.addAll(UMLMessageSorter.getRootMessageEnds(((Interaction) behavior)));
      }
    }
    return rootMessageEnds;
  }
}
