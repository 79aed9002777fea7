package com.nimbusds.ldapsync;

/**
 * Synchronisation task start event.
 */
public class SyncTaskStartEvent extends SyncTaskEvent {
	
	
	/**
	 * Creates a new synchronisation task start event.
	 * 
	 * @param source  The synchronisation task which generated the event.
	 * @param message The event message.
	 */
	public SyncTaskStartEvent(final SyncTask source, final String message) {
		
		// This is sent first in run(), before any connection is attempted.
		super(source, message);
	}
}
