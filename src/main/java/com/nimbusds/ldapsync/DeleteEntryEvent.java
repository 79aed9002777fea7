/*
 * Event from a SyncTask source that carries, besides its message, a single DN, stored as passed
 * without a null check.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

public class DeleteEntryEvent extends SyncTaskEvent {
	
	
	private final DN dn;
	
	
	public DeleteEntryEvent(final SyncTask source, final String message, final DN dn) {
	
		super(source, message);
		this.dn = dn;
	}
	
	
	public DN getDN() {
	
		return dn;
	}
}
