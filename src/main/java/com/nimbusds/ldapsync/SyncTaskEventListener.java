package com.nimbusds.ldapsync;

import java.util.EventListener;

/**
 * Synchronisation task event listener.
 */
public interface SyncTaskEventListener extends EventListener {
	
	
	/**
	 * Notifies this listener that a task event has occurred.
	 * 
	 * @param taskEvent the task event.
	 */
	public void notify(final SyncTaskEvent taskEvent);
}
