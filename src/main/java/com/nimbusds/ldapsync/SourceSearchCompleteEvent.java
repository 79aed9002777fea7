package com.nimbusds.ldapsync;

/**
 * Source directory search complete event.
 *
 * <p>The {@link SyncTask synchronisation task} generates this event,
 * after its source directory search, for the
 * {@link SyncTaskEventListener#notify(SyncTaskEvent) event listeners} to
 * indicate the number of matched source entries to synchronise as a result of
 * a successful search. If the search had not been performed due to an error
 * or due to being disabled by the synchronisation task then the reported count
 * should be -1.
 */
public class SourceSearchCompleteEvent extends SyncTaskEvent {
	
	
	/**
	 * The matched entry count.
	 */
	private final int entryCount;
	
	
	/**
	 * Creates a new source search complete event.
	 *
	 * @param source      The synchronisation task.
	 * @param message     The event message.
	 * @param count       The matched source entry count. Should be -1 if
	 *                    unknown.
	 */
	public SourceSearchCompleteEvent(final SyncTask source, final String message, final int count) {
		super(source, message);
		entryCount = count;
	}
	
	
	/**
	 * Returns the matched source entry count.
	 *
	 * @return The matched source entry count, -1 if unknown.
	 */
	public int getMatchCount() {
		return entryCount;
	}
}
