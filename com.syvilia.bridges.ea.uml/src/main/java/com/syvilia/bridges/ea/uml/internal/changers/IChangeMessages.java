package com.syvilia.bridges.ea.uml.internal.changers;

/**
 * Changers return these strings as error results, while null means success.
 */
public interface IChangeMessages {
  /**
   * This is returned whenever the updated element could not be found
   * in the EA factory context.
   */
  String NOT_FOUND = "Could not find element in context.";

}
