package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

/**
 * Retrieval of an entry from the target directory event.
 */
public class TargetEntryRetrievalEvent extends SyncTaskEvent {
	
	
	/**
	 * The directory entry DN.
	 */
	private final DN dn;
	
	
	/**
	 * Creates a new target entry retrieval event.
	 * 
	 * @param source  The synchronisation task which generated the event.
	 * @param message The event message.
	 * @param dn      The directory entry DN.
	 */
	public TargetEntryRetrievalEvent(final SyncTask source, final String message, final DN dn) {
		
		super(source, message);
		// run() builds this DN from a parsed target entry. A parse failure there is treated as a
		// search failure.
		this.dn = dn;
	}
	
	/**
	 * Gets the directory entry DN.
	 * 
	 * @return The directory entry DN.
	 */
	public DN getDN() {
		
		return dn;
	}
}
