package com.nimbusds.ldapsync;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps attribute names and values between a source and target directory.
 */
public class AttributeNameMap {
	
	
	/**
	 * Keyed by lower-cased source name, so getTargetAttributeName is case-insensitive.
	 */
	private final Map<String,String> src2tgt = new LinkedHashMap<String,String>();

	
	/**
	 * Keyed by lower-cased target name; if two sources map to the same target, the last put wins
	 * here but both stay in src2tgt.
	 */
	private final Map<String,String> tgt2src = new LinkedHashMap<String,String>();
	
	
	/**
	 * Keyed by the source name exactly as given, so these lookups are case-sensitive, unlike the
	 * name maps.
	 */
	private final Map<String,AttributeValueTransform> valueTransforms = new LinkedHashMap<String,AttributeValueTransform>();
	
	
	private final Map<String,AttributeSingleValueSelector> singleValueSelectors = new LinkedHashMap<String,AttributeSingleValueSelector>();
	
	
	/**
	 * Adds an attribute name map.
	 * 
	 * @param sourceAttributeName The source attribute name. The attribute 
	 *                            name is case sensitive.
	 * @param targetAttributeName The target attribute name. The attribute
	 *                            name is case insensitive.
	 * @param valueTransform      The optional transform to replace each 
	 *                            matching sequence in each of the source
	 *                            attribute values with the specified 
	 *                            substitute, in order to match the needs
	 *                            of the target directory. If this parameter 
	 *                            is not {@code null} the source attribute 
	 *                            name is case sensitive.
	 * @param singleValueSelector The optional selector to eliminate 
	 *                            multiple values in the source attribute 
	 *                            keeping only the one at the specified 
	 *                            zero-based index to match the needs of 
	 *                            the target directory. If this parameter
	 *                            is not {@code null} the source attribute 
	 *                            name is case sensitive.
	 */
	public void put(final String sourceAttributeName, 
			        final String targetAttributeName,
			        final AttributeValueTransform valueTransform,
			        final AttributeSingleValueSelector singleValueSelector) {
		
		// A repeated source name overwrites its earlier target but leaves the old reverse entry in
		// tgt2src.
		src2tgt.put(sourceAttributeName.toLowerCase(), targetAttributeName);
		tgt2src.put(targetAttributeName.toLowerCase(), sourceAttributeName);
		
		// A null transform or selector leaves any earlier one for this name in place.
		if (valueTransform != null) {
			valueTransforms.put(sourceAttributeName, valueTransform);
		}
		
		if (singleValueSelector != null) {
			singleValueSelectors.put(sourceAttributeName, singleValueSelector);
		}
	}
	
	
	/**
	 * Returns the corresponding source attribute name.
	 * 
	 * @param targetAttributeName The target attribute name. This attribute
	 *                            name is case insensitive.
	 * 
	 * @return The corresponding source attribute name, {@code null} if 
	 *         none.
	 */
	public String getSourceAttributeName(final String targetAttributeName) {
		
		return tgt2src.get(targetAttributeName.toLowerCase());
	}
	
	
	/**
	 * Returns the corresponding target attribute name.
	 * 
	 * @param sourceAttributeName The source attribute name. This attribute
	 *                            name is case insensitive.
	 * 
	 * @return The corresponding target attribute name, {@code null} if 
	 *         none.
	 */
	public String getTargetAttributeName(final String sourceAttributeName) {
		
		return src2tgt.get(sourceAttributeName.toLowerCase());
	}
	
	
	/**
	 * Returns the optional value transformation for the specified source
	 * attribute.
	 * 
	 * @param sourceAttributeName The source attribute name. This attribute
	 *                            name is case sensitive.
	 * 
	 * @return The value transformation, {@code null} if none.
	 */
	public AttributeValueTransform getValueTransform(final String sourceAttributeName) {
		
		return valueTransforms.get(sourceAttributeName);
	}
	
	
	/**
	 * Returns the optional single value selector for the specified source
	 * attribute.
	 * 
	 * @param sourceAttributeName The source attribute name. This attribute
	 *                            name is case sensitive.
	 * 
	 * @return The single value selector, {@code null} if none.
	 */
	public AttributeSingleValueSelector getSingleValueSelector(final String sourceAttributeName) {
		
		return singleValueSelectors.get(sourceAttributeName);
	}
	
	
	/**
	 * Returns the size of this attribute name map.
	 * 
	 * @return The size of this attribute name map.
	 */
	public int size() {
		
		// Counts distinct lower-cased source names, which can differ from the number of entries in
		// tgt2src.
		return src2tgt.size();
	}
	
	
	/**
	 * Returns a collection view of the source attribute names 
	 * in this attribute name map.
	 * 
	 * @return The source attribute names in this attribute name map.
	 *         The attribute names are case sensitive.
	 */
	public Collection<String> sourceAttributes() {
		
		// Live view of the reverse map; names keep the case passed to put, one per distinct
		// target.
		return tgt2src.values();
	}
	
	
	/**
	 * Returns a collection view of the target attribute names 
	 * in this attribute name map.
	 * 
	 * @return The target attribute names in this attribute name map.
	 *         The attribute names are case potentially sensitive.
	 */
	public Collection<String> targetAttributes() {
		
		// Live view; targets keep the case passed to put.
		return src2tgt.values();
	}
}
