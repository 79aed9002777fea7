package com.nimbusds.ldapsync;

import com.nimbusds.ldap.dnresolver.DNSearchException;
import com.nimbusds.ldap.dnresolver.DNSearchRequest;
import com.nimbusds.ldap.dnresolver.DNSearchRequestHandler;
import com.nimbusds.ldap.dnresolver.DNSearchResult;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * LDAP source directory connection and operations.
 */
public class SourceDirectory implements DNSearchRequestHandler {


	/**
	 * The source directory configuration.
	 */
	private final Configuration.SourceDirectory srcDir;


	/**
	 * The source directory LDAP connection.
	 */
	private LDAPConnection ldapCon = null;


	/**
	 * Creates a new source directory interface.
	 *
	 * @param srcDir The source directory settings. Must not be
	 *               {@code null}.
	 */
	public SourceDirectory(final Configuration.SourceDirectory srcDir) {

		this.srcDir = srcDir;
	}


	/**
	 * Makes sure the connection to the source directory server is
	 * established.
	 *
	 * @throws LDAPException On a connection error to the source
	 *                       directory.
	 */
	private void ensureConnection()
		throws LDAPException {

		if (! ldapCon.isConnected()) {
			ldapCon.reconnect();
		}
	}


	/**
	 * Connects the specified LDAP connection to the source directory
	 * server.
	 *
	 * @param con The LDAP connection to direct to connect to the
	 *            source directory server. Must not be {@code null}.
	 *
	 * @throws LDAPException On a connection error to the source
	 *                       directory server.
	 */
	private void doConnect(final LDAPConnection con)
		throws LDAPException {

		con.connect(srcDir.host, srcDir.port, srcDir.timeout);
	}


	private SSLUtil initSecureConnectionContext()
		throws KeyStoreException {

		TrustManager trustManager = null;

		if (srcDir.trustSelfSignedCerts) {
			trustManager = new TrustAllTrustManager(true);
		} else if (srcDir.customTrustStore.enable) {
			trustManager = new TrustStoreTrustManager(
				srcDir.customTrustStore.file,
				srcDir.customTrustStore.password != null ? srcDir.customTrustStore.password.toCharArray() : null,
				srcDir.customTrustStore.type,
				true
			);
		}

		KeyManager keyManager = null;

		if (srcDir.customKeyStore.enable) {
			String certificateAlias = null;

			keyManager = new KeyStoreKeyManager(
				srcDir.customKeyStore.file,
				srcDir.customKeyStore.password != null ? srcDir.customKeyStore.password.toCharArray() : null,
				srcDir.customKeyStore.type,
				certificateAlias
			);
		}

		return new SSLUtil(keyManager, trustManager);
	}
	

	/**
	 * Connects and StartTLS-secures a plain LDAP connection.
	 *
	 * @param con The LDAP connection to direct to connect to the
	 *            source directory server. Must not be {@code null}.
	 *
	 * @throws GeneralSecurityException On an SSL / TLS context
	 *                                  initialisation error or a
	 *                                  non-success StartTLS result.
	 * @throws SSLHandshakeException    On an SSL / TLS handshake
	 *                                  error.
	 * @throws LDAPException            On a connection error to the
	 *                                  source directory server.
	 */
	private void connectViaStartTLS(final LDAPConnection con)
		throws GeneralSecurityException, SSLHandshakeException, LDAPException {

		SSLUtil sslUtil = initSecureConnectionContext();
		SSLContext sslContext = sslUtil.createSSLContext();

		// Connect to the source server
		doConnect(con);

		// Perform StartTLS
		ExtendedResult extResult;

		try {
			ExtendedRequest extRequest = new StartTLSExtendedRequest(sslContext);
			extResult = con.processExtendedOperation(extRequest);

		} catch (LDAPException e) {

			// Make sure to close the non-SSL connection
			con.close();

			Throwable cause = e.getCause(); // e.g. due to SSL handshake failure

			if (cause instanceof SSLHandshakeException) {
				throw (SSLHandshakeException)cause;
			}

			throw e;
		}

		if (extResult.getResultCode() != ResultCode.SUCCESS) {
			// Make sure to close the non-SSL connection
			con.close();
			throw new GeneralSecurityException("StartTLS error: " + extResult.getDiagnosticMessage());
		}
	}


	/**
	 * Connects an LDAP connection secured by SSL.
	 *
	 * @param con The LDAP connection to direct to connect to the
	 *            source directory server. Must not be {@code null}.
	 *
	 * @throws GeneralSecurityException On an SSL / TLS context
	 *                                  initialisation error.
	 * @throws LDAPException            On a connection error to the
	 *                                  source directory server.
	 */
	private void connectViaSSL(final LDAPConnection con)
		throws GeneralSecurityException, LDAPException {

		SSLUtil sslUtil = initSecureConnectionContext();
		SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();

		// Set socket factory
		con.setSocketFactory(socketFactory);

		// Connect to the source server
		doConnect(con);
	}


	/**
	 * Connects to the source directory server.
	 *
	 * @throws LDAPException            On a connection error to the
	 *                                  source directory server.
	 * @throws GeneralSecurityException On an SSL / TLS context
	 *                                  initialisation error.
	 * @throws SSLHandshakeException    On an SSL / TLS handshake
	 *                                  error. Not thrown for
	 *                                  non-secure connections.
	 */
	public void connect()
		throws LDAPException, GeneralSecurityException, SSLHandshakeException {
		
		if (ldapCon != null) {
			throw new IllegalStateException("Already connected");
		}

		ldapCon = new LDAPConnection();

		try {
			if (srcDir.security == LdapConnectionSecurity.NONE) {
				doConnect(ldapCon);
			} else if (srcDir.security == LdapConnectionSecurity.STARTTLS) {
				connectViaStartTLS(ldapCon);
			} else if (srcDir.security == LdapConnectionSecurity.SSL) {
				connectViaSSL(ldapCon);
			}

			// Authenticate
			BindRequest bindRequest = new SimpleBindRequest(srcDir.user.dn, srcDir.user.password);
			ldapCon.bind(bindRequest);

		} catch (Exception e) {

			// Not connected after a failed connect or bind
			ldapCon.close();
			ldapCon = null;
			throw e;
		}
	}


	/**
	 * Tests the validity of a user's credentials.
	 *
	 * @param dn       The DN of the user to authenticate. Must not be
	 *                 {@code null}.
	 * @param password The password of the user to authentication. Must
	 *                 not be {@code null}.
	 *
	 * @return If the user was successfully authenticated.
	 *
	 * @throws LDAPException            On a LDAP authentication
	 *                                  error.
	 * @throws GeneralSecurityException On an SSL / TLS context
	 *                                  initialisation error.
	 * @throws SSLHandshakeException    On an SSL / TLS handshake
	 *                                  error. Not thrown for
	 *                                  non-secure connections.
	 */
	public boolean authenticateUser(final DN dn, final String password)
		throws LDAPException, GeneralSecurityException, SSLHandshakeException {

		LDAPConnection testCon = new LDAPConnection();

		// Connect
		if (srcDir.security == LdapConnectionSecurity.NONE) {
			doConnect(testCon);
		} else if (srcDir.security == LdapConnectionSecurity.STARTTLS) {
			connectViaStartTLS(testCon);
		} else if (srcDir.security == LdapConnectionSecurity.SSL) {
			connectViaSSL(testCon);
		}

		// Attempt to bind
		BindRequest bindRequest = new SimpleBindRequest(dn, password);

		try {
			testCon.bind(bindRequest);

		} catch (LDAPException e) {

			ResultCode code = e.getResultCode();

			if (code == ResultCode.INVALID_CREDENTIALS) {
				return false;
			}
			
			throw e;

		} finally {
			testCon.close();
		}

		return true;
	}


	/**
	 * Processes a LDAP search result.
	 *
	 * @param sr          The search result.
	 * @param keyAttr     The key attribute name, typically 'uid'.
	 * @param entryMap    The entry map to populate, with the key
	 *                    attribute value mapped to the entry. Must not
	 *                    be {@code null}.
	 * @param keyWarnings The map for collecting entries which have
	 *                    missing, multi-valued or non-unique keys, to
	 *                    be populated. Must not be {@code null}.
	 *
	 * @throws LDAPException On an entry DN parsing error.
	 */
	private void processSearchResult(final SearchResult sr,
					 final String keyAttr,
					 final Map<String,Entry> entryMap,
					 final KeyWarnings keyWarnings)
		throws LDAPException {

		for (SearchResultEntry entry: sr.getSearchEntries()) {

			String key = entry.getAttributeValue(keyAttr);

			if (key == null) {
				keyWarnings.addMissing(entry.getParsedDN());
				continue;
			}

			if (entry.getAttribute(keyAttr).size() > 1) {
				keyWarnings.addMultiValue(entry.getParsedDN());
				continue;
			}

			if (! entryMap.containsKey(key)
			    &&
			    ! keyWarnings.getNonUnique().containsKey(key)) {
				// OK, no previous occurrence of key
				entryMap.put(key, entry);
				continue;
			}

			// Already present
			if (keyWarnings.getNonUnique().get(key) == null) {

				Entry firstEntry = entryMap.remove(key);

				keyWarnings.addNonUnique(firstEntry.getParsedDN(), key);
			}

			keyWarnings.addNonUnique(entry.getParsedDN(), key);
		}
	}


	/**
	 * Retrieves the entries to synchronise from the source directory.
	 *
	 * @param keyAttribute  The key attribute. Must not be
	 *                      {@code null}.
	 * @param attributeList The name of the LDAP attributes to
	 *                      retrieve. The key attribute is allowed to be
	 *                      excluded. Must not be {@code null}.
	 * @param keyWarnings   The map for collecting entries which have
	 *                      missing, multi-valued or non-unique keys, to
	 *                      be populated. Must not be {@code null}.
	 *
	 * @return The hash map of key attribute values mapped to the
	 *         retrieved entries.
	 *
	 * @throws LDAPException On a LDAP search error.
	 */
	public Map<String,Entry> getEntries(final String keyAttribute, final String[] attributeList, final KeyWarnings keyWarnings)
		throws LDAPException {

		if (ldapCon == null) {
			throw new IllegalStateException("Connect first");
		}

		ensureConnection();

		SearchRequest searchRequest = new SearchRequest(
			srcDir.search.baseDn.toString(),
			srcDir.search.scope,
			srcDir.search.filter.toString(),
			attributeList);

		Map<String, Entry> entryMap = new HashMap<>();

		if (srcDir.search.pageSize == 0) {
			// Search in single batch
			SearchResult searchResult = ldapCon.search(searchRequest);

			processSearchResult(
				searchResult,
				keyAttribute,
				entryMap,
				keyWarnings);

		} else {
			// Perform paged search
			ASN1OctetString cookie = null;

			do {
				searchRequest.setControls(new SimplePagedResultsControl(srcDir.search.pageSize, cookie));

				SearchResult searchResult = ldapCon.search(searchRequest);

				processSearchResult(
					searchResult,
					keyAttribute,
					entryMap,
					keyWarnings);

				cookie = null;

				for (Control c: searchResult.getResponseControls()) {
					if (c instanceof SimplePagedResultsControl) {
						cookie = ((SimplePagedResultsControl) c).getCookie();
					}
				}

			} while (cookie != null && cookie.getValueLength() > 0);
		}

		return entryMap;
	}


	@Override
	public DNSearchResult search(final DNSearchRequest request)
		throws DNSearchException {

		if (ldapCon == null) {
			throw new IllegalStateException("Connect first");
		}

		try {
			ensureConnection();

			SearchResult sr = ldapCon.search(
				request.getBaseDN().toString(),
				request.getScope(),
				request.getFilter(),
				"1.1"
			);

			DN[] matches = new DN[sr.getEntryCount()];
			Iterator<SearchResultEntry> it = sr.getSearchEntries().iterator();
			for (int i=0; i<sr.getEntryCount(); i++) {
				matches[i] = it.next().getParsedDN();
			}

			return new DNSearchResult(matches);

		} catch (LDAPException e) {
			throw new DNSearchException("Source directory search failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Disconnects from the source directory server.
	 */
	public void disconnect() {

		if (ldapCon == null) {
			throw new IllegalStateException("Not connected");
		}

		ldapCon.close();
		ldapCon = null;
	}
}
