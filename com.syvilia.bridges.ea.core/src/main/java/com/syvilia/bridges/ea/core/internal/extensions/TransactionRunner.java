package com.syvilia.bridges.ea.core.internal.extensions;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Interface for a strategy how to run a write command in a transaction.
 * 
 */
public interface TransactionRunner {
	/**
	 * Run a write command in an unprotected write transaction.
	 * 
	 * @param resourceSet         the related resource set or null, in case of a
	 *                            database connection
	 * @param unprotectedRunnable the runnable to execute outside of any
	 *                            transaction managed by EMF
	 */
	public void runInUnprotectedTransaction(ResourceSet resourceSet, Runnable unprotectedRunnable);

	/**
	 * Marks the given resource as not dirty.
	 * 
	 * @param resource the resource
	 */
	public void setResourceNotDirty(Resource resource);
}
