/*
 * Holds one stereotype application read from t_xref. It records the element type, the profile and
 * stereotype names, the profile URI and the Ecore definitions of the profile and stereotype, plus
 * an optional resolver. Two further values, the created application object and the raw stereotype
 * strings, can each be set only once after construction. Instances order by profile name, then by
 * stereotype name.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

class EAXrefStereotypeApplication implements Comparable<EAXrefStereotypeApplication> {

	final String elementType;
	final String profileName;
	final String stereotypeName;
	final URI profileUri;
	final EPackage profileDefinition;
	final EClass stereotypeDefinition;
	final IStereotypeResolver stereotypeResolver;

	private EObject stereotypeApplicationObject;
	private List<String> rawStereotypesInDatabase;

	public EAXrefStereotypeApplication(String elementType, String profileName, String stereotypeName, URI profileUri,
			EPackage profileDefinition, EClass stereotypeDefinition, IStereotypeResolver stereotypeResolver) {

		// elementType and stereotypeResolver may be null; every other argument is required, and
		// the names must also be non-empty.
		if (EAFactoryHelper.nullOrEmpty(profileName) || EAFactoryHelper.nullOrEmpty(stereotypeName) || profileUri == null
				|| profileDefinition == null || stereotypeDefinition == null) {
			throw new IllegalArgumentException(
					"Arguments (except for elementType and stereotypeResolver) must not be null or empty");
		}

		this.elementType = elementType;
		this.profileName = profileName;
		this.stereotypeName = stereotypeName;
		this.profileUri = profileUri;
		this.profileDefinition = profileDefinition;
		this.stereotypeDefinition = stereotypeDefinition;
		this.stereotypeResolver = stereotypeResolver;
	}
	
	@Override
	public String toString() {
		return "StereotypeApplication [elementType=" + elementType + ", profileName=" + profileName
				 + ", stereotypeName=" + stereotypeName + ", profileUri=" + profileUri + "]";
	}
	
	/**
	 * A second call throws even when it passes the same object. Passing null while the slot is
	 * unset leaves it unset, so a later call still succeeds.
	 */
	void setStereotypeApplicationObject(EObject stereotypeApplicationObject) {
		if (this.stereotypeApplicationObject != null) {
			throw new IllegalStateException("Stereotype application object may only be set once!");
		}
		
		this.stereotypeApplicationObject = stereotypeApplicationObject;
	}
	
	EObject getStereotypeApplicationObject() {
		return stereotypeApplicationObject;
	}
	
	/**
	 * The same set-once rule applies: a non-null list cannot be replaced, while a null argument
	 * keeps the slot open.
	 */
	void setRawStereotypesInDatabase(List<String> rawStereotypesInDatabase) {
		if (this.rawStereotypesInDatabase != null) {
			throw new IllegalStateException("List of raw stereotypes must only be set once");
		}
		
		this.rawStereotypesInDatabase = rawStereotypesInDatabase;
	}
	
	List<String> getRawStereotypesInDatabase() {
		return rawStereotypesInDatabase;
	}

	/**
	 * Compares lexicographically by profile name, then by stereotype name. For example, profile
	 * "A" with stereotype "Z" sorts before profile "B" with stereotype "A". The null checks never
	 * trigger for constructed instances, because the constructor rejects empty names. Two
	 * applications with equal names return 0 even if their URIs or element types differ, so a
	 * sorted set keeps only one of them.
	 */
	@Override
	public int compareTo(EAXrefStereotypeApplication other) {

		if (profileName != null && other.profileName != null) {
			int profileComparison = profileName.compareTo(other.profileName);
			if (profileComparison != 0) {
				return profileComparison;
			}
		}
		
		if (stereotypeName != null && other.stereotypeName != null) {
			int stereotypeComparison = stereotypeName.compareTo(other.stereotypeName);
			if (stereotypeComparison != 0) {
				return stereotypeComparison;
			}
		}

		return 0;
	}
}
