package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * Request to search a directory for the DNs of the entries matching a
 * filter.
 */
public final class DNSearchRequest {


	/**
	 * The search base DN.
	 */
	private final DN baseDN;


	/**
	 * The search scope.
	 */
	private final SearchScope scope;


	/**
	 * The search filter.
	 */
	private final Filter filter;


	/**
	 * Creates a new DN search request.
	 *
	 * @param baseDN The search base DN. Must not be {@code null}.
	 * @param scope  The search scope. Must not be {@code null}.
	 * @param filter The search filter. Must not be {@code null}.
	 */
	public DNSearchRequest(final DN baseDN, final SearchScope scope, final Filter filter) {

		this.baseDN = baseDN;
		this.scope = scope;
		this.filter = filter;
	}


	/**
	 * Gets the search base DN.
	 *
	 * @return The search base DN.
	 */
	public DN getBaseDN() {

		return baseDN;
	}


	/**
	 * Gets the search scope.
	 *
	 * @return The search scope.
	 */
	public SearchScope getScope() {

		return scope;
	}


	/**
	 * Gets the search filter.
	 *
	 * @return The search filter.
	 */
	public Filter getFilter() {

		return filter;
	}
}
