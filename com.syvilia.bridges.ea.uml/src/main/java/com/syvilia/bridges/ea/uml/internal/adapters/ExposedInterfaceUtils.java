/*
 * Keeps a caller-owned list of exposed interfaces: it finds one entry by its exposed interface id,
 * and it builds provided or required entries and appends them to that list. The lookup accepts a
 * null list but rejects a null id. The add helpers append to the list they are given, so that list
 * must be non-null and accept additions.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter.ExposedInterface;
import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter.ProvidedInterface;
import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter.RequiredInterface;

import java.util.List;

public class ExposedInterfaceUtils {

    /**
     * Scans the list in order and returns the first entry whose id equals the given one, so the
     * earliest-added entry wins when ids repeat. Returns null when the list is null or nothing
     * matches.
     */
    static ExposedInterface getExposedInterface(Integer id, List<ExposedInterface> exposedInterfaces) {
        if (id == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        if (exposedInterfaces != null) {
            for (ExposedInterface exposedInterface : exposedInterfaces) {
                if (id.equals(exposedInterface.exposedInterfaceId)) {
                    return exposedInterface;
                }
            }
        }
        return null;
    }

    static ProvidedInterface addProvidedInterface(Integer exposedInterfaceId, String guid, Integer referencedInterfaceId, String name, List<ExposedInterface> exposedInterfaces) {
        ProvidedInterface providedInterface = new ProvidedInterface(exposedInterfaceId, name, guid, referencedInterfaceId);
        exposedInterfaces.add(providedInterface);
        return providedInterface;
    }

    static RequiredInterface addRequiredInterface(Integer exposedInterfaceId, String guid, Integer referencedInterfaceId, String name, List<ExposedInterface> exposedInterfaces) {
        RequiredInterface requiredInterface = new RequiredInterface(exposedInterfaceId, name, guid, referencedInterfaceId);
        exposedInterfaces.add(requiredInterface);
        return requiredInterface;
    }

}
