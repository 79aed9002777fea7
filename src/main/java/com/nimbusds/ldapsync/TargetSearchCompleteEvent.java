package com.nimbusds.ldapsync;

/**
 * Target search complete event.
 */
public class TargetSearchCompleteEvent extends SyncTaskEvent {
	
	
	/**
	 * The number of entries that matched the search.
	 */
	private final int entryCount;
	
	
	/**
	 * Creates a new target search complete event.
	 * 
	 * @param source  The synchronisation task which generated the
	 *                event.
	 * @param message The event message.
	 * @param count   The count of matching directory entries.
	 */
	public TargetSearchCompleteEvent(final SyncTask source, final String message, final int count) {
		
		super(source, message);
		// The count is the number of distinct RDNs collected over all pages.
		entryCount = count;
	}
	
	
	/**
	 * Gets the count of matching directory entries.
	 * 
	 * @return The count.
	 */
	public int getMatchCount() {
		
		return entryCount;
	}
}
