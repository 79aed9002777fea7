package com.nimbusds.ldapsync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines the match-replace rules to transform the source attribute values
 * to match the needs of the target directory.
 */
public class AttributeValueTransform {
	
	
	/**
	 * Matches the value match instruction in the 
	 * sourceAttrName:match=re;replace=str format.
	 */
	static final Pattern MATCH_RE_PATTERN = Pattern.compile("^.*match=([^;]*)");
		
	
	/**
	 * Matches the value replace instruction in the 
	 * sourceAttrName:match=re;replace=str format.
	 */
	static final Pattern REPLACE_PATTERN = Pattern.compile("^.*replace=([^;]*)");
	
	
	/**
	 * The source attribute value match pattern.
	 */
	private final Pattern matchPattern;
	
	
	/**
	 * The source attribute value replacement.
	 */
	private final String replacement;
	
	
	/**
	 * Creates a new attribute value transformation rule. 
	 * 
	 * @param matchPattern The pattern to match in the source attribute
	 *                     values. Must not be {@code null}.
	 * @param replacement  The replacement to be used in place of each 
	 *                     matched sequence. Must not be {@code null}.
	 */
	public AttributeValueTransform(final Pattern matchPattern, final String replacement) {
		
		// Both arguments are required; transformValue dereferences them without checks.
		if (matchPattern == null) {
			
			throw new IllegalArgumentException("The match pattern must not be null");
		}
		
		this.matchPattern = matchPattern;
		
		if (replacement == null) {
			
			throw new IllegalArgumentException("The replacement must not be null");
		}
		
		this.replacement = replacement;
	}
	
	
	/**
	 * Returns the pattern to match in source attribute values to transform
	 * to match the needs of the target directory.
	 * 
	 * @return The source attribute value match pattern.
	 */
	public Pattern getMatchPattern() {
		
		return matchPattern;
	}
	
	
	
	/**
	 * Returns the replacement to insert in place of each match in 
	 * source attribute values.
	 *
	 * @return The matched source attribute value replacement.
	 */
	public String getReplacement() {
		
		return replacement;
	}
	
	
	/**
	 * Transform the specified value. Returns the input value if no
	 * matches to the {@link #getMatchPattern()}.
	 *
	 * @param value The value to transform.
	 *
	 * @return The transformed value.
	 */
	public String transformValue(final String value) {
		
		// Passed to replaceAll, so '$' and '\' in the replacement are read as group references and
		// escapes.
		return matchPattern.matcher(value).replaceAll(replacement);
	}
	
	
	/**
	 * Parses the specified source attribute value match-replace 
	 * instructions for a mapped attribute in a 
	 * sourceAttrName:match=re;replace=str format.
	 *
	 * @param s The attribute value match-replace definition. Must not
	 *          be {@code null}.
	 *
	 * @return The attribute value match-replace definition, 
	 *         {@code null} if the pattern doesn't match.
	 */
	static AttributeValueTransform parse(final String s) {
		
		Matcher m = MATCH_RE_PATTERN.matcher(s);
	
		if (m.find()) {
			
			// An invalid regex throws PatternSyntaxException, which this method does not catch.
			Pattern valueMatchPattern = Pattern.compile(m.group(1));
			
			// Get the replace pattern
			m = REPLACE_PATTERN.matcher(s);
			
			// A match without a replace instruction yields no transform, rather than one that
			// deletes matches.
			if (m.find()) {
			
				String replace = m.group(1);
				
				return new AttributeValueTransform(valueMatchPattern, replace);
				
			} else {
				return null;
			}
			
		} else {
			return null;
		}	
	}
}
