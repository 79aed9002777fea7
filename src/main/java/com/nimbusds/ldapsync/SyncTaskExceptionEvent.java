package com.nimbusds.ldapsync;

/**
 * Synchronisation task exception event.
 */
public class SyncTaskExceptionEvent extends SyncTaskEvent {
	
	
	/**
	 * The cause.
	 */
	private final Exception cause;
	
	
	/**
	 * Creates a new synchronisation task exception event.
	 * 
	 * @param source   The synchronisation task which generated the event.
	 * @param message  The event message.
	 * @param cause    The exception cause.
	 */
	public SyncTaskExceptionEvent(final SyncTask source, final String message, final Exception cause) {
		
		super(source, message);
		// The caught exception is stored as is, whether it came from LDAP, JSON-RPC, LDIF or a
		// disconnect.
		this.cause = cause;
	}
	
	
	/**
	 * Gets the exception.
	 * 
	 * @return The exception.
	 */
	public Exception getCause() {
	
		return cause;
	}
}
