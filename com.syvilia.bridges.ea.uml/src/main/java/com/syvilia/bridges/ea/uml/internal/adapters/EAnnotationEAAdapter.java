package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EMapAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.AnnotationCreator;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * An {@link org.eclipse.emf.common.notify.Adapter adapter} that is installed on an EMF {@link EAnnotation EAnnotation} element to ensure that the EA tagged values
 * are always reflecting the
 * annotation entries of the annotation.
 *
 * @see AnnotationCreator#insertTaggedValue(EAFactoryContext, EAnnotation, String, String)
 * @see AnnotationCreator#updateTaggedValue(EAFactoryContext, EAnnotation, String, String)
 */
public class EAnnotationEAAdapter extends EMapAdapter<String, String> implements EAAdapter {

  /**
   * The EA factory context
   */
  private final EAFactoryContext context;
  /**
   * The element to adapt
   */
  private final EAnnotation adaptedElement;

  /**
   * Creates a new {@link EAnnotationEAAdapter}.
   *
   * @param context The non-<code>null</code> EA factory context
   * @param adaptedElement The non-<code>null</code> annotation to adapt
   */
  public EAnnotationEAAdapter(EAFactoryContext context, EAnnotation adaptedElement) {
    // The adapter is bound to the annotation's details feature; the entry callbacks below react to
    // changes of that map only.
    super(EcorePackage.Literals.EANNOTATION__DETAILS);
    this.context = context;
    this.adaptedElement = adaptedElement;
  }

  /**
   * Matches any class or interface this adapter can be assigned to, such as EAAdapter.class or
   * EMapAdapter.class, not only its exact class.
   */
  public boolean isAdapterForType(Object type) {
    if ((type instanceof Class<?>) && ((Class<?>) type).isAssignableFrom(getClass()))
      return true;
    return false;
  }

  @Override
  public void doNotifyChanged(Notification msg) {
    // Changes made while the context is loading, unloading or read-only are dropped, so building
    // the model from EA never writes back to EA.
    if (!isChangeable())
      return;

    super.doNotifyChanged(msg);
  }

  /**
   * Checks if the UML annotation can be changed. This test fails in the following cases:
   * <ul>
   * <li>No context is available
   * <li>The context is currently loading
   * <li>The context is currently unloading
   * <li>The context is read-only
   * </ul>
   * 
   * @return <code>true</code> if the UML annotation can be changed
   */
  protected boolean isChangeable() {
    if (context == null || context.isLoading() || context.isUnloading() || context.isReadonly())
      return false;
    return true;
  }

  protected void entryAdded(Map.Entry<String, String> addedEntry) {
    doInsertValue(addedEntry.getKey(), addedEntry.getValue());
  }

  protected void entryRemoved(Map.Entry<String, String> removedEntry) {
    removePair(removedEntry.getKey());
  }

  @Override
  protected void keyChanged(Map.Entry<String, String> changedEntry, String oldKey, String newKey) {
    // A renamed key is handled as removing the old pair and inserting the new one. Null or empty
    // keys are never written, and an unchanged key does nothing.
    if (oldKey != null && !oldKey.isEmpty() && !oldKey.equals(newKey))
      removePair(oldKey);
    if (newKey != null && !newKey.isEmpty() && !newKey.equals(oldKey))
      doInsertValue(newKey, changedEntry.getValue());
  }

  @Override
  protected void valueChanged(Map.Entry<String, String> changedEntry, String oldValue, String newValue) {
    // Entries without a key are never written (see keyChanged), so their value changes are ignored
    // too.
    if (changedEntry.getKey() == null || changedEntry.getKey().isEmpty())
      return;

    // Clearing a value keeps the tagged value and writes "" instead of removing it. Going from
    // null to "" writes nothing.
    if (newValue == null || newValue.isEmpty()) {
      if (oldValue != null && !oldValue.isEmpty()) {
        doChangeValue(changedEntry.getKey(), "");
      }
      return;
    }

    // Setting the same non-empty value again causes no repository write.
    if (newValue.equals(oldValue))
      return;

    doChangeValue(changedEntry.getKey(), newValue);
  }

  /**
   * Inserts the given key-value-pair into the EA repository.
   * 
   * @param key The non-<code>null</code> key
   * @param value The non-<code>null</code> value
   */
  protected void doInsertValue(String key, String value) {
    AnnotationCreator.insertTaggedValue(context, adaptedElement, key, value);
  }

  /**
   * Updates the given key-value-pair into the EA repository.
   * 
   * @param key The non-<code>null</code> key
   * @param value The non-<code>null</code> value
   */
  protected void doChangeValue(String key, String value) {
    AnnotationCreator.updateTaggedValue(context, adaptedElement, key, value);
  }

  /**
   * Removes the given key (and its value) from the EA repository.
   * 
   * @param key The non-<code>null</code> non-empty key of the pair that should be removed
   */
  protected void removePair(String key) {
    if (EAFactoryHelper.nullOrEmpty(key))
      return;

    // This is null for a detached annotation; the sibling annotation is then not looked up.
    EModelElement modelElement = adaptedElement.getEModelElement();

    // Removing a key from the notes annotation does not delete the tagged value. It passes null
    // for that key to the sibling TaggedValue annotation, and only if that annotation still holds
    // a non-empty value.
    if ("http://com.syvilia.bridges.ea.uml/TaggedValueNotes".equals(adaptedElement.getSource())) {
      EAnnotation ann =
          modelElement == null ? null : modelElement.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValue");
      if (ann != null && !EAFactoryHelper.nullOrEmpty(ann.getDetails().get(key))) {
        // FIXME: What about duplicate tag values?
        AnnotationCreator.updateTaggedValue(context, ann, key, null);
      }
    } else {
      // "http://com.syvilia.bridges.ea.uml/TaggedValue"
      EAEraser.deleteAnnotation(modelElement, context, key);
      // After the tagged value is deleted, its entry in the notes annotation is removed as well,
      // so both annotations keep the same keys.
      EAnnotation ann =
          modelElement == null ? null : modelElement.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValueNotes");
      if (ann == null)
        return;
      if (ann.getDetails().containsKey(key)) {
        ann.getDetails().removeKey(key);
      }
    }
  }

  @Override
  public boolean disconnectFromEA(boolean forceDisconnect) {
    // Returns false if this adapter was not attached to the annotation.
    return adaptedElement.eAdapters().remove(this);
  }

  @Override
  public boolean isEAConnected() {
    EModelElement modelElement = adaptedElement.getEModelElement();
    // The connection state comes from the owning element's adapter. A detached annotation, or an
    // owner without an adapter, counts as disconnected.
    EAAdapter adapter = modelElement == null ? null : EAAdapterImpl.adapt(modelElement);
    return adapter != null && adapter.isEAConnected();
  }

  @Override
  public EAFactoryContext getEAContext() {
    return context;
  }

  @Override
  public IDs getIDs() {
    // Annotations have no EA identity of their own, so ids, GUID and object type are empty or
    // null.
    return IDs.EMPTY;
  }

  @Override
  public EAObjectType getEAObjectType() {
    return null;
  }

  @Override
  public Integer getId() {
    return null;
  }

  @Override
  public String getGuid() {
    return null;
  }

  /**
   * Redundant ids cannot be stored here; getRedundantIDs always returns an empty list.
   */
  public void addRedundantID(String guid, Integer id, EAObjectType type) {
    throw new UnsupportedOperationException("not available for annotations (EA tagged values)");
  }

  public void addRedundantIDs(Collection<IDs> redundantIDs) {
    throw new UnsupportedOperationException("not available for annotations (EA tagged values)");
  }

  @Override
  public List<IDs> getRedundantIDs() {
    return Collections.emptyList();
  }
}
