package com.nimbusds.ldapsync;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Target (supplier) directory accessed via a Json2Ldap connector.
 */
public class TargetDirectory {


	/**
	 * The Json2Ldap connector.
	 */
	private final Json2LdapConnector json2ldap;

	
	/**
	 * The target directory configuration.
	 */
	private final Configuration.TargetDirectory targetDir;
	
	
	/**
	 * Json2Ldap connection identifier.
	 */
	private String cid = null;
	
	
	/**
	 * Creates a new target (supplier) directory.
	 * 
	 * @param json2ldap  The Json2Ldap connector to use.
	 * @param targetDir  The target directory configuration.
	 */
	public TargetDirectory(final Json2LdapConnector json2ldap, final Configuration.TargetDirectory targetDir) {
		
		this.json2ldap = json2ldap;
		this.targetDir = targetDir;
	}
	
	
	/**
	 * Connects to the target directory via the Json2Ldap connector.
	 * 
	 * @return The connection identifier (CID).
	 * 
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 */
	@SuppressWarnings("unchecked")
	public String connect()
		throws JSONRPC2SessionException, JSONRPC2Error {
		
		// Each instance holds one connection at a time. disconnect() must succeed before
		// connecting again.
		if (cid != null)
			throw new IllegalStateException("Already connected");
		
		Map<String,Object> params = new HashMap<>();
		
		// With useDefault set, no host, port or security settings are sent, only the bind
		// credentials.
		if (! targetDir.useDefault) {
			
			params.put("host", targetDir.host);
			params.put("port", targetDir.port);
			params.put("timeout", targetDir.timeout);
			params.put("security", targetDir.security.toString());
			params.put("trustSelfSignedCerts", targetDir.trustSelfSignedCerts);
		}
		
		Map<String,Object> bindParams = new HashMap<>();
		bindParams.put("DN", targetDir.user.dn.toString());
		bindParams.put("password", targetDir.user.password);
		
		params.put("simpleBind", bindParams);
		
		JSONRPC2Request request = new JSONRPC2Request("ldap.connect", params, 0);
		
		JSONRPC2Response response = json2ldap.sendRequest(request);
		
		if (response.indicatesSuccess() == false)
			throw response.getError();
		
		Map<String,String> connectResult = (Map<String,String>)response.getResult();
		
		// If the result has no "CID", cid stays null and the instance still counts as not
		// connected.
		cid = connectResult.get("CID");
		
		return cid;
	}
	
	
	/**
	 * Gets the connection identifier (CID).
	 * 
	 * @return The connection identifier (CID), {@code null} if not
	 *         connected.
	 */
	public String getCID() {
		
		return cid;
	}
	
	
	/**
	 * Returns a filter for entries of the specified object classes.
	 * 
	 * @param objectClasses The object classes.
	 * 
	 * @return The filter.
	 */
	static Filter getFilterForObjectClasses(final String[] objectClasses) {
		
		// The filter is an AND of equality tests, so an entry must carry every configured class.
		// For example, {"top","person"} gives (&(objectClass=top)(objectClass=person)).
		List<Filter> filterComponents = new LinkedList<>();
		
		for (String objectClass: objectClasses)
			filterComponents.add(Filter.createEqualityFilter("objectClass", objectClass));
		
		return Filter.createANDFilter(filterComponents);
	}
	
	
	/**
	 * Gets the entries under the configured target directory LDAP base
	 * DN. A list of configured object classes is used as a filter.
	 * 
	 * @return A map of the retrieved directory entries, by RDN.
	 *
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 * @throws LDAPException            On an LDAP error.
	 * @throws LDIFException            On an LDIF parsing error.
	 * @throws IOException              On an LDIF reading error.
	 */
	@SuppressWarnings("unchecked")
	public Map<RDN, Entry> getEntries()
		throws JSONRPC2SessionException, JSONRPC2Error, LDAPException, LDIFException, IOException {
		
		if (cid == null)
			throw new IllegalStateException("Connect first");
		
		// Prepare LDAP search
		Map<String,Object> params = new HashMap<>();
		
		params.put("CID", cid);
		params.put("baseDN", targetDir.baseDn.toString());
		// Scope ONE matches only the direct children of baseDn, the same level where added entries
		// are placed as rdn,baseDn.
		params.put("scope", "ONE");
		
		params.put("filter", getFilterForObjectClasses(targetDir.entryObjectClasses).toString());
		params.put("attributes", "*");
		
		Map<String,Object> pageParams = new HashMap<>();
		// Results come back in pages of 250. The loop below gathers every page into one map.
		pageParams.put("size", 250);
		params.put("page", pageParams);
		
		params.put("output", "LDIF");
		
		// Perform LDAP search, process paged results
		Map<RDN, Entry> entryMap = new HashMap<>();
		
		while (true) {
			
			JSONRPC2Request request = new JSONRPC2Request("ldap.search", params, 0);
			JSONRPC2Response response = json2ldap.sendRequest(request);
			
			if (response.indicatesSuccess() == false)
				throw response.getError();
			
			Map<String,Object> searchResult = (Map<String,Object>)response.getResult();
			
			String ldif = (String)searchResult.get("matches");
			
			// The LDIF text is read back as UTF-8 bytes.
			LDIFReader ldifReader = new LDIFReader(
							new ByteArrayInputStream(ldif.getBytes(StandardCharsets.UTF_8)));
			
			while (true) {
				
				Entry entry = ldifReader.readEntry();
				
				if (entry == null)
					break;
				
				RDN key = entry.getRDN();
				
				entryMap.put(key, entry);
			}
			
			ldifReader.close();
			
			Map<String,String> pageMetaData = (Map<String,String>)searchResult.get("page");
			
			String pageCookie = pageMetaData.get("cookie");
			
			// An empty cookie marks the last page
			if (pageCookie.length() == 0)
				break;
			
			// pageParams is already inside params, so the next request carries this cookie.
			pageParams.put("cookie", pageCookie);
		}
		
		return entryMap;
	}
	
	
	/**
	 * Adds a target directory entry.
	 * 
	 * @param entry The target directory entry to add.
	 *
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 */
	public void addEntry(final Entry entry)
		throws JSONRPC2SessionException, JSONRPC2Error {
		
		if (cid == null)
			throw new IllegalStateException("Connect first");
		
		Map<String,Object> params = new HashMap<>();
		
		params.put("CID", cid);
		params.put("LDIF", LDAPUtils.composeLDIFString(entry));
		
		JSONRPC2Request request = new JSONRPC2Request("ldap.add", params, 0);
		
		JSONRPC2Response response = json2ldap.sendRequest(request);
		
		if (response.indicatesSuccess() == false)
			throw response.getError();
	}
	
	
	/**
	 * Updates a target directory entry.
	 * 
	 * @param dn An LDAP DN.
	 * @param modList The modification specification list.
	 *
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 */
	public void updateEntry(final DN dn, final List<ModifySpec> modList)
		throws JSONRPC2SessionException, JSONRPC2Error {
		
		if (cid == null)
			throw new IllegalStateException("Connect first");

		// An empty list returns without contacting the service, but a connection is still
		// required.
		if (modList.size() == 0) {
			// Nothing to perform
			return;
		}
		
		Map<String,Object> params = new HashMap<>();
		
		params.put("CID", cid);
		params.put("LDIF", LDAPUtils.composeLDIFModifyString(dn.toString(), modList));
		
		JSONRPC2Request request = new JSONRPC2Request("ldap.modify", params, 0);
		
		JSONRPC2Response response = json2ldap.sendRequest(request);
		
		if (response.indicatesSuccess() == false)
			throw response.getError();
	}
	
	
	/**
	 * Deletes a target directory entry.
	 *
	 * @param dn The LDAP DN of the entry to delete.
	 *
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 */
	public void deleteEntry(final String dn)
		throws JSONRPC2SessionException, JSONRPC2Error {
		
		if (cid == null)
			throw new IllegalStateException("Connect first");
		
		Map<String,Object> params = new HashMap<>();
		
		params.put("CID", cid);
		params.put("LDIF", LDAPUtils.composeLDIFDeleteString(dn));
		
		JSONRPC2Request request = new JSONRPC2Request("ldap.delete", params, 0);
		
		JSONRPC2Response response = json2ldap.sendRequest(request);
		
		if (response.indicatesSuccess() == false)
			throw response.getError();
	}
	
	
	/**
	 * Disconnects from the target directory via the Json2Ldap
	 * connector.
	 *
	 * @throws JSONRPC2SessionException On a Json2Ldap transport error.
	 * @throws JSONRPC2Error            On a JSON-RPC 2.0 or Json2Ldap error.
	 */
	public void disconnect()
		throws JSONRPC2SessionException, JSONRPC2Error {
		
		// Calling this when not connected throws IllegalStateException, which run() reports as a
		// close failure.
		if (cid == null)
			throw new IllegalStateException("Not connected");
		
		Map<String,Object> params = new HashMap<>();
		
		params.put("CID", cid);
		
		JSONRPC2Request request = new JSONRPC2Request("ldap.close", params, 0);
		
		JSONRPC2Response response = json2ldap.sendRequest(request);
		
		if (response.indicatesSuccess() == false)
			throw response.getError();
		
		// Clear connection ID
		cid = null;
	}
}
