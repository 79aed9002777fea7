package com.nimbusds.ldapsync;

/**
 * Synchronisation task complete event.
 */
public class SyncTaskCompleteEvent extends SyncTaskEvent {
	
	
	/**
	 * Count of the add entry operations.
	 */
	private final int addCount;
	
	
	/**
	 * Count of the update operations.
	 */
	private final int updateCount;
	
	
	/**
	 * Count of the delete operations.
	 */
	private final int deleteCount;
	
	
	/**
	 * Creates a new sync task complete event.
	 * 
	 * @param source       The sync task that generated the event.
	 * @param message      The event message.
	 * @param addCount     Count of the add entry operations.
	 * @param updateCount  Count of the update entry operations.
	 * @param deleteCount  Count of the delete entry operations.
	 */
	public SyncTaskCompleteEvent(final SyncTask source, final String message, final int addCount, final int updateCount, final int deleteCount) {
		
		super(source, message);
		
		// The counts cover successful operations only. Entries that failed, were skipped or needed
		// no change are left out.
		this.addCount = addCount;
		this.updateCount = updateCount;
		this.deleteCount = deleteCount;
	}
	
	
	/**
	 * Gets the count of the add entry operations.
	 */
	public int getAddedEntryCount() {
		
		return addCount;
	}
	
	
	/**
	 * Gets the count of the update operations.
	 */
	public int getUpdatedEntryCount() {
		
		return updateCount;
	}
	
	
	/**
	 * Gets the count of the delete operations.
	 */
	public int getDeletedEntryCount() {
		
		return deleteCount;
	}
}
