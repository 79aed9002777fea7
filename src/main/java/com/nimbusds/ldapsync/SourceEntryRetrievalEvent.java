package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

/**
 * Source entry retrieval event.
 *
 * <p>The {@link SyncTask synchronisation task} generates this event,
 * after its source directory search, for the
 * {@link SyncTaskEventListener#notify(SyncTaskEvent) event listeners} to enable
 * tracking the matched number of source directory entries by the synchronisation
 * task as it proceeds.
 */
public class SourceEntryRetrievalEvent extends SyncTaskEvent {
	
	
	/**
	 * The retrieved entry's DN.
	 */
	private final DN dn;
	
	
	/**
	 * Creates a new source entry retrieval event.
	 *
	 * @param source      The synchronisation task.
	 * @param message     The event message.
	 * @param dn          The retrieved entry's DN.
	 */
	public SourceEntryRetrievalEvent(final SyncTask source, final String message, final DN dn) {
		super(source, message);
		this.dn = dn;
	}
	
	
	/**
	 * Returns the retrieved entry's DN.
	 *
	 * @return The DN.
	 */
	public DN getDN() {
		return dn;
	}
}
