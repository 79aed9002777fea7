package com.nimbusds.ldapsync;

import java.util.Date;
import java.util.EventObject;

/**
 * Synchronisation task event.
 */
public class SyncTaskEvent extends EventObject {
	
	
	/**
	 * The message.
	 */
	private final String message;
	
	
	/**
	 * The timestamp.
	 */
	private final Date timestamp;
	
	
	/**
	 * Creates a new synchronisation task event.
	 * 
	 * @param source  The synchronisation task which generated the event.
	 * @param message The event message.
	 */
	public SyncTaskEvent(final SyncTask source, final String message) {
		
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		this.message = message;
		// The time is taken when the task builds the event, before any listener sees it.
		timestamp = new Date();
	}
	
	
	/**
	 * Gets the event message.
	 * 
	 * @return The event message.
	 */
	public String getMessage() {
	
		return message;
	}
	
	
	/**
	 * Gets the event timestamp.
	 * 
	 * @return The event timestamp.
	 */
	public Date getTimestamp() {
	
		return timestamp;
	}
}
