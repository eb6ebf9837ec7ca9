package com.syvilia.bridges.ea.test.utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.uml2.common.util.CacheAdapter;

/**
 * Helper that clears the UML <code>cache adapter</code> and the internal maps of its
 * <code>cross reference adapter</code> between test runs.
 * 
 * <p> <b>Note:</b> This class relies on Java reflection to gain access to the internal caches.
 *
 */
public final class UMLCacheAdapterCleaner {

    /**
     * Clears the UML cache adapter and reflectively clears its inverse cross referencer, proxy map, unloaded
     * objects and unloaded resources.
     */
    public static void cleanCacheAdapter() {
        // Clears the cache through its public API first. The reflective steps below then empty the
        // inherited maps of that same singleton.
        CacheAdapter.getInstance().clear();
            
        final CacheAdapter cacheAdapter = CacheAdapter.getInstance();
        try {
            // getDeclaredField sees only fields declared on the given class, not inherited ones.
            // So the lookup goes through ECrossReferenceAdapter, which declares these fields,
            // while the value is read from the cache adapter instance.
            final Map<?, ?> inverseCrossReferencer = getReflectiveField(cacheAdapter, ECrossReferenceAdapter.class, "inverseCrossReferencer", Map.class);
            inverseCrossReferencer.clear();
            
            final Class<?>[] declaredClasses = ECrossReferenceAdapter.class.getDeclaredClasses();
            for (final Class<?> clazz : declaredClasses) {
                // The nested class is found by name, and proxyMap is read from the
                // inverseCrossReferencer map object. If a matching class lacks that field, the
                // exception skips every later clear.
                if (clazz.getSimpleName().contains("InverseCrossReferencer")) {
                    final Map<?, ?> proxyMap = getReflectiveField(inverseCrossReferencer, clazz, "proxyMap", Map.class);
                    // The field may hold null, so it is cleared only when present.
                    if (proxyMap != null) {
                        proxyMap.clear();
                    }
                }
            }
                    
            final Map<?, ?> unloadedEObjects = getReflectiveField(cacheAdapter, ECrossReferenceAdapter.class, "unloadedEObjects", Map.class);
            unloadedEObjects.clear();
            
            final Set<?> unloadedResources = getReflectiveField(cacheAdapter, ECrossReferenceAdapter.class, "unloadedResources", Set.class);
            unloadedResources.clear();
        } catch (final Exception e) {
            // Any failure here (missing field, null value, denied access or wrong type) is only
            // printed. The caller continues with caches that may be only partly cleared.
            e.printStackTrace();
        }
    }

    /**
     * field.get takes the instance that owns the field value. The cast throws ClassCastException
     * when the field holds another type, and passes null through unchanged.
     */
    private static <T> T getReflectiveField(final Object obj, final Class<?> fieldLocation, final String fieldName, final Class<T> fieldType) throws Exception {
        final Field field = fieldLocation.getDeclaredField(fieldName);
        field.setAccessible(true);
        return fieldType.cast(field.get(obj));
    }
}
