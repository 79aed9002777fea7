package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Warnings associated to a key attribute when scanning to construct a
 * RDN-template based attribute map representation.
 */
public class KeyWarnings {


	/**
	 * The key attribute whose warnings are logged.
	 */
	private final String attributeName;


	/**
	 * The list of imported entries for which this value is missing.
	 */
	private final List<DN> missing;
	
	
	/**
	 * The list of imported entries which have multiple values for 
	 * this attribute.
	 */
	private final List<DN> multi;
	
	
	/**
	 * The map of entries which have non-unique value for this 
	 * attribute. Maps attribute values to DNs of related entries.
	 */
	private final Map<String,List<DN>> nonUnique;


	/**
	 * Tracks per-attribute key problems: missing, multi-valued and non-unique values.
	 */
	public KeyWarnings(final String attributeName) {
		
		this.attributeName = attributeName;

		missing = new LinkedList<DN>();
		multi = new LinkedList<DN>();
		nonUnique = new HashMap<String,List<DN>>();
	}
	
	
	public String getAttributeName() {
		
		return attributeName;
	}


	public void addMissing(final DN dn) {

		missing.add(dn);
	}


	/**
	 * Returns the internal list, so later addMissing calls show through it.
	 */
	public List<DN> getMissing() {

		return missing;
	}

	public void addMultiValue(final DN dn) {

		multi.add(dn);
	}


	public List<DN> getMultiValue() {

		return multi;
	}


	/**
	 * Groups DNs by the shared value; the first DN for a value creates its list.
	 */
	public void addNonUnique(final DN dn, final String value) {

		List<DN> list = nonUnique.get(value);

		if (list == null) {
			list = new LinkedList<DN>();
			list.add(dn);
			nonUnique.put(value, list);
		} else {
			list.add(dn);
		}
	}


	/**
	 * Returns the internal map, not a copy.
	 */
	public Map<String, List<DN>> getNonUnique() {

		return nonUnique;
	}
}
