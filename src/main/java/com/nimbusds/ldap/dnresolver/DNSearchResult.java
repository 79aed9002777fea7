package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;

/**
 * Result of a DN search: the DNs of the matching entries.
 */
public final class DNSearchResult {


	/**
	 * The matched DNs.
	 */
	private final DN[] matches;


	/**
	 * Creates a new DN search result.
	 *
	 * @param matches The matched DNs, empty if none. Must not be
	 *                {@code null}.
	 */
	public DNSearchResult(final DN[] matches) {

		this.matches = matches;
	}


	/**
	 * Gets the matched DNs.
	 *
	 * @return The matched DNs, empty if none.
	 */
	public DN[] getMatches() {

		return matches;
	}
}
