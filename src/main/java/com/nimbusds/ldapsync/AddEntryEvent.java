/*
 * Event from a SyncTask source that carries, besides its message, a source DN and a target DN,
 * kept exactly as passed and never checked for null.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

public class AddEntryEvent extends SyncTaskEvent {
	
	
	private final DN sourceDN;
	
	
	private final DN targetDN;
	
	
	public AddEntryEvent(final SyncTask source, final String message, final DN sourceDN, final DN targetDN) {
	
		super(source, message);
		this.sourceDN = sourceDN;
		this.targetDN = targetDN;
	}
	
	
	public DN getSourceDN() {
	
		return sourceDN;
	}
	
	
	public DN getTargetDN() {
	
		return targetDN;
	}
}
