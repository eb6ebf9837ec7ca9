package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;

/**
 * Ties an EMF element to its EA counterpart through GUID, ID and object type. EAAdapterImpl.adapt
 * finds it by this interface.
 */
public interface EAAdapter extends Adapter {

	/**
	 * Returns <code>true</code> if this adapted {@link EObject} is connected to EA. This is done in
	 * this method by check of
	 * <li> <code>{@link #getGuid()} != null</code>
	 * <li> AND if the adapted element is still contained in it's EA context resource.
	 * @return <code>true</code> if this adapted {@link EObject} is connected to EA, otherwise <code>false</code>
	 */
	public boolean isEAConnected();

	/**
	 * Removes the adapted element and, if requested, all of it's children from the EA
	 * synchronization. This means they are not watched any more for changes.
	 * 
	 * @param andChildren <code>true</code> to disconnect the adapters of all children as well
	 * @return <code>true</code> if the EA synchronization was stopped for the adapted element.
	 */
	public boolean disconnectFromEA(final boolean andChildren);

	/**
	 * Returns the {@link EAFactoryContext} of the modeling environment for which the associated
	 * element is exported.
	 * 
	 * @return The {@link EAFactoryContext} of the modeling environment for which the associated
	 *         element is exported.
	 */
	public EAFactoryContext getEAContext();
	
	/**
	 * Returns the values wrapped in an {@link IDs} container that are necessary to identify an
	 * element in EA. If there is no GUID for the adapted element <code>null</code> is returned.
	 *
	 * @return an {@link IDs} container with GUID and ID (if existing) to identify the element in
	 *         EA, possibly <code>null</code> if there is no GUID.
	 */
	public IDs getIDs();

	/**
	 * Returns the {@link EAObjectType} of the adapted element.
	 * 
	 * @return the {@link EAObjectType} (possibly <code>null</code>)
	 */
	public EAObjectType getEAObjectType();

	/**
	 * Returns the ID of the adapted element in EA.
	 * 
	 * @return The ID of the adapted element in EA, possibly <code>null</code>.
	 */
	public Integer getId();

	/**
	 * Returns the guid of the adapted element in EA or <code>null</code> if the element is not part
	 * of the EA model hierarchy.
	 * 
	 * @return the guid of the adapted element in EA, possibly <code>null</code>.
	 */
	public String getGuid();

	
	/**
	 * Records further IDs besides getIDs(). In EAAdapterImpl, id and type must be both null or
	 * both set, and equal entries are not added twice.
	 */
	public void addRedundantID(final String guid, final Integer id, final EAObjectType type);
	/**
	 * In EAAdapterImpl this appends without the duplicate check of addRedundantID.
	 */
	public void addRedundantIDs(final Collection<IDs> ids);
	/**
	 * In EAAdapterImpl this is never null; it is empty when nothing was added.
	 */
	public List<IDs> getRedundantIDs();
}
