package com.nimbusds.ldap.dnresolver;

/**
 * Handler of DN search requests, such as a directory that resolves a
 * search to the DNs of the matching entries.
 */
public interface DNSearchRequestHandler {


	/**
	 * Performs the specified DN search.
	 *
	 * @param request The DN search request. Must not be {@code null}.
	 *
	 * @return The DN search result.
	 *
	 * @throws DNSearchException If the search failed.
	 */
	public DNSearchResult search(final DNSearchRequest request)
		throws DNSearchException;
}
