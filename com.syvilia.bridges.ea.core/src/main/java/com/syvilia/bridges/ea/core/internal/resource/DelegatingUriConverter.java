package com.syvilia.bridges.ea.core.internal.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * A wrapping URIConverter which lets you mark resources as read only.
 * <p>
 * All calls are delegated to the original URIConverter; for resources marked as
 * read only, {@link #getAttributes(URI, Map)} additionally reports the read only
 * attribute.
 * </p>
 */
public final class DelegatingUriConverter implements URIConverter {

    /**
     * Lookups use URI equality, so a URI marks a resource only if it equals the one later passed
     * to getAttributes.
     */
    private final Set<URI> readOnlyResources = new HashSet<>();
    private final URIConverter uriConverter;

    /**
     * Marks the given resources as read only for the specified resource set. This
     * method reuses an existing delegating uri converter if the specified resource
     * set is already using one.
     */
    public static DelegatingUriConverter setDelegatingUriConverter(ResourceSet resourceSet, URI... readOnlyResources) {
        // If the set already uses a delegating converter, the URIs are added to it, so converters
        // are never wrapped twice.
        final URIConverter uriConverter = resourceSet.getURIConverter();
        // reuse an existing delegating uri converter
        if (uriConverter instanceof DelegatingUriConverter) {
            // A null element throws IllegalArgumentException here, but URIs marked before it stay
            // marked.
            for (URI readOnlyResource : readOnlyResources) {
                ((DelegatingUriConverter) uriConverter).setResourceReadOnly(readOnlyResource);
            }
            return (DelegatingUriConverter) uriConverter;
        }

        // otherwise set a new one
        DelegatingUriConverter value = new DelegatingUriConverter(uriConverter, readOnlyResources);
        resourceSet.setURIConverter(value);
        return value;
    }

    /**
     * private constructor, use
     * {@link #setDelegatingUriConverter(ResourceSet, URI...)} for construction
     * of a delegating uri converter
     */
    private DelegatingUriConverter(URIConverter uriConverter, URI... readOnlyResources) {
        this.uriConverter = uriConverter;
        // A null array yields no read only resources. A null element aborts construction before
        // the converter is installed.
        if (readOnlyResources != null) {
            for (URI readOnlyResource : readOnlyResources) {
                if (readOnlyResource == null)
                    throw new IllegalArgumentException("URI must not be null");
                this.readOnlyResources.add(readOnlyResource);
            }
        }
    }

    public boolean setResourceReadOnly(URI resource) {
        if (resource == null)
            throw new IllegalArgumentException("URI must not be null");
        // Returns false if the URI was already marked.
        return readOnlyResources.add(resource);
    }

    public boolean unsetResourceReadOnly(URI resource) {
        if (resource == null)
            throw new IllegalArgumentException("URI must not be null");
        // Returns false if the URI was not marked.
        return readOnlyResources.remove(resource);
    }

    public URIConverter getOriginalUriConverter() {
        return uriConverter;
    }

    @Override
    public URI normalize(URI uri) {
        return uriConverter.normalize(uri);
    }

    @Override
    public Map<URI, URI> getURIMap() {
        return uriConverter.getURIMap();
    }

    @Override
    public EList<URIHandler> getURIHandlers() {
        return uriConverter.getURIHandlers();
    }

    @Override
    public URIHandler getURIHandler(URI uri) {
        return uriConverter.getURIHandler(uri);
    }

    @Override
    public EList<ContentHandler> getContentHandlers() {
        return uriConverter.getContentHandlers();
    }

    @Override
    public InputStream createInputStream(URI uri) throws IOException {
        return uriConverter.createInputStream(uri);
    }

    @Override
    public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
        return uriConverter.createInputStream(uri, options);
    }

    @Override
    public OutputStream createOutputStream(URI uri) throws IOException {
        return uriConverter.createOutputStream(uri);
    }

    @Override
    public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
        return uriConverter.createOutputStream(uri, options);
    }

    @Override
    public void delete(URI uri, Map<?, ?> options) throws IOException {
        uriConverter.delete(uri, options);
    }

    @Override
    public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
        return uriConverter.contentDescription(uri, options);
    }

    @Override
    public boolean exists(URI uri, Map<?, ?> options) {
        return uriConverter.exists(uri, options);
    }

    @Override
    public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
        // The flag is put into a copy of the map returned by the wrapped converter, which may be
        // unmodifiable. Streams, delete and setAttributes still pass through for marked URIs; only
        // this attribute reports read only.
        Map<String, Object> result = new HashMap<>(uriConverter.getAttributes(uri, options));
        if (readOnlyResources.contains(uri))
            result.put(URIConverter.ATTRIBUTE_READ_ONLY, Boolean.TRUE);
        return result;
    }

    @Override
    public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
        uriConverter.setAttributes(uri, attributes, options);
    }
}
