/*
 * Creates a t_diagram row for a new diagram and returns its GUID and the generated Diagram_ID. The
 * first overload reads the parent's package id and parent id from the context and checks them. It
 * then delegates to the second overload. That overload checks the package id, fills an
 * InsertionMap with name, type, package id and parent id, and performs a custom insert that
 * returns the Diagram_ID column.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IDiagramRow;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import org.eclipse.emf.ecore.EObject;

/**
 * Default creator for Diagrams.
 */
public class DiagramCreator extends AbstractCreator implements IDiagramRow {

    // ------------------------------------------------------------------------

    /** insertion row: t_diagram */
    public static IDs insertDiagram(final EAFactoryContext context, final String diagramName,
            final String diagramType, final EObject parent) {
        // Index 0 holds the package id and index 1 the parent id, as the checks and the delegation
        // below read them.
        final int[] parentIDs = getParentIDs(context, parent);

        if (!IDs.isValidId(parentIDs[0])) {
            throw new IllegalStateException("Context does not contain valid package id (" + parentIDs[0] + ") for parent: " + parent);
        } else if (!(parent instanceof org.eclipse.uml2.uml.Package) && !IDs.isValidId(parentIDs[1])) {
            // Only a parent that is not a UML Package needs a valid id at index 1; for a Package
            // parent, index 1 is passed on unchecked as ParentID.
            throw new IllegalStateException("Context does not contain valid id (" + parentIDs[1] + ") for parent: " + parent);
        }

        return insertDiagram(context, diagramName, diagramType, parentIDs[0], parentIDs[1]);
    }

    /** insertion row: t_diagram */
    public static IDs insertDiagram(final EAFactoryContext context, final String diagramName,
            final String diagramType, final int packageId, final int parentId) {

        // Only the package id is checked here, so parentId is written as given, including the
        // unchecked value that a Package parent passes in.
        if (!IDs.isValidId(packageId)) {
            throw new IllegalArgumentException("Invalid package id: " + packageId);
        }

        // insertion row: t_diagram
        final InsertionMap insertion = new InsertionMap(null, null, null, null, context);
        // The name is validated with a null element argument, since this overload receives no
        // model object.
        insertion.putString ("Name", validateName(context, diagramName, null));
        insertion.putString ("Diagram_Type", diagramType);
        insertion.putInteger("Package_ID", packageId);
        insertion.putInteger("ParentID", parentId);

        // The generated value of Diagram_ID is returned, and the IDs pair it with the map's GUID
        // and a null third component.
        final int diagramId = performCustomInsert(context, "t_diagram", "Diagram_ID", insertion);
        return new IDs(insertion.guid, diagramId, null);
    }

    // --------------------------------------------------------------------------

}
