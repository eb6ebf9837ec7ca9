package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.JoinNode;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * The implementation of the methods to update the EA repository after an object of type {@link Activity}, {@link ActivityNode}, {@link ActivityEdge} or {@link ActivityPartition} have been changed.
 *
 * @see AbstractChanger
 */
public class ActivityChanger extends AbstractChanger implements IObjectRow {

  /**
   * Writes the "isReadOnly" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param activity The non-<code>null</code> {@link Activity} whose "isReadOnly" property shall be set
   * @param value The new value of the "isReadOnly" property
   * @return an error message or the result of {@link #setXrefPropertyValue}
   */
  public static String setActivityReadOnly(EAFactoryContext configurator, Activity activity, Object value) {
    // Null is accepted and written as "false". A value of another type returns an error string and
    // leaves the repository untouched. A Boolean is written as "true" or "false".
    if (value != null && !(value instanceof Boolean))
      return "IsReadOnly value must be a boolean value but is '" + value.getClass().getSimpleName() + "' for activity: " + activity;
    return setXrefPropertyValue(configurator, activity, "isReadOnly", "Boolean", value == null ? Boolean.FALSE.toString() : value.toString());
  }

  /**
   * Writes the "isSingleExecution" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param activity The non-<code>null</code> {@link Activity} whose "isSingleExecution" property shall be set
   * @param value The new value of the "isSingleExecution" property
   * @return an error message or the result of {@link #setXrefPropertyValue}
   */
  public static String setActivitySingleExecution(EAFactoryContext configurator, Activity activity, Object value) {
    // Same rules as isReadOnly: null becomes "false" and a non-Boolean value only returns an error
    // string.
    if (value != null && !(value instanceof Boolean))
      return "IsSingleExecution value must be a boolean value but is '" + value.getClass().getSimpleName() + "' for activity: " + activity;
    return setXrefPropertyValue(configurator, activity, "isSingleExecution", "Boolean", value == null ? Boolean.FALSE.toString() : value.toString());
  }

  /**
   * Writes the "IsLeaf" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param activityNode The non-<code>null</code> {@link ActivityNode} whose "IsLeaf" property shall be set
   * @param value The new value of the "IsLeaf" property
   * @return an error message or the result of {@link #setRegularValue}
   */
  public static String setActivityNodeLeaf(EAFactoryContext configurator, ActivityNode activityNode, Object value) {
    // Unlike the activity flags, null is rejected here. The message mentions null but also covers
    // non-Boolean values. The Boolean itself is passed on without being converted to a string.
    if (value == null || !(value instanceof Boolean))
      return "Leaf property must not be null for element: " + activityNode;
    return setRegularValue(configurator, activityNode, value, "IsLeaf");
  }

  /**
   * Writes the "JoinSpec" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param activityNode The non-<code>null</code> {@link JoinNode} whose "JoinSpec" property shall be set
   * @param newValue The new value of the "JoinSpec" property
   * @return the result of {@link #setXrefPropertyValue}
   */
  public static String setJoinNodeJoinSpec(EAFactoryContext configurator, JoinNode activityNode, Object newValue) {
    String value = null;
    // A ValueSpecification is written as its string value. Any other type, including null, writes
    // null.
    if (newValue instanceof ValueSpecification) {
      value = ((ValueSpecification) newValue).stringValue();
    } else if (newValue instanceof String) {
      value = (String) newValue;
    }
    return setXrefPropertyValue(configurator, activityNode, "joinSpec", "String", value);
  }

  /**
   * Writes the "IsLeaf" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param connector The non-<code>null</code> {@link ActivityEdge} whose "IsLeaf" property shall be set
   * @param value The new value of the "IsLeaf" property
   * @return an error message or the result of {@link #setRegularValue}
   */
  public static String setActivityEdgeLeaf(EAFactoryContext configurator, ActivityEdge connector, Object value) {
    // Same rules as setActivityNodeLeaf: null and non-Boolean values are rejected, and the Boolean
    // is passed on unconverted.
    if (value == null || !(value instanceof Boolean))
      return "Leaf property must not be null for connector: " + connector;
    return setRegularValue(configurator, connector, value, "IsLeaf");
  }

  /**
   * Writes the "isDimension" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param partition The non-<code>null</code> {@link ActivityPartition} whose "isDimension" property shall be set
   * @param value The new value of the "isDimension" property
   * @return an error message or the result of {@link #setXrefPropertyValue}
   */
  public static String setActivityPartitionDimension(EAFactoryContext configurator, ActivityPartition partition, Object value) {
    if (value != null && !(value instanceof Boolean))
      return "IsDimension value must be a boolean value but is '" + value.getClass().getSimpleName() + "' for activity partition: " + partition;

    // Partition flags use "-1" for true and "0" for false or null, not the "true"/"false" used for
    // activity flags. For example, Boolean.TRUE is written as "-1".
    String isDimension = value == null ? "0" : ((Boolean) value).booleanValue() ? "-1" : "0";

    return setXrefPropertyValue(configurator, partition, "isDimension", "Boolean", isDimension);
  }

  /**
   * Writes the "isExternal" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param partition The non-<code>null</code> {@link ActivityPartition} whose "isExternal" property shall be set
   * @param value The new value of the "isExternal" property
   * @return an error message or the result of {@link #setXrefPropertyValue}
   */
  public static String setActivityPartitionExternal(EAFactoryContext configurator, ActivityPartition partition, Object value) {
    if (value != null && !(value instanceof Boolean))
      return "IsExternal value must be a boolean value but is '" + value.getClass().getSimpleName() + "' for activity partition: " + partition;

    // Same encoding as isDimension: true is written as "-1", false or null as "0".
    String isExternal = value == null ? "0" : ((Boolean) value).booleanValue() ? "-1" : "0";

    return setXrefPropertyValue(configurator, partition, "isExternal", "Boolean", isExternal);
  }

  /**
   * Writes the "Classifier_guid" property in the EA repository.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param partition The non-<code>null</code> {@link ActivityPartition} whose "Classifier_guid" property shall be set
   * @param value The new value of the "Classifier_guid" property
   * @return an error message or the result of {@link #setRegularValue}
   */
  public static String setRepresents(EAFactoryContext configurator, ActivityPartition partition, Object value) {
    if (value != null && !(value instanceof Element))
      return "Represents value must be an Element value but is '" + value.getClass().getSimpleName() + "' for activity partition: " + partition;

    // Null clears the reference by writing "". Otherwise the element's GUID is taken from the
    // context; every Element is an EObject, so the cast always succeeds.
    String represents = value == null ? "" : configurator.getGuidForElement((EObject) value);

    return setRegularValue(configurator, partition, represents, "Classifier_guid");
  }
}
