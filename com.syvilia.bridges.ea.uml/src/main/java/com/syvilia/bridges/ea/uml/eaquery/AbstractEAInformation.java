/*
 * Holds an immutable snapshot of one EA entry's common data: meta type, object type name, GUID,
 * name, notes, alias, stereotype names and tagged values. A nested builder creates new entries or
 * edited copies. The builder either starts fresh with a newly requested GUID or copies every field
 * from an existing instance that it keeps as its base. The type parameters let each fluent builder
 * setter return the concrete builder and let build return the concrete information type. equals
 * and hashCode cover the same eight public fields, and getUriFragment turns the GUID into a
 * prefixed fragment string.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEAInformation<T extends AbstractEAInformation<?>> {

    /* State */
	
	public final String eaMetaType;
	/**
	 * Stored as the EAObjectType's name string, or null when none was given; toString then prints
	 * it as "parameter".
	 */
	public final String eaObjectType;
	public final List<String> appliedStereotypes;
	public final Map<String, EATaggedValue> taggedValues;
	public final String name;
	public final String guid;
	public final String notes;
	public final String alias;
	
	/* Internal */
	
	final T baseOfWorkingCopy;
	
	/* Construction */
	
	AbstractEAInformation(
			final String eaMetaType,
			final String guid,
			final String name,
			final List<String> appliedStereotypes,
			final Map<String, EATaggedValue> taggedValues,
			final String notes,
			final String alias,
			final EAObjectType eaObjectType) {
	    
	    // Delegates with no base, so baseOfWorkingCopy stays null for entries made through this
	    // constructor.
	    this(eaMetaType, guid, name, appliedStereotypes, taggedValues, notes, alias, eaObjectType, null);
	}
    
	protected AbstractEAInformation(
	        final String eaMetaType,
	        final String guid,
	        final String name,
	        final List<String> appliedStereotypes,
	        final Map<String, EATaggedValue> taggedValues,
	        final String notes,
	        final String alias,
	        final EAObjectType eaObjectType,
	        final T baseOfWorkingCopy) {
	    
		super();
		
		// Only the meta type is checked, and toString calls equalsIgnoreCase on it, so it must be
		// non-null; guid, name, notes and alias may be null.
		if(eaMetaType == null) throw new IllegalArgumentException("EA meta type must not be null");
		
		// The base is left out of equals and hashCode, so two instances with the same data are
		// equal whichever base they were copied from.
		this.baseOfWorkingCopy = baseOfWorkingCopy;
		
		this.eaMetaType = eaMetaType;
		this.guid = guid;
		
		this.name = name;
		this.eaObjectType = eaObjectType == null ? null : eaObjectType.name;
		
		// Both calls wrap the given collections rather than copying them, so a null list or map
		// throws NullPointerException here, and the caller must not change them afterwards.
		this.appliedStereotypes = Collections.unmodifiableList(appliedStereotypes);
		this.taggedValues = Collections.unmodifiableMap(taggedValues);
		this.notes = notes;
		this.alias = alias;
	}
	
	/* Public API */
	
	public String getUriFragment() {
	    // For a guid G this gives "com.syvilia.bridges.ea.uml_G". A null guid yields the literal
	    // suffix "null".
	    return new StringBuilder("com.syvilia.bridges.ea.uml_").append(guid).toString();
	}
	
	public abstract AbstractEAInformationBuilder<?, ?> createWorkingCopy();
	
	/* Object (overriden) */
	
	@Override
	public String toString() {
		// Example: name "Foo", object type "Class", meta type "Class", GUID G, two tags and no
		// alias or stereotypes give "EA class 'Foo' with GUID=G and 2 tagged values ". The type
		// part is dropped because the meta type equals the object type when case is ignored.
		return new StringBuilder("EA").
				append(" ").
				append((eaObjectType == null ? "parameter" : eaObjectType.toLowerCase())).
				append(EAFactoryHelper.nullOrEmpty(name) ? "" : " '" + name + "'").
				append(eaMetaType.equalsIgnoreCase(eaObjectType) ? "" : " of type '" + eaMetaType + "'").
				append(" with GUID=").append(guid).
				append(" and ").append(taggedValues.size()).append(" tagged values ").
				append(alias == null ? "" : ", alias="+alias+" ").
				append(appliedStereotypes.isEmpty() ? "" : "<<" + JoinStr.join(appliedStereotypes) + ">> ").
				toString();
	}
    @Override
    public int hashCode() {
        // Combines the same eight fields that equals compares with the usual factor of 31, so
        // equal instances produce equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appliedStereotypes == null) ? 0 : appliedStereotypes.hashCode());
        result = prime * result + ((eaMetaType == null) ? 0 : eaMetaType.hashCode());
        result = prime * result + ((eaObjectType == null) ? 0 : eaObjectType.hashCode());
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        result = prime * result + ((taggedValues == null) ? 0 : taggedValues.hashCode());
        result = prime * result + ((notes == null) ? 0 : notes.hashCode());
        return result;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        // Requires the exact same runtime class, so instances of different subclasses never
        // compare equal even when their fields are identical.
        if(getClass() != obj.getClass())
            return false;
        // The cast is unchecked; after it, only the fields declared in this class are read.
        T other = (T) obj;
        
        if(appliedStereotypes == null) {
            if(other.appliedStereotypes != null)
                return false;
        } else if(!appliedStereotypes.equals(other.appliedStereotypes))
            return false;
        
        if(eaMetaType == null) {
            if(other.eaMetaType != null)
                return false;
        } else if(!eaMetaType.equals(other.eaMetaType))
            return false;
        
        if(eaObjectType == null) {
            if(other.eaObjectType != null)
                return false;
        } else if(!eaObjectType.equals(other.eaObjectType))
            return false;
        
        if(guid == null) {
            if(other.guid != null)
                return false;
        } else if(!guid.equals(other.guid))
            return false;
        
        if(name == null) {
            if(other.name != null)
                return false;
        } else if(!name.equals(other.name))
            return false;
        
        if(alias == null) {
            if(other.alias != null)
                return false;
        } else if(!alias.equals(other.alias))
            return false;
        
        if(notes == null) {
            if(other.notes != null)
                return false;
        } else if(!notes.equals(other.notes))
            return false;
        
        if(taggedValues == null) {
            if(other.taggedValues != null)
                return false;
        } else if(!taggedValues.equals(other.taggedValues))
            return false;
        
        return true;
    }
    
    /**
     * Mutable collector for the same fields. Each with-method returns this cast to T without a
     * check, and build is expected to produce an I.
     */
    public static abstract class AbstractEAInformationBuilder<T extends AbstractEAInformationBuilder<?,?>, I extends AbstractEAInformation<?>> {
		
		// Initialized in constructors
		protected final AbstractEAInformation<I> base;
		
		protected String guid;
		protected String name;
		protected String notes;
		protected String alias;
		protected String eaMetaType;
		protected EAObjectType eaObjectType;
		
		/**
		 * Fresh lists and maps owned by the builder, so edits never reach the base instance's
		 * unmodifiable views.
		 */
		protected final List<String> appliedStereotypes;
		protected final Map<String, EATaggedValue> taggedValues;
		
		/**
		 * Copies every field from base, converting the object type name back through
		 * EAObjectType.get. base is kept so that withTaggedValue can tell inherited tags from tags
		 * set on this builder.
		 */
		protected AbstractEAInformationBuilder(final AbstractEAInformation<I> base) {
			
			appliedStereotypes = new ArrayList<>(2);
			taggedValues = new HashMap<>(2);
			this.base = base;
			
			eaMetaType = base.eaMetaType;
			eaObjectType = EAObjectType.get(base.eaObjectType);
			guid = base.guid;
			name = base.name;
			notes = base.notes;
			alias = base.alias;
			appliedStereotypes.addAll(base.appliedStereotypes);
			taggedValues.putAll(base.taggedValues);
		}
		
		/**
		 * Starts a new entry: both types are required, name, notes and alias stay null, and a GUID
		 * is requested from QueryHelper.GUID_PROVIDER with no element.
		 */
		protected AbstractEAInformationBuilder(final String eaMetaType, final String eaObjectType) {
			
			if(eaObjectType == null || eaMetaType == null) throw new IllegalArgumentException("Arguments must not be null");

			appliedStereotypes = new ArrayList<>(2);
			taggedValues = new HashMap<>(2);
			base = null;
			
			this.eaMetaType = eaMetaType;
			this.eaObjectType = EAObjectType.get(eaObjectType);

		    guid = QueryHelper.GUID_PROVIDER.createNewGuid(null);
		}
		
		/**
		 * Overwrites any earlier or copied name; null is accepted. withNotes and withAlias behave
		 * the same way.
		 */
		public T withName(final String name) {

			this.name = name;
			
			return (T) this;
		}
		
		public T withNotes(final String notes) {

			this.notes = notes;
			
			return (T) this;
		}
		
		public T withAlias(final String alias) {

			this.alias = alias;
			
			return (T) this;
		}
		
		/**
		 * Adds one value under tagName. An absent tag gets a new EATaggedValue, and an existing
		 * one is replaced by a new EATaggedValue built from it and the value. Adding "a", then
		 * "b", then "a" again to one tag skips the second "a", because values already contains it.
		 */
		public T withTaggedValue(final String tagName, final String tagValue) {
			
			EATaggedValue initTaggedValue = taggedValues.get(tagName);
			
			if(initTaggedValue == null)
				taggedValues.put(tagName, new EATaggedValue(tagName, tagValue));
			else if(!initTaggedValue.values.contains(tagValue))
				taggedValues.put(tagName, new EATaggedValue(initTaggedValue, tagValue, null));
			
			return (T) this;
		}
		
		/**
		 * Replaces only when the key is absent or still holds the very object copied from base,
		 * compared by identity, not equals. On a copy whose base has tag k, the first call for k
		 * succeeds and a second throws IllegalStateException; on a new builder, any repeat throws.
		 */
		public T withTaggedValue(final String tagName, final EATaggedValue tagValue) {
			
			EATaggedValue alreadyTaggedValue = taggedValues.get(tagName);
			
			if(alreadyTaggedValue != null && (base == null || alreadyTaggedValue != base.taggedValues.get(tagName)))
				throw new IllegalStateException("A tagged value with the same key has already been set: " + alreadyTaggedValue);

			taggedValues.put(tagName, tagValue);
						
			return (T) this;
		}
		
		/**
		 * Each entry goes through the overload above, so the same duplicate-key rule applies, and
		 * entries added before a clash stay in the builder.
		 */
		public T withTaggedValues(final Map<String, EATaggedValue> taggedValues) {
			
			taggedValues.forEach(this::withTaggedValue);
			
			return (T) this;
		}
		
		/**
		 * The name is appended even if it is already present, so the stereotype list keeps
		 * duplicates and call order.
		 */
		public T withStereotype(final String stereotypeName) {
			
			appliedStereotypes.add(stereotypeName);
			
			return (T) this;
		}
		
		public T withStereotypes(final List<String> stereotypeNames) {
			
			appliedStereotypes.addAll(stereotypeNames);
			
			return (T) this;
		}
		
		public abstract I build();
	}
}
