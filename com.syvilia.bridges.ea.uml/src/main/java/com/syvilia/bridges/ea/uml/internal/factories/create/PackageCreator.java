/*
 * Inserts package rows for the model root, nested packages and profiles. insertModel writes a root
 * package row with Parent_ID 0 and the isModel flag. Packages and profiles share
 * insertPackageOrProfile, which writes the package row and then a matching element row of
 * Object_Type Package that points back to it through PDATA1. Along the way it adds xref rows for a
 * profile stereotype and a URI. The element row's object id is added to the returned IDs under the
 * same GUID, so the caller learns both ids.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.rows.IPackageRow;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Default creator for Packages.
 */
public class PackageCreator extends AbstractCreator implements IPackageRow {

    // ------------------------------------------------------------------------

    /** insertion row: package of the model root */
    public static IDs insertModel(final EAFactoryContext context, final Model model,
            final Resource resource) {
        final InsertionMap insertion = new InsertionMap(EAObjectType.PACKAGE, model, context);
        insertion.putString ("Name", validateName(context, model.getName(), model));
        // The model has no parent package, so Parent_ID is set to 0 and PackageFlags marks the row
        // as a model.
        insertion.putInteger("Parent_ID", Integer.valueOf(0));
        insertion.putString ("PackageFlags", "isModel=1;");

        return performInsert(context, insertion);
    }

    public static IDs insertProfile(final EAFactoryContext context, final Profile profile, final EObject parent) {
        return insertPackageOrProfile(context, profile, parent);
    }

    public static IDs insertPackage(final EAFactoryContext context, final org.eclipse.uml2.uml.Package pack, final EObject parent) {
        return insertPackageOrProfile(context, pack, parent);
    }

    private static IDs insertPackageOrProfile(final EAFactoryContext context, final org.eclipse.uml2.uml.Package pack, final EObject parent) {
        // The package id of the parent is used because both Parent_ID of the package row and
        // Package_ID of the element row take a package id.
        final Integer parentId = context.getIdForPackage(parent);
        checkElementAndParent(pack, parent, parentId);

        // insertion row: package
        final InsertionMap insertion = new InsertionMap(EAObjectType.PACKAGE, pack, context);
        insertion.putString ("Name", validateName(context, pack.getName(), pack));
        insertion.putInteger("Parent_ID", parentId.intValue());

        // A package whose parent has no container is flagged as a model with VICON=3; if it is a
        // Profile, that placement is reported through SaveErrorHandler first.
        if (parent.eContainer() == null) {
            if (pack instanceof Profile) {
                final String msg = "Profiles are not allowed as root elements in EA models";
                SaveErrorHandler.reportSaveIssue(null, pack, UMLPackage.Literals.PACKAGE__NESTED_PACKAGE, true, msg, context);
            }
            final String namespaceFlag = "VICON" + "=" + "3";
            insertion.putString("PackageFlags", "isModel" + "=" + "1" + ";" + namespaceFlag + ";");
        }

        final IDs ids = performInsert(context, insertion);

        // The element row and the xrefs are written only when the package insert returned IDs.
        if (ids != null) {
            // insertion row: element of the package (piece)
            final InsertionMap insertion2 = new InsertionMap(EAObjectType.ELEMENT, insertion.guid, null, context);
            // insertion row: element of the package (remaining)
            insertion2.putString ("Name", validateName(context, pack.getName(), pack));
            // Scope takes the enum's toString value directly, unlike the EAFactoryHelper
            // conversion used for operations.
            insertion2.putString ("Scope", pack.getVisibility().toString());
            insertion2.putString ("Object_Type", "Package");
            insertion2.putInteger("Package_ID", parentId.intValue());
            // PDATA1 holds the new package row's id as text, linking the element row back to its
            // package row.
            insertion2.putString ("PDATA1", String.valueOf(ids.id));

            // handle profile stereotype
            if (pack instanceof Profile) {
                insertion2.putString("Stereotype", "profile");
                // A failure to look up the profile stereotype GUID or to write its xref goes to
                // handleSqlException with its own message.
                try {
                    final String profileGuid = UMLProfileHelper.getProfileStereotypeGuid(context);

                    // The stereotype xref names the profile stereotype and its GUID in one
                    // description string written on the package GUID.
                    final String desc = "@STEREO;Name=profile;GUID=" + profileGuid + ";@ENDSTEREO;";
                    performXrefInsert(context, "Stereotypes", "element property", desc, ids.guid, null, null);
                } catch (SQLException e) {
                    handleSqlException(e, "Failed to apply 'profile' stereoytpe to profile");
                }
            }

            // handle URI
            if (pack.getURI() != null) {
                // The URI is stored as a String custom property xref on the package GUID, and only
                // when the package has a URI.
                final String uri = buildXrefProperty("URI", "String", pack.getURI());
                performXrefInsert(context, "CustomProperties", "element property", uri, insertion.guid, null, null);
            }

            // The element row is inserted last, and its object id is recorded on the returned IDs
            // under the same GUID with type ELEMENT.
            final int objectId = performInsertWithoutIDs(context, insertion2);
            ids.addAdditionalId(ids.guid, objectId, EAObjectType.ELEMENT);
        }
        return ids;
    }

    // --------------------------------------------------------------------------

}
