/*
 * Collects elements whose position must be persisted and writes their list indexes into EA sort
 * columns at save time. add registers each element with the resource's single about-to-save
 * listener of this type and creates the listener on first use. run turns the pending entries into
 * UPDATE statements, handling each owner and feature pair only once and numbering every sibling
 * that has an id. It then executes the statements in one batch.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;

/**
 * Updates the sorting index columns of EA tables to the positions of the elements
 * within their EMF containment lists. Runs as about-to-save listener of the EA resource.
 */
public class UpdateFeaturePositions implements Runnable {

  /**
   * Entries pending until the next save. The list is cleared in run before the statements execute,
   * so entries are lost even if the SQL fails.
   */
  private final List<FeaturePosition> featurePositions = new ArrayList<>(); 
  private final EAFactoryContext context;
  
  public UpdateFeaturePositions(EAFactoryContext context) {
    this.context = context;
  }
  
  /**
   * All calls made for the same resource share the first registered listener, and with it one
   * pending list.
   */
  private static UpdateFeaturePositions getOrCreateListener(EAFactoryContext context) {
    EAResourceImpl eaResource = (EAResourceImpl) context.getEAResource();
    Collection<UpdateFeaturePositions> existingListeners = eaResource.getAboutToSaveListeners(UpdateFeaturePositions.class);
    if (existingListeners == null || existingListeners.isEmpty()) {
      UpdateFeaturePositions instance = new UpdateFeaturePositions(context);
      eaResource.addAboutToSaveListener(instance);
      return instance;
    } else {
      return existingListeners.iterator().next();
    }
  }
  
  /**
   * @param feature the feature that has position to be persisted.
   * @param table the table to store the sort column.
   * @param colId db column containing the id.
   * @param colPos db column containing the sort index.
   * @param context used to create or gather the about-to-save listener.
   */
  public static void add(Element feature, String table, String colId, String colPos, EAFactoryContext context) {
    // Null inputs are ignored without reporting anything.
    if (context == null || context.getEAResource() == null || feature == null || table == null) {
      return;
    }
    UpdateFeaturePositions instance = getOrCreateListener(context);
    instance.featurePositions.add(new FeaturePosition(feature, table, colId, colPos));
  }
  
  @Override
  public void run() {
    if (featurePositions.isEmpty()) {
      return;
    }
    List<String> updates = getPositionUpdates();
    featurePositions.clear();
    try {
      context.db.executeSql(updates.toArray(new String[updates.size()]), new String[0]);
    } catch (SQLException e) {
      throw new RuntimeException("Failed to update " + updates.size() + " feature positions.", e);
    }
  }

  private List<String> getPositionUpdates() {
    List<String> updates = new ArrayList<>(featurePositions.size());
    // SimpleImmutableEntry compares by key and value, so one list is renumbered once however many
    // of its elements were added.
    Set<Map.Entry<Element, EStructuralFeature>> sortedFeatures = new HashSet<Map.Entry<Element,EStructuralFeature>>();
    for (FeaturePosition featurePosition : featurePositions) {
      Element element = featurePosition.feature;
      // The object type of the added element is used to look up ids for all of its siblings.
      EAObjectType objectType = context.getObjectType(element);
      if (objectType == null) {
        continue;
      }
      Element parent = element.getOwner();
      // Elements removed from the model have no owner and no list to renumber.
      if (parent == null) {
        continue;
      }
      EStructuralFeature containingFeature = element.eContainingFeature();
      // The table and column names come from the first entry registered for each pair.
      if (sortedFeatures.add(new AbstractMap.SimpleImmutableEntry<>(parent, containingFeature))) {
        @SuppressWarnings("unchecked")
        List<? extends EObject> list = (List<? extends EObject>) parent.eGet(containingFeature);
        // A list with only one element is not renumbered. Siblings without an id are skipped, but
        // they still use up an index. For example, [a, b, c] where only a and c have ids 7 and 9
        // gives Pos=0 for 7 and Pos=2 for 9.
        if (list != null && list.size() > 1) {
          for (int position = 0; position < list.size(); position++) {
            EObject sibling = list.get(position); 
            Integer id = context.getIdFor(sibling, objectType);
            if (id != null) {
              updates.add(createUpdateQuery(featurePosition.table, featurePosition.colPos, position, featurePosition.colId, id));
            }
          }
        }
      }
    }
    return updates;
  }
  
  private String createUpdateQuery(String table, String colPos, int position, String colId, int id) {
    // For example, ("t", "Pos", 2, "ID", 9) gives "UPDATE t SET Pos=2 WHERE ID=9".
    return String.format("UPDATE %s SET %s=%d WHERE %s=%d", table, colPos, position, colId, id);
  }
  
  private static class FeaturePosition {
    final Element feature;
    final String table;
    final String colId;
    final String colPos;
    public FeaturePosition(Element feature, String table, String colId, String colPos) {
      super();
      this.feature = feature;
      this.table = table;
      this.colId = colId;
      this.colPos = colPos;
    }
    
  }

}
