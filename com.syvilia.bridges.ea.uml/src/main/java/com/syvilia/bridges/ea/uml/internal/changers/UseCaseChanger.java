/*
 * Declares an empty use case changer that inherits everything from AbstractCreator.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.uml.internal.factories.create.AbstractCreator;

public final class UseCaseChanger extends AbstractCreator {
}
