package com.nimbusds.ldapsync;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import java.net.URL;

/**
 * Connector to a Json2Ldap web service.
 */
public class Json2LdapConnector {
	
	
	/**
	 * The JSON-RPC 2.0 session with Json2Ldap.
	 */
	private final JSONRPC2Session session;
	
	
	/**
	 * Creates a new Json2Ldap connector.
	 *
	 * @param url                  The Json2Ldap web service URL.
	 * @param trustSelfSignedCerts Trust self-signed certificates.
	 */
	public Json2LdapConnector(final URL url, final boolean trustSelfSignedCerts) {
	
		session = new JSONRPC2Session(url);
		// A null list is passed so the response Content-Type is not checked; any content type is
		// accepted.
		session.getOptions().setAllowedResponseContentTypes(null);
		session.getOptions().trustAllCerts(trustSelfSignedCerts);
	}
	
	
	/**
	 * Verifies the connection with Json2Ldap and returns the version
	 * number.
	 * 
	 * @return The version number.
	 * 
	 * @throws JSONRPC2SessionException On a JSON-RPC 2.0 exception, a 
	 *                                  connection problem or if the 
	 *                                  server doesn't appear to be
	 *                                  Json2Ldap.
	 */
	public String verify()
		throws JSONRPC2SessionException {
	
		// Verify service name
		JSONRPC2Request request = new JSONRPC2Request("ws.getName", 0);

		// Both requests reuse id 0; they are sent one after another, so responses cannot be
		// confused.
		JSONRPC2Response response = sendRequest(request);

		final String badServiceMessage = "The remote web service doesn't appear to be Json2Ldap";

		// An error response, a non-string result or any name other than "Json2Ldap" all raise the
		// same message and the BAD_RESPONSE cause.
		if (! response.indicatesSuccess()) {
			throw new JSONRPC2SessionException(badServiceMessage, JSONRPC2SessionException.BAD_RESPONSE);
		}

		if (! (response.getResult() instanceof String)) {
			throw new JSONRPC2SessionException(badServiceMessage, JSONRPC2SessionException.BAD_RESPONSE);
		}

		String wsName = (String)response.getResult();

		if (! wsName.equals("Json2Ldap")) {
			throw new JSONRPC2SessionException(badServiceMessage, JSONRPC2SessionException.BAD_RESPONSE);
		}
		
		// Get the version
		request = new JSONRPC2Request("ws.getVersion", 0);

		response = sendRequest(request);

		if (! response.indicatesSuccess()) {
			throw new JSONRPC2SessionException("Failed to get Json2Ldap version number",
				JSONRPC2SessionException.BAD_RESPONSE);
		}

		if (! (response.getResult() instanceof String)) {
			throw new JSONRPC2SessionException("Unexpected response to Json2Ldap ws.getVersion request",
				JSONRPC2SessionException.BAD_RESPONSE);
		}

		return (String)response.getResult();
	}
	
	
	/**
	 * Sends the specified JSON-RPC 2.0 request.
	 * 
	 * @param request The JSON-RPC 2.0 request to send.
	 * 
	 * @return The service response.
	 * 
	 * @throws JSONRPC2SessionException On a JSON-RPC 2.0 exception.
	 */
	public JSONRPC2Response sendRequest(final JSONRPC2Request request)
		throws JSONRPC2SessionException {
		
		return session.send(request);
	}
}
