package com.syvilia.bridges.ea.core;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Status that also serves as an EMF resource diagnostic. Two errors are equal when message,
 * severity, GUID, EA object type, object type ID and location all match.
 */
@SuppressWarnings("restriction")
public class EAModelError extends Status implements Resource.Diagnostic {
	private final EObject contextElement;
	private final String guid;
	private final String eaObjectType;
	private Integer objectTypeID;
	private final String location;
	private final String[] quickFixes;
	private final EStructuralFeature failedFeature;
	private final boolean isLoadIssue;
	private final boolean isSaveIssue;
	/**
	 * These match the Eclipse IStatus ERROR and WARNING values, so getSeverity() can be compared
	 * with them directly.
	 */
	public static final int ERROR = 4;
	public static final int WARNING = 2;

	public EAModelError(final EObject contextElement,
			final String guid,
			String elementType,
			Integer elementId,
			String location,
			final EStructuralFeature failedFeature,
			int severity,
			boolean loadError,
			String msg,
			Throwable exception,
			String... quickfixes){
		super(
				severity,
				"com.syvilia.bridges.ea.core",
				msg,
				exception);
		this.contextElement = contextElement;
		this.guid = guid;
		this.eaObjectType = elementType;
		this.objectTypeID = elementId;
		this.location = location;
		this.failedFeature = failedFeature;
		this.quickFixes = quickfixes;
		this.isLoadIssue = loadError;
		// Every error is either a load issue or a save issue, never both.
		isSaveIssue = !loadError;
	}

	@Override
	protected void setMessage(String message) {
		// The Status constructor sets the message while the hash is still uncached, so that call
		// passes. Once hashCode() has run, the message is part of the cached hash and must not
		// change.
		if(hashCode!= null)
			throw new UnsupportedOperationException(
					"Constructor must be used to set message.");
		super.setMessage(message);
	}
	
	@Override
	protected void setSeverity(int severity) {
		// Same rule as for the message: severity is part of the cached hash.
		if(hashCode!= null)
			throw new UnsupportedOperationException(
					"Constructor must be used to set severity.");
		super.setSeverity(severity);
	}
	public EObject getContextElement() {
		return contextElement;
	}
	public String getGuid() {
		return guid;
	}
	public String getEaObjectType() {
		return eaObjectType;
	}
	/**
	 * Resolved lazily from the context element's adapter, and only when an EA object type was
	 * given. It stays null if there is no adapter. The first non-null result is kept.
	 */
	public Integer getObjectTypeID() {
		if(objectTypeID == null && eaObjectType != null){
			EAAdapter adapter = EAAdapterImpl.adapt(contextElement);
			if(adapter!=null)
				objectTypeID = adapter.getId();
		}
		return objectTypeID;
	}
	public boolean isError(){
		return getSeverity() == ERROR ? true : false;
	}
	public boolean isWarning(){
		return getSeverity() == WARNING ? true : false;
	}
	
	public boolean isLoadIssue() {
		return isLoadIssue;
	}
	public boolean isSaveIssue() {
		return isSaveIssue;
	}
	public EStructuralFeature getFailedFeature() {
		return failedFeature;
	}
	/**
	 * Returns an empty string for both a null and an empty quick-fix array.
	 */
	public String getQuickFixes() {
		if(quickFixes == null || quickFixes.length == 0){
			return "";
		}else{
			return JoinStr.join(",", quickFixes);
		}
	}
	
	/**
	 * Null fields are concatenated as "null". Location affects the hash even though equals() does
	 * not compare it.
	 */
	private Integer hashCode = null;
	@Override
	public int hashCode(){
		if(hashCode == null){
			hashCode = (getMessage()+guid+eaObjectType+getObjectTypeID()+location+getSeverity()).hashCode();
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(obj.getClass() != this.getClass()) return false;
		// Because this hash check runs first, errors that differ only in location are never equal.
		if(this.hashCode() != obj.hashCode()) return false;
		EAModelError other = (EAModelError)obj;
		if(	this.getSeverity() == other.getSeverity()
			&& equals(this.getObjectTypeID(),other.getObjectTypeID())
			&& equals(this.guid,other.guid)
			&& equals(this.eaObjectType,other.eaObjectType)
			&& equals(this.getMessage(),other.getMessage()))
			return true;
		else
			return false;
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and null is never equal to a non-null value.
	 */
	private final static boolean equals(Object o1, Object o2){
		return o1 == null ? (o2 == null ? true : false):o1.equals(o2);
	}
	@Override
	public String getLocation() {
		return location;
	}
	@Override
	public int getLine() {
		return -1;
	}
	@Override
	public int getColumn() {
		return -1;
	}
}
