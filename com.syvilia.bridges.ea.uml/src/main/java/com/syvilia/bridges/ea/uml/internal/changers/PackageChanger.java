package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.rows.IPackageRow;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.VisibilityKind;

public final class PackageChanger extends AbstractChanger implements IPackageRow {

/**
 * @see IPackageRow
 */
public static String setElementPackageName(EAFactoryContext context, Package element, Object value) {

  String guid = context.getGuidForElement(element);
  if(guid != null) { // OK
    // The name is validated once and used for both tables.
    String newName = validateName(context, value, element);
    // nested packages also have a row in t_object
    if(element.eContainer() != null && element.eContainer() instanceof Package) { // TODO why not on top-level ???
      UpdateMap update2 = new UpdateMap(EAObjectType.ELEMENT);
      update2.putString("Name", newName);  // t_object.Name = newName // CHECKSTYLE:IGNORE MultipleStringLiterals
      performUpdate(context, "t_object", "ea_guid"+"="+"'"+guid+"'", update2); // CHECKSTYLE:IGNORE MultipleStringLiterals
    }
    // always set name
    UpdateMap update1 = new UpdateMap(EAObjectType.PACKAGE);
    update1.putString("Name", newName);  // t_package.Name = newName
    // t_package always gets the name, including for top-level packages.
    performUpdate(context, "t_package", "ea_guid"+"="+"'"+guid+"'", update1);
    return null;
  } else {
    return IChangeMessages.NOT_FOUND;
  }
}
/**
 * @see IPackageRow
 */
public static String setPackageUri(EAFactoryContext context, Package element, Object value) {
  if(value != null && !(value instanceof String)) {
    return "URI property must be of type String (not " + value.getClass().getSimpleName() + ") for package: " + element;
  }
  // Null passes the type check and is stored as the URI value.
  return setXrefPropertyValue(context, element, "URI", "String", (String) value);
}
/**
 * Sets the visibility flag for a package in EA.
 */
public static String setElementPackageVisibility(EAFactoryContext context, Package element, Object value) {
  
  String guid = context.getGuidForElement(element);
  if(guid != null) {
    if(value == null || !(value instanceof VisibilityKind)) {
      return "Visibility property must not be null for package: " + element;
    }
    UpdateMap update = new UpdateMap(EAObjectType.ELEMENT);
    // Only the t_object row is updated. Scope gets the VisibilityKind's toString text.
    update.putString("Scope", value.toString());
    performUpdate(context, "t_object", "ea_guid"+"="+"'"+guid+"'", update);
    return null;
  } else {
    return IChangeMessages.NOT_FOUND;
  }
}

public static String movePackage(EAFactoryContext context, Package toMove, Package newParent) {

  String guid = context.getGuidForElement(toMove);
  if(guid != null) { // OK
    Integer newPackageId = getPackageId(context, newParent);
    // The target parent has no valid EA package ID, so nothing is moved.
    if(!IDs.isValidId(newPackageId)) {
      // new parent is *not* connected to EA; we cannot proceed with moving this element
      String message = "New parent of package to be moved must be connected to EA but apparently it is not: " + newParent;
      SaveErrorHandler.reportChangeIssue(null, toMove, null, true, message, context);
      // The problem goes through SaveErrorHandler instead of the return value, so callers receive
      // null here.
      return null; // do not proceed here...
    }
    // nested packages also have a row in t_object
    if(toMove.eContainer() != null && toMove.eContainer() instanceof Package) { // TODO why not on top-level elements ???
      UpdateMap update2 = new UpdateMap(EAObjectType.ELEMENT);
      // Nested packages also carry their parent in t_object.Package_ID.
      update2.putInteger("Package_ID", newPackageId);  // t_object.Package_ID = newparent
      performUpdate(context, "t_object", "ea_guid"+"="+"'"+guid+"'", update2);
    }
    // always set Parent_ID
    UpdateMap update = new UpdateMap(EAObjectType.PACKAGE);
    update.putInteger("Parent_ID", newPackageId);  // t_package.Parent_id = newparent
    // The move itself is the t_package.Parent_ID update, done for every package.
    performUpdate(context, "t_package", "ea_guid"+"="+"'"+guid+"'", update);
    return null;
  } else {
    return IChangeMessages.NOT_FOUND;
  }
}

} // end class
