package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the rules to eliminate multiple values in a source attribute 
 * to match the one-value limitation enforced by some directories. The 
 * selector keeps a single value at the specified zero-based index, or, 
 * if not present, then the last value.
 */
public class AttributeSingleValueSelector {
	
	
	/**
	 * Anchored at the start: a word, optional spaces, then a bracketed decimal index. For example,
	 * "mail [2]" captures "2".
	 */
	static final Pattern ATTRIBUTE_INDEX_PATTERN = Pattern.compile("^\\w+\\s*\\[\\s*(\\d+)\\s*\\]");
	

	/**
	 * The source attribute value index.
	 */
	private final int valueIndex;
	
	
	/**
	 * Creates a new attribute value selector. 
	 * 
	 * @param valueIndex The zero-based index of the attribute value to 
	 *                   select. Must not be negative.
	 */
	public AttributeSingleValueSelector(final int valueIndex) {
		
		// Rejects negative indexes here, so transformAttribute can index values without a lower
		// bound check.
		if (valueIndex < 0) {
			
			throw new IllegalArgumentException("The value index must not be negative");
		}
		
		this.valueIndex = valueIndex;
	}
	
	
	/**
	 * Returns the zero-based index of the chosen single source attribute
	 * value.
	 * 
	 * @return The chosen single source attribute value index.
	 */
	public int getValueIndex() {
		
		return valueIndex;
	}
	
	
	/**
	 * Transform the specified attribute to keep the one at the specified
	 * index only.
	 * 
	 * @param in The input attribute, {@code null} or having no more
	 *           than a single value produces no transformation.
	 * 
	 * @return The output attribute, {@code null} if the input attribute
	 *         was {@code null}.
	 */
	public Attribute transformAttribute(final Attribute in) {
		
		// An attribute with no or a single value is returned unchanged, whatever the index.
		if (in == null || in.size() <= 1) {
			
			return in;
		}
		
		// Values are read as strings, so the result is always a text attribute.
		String[] values = in.getValues();
		
		// An index past the end falls back to the last value. For example, index 3 over two values
		// keeps values[1].
		if (valueIndex +1 > in.size()) {
			
			// Choose last value
			String lastValue = values[values.length -1];
			
			return new Attribute(in.getName(), lastValue);
		}
		
		return new Attribute(in.getName(), values[getValueIndex()]);
	}
	
	
	/**
	 * Parses the single source attribute value selecion definition for a 
	 * mapped attribute in the 
	 * {@code sourceAttrName[valueIndex]} format.
	 *
	 * @param s The single source attribute value selector definition.
	 *          Must not be {@code null}.
	 *
	 * @return The single source attribute value selector definition,
	 *         {@code null} if the pattern not matched.
	 */
	static AttributeSingleValueSelector parse(final String s) {
		
		Matcher m = ATTRIBUTE_INDEX_PATTERN.matcher(s);
	
		if (m.find()) {	
			// parseInt throws NumberFormatException for a digit run beyond the int range.
			return new AttributeSingleValueSelector(Integer.parseInt(m.group(1)));
		} else {
			return null;
		}
	}
}
