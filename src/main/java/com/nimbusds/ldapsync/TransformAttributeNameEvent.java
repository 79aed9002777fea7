package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

/**
 * Transform source attribute name to target attribute name event.
 */
public class TransformAttributeNameEvent extends SyncTaskEvent {
	
	
	/**
	 * The source directory entry DN.
	 */
	private final DN sourceDN;
	
	
	/**
	 * The original attribute name.
	 */
	private final String originalAttributeName;
	
	
	/**
	 * The transformed attribute name.
	 */
	private final String transformedAttributeName;
	
	
	/**
	 * Creates a new transform source attribute name to target attribute
	 * name event.
	 * 
	 * @param source                 The synchronisation task which
	 *                               generated the event.
	 * @param message                The event message.
	 * @param sourceDN               The source DN.
	 * @param originalAttributeName  The original attribute name.
	 * @param transformedAttributeName The modified attribute name.
	 */
	public TransformAttributeNameEvent(
		final SyncTask source, 
		final String message, 
		final DN sourceDN, 
		final String originalAttributeName,
		final String transformedAttributeName) {
		
		super(source, message);
		
		// This is the source entry's DN. The target DN is not yet composed when names are
		// transformed.
		this.sourceDN = sourceDN;
		// This is the base name, without options such as ";lang-en". For example, "cn;lang-en" is
		// stored as "cn".
		this.originalAttributeName = originalAttributeName;
		this.transformedAttributeName = transformedAttributeName;
	}
	
	
	/**
	 * Gets the source DN.
	 * 
	 * @return The source DN.
	 */
	public DN getSourceDN() {
		
		return sourceDN;
	}
	
	
	/**
	 * Gets the original attribute name.
	 * 
	 * @return The original attribute name.
	 */
	public String getOriginalAttributeName() {
		
		return originalAttributeName;
	}
	
	
	/**
	 * Gets the transformed attribute name.
	 * 
	 * @return The transformed attribute name.
	 */
	public String getTransformedAttributeName() {
		
		return transformedAttributeName;
	}
	
}
