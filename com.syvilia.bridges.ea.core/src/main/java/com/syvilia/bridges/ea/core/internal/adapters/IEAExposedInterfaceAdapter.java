/*
 * Declares what an adapter offers for the provided and required interfaces exposed by a model
 * element, together with the value classes that describe them. ExposedInterface has a private
 * constructor, so only the two nested subclasses can extend it, which makes isProvidedInterface
 * and isRequiredInterface mutually exclusive and together cover every instance.
 */
package com.syvilia.bridges.ea.core.internal.adapters;

import java.util.Collection;
import java.util.List;

/**
 * Adapter interface for model elements that have exposed interface
 * connections.
 */
public interface IEAExposedInterfaceAdapter {

	List<ExposedInterface> getExposedInterfaces();

	ExposedInterface getExposedInterface(Integer exposedInterfaceId);
	
	void addExposedInterfaces(Collection<ExposedInterface> exposedInterfaces);
	
	/**
	 * Here the referenced ID comes before the referenced GUID, while the constructors of
	 * ProvidedInterface and RequiredInterface take the GUID first, so arguments must be reordered
	 * when building one from the other.
	 */
	RequiredInterface addRequiredInterface(Integer requiredInterfaceId, String requiredInterfaceName, Integer protectedRequiredInterfaceId, String protectedProvidedInterfaceGuid);
	
	ProvidedInterface addProvidedInterface(Integer providedInterfaceId, String providedInterfaceName, Integer requiredInterfaceId, String requiredInterfaceGuid);	

	public abstract class ExposedInterface {
		/**
		 * ID of the exposed interface.
		 */
		public final Integer exposedInterfaceId;

		/**
		 * Name of the interface; may be null for unnamed interfaces.
		 */
		public final String name;

		/**
		 * GUID of the referenced interface.
		 */
		public final String referencedInterfaceGuid;

		/**
		 * ID of the referenced interface.
		 */
		public final Integer referencedInterfaceId;

		/**
		 * The arguments named protected... are stored in the referenced... fields; all values are
		 * kept as given, nulls included.
		 */
		private ExposedInterface(Integer exposedInterfaceId, String name, String protectedInterfaceGuid, Integer protectedInterfaceId) {
			this.exposedInterfaceId = exposedInterfaceId;
			this.name = name;
			this.referencedInterfaceGuid = protectedInterfaceGuid;
			this.referencedInterfaceId = protectedInterfaceId;
		}

		/**
		 * Decided by the runtime type, not by a stored flag.
		 */
		public boolean isProvidedInterface() {
			return this instanceof ProvidedInterface;
		}

		public boolean isRequiredInterface() {
			return this instanceof RequiredInterface;
		}
	}

	public class ProvidedInterface extends ExposedInterface {
		public ProvidedInterface(Integer providedInterfaceId, String name, String protectedInterfaceGuid, Integer protectedInterfaceId) {
			super(providedInterfaceId, name, protectedInterfaceGuid, protectedInterfaceId);
		}
	}

	public class RequiredInterface extends ExposedInterface {
		public RequiredInterface(Integer requiredInterfaceId, String name, String protectedInterfaceGuid, Integer protectedInterfaceId) {
			super(requiredInterfaceId, name, protectedInterfaceGuid, protectedInterfaceId);
		}
	}
}
