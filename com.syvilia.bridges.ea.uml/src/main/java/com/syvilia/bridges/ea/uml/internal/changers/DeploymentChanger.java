package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;

import org.eclipse.uml2.uml.Artifact;

/**
 * The implementation of the methods to update the EA repository after an object of a deployment
 * diagram (so far {@link Artifact}) has been changed.
 *
 * @see AbstractChanger
 */
public class DeploymentChanger extends AbstractChanger implements IObjectRow {

  /**
   * Writes the "fileName" property in the EA repository, as the element property that
   * ElementCreator.insertArtifact writes and the xref properties loader reads back.
   *
   * @param configurator {@link EAFactoryContext} the {@link EAFactoryContext}
   * @param artifact The non-<code>null</code> {@link Artifact} whose "fileName" property shall be set
   * @param value The new value of the "fileName" property; <code>null</code> removes it
   * @return an error message or the result of {@link #setXrefPropertyValue}
   */
  public static String setArtifactFileName(EAFactoryContext configurator, Artifact artifact, Object value) {
    if (value != null && !(value instanceof String))
      return "FileName value must be a string value but is '" + value.getClass().getSimpleName() + "' for artifact: " + artifact;
    return setXrefPropertyValue(configurator, artifact, "fileName", "String", (String) value);
  }
}
