package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

/**
 * Synchronisation task event for entry updating.
 */
public class UpdateEntryEvent extends SyncTaskEvent {


	private final DN sourceDN;

	private final DN targetDN;
	
	/**
	 * Creates a new entry update event.
	 *
	 * @param source   The source sync task.
	 * @param message  The message.
	 * @param sourceDN The source entry DN.
	 * @param targetDN The target entry DN.
	 */
	public UpdateEntryEvent(final SyncTask source, final String message, final DN sourceDN, final DN targetDN) {
		
		super(source, message);
		
		// Both DNs are stored as given. Neither is checked for null, so getters may return null.
		this.sourceDN = sourceDN;
		
		this.targetDN = targetDN;
		
	}
	
	/**
	 * The entry DN in the source directory.
	 */
	public DN getSourceDN() {
		
		return sourceDN;
	}

	
	/**
	 * The matching entry DN in the target directory.
	 */
	public DN getTargetDN() {
		
		return targetDN;
	}

	
}
