/*
 * Runs a one-way LDAP synchronisation as a timer task. run() first connects to the source
 * directory and, through a Json2Ldap web service, to the target directory. It then fetches source
 * entries keyed by the value of the source attribute mapped to the target RDN attribute, and
 * renames and transforms their attributes. Next it adds target entries that are missing, modifies
 * entries whose mapped attributes differ, and deletes target entries whose RDN matches no source
 * key. Caught failures and progress are reported only as events to the registered listeners.
 * Connections live within a single run() call, while the listener set persists across runs.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * Synchronisation task.
 */
public class SyncTask extends TimerTask {
	
	
	/**
	 * The configuration.
	 */
	private final Configuration config;
	
	
	/**
	 * The registered event listeners.
	 */
	private final Set<SyncTaskEventListener> eventListeners;
	
	
	/**
	 * The Json2Ldap connector.
	 */
	private final Json2LdapConnector json2ldap;


	/**
	 * The attribute comparator.
	 */
	private final AttributeComparator attributeComparator;
	
	
	/**
	 * Creates a new synchronisation task.
	 * 
	 * @param config The configuration.
	 */
	public SyncTask(final Configuration config) {
		
		this.config = config;
		
		// A listener added twice is kept once, and notification order follows the hash set, not
		// registration order.
		eventListeners = new HashSet<>();

		// Created once per task and handed to the TargetDirectory built in each run.
		json2ldap = new Json2LdapConnector(config.json2ldap.url, config.json2ldap.trustSelfSignedCerts);

		attributeComparator = new AttributeComparator();
	}

	
	/**
	 * Adds a task event listener.
	 * 
	 * @param listener The event listener.
	 * 
	 * @return {@code true} if the listener was added successfully.
	 */
	public boolean addListener(final SyncTaskEventListener listener) {
		
		// Returns false if an equal listener is already registered.
		return eventListeners.add(listener);
	}
	
	
	/**
	 * Dispatches a task event to the registered sync task event listeners.
	 * 
	 * @param event The task event.
	 */
	private void dispatch(final SyncTaskEvent event) {
		
		// Listeners are called synchronously on the thread executing run(), so a slow or throwing
		// listener stalls or aborts the synchronisation.
		for (SyncTaskEventListener eventListener: eventListeners)
			eventListener.notify(event);
	}
	
	
	/**
	 * Removes a task event listener.
	 * 
	 * @param listener The event listener.
	 * 
	 * @return {@code true} if the listener was removed successfully.
	 */
	public boolean removeListener(final SyncTaskEventListener listener) {
		
		// Returns false if the listener was not registered.
		return eventListeners.remove(listener);
	}

	
	/**
	 * Determines if the directory entry attributes need to be updated.
	 *
	 * @param sourceEntry The source entry.
	 * @param targetEntry The target entry.
	 *
	 * @return The optional modification specifications.
	 */
	protected List<ModifySpec> compareForUpdate(final Entry sourceEntry, final Entry targetEntry) {

		// Only attributes named in the attribute map's target side are compared, so other target
		// attributes are never touched. The source entry must already carry target attribute
		// names, which run() ensures by passing transformed entries.
		List<ModifySpec> modList = new LinkedList<>();

		for (String targetAttrName: config.sync.attributeMap.targetAttributes()) {

			// An attribute missing on either side becomes an empty attribute of the same name. For
			// example, mail with one value is then compared against mail with no values, instead
			// of against null.
			Attribute sourceAttr = sourceEntry.getAttribute(targetAttrName);
			if (sourceAttr == null) {
				sourceAttr = new Attribute(targetAttrName);
			}
			Attribute targetAttr = targetEntry.getAttribute(targetAttrName);
			if (targetAttr == null) {
				targetAttr = new Attribute(targetAttrName);
			}

			modList.addAll(attributeComparator.compare(sourceAttr, targetAttr));
		}

		return modList;
	}


	/**
	 * Reports key attribute warnings.
	 *
	 * @param keyWarnings The key warnings.
	 */
	private void reportKeyWarnings(final KeyWarnings keyWarnings) {
		
		// Emits one event per offending DN. Non-unique keys are grouped by key value, and every DN
		// in a group is reported with that value.
		if (keyWarnings.getMissing().size() > 0) {
			
			for (DN dn: keyWarnings.getMissing())
				dispatch(new SyncTaskEvent(this, "Warning: Missing key attribute for source directory entry " + dn));
		}
		
		if (keyWarnings.getMultiValue().size() > 0) {
			
			for (DN dn: keyWarnings.getMultiValue())
				dispatch(new SyncTaskEvent(this, "Warning: Multi-valued key attribute for source directory entry " + dn));
		}
		
		if (keyWarnings.getNonUnique().size() > 0) {
			
			for (String value: keyWarnings.getNonUnique().keySet()) {
				
				for (DN dn: keyWarnings.getNonUnique().get(value))
					dispatch(new SyncTaskEvent(
								this,
								"Warning: Non-unique key attribute for source directory entry " + dn + ": " + value));
			}
		}
	}
	
	
	/**
	 * Starts this task.
	 */
	@Override
	public void run() {
	
		// Starting synchronisation
		dispatch(new SyncTaskStartEvent(this, "Starting synchronisation..."));
		
		// Create source directory connector and attempt to connect
		SourceDirectory srcDirectory = new SourceDirectory(config.sourceDirectory);
		
		// On failure nothing is open yet, so the task just reports and stops.
		try {
			srcDirectory.connect();
			
			dispatch(
				new SyncTaskEvent(this,
					"Connected to source directory at " + config.sourceDirectory.host + ":" + config.sourceDirectory.port +
					" using transport security " + config.sourceDirectory.security));
			
			dispatch(new SyncTaskEvent(this, "Authenticated to source directory as " + config.sourceDirectory.user.dn));
			
		} catch (Exception e) {
			
			dispatch(new SyncTaskExceptionEvent(this, "Couldn't connect to source directory", e));
			return;
		}
		
		// Create target directory connection structure and attempt to connect
		TargetDirectory targetDirectory = new TargetDirectory(json2ldap, config.targetDirectory);
		
		// verify() checks that the web service answers before a target session is opened.
		// connect() returns the session's CID, which every later target call needs.
		try {
			String version = json2ldap.verify();
			dispatch(new SyncTaskEvent(this, "Connected to remote Json2Ldap web service at " + config.json2ldap.url));
			dispatch(new SyncTaskEvent(this, "Json2Ldap version: " + version));
			
			String cid = targetDirectory.connect();
			dispatch(new SyncTaskEvent(this,"Connected to target directory with Json2Ldap CID " + cid));
			dispatch(
				new SyncTaskEvent(this, "Authenticated to target directory as " + config.targetDirectory.user.dn));
		
		} catch (Exception e) {
			
			dispatch(new SyncTaskExceptionEvent(this, "Couldn't connect to target directory via Json2Ldap", e));
			// Only the source is closed here. The target may have no CID yet, and
			// TargetDirectory.disconnect() throws IllegalStateException in that case.
			srcDirectory.disconnect();
			return;
		}
		
		Map<String,Entry> srcEntries;
		
		try {
			// Get the source directory key attribute name
			String keyAttr = config.sync.attributeMap.getSourceAttributeName(config.targetDirectory.rdnAttribute);
			
			// Get the list of source directory attributes to fetch
			String[] attrs2get = config.sync.attributeMap.sourceAttributes().toArray(new String[0]);

			// Collects missing, multi-valued and non-unique key values seen during the fetch. The
			// returned map holds one entry per key.
			KeyWarnings keyWarnings = new KeyWarnings(keyAttr);
			
			srcEntries = srcDirectory.getEntries(keyAttr, attrs2get, keyWarnings);

			// Warnings are reported before the per-entry retrieval events.
			reportKeyWarnings(keyWarnings);
			
			for (Entry entry: srcEntries.values()) {
				
				String msg = "Retrieved source directory entry " + entry.getDN();
				
				dispatch(new SourceEntryRetrievalEvent(this, msg, entry.getParsedDN()));
			}
			
			String msg = "Retrieved " + srcEntries.size() + " matching entries from the source directory";
			
			dispatch(new SourceSearchCompleteEvent(this, msg, srcEntries.size()));
			
		} catch (LDAPException e) {
			
			// Only LDAPException is caught here. On that path the already-open target session is
			// closed before returning.
			dispatch(new SyncTaskExceptionEvent(this, "Source directory search failed", e));
			
			// Attempt to disconnect
			try {
				targetDirectory.disconnect();
				
			} catch (Exception ce) {
				
				dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", ce));
			}
			
			return;
		
		} finally {
			
			// Runs on success and failure alike, because the source connection is no longer needed
			// once the entries are in memory.
			srcDirectory.disconnect();
		}
		
		// Perform transformations
		Map<String, Entry> transformedSrcEntries = new LinkedHashMap<>();
		
		// Builds a transformed copy of each source entry under the same key. The LinkedHashMap
		// keeps source order for the upload loop.
		for (Map.Entry<String,Entry> en: srcEntries.entrySet()) {
			
			List<Attribute> transformedAttributes = new LinkedList<>();
			
			// Select single value
			for (Attribute attr: en.getValue().getAttributes()) {
				
				// Any attribute selection under way?
				AttributeSingleValueSelector singleValueSelector =
						config.sync.attributeMap.getSingleValueSelector(attr.getBaseName());
				
				if (singleValueSelector != null) {
					
					// The selector runs before the value transform, so only the selected value
					// gets transformed.
					int numValuesBefore = attr.size();
					
					attr = singleValueSelector.transformAttribute(attr);
					
					// An event is raised only when values were dropped, for example 3 values
					// reduced to 1.
					if (numValuesBefore > attr.size()) {
						
						// Something got selected
						String msg = "Selected " + attr.getName() + "[" + singleValueSelector.getValueIndex() +
							"] attribute value for source entry " + en.getValue().getDN() +
							": " + attr.getValue();
						
						try {
							dispatch(new SelectSingleAttributeValueEvent(this, msg, en.getValue().getParsedDN(), attr.getValue()));
							
						} catch (LDAPException e) {
							
							assert false; // should never happen
						}
					}
				}
				
				// Transform name
				String targetAttrName = config.sync.attributeMap.getTargetAttributeName(attr.getBaseName());
				
				// A rename event fires only when the mapped name differs from the source base
				// name.
				if (! targetAttrName.equals(attr.getBaseName())) {
					
					// Transformed name
					String msg = "Transformed source entry " + en.getValue().getDN() +
						" attribute name: " + attr.getBaseName() + " -> " + targetAttrName;
					
					try {
						dispatch(new TransformAttributeNameEvent(this, msg, en.getValue().getParsedDN(), attr.getBaseName(), targetAttrName));
						
					} catch (LDAPException e) {

                        assert false; // should never happen
                    }
				}
				
				// Transform values
				List<String> transformedValues = new LinkedList<>();
				
				// The transform is looked up by the source base name, even though the new
				// attribute is built under the target name.
				AttributeValueTransform tr =
						config.sync.attributeMap.getValueTransform(attr.getBaseName());
				
				if (tr != null) {
					
					for (String value: attr.getValues()) {
						
						String transformedValue = tr.transformValue(value);
						
						transformedValues.add(transformedValue);
						
						String msg = "Transformed source entry " + en.getValue().getDN() + " " +
							attr.getName() + " attribute value: " + value + " -> " + transformedValue;
						
						try {
							dispatch(new TransformAttributeValueEvent(this, msg, en.getValue().getParsedDN(), value, transformedValue));
							
						} catch (LDAPException e) {

                            assert false; // should never happen
                        }
					}
					
					// Transformed values are stored as strings. The branch below copies the raw
					// byte values unchanged.
					transformedAttributes.add(new Attribute(targetAttrName, transformedValues));
				
				} else {
					
					// Leave attribute values as they are
					transformedAttributes.add(new Attribute(targetAttrName, attr.getRawValues()));
				}
			}
			
			// The new entry keeps the source DN but has target-side attribute names. This is the
			// form compareForUpdate expects.
			transformedSrcEntries.put(en.getKey(), new Entry(en.getValue().getDN(), transformedAttributes));
		}
		
		// Fetch target directory data
		Map<RDN,Entry> targetEntries;

		try {
			// Target entries are keyed by their RDN, such as uid=jdoe, under the configured base
			// DN.
			targetEntries = targetDirectory.getEntries();
			
			for (Entry entry: targetEntries.values()) {
				
				String msg = "Retrieved target directory entry " + entry.getDN();
				
				dispatch(new TargetEntryRetrievalEvent(this, msg, entry.getParsedDN()));
			}
			
			String msg = "Retrieved " + targetEntries.size() + " matching entries from the target directory";
			
			dispatch(new TargetSearchCompleteEvent(this, msg, targetEntries.size()));
		
		} catch (Exception e) {
			
			dispatch(new SyncTaskExceptionEvent(this, "Target directory search failed", e));
			
			// Attempt to disconnect
			try {
				targetDirectory.disconnect();
				
			} catch (Exception ce) {
				
				dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", ce));
			}
			
			return;
		}
		
		Iterator<String> transformedSrcIterator = transformedSrcEntries.keySet().iterator();
	
		int addCounter = 0, updateCounter = 0;
		
		while (transformedSrcIterator.hasNext()) {
		
			String srcKey = transformedSrcIterator.next();
		
			Entry srcEntry = transformedSrcEntries.get(srcKey);
	
			// Check if the source entry is already in the target directory
			RDN targetRDN = new RDN(config.targetDirectory.rdnAttribute, srcKey);
	
			// The key is turned into an RDN with the configured RDN attribute, so key jdoe with
			// attribute uid looks up uid=jdoe.
			if (! targetEntries.containsKey(targetRDN)) {
	
				// Generate new target entry
				Entry targetEntry = srcEntry.duplicate();
	
				// Set target DN
				try {
					// For example, attribute uid and key jdoe give uid=jdoe under the configured
					// base DN. If composing fails, only this entry is skipped.
					targetEntry.setDN(
							LDAPUtils.composeDN(
									config.targetDirectory.rdnAttribute, srcKey, config.targetDirectory.baseDn));
					
				} catch (LDAPException e) {
					
					dispatch(new SyncTaskExceptionEvent(this, "Couldn't compose target DN for source directory entry " + srcEntry.getDN(), e));
					continue;
				}
				
				// Add objectClass values
				targetEntry.addAttribute("objectClass", config.targetDirectory.entryObjectClasses);

				// Add the generated target entry
				try {
					// The configured object classes are added just before this upload. That keeps
					// the new entry inside the objectClass AND filter used by getEntries on later
					// runs.
					targetDirectory.addEntry(targetEntry);
					
					addCounter++;
					
					String msg = "Uploaded entry: " + srcEntry.getDN() + " -> " + targetEntry.getDN();
					
					dispatch(new AddEntryEvent(this, msg, srcEntry.getParsedDN(), targetEntry.getParsedDN()));
	
				} catch (Exception e) {
					
					dispatch(new SyncTaskExceptionEvent(this, "Couldn't upload source directory entry " + srcEntry.getDN(), e));
					
					// Without haltOnException the failed entry is not counted and the loop moves
					// on to the next source entry.
					if (config.sync.haltOnException) {
						
						// Attempt to disconnect
						try {
							targetDirectory.disconnect();
							
						} catch (Exception ce) {
							
							dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", ce));
						}
						
						return;
					}
				}
	
			} else {
	
				// Update existing target entry
				Entry targetEntry = targetEntries.get(targetRDN);
	
				try {
					// Compares the transformed source entry with the target entry. An empty list
					// means nothing is sent and nothing is counted.
					List<ModifySpec> modList = compareForUpdate(srcEntry, targetEntry);
					
					if (modList.size() > 0) {
				
						// The modification targets the existing entry's own DN, not the source DN.
						targetDirectory.updateEntry(targetEntry.getParsedDN(), modList);
					
						updateCounter++;
					
						String msg = "Updated entry: " + srcEntry.getDN() + " -> " + targetEntry.getDN();
						
						dispatch(new UpdateEntryEvent(this, msg, srcEntry.getParsedDN(), targetEntry.getParsedDN()));
					}
	
				} catch (Exception e) {
					
					dispatch(new SyncTaskExceptionEvent(this, "Couldn't update target directory entry " + targetEntry.getDN(), e));
	
					if (config.sync.haltOnException) {
						
						// Attempt to disconnect
						try {
							targetDirectory.disconnect();
							
						} catch (Exception ce) {
							
							dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", ce));
						}
						
						return;
					}
				}
			}
		}
		
		Iterator<RDN> targetIterator = targetEntries.keySet().iterator();
		
		// Source keys as target RDNs, so that they match as in the updates above
		Set<RDN> srcRDNs = new HashSet<>();
		
		// Source keys are rebuilt as RDNs in the same way as the lookup above, so keep and delete
		// decisions match the add and update decisions.
		for (String srcKey: transformedSrcEntries.keySet())
			srcRDNs.add(new RDN(config.targetDirectory.rdnAttribute, srcKey));
		
		int deleteCounter = 0;
	
		while (targetIterator.hasNext()) {
			
			RDN targetRDN = targetIterator.next();
			
			// Only the first RDN component is inspected.
			String rdnAttrName = targetRDN.getAttributeNames()[0];
			String rdnAttrValue = targetRDN.getAttributeValues()[0];
			
			// Keep target entries that still have a matching source entry
			if (rdnAttrName.equalsIgnoreCase(config.targetDirectory.rdnAttribute) &&
				srcRDNs.contains(new RDN(config.targetDirectory.rdnAttribute, rdnAttrValue))) {
				
				continue;
			}
			
			Entry targetEntry = targetEntries.get(targetRDN);
			
			try {
				// Deletes by the target entry's own DN string.
				targetDirectory.deleteEntry(targetEntry.getDN());
				
				deleteCounter++;
				
				dispatch(new DeleteEntryEvent(this, "Deleted target directory entry " + targetEntry.getDN(), targetEntry.getParsedDN()));
				
			} catch (Exception e) {
				
				dispatch(new SyncTaskExceptionEvent(this, "Couldn't delete target directory entry " + targetEntry.getDN(), e));
				
				// Without haltOnException a failed delete is reported and the remaining target
				// entries are still processed.
				if (config.sync.haltOnException) {
					
					// Attempt to disconnect
					try {
						targetDirectory.disconnect();
						
					} catch (Exception ce) {
						
						dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", ce));
					}
					
					return;
				}
			}
		}
		
		// Disconnect
		try {
			// A failure to close is reported, yet the completion event below is still dispatched.
			targetDirectory.disconnect();
			
		} catch (Exception e) {
			
			dispatch(new SyncTaskExceptionEvent(this, "Couldn't close target directory connection", e));
		}
		
		// Task complete
		String msg =
			"Synchronisation complete: Uploaded entries: " + addCounter + " Updated entries: " + updateCounter +
			" Deleted entries: " + deleteCounter;
		
		// The counters include only operations that succeeded. Skipped or failed entries are
		// absent from the totals.
		dispatch(new SyncTaskCompleteEvent(this, msg, addCounter, updateCounter, deleteCounter));
	}
}
