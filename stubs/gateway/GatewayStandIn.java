/*
 * Stand-in for the JSON-RPC 2.0 directory web service that json2ldap.url
 * points at, written for this project's tests and runs. It is not that
 * service: it answers only the methods and named parameters that
 * Json2LdapConnector and TargetDirectory send, and does the LDAP work for
 * real with the UnboundID LDAP SDK.
 *
 * Start: java -cp target/ldapsync.jar stubs/gateway/GatewayStandIn.java <port> <default-host> <default-port>
 *        [<key-store-file> <key-store-password>], with a key store for HTTPS
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.Base64;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON-RPC 2.0 directory web service stand-in.
 */
public class GatewayStandIn implements HttpHandler {


	/**
	 * The search scopes by name.
	 */
	private static final Map<String,SearchScope> SCOPES = Map.of(
		"BASE", SearchScope.BASE, "ONE", SearchScope.ONE, "SUB", SearchScope.SUB,
		"SUBORDINATE_SUBTREE", SearchScope.SUBORDINATE_SUBTREE);


	/**
	 * The host of the default directory.
	 */
	private final String defaultHost;


	/**
	 * The port of the default directory.
	 */
	private final int defaultPort;


	/**
	 * The open LDAP connections, by CID.
	 */
	private final Map<String,LDAPConnection> connections = new ConcurrentHashMap<>();


	/**
	 * Creates a new stand-in.
	 *
	 * @param defaultHost The host of the default directory.
	 * @param defaultPort The port of the default directory.
	 */
	public GatewayStandIn(final String defaultHost, final int defaultPort) {

		this.defaultHost = defaultHost;
		this.defaultPort = defaultPort;
	}


	/**
	 * Starts a stand-in listening on 127.0.0.1.
	 *
	 * @param port             The HTTP port, zero for any free one.
	 * @param defaultHost      The host of the default directory.
	 * @param defaultPort      The port of the default directory.
	 * @param keyStore         The key store file for HTTPS, {@code null}
	 *                         for plain HTTP.
	 * @param keyStorePassword The key store password.
	 *
	 * @return The started HTTP server.
	 *
	 * @throws Exception On a start error.
	 */
	public static HttpServer start(final int port, final String defaultHost, final int defaultPort,
				       final String keyStore, final String keyStorePassword)
		throws Exception {

		// Answers at once, rather than waiting on delayed TCP acknowledgements
		System.setProperty("sun.net.httpserver.nodelay", "true");

		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;

		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(
				new SSLUtil(new KeyStoreKeyManager(keyStore, keyStorePassword.toCharArray()), null).createSSLContext()));
			server = httpsServer;
		}

		server.createContext("/", new GatewayStandIn(defaultHost, defaultPort));
		server.start();
		return server;
	}


	/**
	 * Starts the stand-in from the command line.
	 *
	 * @param args The port, the default directory host and port, then
	 *             optionally the key store file and password for HTTPS.
	 */
	public static void main(final String[] args)
		throws Exception {

		boolean https = args.length > 4;
		HttpServer server = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
			https ? args[3] : null, https ? args[4] : null);
		System.out.println("JSON-RPC 2.0 directory web service stand-in listening on " +
			(https ? "https" : "http") + "://127.0.0.1:" +
			server.getAddress().getPort() + ", default directory " + args[1] + ":" + args[2]);
	}


	@Override
	public void handle(final HttpExchange exchange)
		throws IOException {

		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONRPC2Response response;

		try {
			JSONRPC2Request request = JSONRPC2Request.parse(body);

			try {
				response = new JSONRPC2Response(call(request.getMethod(), request.getNamedParams()), request.getID());

			} catch (JSONRPC2Error e) {
				response = new JSONRPC2Response(e, request.getID());

			} catch (Exception e) {
				// LDAP, LDIF and parameter errors
				response = new JSONRPC2Response(new JSONRPC2Error(-32000, String.valueOf(e.getMessage())), request.getID());
			}

		} catch (JSONRPC2ParseException e) {
			response = new JSONRPC2Response(JSONRPC2Error.PARSE_ERROR, null);
		}

		byte[] out = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);

		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}


	/**
	 * Calls the specified method.
	 *
	 * @param method The method name.
	 * @param params The named parameters.
	 *
	 * @return The result.
	 *
	 * @throws Exception On an unknown method or CID, or an LDAP error.
	 */
	private Object call(final String method, final Map<String,Object> params)
		throws Exception {

		switch (method) {
			case "ws.getName":
				return "Json2Ldap";
			case "ws.getVersion":
				return "1.0-stand-in";
			case "ldap.connect":
				return Map.of("CID", connect(params));
			case "ldap.search":
				return search(connection(params), params);
			case "ldap.add":
			case "ldap.modify":
			case "ldap.delete":
				// An entry without a changetype is an add
				LDIFReader.decodeChangeRecord(true, ((String)params.get("LDIF")).split("\\r?\\n"))
					.processChange(connection(params));
				return "";
			case "ldap.close":
				connection(params).close();
				connections.remove((String)params.get("CID"));
				return "";
			default:
				throw JSONRPC2Error.METHOD_NOT_FOUND;
		}
	}


	/**
	 * Returns the open LDAP connection for the CID parameter.
	 *
	 * @param params The named parameters.
	 *
	 * @return The LDAP connection.
	 *
	 * @throws JSONRPC2Error On an unknown CID.
	 */
	private LDAPConnection connection(final Map<String,Object> params)
		throws JSONRPC2Error {

		LDAPConnection con = connections.get((String)params.get("CID"));

		if (con == null)
			throw JSONRPC2Error.INVALID_PARAMS.appendMessage(": Invalid CID");

		return con;
	}


	/**
	 * Opens and binds an LDAP connection.
	 *
	 * @param params The named parameters.
	 *
	 * @return The new CID.
	 *
	 * @throws Exception On an LDAP or TLS error.
	 */
	@SuppressWarnings("unchecked")
	private String connect(final Map<String,Object> params)
		throws Exception {

		String host = (String)params.getOrDefault("host", defaultHost);
		int port = ((Number)params.getOrDefault("port", defaultPort)).intValue();
		int timeout = ((Number)params.getOrDefault("timeout", 0)).intValue();
		String security = (String)params.getOrDefault("security", "NONE");

		SSLUtil sslUtil = new SSLUtil(Boolean.TRUE.equals(params.get("trustSelfSignedCerts")) ? new TrustAllTrustManager() : null);

		LDAPConnection con = security.equals("SSL") ? new LDAPConnection(sslUtil.createSSLSocketFactory()) : new LDAPConnection();

		try {
			con.connect(host, port, timeout);

			if (security.equals("STARTTLS")) {
				ExtendedResult result = con.processExtendedOperation(new StartTLSExtendedRequest(sslUtil.createSSLContext()));

				if (result.getResultCode() != ResultCode.SUCCESS)
					throw new LDAPException(result);
			}

			Map<String,Object> bind = (Map<String,Object>)params.get("simpleBind");
			con.bind((String)bind.get("DN"), (String)bind.get("password"));

		} catch (Exception e) {
			con.close();
			throw e;
		}

		String cid = UUID.randomUUID().toString();
		connections.put(cid, con);
		return cid;
	}


	/**
	 * Performs one page of a paged LDAP search.
	 *
	 * @param con    The LDAP connection.
	 * @param params The named parameters.
	 *
	 * @return The matches as LDIF and the next page's cookie, empty on
	 *         the last page.
	 *
	 * @throws Exception On an LDAP or cookie decoding error.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String,Object> search(final LDAPConnection con, final Map<String,Object> params)
		throws Exception {

		SearchRequest request = new SearchRequest(
			(String)params.get("baseDN"),
			SCOPES.get((String)params.get("scope")),
			(String)params.get("filter"),
			((String)params.get("attributes")).split("[\\s,]+"));

		Map<String,Object> page = (Map<String,Object>)params.get("page");
		String cookie = (String)page.get("cookie");

		request.setControls(new SimplePagedResultsControl(((Number)page.get("size")).intValue(),
			cookie == null || cookie.isEmpty() ? null : new ASN1OctetString(Base64.decode(cookie))));

		SearchResult result = con.search(request);

		StringBuilder ldif = new StringBuilder();

		for (SearchResultEntry entry: result.getSearchEntries())
			ldif.append(entry.toLDIFString()).append('\n');

		SimplePagedResultsControl pageResult = SimplePagedResultsControl.get(result);
		String nextCookie = pageResult == null || pageResult.getCookie().getValueLength() == 0 ?
			"" : Base64.encode(pageResult.getCookie().getValue());

		return Map.of("matches", ldif.toString(), "page", Map.of("cookie", nextCookie));
	}
}
